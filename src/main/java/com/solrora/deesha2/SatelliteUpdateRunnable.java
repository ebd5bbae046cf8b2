/*
 * Clears satellite data and marks speeds, bearing and accuracy unknown with NaN, then broadcasts
 * SatellitesUpdate. Counts are attached only when both are known, that is not -1. Unless
 * needsSatelliteCheck is set, a no-satellites status follows.
 */
package com.solrora.deesha2;

import android.content.Intent;

class SatelliteUpdateRunnable implements Runnable {
	final DeeshaService service;
	SatelliteUpdateRunnable(DeeshaService service) {
		super();
		this.service = service;
	}
	@Override
	public void run() {
		service.resetSatellites();
		DeeshaService.verticalSpeed = Float.NaN;
		DeeshaService.speed = Float.NaN;
		service.bearing = Float.NaN;
		DeeshaService.accuracy = Float.NaN;
		service.broadcastIntent = new Intent("SatellitesUpdate");
		if (DeeshaService.getSatellitesFix() != -1 && DeeshaService.getSatellitesView() != -1) {
			service.broadcastIntent.putExtra("satellitesFix", DeeshaService.getSatellitesFix());
			service.broadcastIntent.putExtra("satellitesView", DeeshaService.getSatellitesView());
		}
		service.sendBroadcast(service.broadcastIntent);
		if (!service.needsSatelliteCheck) {
			service.sendNoSatellitesStatus();
		}
	}
	
}
