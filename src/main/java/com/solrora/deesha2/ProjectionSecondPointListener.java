/*
 * Callback for the waypoint picker that makes the chosen point the projection's target and
 * refreshes the target location view.
 */
package com.solrora.deesha2;

class ProjectionSecondPointListener
		implements
			WaypointChosenCallback
{
	final ActivityProjection activity;
	
	
	ProjectionSecondPointListener( ActivityProjection activity )
	{
		this.activity = activity;
	}
	
	
	@Override
	public void onWaypointChosen( GeoPoint location )
	{
		activity.toLocation = location;
		activity.updateToLocationView();
	}
	
}
