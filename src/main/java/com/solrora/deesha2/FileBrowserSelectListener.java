/*
 * Records the tapped row index in AppHelper.selectedListIndex for the button listeners. In folder
 * mode it enables the neutral button, and enables the positive button only past row 0, the parent
 * entry.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class FileBrowserSelectListener implements DialogInterface.OnClickListener {
	final FilePickerDialog picker;
	FileBrowserSelectListener(FilePickerDialog picker) {
		super();
		this.picker = picker;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppHelper.selectedListIndex = which;
		picker.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!(picker.extensions.equals("/")) || (picker.extensions.equals("/") && which > 0));
		if (picker.extensions.equals("/")) { // Allow navigation
			picker.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
		}
	}
}
