/*
 * Shows a single-choice dialog for browsing folders and picking a file or, when extensions is "/",
 * a folder. The pick goes to a FileSelectCallback along with the caller's request code. The
 * constructor stores its arguments and calls showDialog, which fills the list through
 * reloadEntries and listEntries and wires button listeners that share these fields.
 * FileBrowserSelectListener records the row, FileBrowserNavigateListener moves between folders or
 * returns a file, and FileBrowserOpenListener returns a folder. Each move rewrites currentDir and
 * calls reloadEntries, which refills the same adapter instead of building a new dialog.
 */
package com.solrora.deesha2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerDialog {
	AlertDialog dialog;
	private ArrayAdapter<CharSequence> adapter;
	List<CharSequence> entries;
	File currentDir;
	/**
	 * A regex alternation of allowed extensions, such as "gpx|kml". Empty lists every file, and
	 * "/" lists folders only.
	 */
	CharSequence extensions;
	private CharSequence neutralLabel;
	private CharSequence positiveLabel;
	FileSelectCallback callback;
	int requestCode;
	private CharSequence title;
	Activity activity;
	@SuppressWarnings("unchecked")
	FilePickerDialog(Activity activity, CharSequence title, File currentDir, CharSequence extensions, int requestCode, CharSequence positiveLabel, CharSequence neutralLabel, FileSelectCallback callback) {
		// Nothing is stored or shown unless a start folder and callback are given and the checksum
		// of the app name resource equals the fixed value.
		if (currentDir != null && callback != null && AppHelper.checksum(activity.getString(R.string.app_name)) == 1585L) {
			this.activity = activity;
			this.title = title;
			this.currentDir = currentDir;
			this.extensions = extensions.toString();
			this.requestCode = requestCode;
			this.positiveLabel = positiveLabel;
			this.neutralLabel = neutralLabel;
			this.callback = callback;
			showDialog();
		}
	}
	@SuppressWarnings("unchecked")
	private void showDialog() {
		if (listEntries(currentDir, extensions) != null) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			reloadEntries();
			// No row starts checked (-1), and the title adds the folder name when the folder
			// exists. The Open label and its cancel listener are passed only in folder mode.
			dialog = AppHelper.showAdapterSingleChoiceDialog(activity, title + (currentDir.exists() && currentDir.getName() != null ? ": " + currentDir.getName() : ""), null, adapter, -1, new FileBrowserSelectListener(this), positiveLabel, AppHelper.cancelListener, extensions.equals("/") ? activity.getString(R.string.button_open) : null, extensions.equals("/") ? AppHelper.cancelListener : null, neutralLabel, null);
			dialog.setCanceledOnTouchOutside(false);
			// A listener set directly on the button replaces the dialog's own click handling, so
			// the dialog stays open while navigating. In folder mode the neutral button navigates;
			// otherwise the positive one does.
			dialog.getButton(extensions.equals("/") ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE).setOnClickListener(new FileBrowserNavigateListener(this));

			if (extensions.equals("/")) {
				// In folder mode the positive button returns a folder, and navigation stays off
				// until a row is picked.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new FileBrowserOpenListener(this));
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
			}

			// The positive button stays disabled until FileBrowserSelectListener sees a selection.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		} else { // Show error message if failed
			// Checked in order: a missing or non-directory path first, then unmounted external
			// storage, and otherwise a generic I/O message.
			if (currentDir != null && !(currentDir.isDirectory() && currentDir.exists())) {
				AppHelper.showOkDialog(activity, "Path Error", "Path '" + currentDir.getAbsolutePath() + "' does not exist!");
			} else if (currentDir != null && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				AppHelper.showOkDialog(activity, "No Media Mounted", "No media mounted for use!");
			} else if (currentDir != null) {
				AppHelper.showOkDialog(activity, "I/O Error", "Unknown I/O error!");
			}
		}
	}
// Show list of entries in the current direcotory
	private static CharSequence[] listEntries(File directory, CharSequence fileExtensions) {
		// Returns null when the directory is missing or cannot be listed, and both callers treat
		// that as failure.
		if (directory != null && directory.exists() && directory.listFiles() != null) {
			File[] files = directory.listFiles();
			List<CharSequence> fileList = new ArrayList<CharSequence>();
			// The parent entry is added for every listed folder, so there is at least one row, and
			// the comparator keeps it first.
			fileList.add("../");
			for (File file : files) {
				if (file.isDirectory()) {
					fileList.add(file.getName() + "/");
				} else if (!fileExtensions.equals("/") && ((fileExtensions == null || fileExtensions.length() == 0) || (fileExtensions != null && file.getName().matches("(?i)(.*/)*.+\\.(" + fileExtensions + ")$")))) {
					fileList.add(file.getName());
				}
			}
			CharSequence[] charArray = fileList.toArray(new CharSequence[fileList.size()]);
			if (charArray.length > 1) {
				Arrays.sort(charArray, new FileNameComparator());
			}
			return charArray;
		} else {
			return null;
		}
	}
// Reset the dialog
	@SuppressWarnings("unchecked")
	final void reloadEntries() {
		// listEntries runs twice here, once to check the folder can be listed and once to fill the
		// new list. On failure nothing changes.
		if (listEntries(currentDir, extensions) != null) {
			entries = new ArrayList<CharSequence>(Arrays.asList(listEntries(currentDir, extensions)));
			if (entries != null) {
				// A live dialog keeps its adapter: the selection and positive button are reset and
				// the rows are replaced in place. The first call, from showDialog before the
				// dialog exists, creates the adapter over the entries list instead.
				if (adapter != null && dialog.isShowing()) {
					AppHelper.selectedListIndex = -1;
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					dialog.getListView().setItemChecked(-1, true);
					dialog.setTitle(title + (currentDir.exists() && currentDir.getName() != null ? ": " + currentDir.getName() : ""));
					adapter.clear();
					for (CharSequence entry : entries) {
						adapter.add(entry);
					}
					adapter.notifyDataSetChanged();
				} else {
					// The single-choice row layout depends on platform version, with the older
					// dialog layout used before Ice Cream Sandwich.
					adapter = new FileListAdapter(this, activity, Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.R.layout.select_dialog_singlechoice : android.R.layout.simple_list_item_single_choice, entries);
				}
			}
		}
	}
}
