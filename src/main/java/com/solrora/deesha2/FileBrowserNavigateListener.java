/*
 * Handles the navigate button. It uses the row index recorded by FileBrowserSelectListener to go
 * up a level, enter a folder or return a file to the callback.
 */
package com.solrora.deesha2;

import android.view.View;

import java.io.File;

class FileBrowserNavigateListener implements View.OnClickListener {
	final FilePickerDialog picker;
	FileBrowserNavigateListener(FilePickerDialog picker) {
		super();
		this.picker = picker;
	}

	@Override
	public void onClick(View v) {
		// A negative index means no row is picked yet, so only a toast is shown.
		if (AppHelper.getSelectedIndex() > -1) {
			if (picker.entries.get(AppHelper.getSelectedIndex()).equals("../")) { // Parent directory selected
				// Moves up only when a grandparent exists, so the folder just below the root is as
				// high as browsing goes. From /storage/emulated it goes to /storage, but from
				// /storage it stays put.
				if (picker.currentDir.getParentFile() != null && picker.currentDir.getParentFile().getParentFile() != null) {
					picker.currentDir = picker.currentDir.getParentFile();
				}
				picker.reloadEntries();
			} else { // Child entry selected
				File selectedFile = null;
				if (AppHelper.getSelectedIndex() < picker.entries.size()) {
					selectedFile = new File(picker.currentDir, picker.entries.get(AppHelper.getSelectedIndex()).toString());
				}
				// A file closes the dialog and is reported. A folder becomes current, and anything
				// else just reloads the list.
				if (selectedFile != null && selectedFile.isFile()) { // Selected child is a file
					picker.dialog.dismiss();
					picker.callback.onFileSelected(selectedFile, picker.requestCode);
				} else { // Selected child is a folder
					if (selectedFile != null && selectedFile.isDirectory()) {
						picker.currentDir = selectedFile;
					}
					picker.reloadEntries();
				}
			}
		} else {
			AppHelper.showToastResource(picker.activity, R.string.text_no_file_selected);
		}
	}
}
