package com.solrora.deesha2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ProjectionHeadingReceiver
		extends
		BroadcastReceiver
{
	final ActivityProjection activity;
	
	
	ProjectionHeadingReceiver( ActivityProjection activity )
	{
		super();
		this.activity = activity;
	}
	
	
	@Override
	public void
			onReceive( Context context, Intent intent )
	{
		// Only broadcasts carrying "headingMag" enable the compass indicator. All others are
		// ignored.
		if ( intent.hasExtra( "headingMag" ) )
		{
			activity.compassIndicator.setEnabled( true );
			
			final float computedHeading = intent.getFloatExtra( "headingMag", 0f );
			
			// The stored heading is whatever isHeadingRejected returns for this value and the
			// service's current location and altitude.
			activity.heading = DeeshaService.isHeadingRejected(
					computedHeading,
					DeeshaService.getLocation(),
					DeeshaService.getAltitude() );
		}
	}
}
