/*
 * Handles the item picked from the projection screen's action list, indexed 0 to 5, always acting
 * on the projected point in toLocation. Depending on the item, it opens a share dialog or reuses
 * the point as the new start. It can also pass the point to the waypoints or sun/moon screens
 * through intent extras, or write it to shared preferences and finish so another screen can read
 * it.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;
import android.content.Intent;

class ProjectionActionListener
		implements
			DialogInterface.OnClickListener
{
	final ActivityProjection activity;
	
	
	ProjectionActionListener( ActivityProjection activity )
	{
		this.activity = activity;
	}
	
	
	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		switch ( which )
		{
			case 0 :
			{
				// The share listener keeps this listener to reach the activity and its toLocation.
				AppHelper.showSimpleItemsDialog( activity,
						"Share/Copy",
						AppHelper.getShareMenuItems( activity.getApplicationContext() ),
						new ProjectionShareListener( this ) );
				break;
			}
			
			case 1 :
			{
				// The projected point becomes the new start and the target resets to a fresh
				// GeoPoint; both views are then redrawn.
				activity.fromLocation = activity.toLocation;
				activity.toLocation = new GeoPoint();
				activity.updateToLocationView();
				activity.updateFromLocationView();
				break;
			}
			
			case 2 :
			{
				activity.intent = new Intent( activity.getApplicationContext(), ActivityWaypoints.class );
				
				activity.intent.putExtra( "specifyLocationName", "Projected Location" );
				activity.intent.putExtra( "specifyLocationLongitude", activity.toLocation.getLongitude() );
				activity.intent.putExtra( "specifyLocationLatitude", activity.toLocation.getLatitude() );
				
				activity.startActivity( activity.intent );
				break;
			}
			
			case 3 :
			{
				// Saves the point as a navigation destination named with the current date and
				// time; commit writes synchronously, so the values are stored before finish closes
				// the screen.
				activity.prefsEditor.putString( "DestName",
						"Projected Location - " + AppHelper.currentDateTime() );
				activity.prefsEditor.putFloat( "DestLon", (float) activity.toLocation.getLongitude() );
				activity.prefsEditor.putFloat( "DestLat", (float) activity.toLocation.getLatitude() );
				activity.prefsEditor.putBoolean( "Navigate", true );
				activity.prefsEditor.commit();
				activity.finish();
				
				break;
			}
			
			case 4 :
			{
				// Only the coordinates are stored, as a target for panning the map, before the
				// screen closes.
				activity.prefsEditor.putFloat( "panMapToLongitude",
						(float) activity.toLocation.getLongitude() );
				activity.prefsEditor.putFloat( "panMapViewToLatitude",
						(float) activity.toLocation.getLatitude() );
				activity.prefsEditor.commit();
				
				activity.finish();
				
				break;
			}
			
			case 5 :
			{
				// Coordinates go to the sun/moon screen as extras, started for a result with
				// request code 70.
				activity.intent = new Intent( activity.getApplicationContext(), ActivitySunMoon.class );
				
				activity.intent.putExtra( "sunMoonLongitude", activity.toLocation.getLongitude() );
				activity.intent.putExtra( "sunMoonLatitude", activity.toLocation.getLatitude() );
				
				activity.startActivityForResult( activity.intent, 70 );
				break;
			}
		}
	}
	
}
