/*
 * Cancels the notification with id 3 through the main activity's notification manager whenever the
 * dialog it is attached to is dismissed.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class ArrivalDismissListener
		implements
			DialogInterface.OnDismissListener
{
	final ActivityMain activity;
	
	
	ArrivalDismissListener( ActivityMain activity )
	{
		this.activity = activity;
	}
	
	
	@Override
	public void
			onDismiss( DialogInterface dialog )
	{
		activity.notificationManager.cancel( 3 );
	}
}
