/*
 * Dismiss handler that DismissCheckBoxListener installs when its checkbox is checked; closing the
 * dialog then stops navigation through that listener's activity.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
	final DismissCheckBoxListener checkBoxListener;
	
	DismissListener(DismissCheckBoxListener checkBoxListener) {
		this.checkBoxListener = checkBoxListener;
	}
	
	public void onDismiss(DialogInterface dialog) {
		checkBoxListener.activity.stopNavigation();
	}
}
