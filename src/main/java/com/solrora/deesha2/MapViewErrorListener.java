/*
 * Shows an OK dialog for a map view error, picking the message from message_mapview_error and
 * formatting the provider into it.
 */
package com.solrora.deesha2;

class MapViewErrorListener implements MessageListener {
	final ActivityMain activity;
	
	MapViewErrorListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	@Override
	public void onMessage(int errorID, CharSequence provider) {
		// errorID counts from 1, so 1 selects element 0; zero, negative values and values past the
		// array length show nothing.
		if (errorID > 0 && errorID - 1 < activity.getResources().getStringArray(R.array.message_mapview_error).length)
			AppHelper.showOkDialog(activity
					, activity.getString(R.string.main_alert_map_view_error_title)
					, String.format(activity.getResources().getStringArray(R.array.message_mapview_error)[errorID - 1], provider));
	}
}
