/*
 * Checkbox handler in the sensor-unavailable dialog that saves its checked state to
 * NoLocationSensorOffAlert. While that value is true, GpsStatusReceiver shows a toast instead of
 * the dialog.
 */
package com.solrora.deesha2;

import android.view.View;
import android.widget.CheckBox;

class SensorAlertCheckBoxListener implements View.OnClickListener {
	final GpsStatusReceiver receiver;
	
	SensorAlertCheckBoxListener(GpsStatusReceiver receiver) {
		this.receiver = receiver;
	}
	
	public void onClick(View checkBox) {
		receiver.activity.preferencesEditor.putBoolean("NoLocationSensorOffAlert", ((CheckBox) checkBox).isChecked())
				.commit();
	}
}
