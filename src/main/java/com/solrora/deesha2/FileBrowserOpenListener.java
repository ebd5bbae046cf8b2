/*
 * Handles the Open button in folder mode. It returns the selected row to the callback as a folder
 * and closes the dialog, and ignores rows that are not folders.
 */
package com.solrora.deesha2;

import android.view.View;

import java.io.File;

class FileBrowserOpenListener implements View.OnClickListener {
	final FilePickerDialog picker;
	FileBrowserOpenListener(FilePickerDialog picker) {
		super();
		this.picker = picker;
	}
	@Override
	public void onClick(View v) {
		File selectedFile = new File(picker.currentDir, picker.entries.get(AppHelper.getSelectedIndex()).toString());
		if (selectedFile.isDirectory()) { // Selected child is a folder
			picker.dialog.dismiss();
			picker.callback.onFileSelected(selectedFile, picker.requestCode);
		}
	}
}
