package com.solrora.deesha2;

import android.content.DialogInterface;

// Shares the current location using the chosen method
class ShareLocationClickListener implements DialogInterface.OnClickListener {
	final ActivityMain activity;
	
	ShareLocationClickListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	/**
	 * which is passed on as the share method and also chooses the share mode that picks the
	 * default name. The location and the share options are read from the activity at click time.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// Share mode 3 uses the copy variant of the default location name
		AppHelper.startShareLocationActivity(activity, which, activity.currentLocation
				, activity.getString(ActivityShareLocation.adjustShareType(which, activity.getApplicationContext()) != 3
						? R.string.share_location_default_name
						: R.string.share_location_default_name_copy)
				, activity.primaryLocationFormat, activity.lonFirst, activity.alwaysShareGeographic, activity.shareGMapLink, activity.addDeeshaInfoInShare);
	}
}
