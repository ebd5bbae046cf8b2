package com.solrora.deesha2;

import android.content.Intent;

class SatelliteUpdateRunnable implements Runnable {
	final DeeshaService s;
	SatelliteUpdateRunnable(DeeshaService s) {
		super();
		this.s = s;
	}
	@Override
	public void run() {
		// Clears satellites and marks speed, vertical speed, bearing and accuracy as NaN before
		// broadcasting.
		s.resetSatellites();
		DeeshaService.verticalSpeed = Float.NaN;
		DeeshaService.speed = Float.NaN;
		s.bearing = Float.NaN;
		DeeshaService.accuracy = Float.NaN;
		s.broadcastIntent = new Intent("SatellitesUpdate");
		// The counts are added only when neither one is -1.
		if (DeeshaService.getSatellitesFix() != -1 && DeeshaService.getSatellitesView() != -1) {
			s.broadcastIntent.putExtra("satellitesFix", DeeshaService.getSatellitesFix());
			s.broadcastIntent.putExtra("satellitesView", DeeshaService.getSatellitesView());
		}
		s.sendBroadcast(s.broadcastIntent);
		if (!s.needsSatelliteCheck) {
			s.sendNoSatellitesStatus();
		}
	}
	
}
