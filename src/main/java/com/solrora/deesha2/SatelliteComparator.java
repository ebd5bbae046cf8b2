package com.solrora.deesha2;

import java.util.Comparator;

class SatelliteComparator implements Comparator<Object> {
	final DeeshaService service;
	SatelliteComparator(DeeshaService service) {
		super();
		this.service = service;
	}
	/**
	 * Compares element 0 of each array. Entries whose constellation is known (not -1) come first,
	 * and within the same group they sort by ascending element 0.
	 */
	public int compareSatellites(Integer[] satellite1, Integer[] satellite2) {
		int result;
		if (CoordinateFormatter.getConstellation(satellite1[0]) == -1 && CoordinateFormatter.getConstellation(satellite2[0]) != -1) {
			result = 1;
		} else if (CoordinateFormatter.getConstellation(satellite1[0]) != -1 && CoordinateFormatter.getConstellation(satellite2[0]) == -1) {
			result = -1;
		} else {
			result = satellite1[0] - satellite2[0];
		}
		return result;
	}
	@Override
	public int compare(Object object1, Object object2) {
		return compareSatellites((Integer[]) object1, (Integer[]) object2);
	}
}
