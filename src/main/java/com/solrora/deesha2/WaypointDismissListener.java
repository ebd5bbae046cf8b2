/*
 * When the dialog closes, recycles the activity's geotag preview bitmap if there is one and clears
 * the field, so a recycled bitmap is never reused.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class WaypointDismissListener
		implements
			DialogInterface.OnDismissListener
{
	final ActivityMain activity;
	
	
	WaypointDismissListener( ActivityMain activity )
	{
		this.activity = activity;
	}
	
	
	@Override
	public void
			onDismiss( DialogInterface dialog )
	{
		if ( activity.geoTagBitmap != null )
		{
			activity.geoTagBitmap.recycle();
			activity.geoTagBitmap = null;
		}
	}
	
}
