/*
 * Runnable that asks the main activity to hide its zoom controls when run.
 */
package com.solrora.deesha2;

class HideZoomTask
		implements
			Runnable
{
	final ActivityMain activity;
	
	
	HideZoomTask( ActivityMain activity )
	{
		this.activity = activity;
		
	}
	
	
	@Override
	public void run()
	{
		activity.hideZoomControls();
	}
	
}
