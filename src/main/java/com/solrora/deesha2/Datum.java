package com.solrora.deesha2;

// Datum constants
enum Datum {
	/**
	 * Ellipsoid choices. The numeric constants live in Wgs84Datum and EverestDatum.
	 */
	WGS_1984, EVEREST_1956
}
