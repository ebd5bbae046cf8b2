/*
 * Handles a picked image file by reading its geotag and showing a dialog for the result. A valid
 * location yields a downscaled, rotation-corrected preview in the activity's shared geoTagBitmap
 * and navigate, change and cancel buttons. The waypoint dismiss listener recycles that bitmap when
 * the dialog closes. A missing or invalid location, or any exception, leads to a message offering
 * to reselect.
 */
package com.solrora.deesha2;

import java.io.File;

class PhotoGeotagListener
		implements
			FileSelectCallback
{
	final ActivityMain activity;
	
	PhotoGeotagListener( ActivityMain activity )
	{
		this.activity = activity;
	}
	
	
	@Override
	public void onFileSelected( File chosenFile, int type )
	{
		// The folder is stored before the geotag is read, so it is kept even when the image has
		// none.
		activity.homeDirectory = chosenFile.getParentFile();
		GeotagInfo geotagInfo = new GeotagInfo( chosenFile.getAbsolutePath() );
		try
		{
			if ( geotagInfo.getLocation() != null && geotagInfo.getLocation().isValid() )
			{
				/** Compute a bitmap to display the geotagged image */
				try
				{
					// Both target sizes are three quarters of the display width; a 1080 px wide
					// screen asks for 810 by 810.
					activity.geoTagBitmap = AppHelper.decodeSampledBitmap( chosenFile.getAbsolutePath(),
							(int) ( activity.getWindowManager().getDefaultDisplay().getWidth() * 0.75F ),
							(int) ( activity.getWindowManager().getDefaultDisplay().getWidth() * 0.75F ) );
					
					if ( geotagInfo.getRotation() != 0 )
					{
						activity.geoTagBitmap = AppHelper.rotateBitmap(
								activity.geoTagBitmap,
								geotagInfo.getRotation(),
								false );
					}
				}
				catch ( Exception e )
				{
					// A failed decode only drops the preview; the dialog is still shown.
					activity.geoTagBitmap = null;
				}
				
				AppHelper.showImageDialog( activity,
						activity.getString( R.string.main_alert_geotag_found_title ),
						activity.geoTagBitmap,
						String.format( activity.getString(
								R.string.main_alert_geotag_found_s_nl_geotag_location_nl_s ),
								activity.buildGeotagText( geotagInfo ),
								activity.buildLocationText( geotagInfo.getLocation() ) ),
						activity.getString( R.string.button_navigate ),
						new GeotagNavigateListener( this, geotagInfo ),
						activity.getString( R.string.button_change ),
						new GeotagChangeListener( this ),
						activity.getString( R.string.button_cancel ),
						null ).setOnDismissListener( activity.waypointDismissListener );
			}
			else
			{
				// Sends a missing or invalid location to the same no-geotag dialog as any failure.
				throw new Exception();
			}
		}
		catch ( Exception e )
		{
			AppHelper.showMessageDialog( activity,
					activity.getString( R.string.main_alert_no_geotag_found_title ),
					String.format(
							activity.getString( R.string.main_text_geotag_no_exif_geotag_found_in_image_s ),
							geotagInfo.getDisplayName() ),
					activity.getString( R.string.button_reselect ),
					new GeotagReselectListener( this ),
					activity.getString( R.string.button_dismiss ),
					null );
		}
	}
	
}
