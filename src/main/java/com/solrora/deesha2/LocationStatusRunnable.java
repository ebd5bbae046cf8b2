package com.solrora.deesha2;

import android.content.Intent;

class LocationStatusRunnable implements Runnable {
	final DeeshaService s;
	LocationStatusRunnable(DeeshaService s) {
		super();
		this.s = s;
	}
	@Override
	public void run() {
		s.broadcastIntent = new Intent("LocationStatus");
		// Broadcasts status code 16 under the "LocationStatus" action.
		s.broadcastIntent.putExtra("LocationStatus", 16);
		s.sendBroadcast(s.broadcastIntent);
	}
}
