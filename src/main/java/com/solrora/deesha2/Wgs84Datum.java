package com.solrora.deesha2;

// WGS-84 Datum data
public final class Wgs84Datum {
	// Ellipsoid eccentricity
	public static final double eccentricity = Math.sqrt(1 - AppHelper.square(6356752.3142 / 6378137));
	// Ellipsoid eccentricity squared
	public static final double eccentricitySquared = 1 - AppHelper.square(6356752.3142 / 6378137);
	// Ellipsoid second eccentricity squared
	public static final double secondEccentricitySquared = eccentricitySquared / (1 - eccentricitySquared);
	// Earth's surface area
	public static final double earthSurfaceArea = 4 * Math.PI * AppHelper.square(6370997.0);
}
