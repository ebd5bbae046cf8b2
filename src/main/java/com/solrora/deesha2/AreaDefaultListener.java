package com.solrora.deesha2;

class AreaDefaultListener implements WaypointChosenCallback {
	final ActivityArea area;
	
	AreaDefaultListener(ActivityArea area) {
		this.area = area;
	}
	
	/**
	 * The area's selected index is read at call time, not at construction.
	 */
	@Override
	public void onWaypointChosen(GeoPoint waypoint) {
		area.setPoint(waypoint, area.selectedIndex, false);
	}
}
