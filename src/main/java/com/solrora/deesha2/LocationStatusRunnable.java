/*
 * Replaces the service's broadcastIntent with a LocationStatus intent carrying status 16 under the
 * same key, then sends it.
 */
package com.solrora.deesha2;

import android.content.Intent;

class LocationStatusRunnable implements Runnable {
	final DeeshaService service;
	LocationStatusRunnable(DeeshaService service) {
		super();
		this.service = service;
	}
	@Override
	public void run() {
		service.broadcastIntent = new Intent("LocationStatus");
		service.broadcastIntent.putExtra("LocationStatus", 16);
		service.sendBroadcast(service.broadcastIntent);
	}
}
