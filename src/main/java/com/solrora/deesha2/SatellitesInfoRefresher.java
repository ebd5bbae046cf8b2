package com.solrora.deesha2;

/** 
* Runnable that refreshes the time dialog of the activity.
*/
class SatellitesInfoRefresher implements Runnable {
	
	final ActivitySatellitesInfo activity;
	
	/**
	 * @param activity the host activity */
	SatellitesInfoRefresher(final ActivitySatellitesInfo activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Each run makes one updateTimeDialog call and schedules nothing itself.
		activity.updateTimeDialog();
	}
}
