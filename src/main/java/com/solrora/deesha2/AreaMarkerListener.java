package com.solrora.deesha2;

class AreaMarkerListener implements WaypointChosenCallback {
	final ActivityArea area;
	
	AreaMarkerListener(ActivityArea area) {
		this.area = area;
	}
	
	/**
	 * This passes index -1 and false, unlike AreaDefaultListener, which passes the area's selected
	 * index.
	 */
	@Override
	public void onWaypointChosen(GeoPoint waypoint) {
		area.setPoint(waypoint, -1, false);
	}
}
