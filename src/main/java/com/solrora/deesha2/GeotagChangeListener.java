/*
 * Dialog button handler that sends the user back to photo geotag selection, reaching the main
 * activity through the PhotoGeotagListener that created it.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class GeotagChangeListener
		implements
			DialogInterface.OnClickListener
{
	final PhotoGeotagListener photoListener;
	
	
	GeotagChangeListener( PhotoGeotagListener photoListener )
	{
		this.photoListener = photoListener;
	}
	
	
	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		photoListener.activity.choosePhotoGeotag();
	}
}
