/*
 * Broadcast receiver that updates the satellites info screen from the integer LocationStatus
 * extra. Code 12 shows the unavailable state, and 13 clears the sensor-unavailable flag, redraws
 * and enables the tools item. Codes 14 and 15 reset speed and accuracy to NaN and clear the
 * statistics.
 */
package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.MenuItem;

class LocationStatusReceiver
		extends
		BroadcastReceiver
{
	final ActivitySatellitesInfo activity;
	
	
	LocationStatusReceiver( ActivitySatellitesInfo activity )
	{
		super();
		this.activity = activity;
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public void
			onReceive( Context context, Intent intent )
	{
		// Intents without the extra are ignored, and any other code falls through the switch with
		// no effect.
		if ( intent.hasExtra( "LocationStatus" ) )
		{
			switch ( intent.getIntExtra( "LocationStatus", 0 ) )
			{
				case 12 :
				{
					activity.showLocationUnavailable();
					break;
				}
				
				case 13 :
				{
					activity.sensorUnavailable = false;
					
					activity.updateDisplay(false);
					
					if ( activity.toolsItem != null )
					{
						activity.toolsItem.setEnabled( true );
						// setShowAsAction exists only from Honeycomb onward, hence the version
						// check.
						if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
						{
							activity.toolsItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
						}
					}
					break;
				}
				
				case 14 :
				case 15 :
				{
					activity.speed = Float.NaN;
					activity.accuracy = Float.NaN;
					activity.clearStats();
					break;
				}
			}
		}
	}
}
