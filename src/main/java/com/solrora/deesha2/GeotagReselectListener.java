/*
 * Dialog button handler that reopens photo geotag selection on the main activity once no usable
 * geotag was found in the chosen image.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class GeotagReselectListener
		implements
			DialogInterface.OnClickListener
{
	final PhotoGeotagListener photoListener;
	
	
	GeotagReselectListener( PhotoGeotagListener photoListener )
	{
		this.photoListener = photoListener;
	}
	
	
	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		photoListener.activity.choosePhotoGeotag();
	}
}
