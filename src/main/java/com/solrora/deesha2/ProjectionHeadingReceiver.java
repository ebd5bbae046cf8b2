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
			activity.compassButton.setEnabled( true );
			
			final float computedHeading = intent.getFloatExtra( "headingMag", 0f );
			
			// The heading is converted to the north reference the user chose, at the
			// service's current location and altitude.
			activity.compassHeading = DeeshaService.toMagneticNorth(
					computedHeading,
					DeeshaService.getLocation(),
					DeeshaService.getAltitude() );
		}
	}
}
