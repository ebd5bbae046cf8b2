/*
 * Applies a pick from the ActivityArea unit dialog: stores the chosen index as unitDistance,
 * closes the dialog, then redraws the view.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class AreaChoiceListener implements DialogInterface.OnClickListener {
	final ActivityArea area;
	AreaChoiceListener(ActivityArea area) {
		this.area = area;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		area.unitDistance = which;
		area.unitDialog.dismiss();
		area.refreshView();
	}
}
