/*
 * Runnable that hides the main activity's action bar each time it runs.
 */
package com.solrora.deesha2;

class HideActionBarTask
		implements
			Runnable
{
	final ActivityMain activity;
	
	
	HideActionBarTask( ActivityMain activity )
	{
		this.activity = activity;
		
	}
	
	
	@Override
	public void run()
	{
		activity.getActionBar().hide();
	}
	
}
