/*
 * Callback for the waypoint picker that makes the chosen point the projection's start and
 * refreshes the start location view.
 */
package com.solrora.deesha2;

class ProjectionFirstPointListener
		implements
			WaypointChosenCallback
{
	final ActivityProjection activity;
	
	
	ProjectionFirstPointListener( ActivityProjection activity )
	{
		this.activity = activity;
	}
	
	
	@Override
	public void onWaypointChosen( GeoPoint location )
	{
		activity.fromLocation = location;
		activity.updateFromLocationView();
	}
	
}
