package com.solrora.deesha2;

// Everest Datum data
public final class EverestDatum {
	// Ellipsoid eccentricity squared
	public static final double flattening = 1 - AppHelper.square(0.996675550703337);
}
