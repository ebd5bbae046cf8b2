/*
 * Shares or copies the projected point through AppHelper, using the tapped item index as the share
 * type and display settings read from preferences.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class ProjectionShareListener
		implements
			DialogInterface.OnClickListener
{
	final ProjectionActionListener actionListener;
	
	
	ProjectionShareListener( ProjectionActionListener actionListener )
	{
		this.actionListener = actionListener;
	}
	
	
	@Override
	public void
			onClick( DialogInterface dialog,
					int which )
	{
		// The label says Copied when adjustShareType maps the index to 3, otherwise Shared. The
		// format is read from LocationFormat2 instead of LocationFormat when SwapLocationFormats
		// is on, and its string is parsed to an int, default 0.
		AppHelper.startShareLocationActivity( actionListener.activity,
				which,
				actionListener.activity.toLocation,
				( ActivityShareLocation.adjustShareType( which, actionListener.activity.getApplicationContext() ) == 3
						? "Copied Projected Location"
						: "Shared Projected Location" ),
				Integer.parseInt( actionListener.activity.prefs.getString( actionListener.activity.prefs.getBoolean( "SwapLocationFormats", false )
						? "LocationFormat2"
						: "LocationFormat", "0" ) ),
				actionListener.activity.prefs.getBoolean( "LonFirst", true ),
				actionListener.activity.prefs.getBoolean( "AlwaysShareGeographic", true ),
				actionListener.activity.prefs.getBoolean( "ShareGMapLink", true ),
				actionListener.activity.prefs.getBoolean( "AddDeeshaInfoInShare", true ) );
	}
}
