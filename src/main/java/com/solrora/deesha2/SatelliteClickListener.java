package com.solrora.deesha2;

import android.view.View;

/** 
 * Listener for a satellite row click, shows the satellite details.
 */
class SatelliteClickListener implements View.OnClickListener {
	
	/**
	 * Receiver whose activity hosts the toast.
	 */
	final SatellitesInfoReceiver receiver;
	
	private final int prn;
	private final CharSequence[] details;
	
	/**
	 * @param prn the pseudo random number or satellite ID number
	 * @param details the satellite name and system type string array */
	SatelliteClickListener(final SatellitesInfoReceiver receiver, final int prn, final CharSequence[] details) {
		this.receiver = receiver;
		this.prn = prn;
		this.details = details;
	}
	
	@Override
	public void onClick(View v) {
		// details must hold at least two entries; [0] and [1] fill the toast after the prn.
		AppHelper.showToast(receiver.activity, String.format(receiver.activity.getString(R.string.satellites_info_toast_prn_d_colon_s_s), prn, details[0], details[1]));
	}
}
