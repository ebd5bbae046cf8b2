/*
 * Checkbox handler that replaces the arrival alert's dismiss handler. Checked installs a new
 * DismissListener that stops navigation, and unchecked restores the activity's own
 * arrivalDismissListener.
 */
package com.solrora.deesha2;

import android.view.View;
import android.widget.CheckBox;

class DismissCheckBoxListener implements View.OnClickListener {
	final ActivityMain activity;
	
	DismissCheckBoxListener(ActivityMain activity) {
		this.activity = activity;
	}
	
	public void onClick(View checkBox) {
		activity.arrivalAlertDialog.setOnDismissListener(((CheckBox) checkBox).isChecked() 
				? new DismissListener(this) 
				: activity.arrivalDismissListener);
	}
}
