/*
 * Dialog button handler that starts navigation confirmation toward the location read from a
 * photo's geotag, reaching the main activity through the PhotoGeotagListener that created it.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class GeotagNavigateListener
		implements
			DialogInterface.OnClickListener
{
	final PhotoGeotagListener photoListener;
	
	private final GeotagInfo geotagInfo;
	
	
	GeotagNavigateListener( PhotoGeotagListener photoListener, GeotagInfo geotagInfo )
	{
		this.photoListener = photoListener;
		this.geotagInfo = geotagInfo;
	}
	
	
	@Override
	public void onClick( DialogInterface dialog, int which )
	{
		photoListener.activity.confirmNavigation( geotagInfo.getLocation(), true, true );
	}
}
