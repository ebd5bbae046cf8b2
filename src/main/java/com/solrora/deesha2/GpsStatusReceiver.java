/*
 * Reacts to location status broadcasts that carry an integer LocationStatus extra by updating the
 * activity's shared fields, its indicator image, menu items and display, and by showing toasts or
 * dialogs. Broadcasts without the extra are ignored, as are codes outside 10 to 16. The activity's
 * alertDialog field holds the current status dialog: codes 10, 12 and 13 dismiss it if it is
 * showing, and codes 12 and 16 may replace it. The locationSensorUnavailable flag is set on code
 * 12 and cleared on code 13, which keeps repeated unavailable reports from notifying again.
 */
package com.solrora.deesha2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

// Handles GPS status updates
class GpsStatusReceiver extends BroadcastReceiver {
	final ActivityMain activity;

	GpsStatusReceiver(ActivityMain activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra("LocationStatus")) {
			int locationStatus = intent.getIntExtra("LocationStatus", 0);
			
			switch (locationStatus) {
				// Location sensor available
				case 13 :
					activity.satsUnavailableImage.setVisibility(View.GONE);
					AppHelper.showToastResource(activity, R.string.text_location_sensor_available);
					// Remove sensor unavailable prompt if currently shown
					if (activity.alertDialog != null && activity.alertDialog.isShowing())
						activity.alertDialog.dismiss();
					// Clearing the flag lets the next code 12 notify the user again.
					activity.locationSensorUnavailable = false;
					break;
				// Location sensor unavailable
				case 12 :
					activity.satsUnavailableImage.setVisibility(View.VISIBLE);
					
					// Location is marked as lost and speed and accuracy are set to NaN before the
					// menu and display refresh, so that refresh sees no location, speed or
					// accuracy.
					activity.locationAvailable = false;
					activity.speed = activity.accuracy = Float.NaN;
					activity.updateMenuItems();
					activity.refreshDisplay();
					
					// Remove GPS off alert prompt if currently shown
					if (activity.alertDialog != null && activity.alertDialog.isShowing())
						activity.alertDialog.dismiss();
	
					// Only the first unavailable report in a row notifies the user, because the
					// flag set after this block stays true until code 13 arrives.
					if (!activity.locationSensorUnavailable) {
						// Only show a toast if activity is not in the foreground or the alert is disabled
						if (!ActivityMain.inForeground || activity.preferences.getBoolean("NoLocationSensorOffAlert", false))
							AppHelper.showToastResource(activity, R.string.main_toast_location_sensor_unavailable);
						else {
							// Prompt user to enable location sensor
							Intent configureIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// When no activity can handle the location settings intent, the extra
							// message text is omitted and the Settings button label is passed as
							// null; an OpenSettingsClickListener is still passed.
							boolean canConfigure = (configureIntent.resolveActivity(activity.getPackageManager()) != null);
							activity.alertDialog = AppHelper.showCheckboxDialog(activity
									, activity.getString(R.string.main_alert_location_sensor_unavailable_title)
									, activity.getString(R.string.main_alert_location_sensor_unavailable_message)
										+ (canConfigure ? activity.getString(R.string.main_alert_location_sensor_unavailable_message_2) : "")
									, activity.getString(R.string.text_disable_alert_if_location_sensor_is_unavailable)
									, false
									, new SensorAlertCheckBoxListener(this)
									, (canConfigure ? activity.getString(R.string.button_settings) : null)
									, new OpenSettingsClickListener(this, configureIntent)
									, null
									, null
									, activity.getString(R.string.button_dismiss)
									, null
							);
						}
					}
					// Set after the check above, so the first report still notifies and later
					// reports stay silent.
					activity.locationSensorUnavailable = true;
					break;
				// Acquired fix
				case 10 :
					// Remove location off prompt if currently shown
					if (activity.alertDialog != null && activity.alertDialog.isShowing())
						activity.alertDialog.dismiss();

					// Show fix acquisition time
					if (intent.hasExtra("timeToFix")) {
						// The millisecond extra is divided as a long before rounding, so 2999 ms
						// gives 2, and anything under 1000 ms gives 0, which shows no toast.
						int timeToFix_seconds = Math.round(intent.getLongExtra("timeToFix", 0) / 1000);
						if (timeToFix_seconds > 0) {
							// "s" is appended to the resource text only for more than one second,
							// then the count is formatted into it.
							String toastText = activity.getString(R.string.main_toast_acquired_fix_in_d_second)
									+ (timeToFix_seconds > 1 ? "s" : "");
							AppHelper.showToast(activity, String.format(toastText, timeToFix_seconds));
						}
					}
					break;
				// Reacquired fix
				case 11 :
					AppHelper.showToastResource(activity, R.string.main_toast_reacquired_fix);
					break;
				// Lost satellite fix or reception
				case 14 :
				case 15 :
					// Same reset as code 12, but the indicator image and the alert dialog are left
					// untouched.
					activity.locationAvailable = false;
					activity.speed = activity.accuracy = Float.NaN;
					AppHelper.showToastResource(activity
							, locationStatus == 14
							? R.string.main_toast_lost_satellite_fix
							: R.string.main_toast_lost_satellite_reception);
					activity.updateMenuItems();
					activity.refreshDisplay();
					break;
				// Alert user if unable to acquire a fix
				case 16 :
					// The message uses the no-reception text when the service reports fewer than
					// one satellite in view, otherwise the poor-reception text. The dialog is kept
					// in alertDialog so that codes 10, 12 and 13 can dismiss it later.
					activity.alertDialog = AppHelper.showSimpleDialog(activity
							, activity.getString(R.string.text_location_unavailable)
							, activity.getString(R.string.main_text_location_acquisition_limit_1)
								+ activity.getString(DeeshaService.getSatellitesView() < 1
								? R.string.main_text_location_acquisition_limit_2_no_reception
								: R.string.main_text_location_acquisition_limit_2_poor_reception)
								+ activity.getString(R.string.main_text_location_acquisition_limit_3)
							, activity.getString(R.string.button_dismiss)
					);
					break;
				default :
					break;
			}
		}
	}
}
