/*
 * Lets the user pick a location, either from stored waypoints or on the ActivitySpecifyLocation
 * screen. The full constructor fills the fields and calls showOptions, which offers a two-item
 * menu when the WaypointStore has waypoints and otherwise opens that screen directly. The filter
 * listeners change filterText and call reloadWaypoints, which refills the shared adapter. A tapped
 * waypoint goes to the WaypointChosenCallback, while the screen's result returns to the activity
 * under requestCode.
 */
package com.solrora.deesha2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.List;

@SuppressWarnings("unchecked")
public class LocationChooser {
	private GeoPoint startPoint;
	Activity activity;
	private CharSequence title;
	/**
	 * Menu labels from a resource array. Index 0 opens the waypoint list and titles it when
	 * unfiltered; index 1 opens the screen and is also passed as its custom title.
	 */
	private CharSequence[] options;
	private int requestCode;
	private int locationFormat;
	private AlertDialog dialog;
	private ArrayAdapter<CharSequence> adapter;
	List<CharSequence> waypoints;
	/**
	 * A format with one %s, filled with the tapped waypoint's name for the confirmation toast.
	 */
	String selectedFormat;
	private boolean allowNoCurrent;
	WaypointChosenCallback callback;
	/**
	 * Null or empty means unfiltered, and this value also picks the list title.
	 */
	String filterText;
	/**
	 * The shorter constructors delegate to the full one. They default allowNoCurrent to true and
	 * selectedFormat to null, which selects the resource message.
	 */
	LocationChooser(Activity activity, GeoPoint geoPoint, CharSequence title, int requestCode, int locationFormat, WaypointChosenCallback callback) {
		this(activity, geoPoint, title, requestCode, locationFormat, true, callback, null);
	}
	LocationChooser(Activity activity, GeoPoint geoPoint, CharSequence title, int requestCode, int locationFormat, WaypointChosenCallback callback, String selectedFormat) {
		this(activity, geoPoint, title, requestCode, locationFormat, true, callback, selectedFormat);
	}
	LocationChooser(Activity activity, GeoPoint geoPoint, CharSequence title, int requestCode, int locationFormat, boolean allowNoCurrent, WaypointChosenCallback callback) {
		this(activity, geoPoint, title, requestCode, locationFormat, allowNoCurrent, callback, null);
	}
	LocationChooser(Activity activity, GeoPoint geoPoint, CharSequence title, int requestCode, int locationFormat, boolean allowNoCurrent, WaypointChosenCallback callback, String selectedFormat) {
		if (AppHelper.checksum(activity.getString(R.string.text_copyright)) == 12842L) {
			this.activity = activity;
			this.startPoint = geoPoint;
			// A null or empty title falls back to the resource title.
			this.title = title != null && title.length() > 0 ? title : activity.getText(R.string.location_chooser_title);
			this.options = activity.getResources().getTextArray(R.array.dialog_options_location_chooser);
			this.requestCode = requestCode;
			this.locationFormat = locationFormat;
			this.allowNoCurrent = allowNoCurrent;
			this.callback = callback;
			if (selectedFormat != null && selectedFormat.length() > 0) {
				this.selectedFormat = selectedFormat;
			} else {
				this.selectedFormat = activity.getString(R.string.location_chooser_select_waypoint_toast_waypoint_s_selected);
			}
			showOptions(null);
		}
	}
	
	/**
	 * Extras are added only when a GeoPoint was given, and a negative locationFormat leaves out the
	 * format extra. The result comes back to the activity under requestCode.
	 */
	final void launchSpecifyLocation() {
		Intent intent = new Intent(activity, ActivitySpecifyLocation.class);
		if (startPoint != null) {
			intent.putExtra("specifyLocationCustomTitle", options[1]);
			intent.putExtra("specifyLocationLongitude", startPoint.getLongitude());
			intent.putExtra("specifyLocationLatitude", startPoint.getLatitude());
			if (locationFormat > -1) {
				intent.putExtra("specifyLocationFormat", locationFormat);
			}
			if (!allowNoCurrent) {
				intent.putExtra("specifyLocationNoCurrentLast", "specifyLocationNoCurrentLast");
			}
		}
		activity.startActivityForResult(intent, requestCode);
	}
	
	private void showOptions(String filterText) {
		this.filterText = filterText;
		// The menu appears only when option 0 has waypoints to list.
		if (WaypointStore.getInstance(activity).getWaypoints() != null && !WaypointStore.getInstance(activity).getWaypoints().isEmpty()) {
			AppHelper.showSimpleItemsDialog(activity, title, options, new LocationChooserClickListener(this));
		} else {
			launchSpecifyLocation();
		}
	}
	
	final void showWaypointDialog() {
		// Dismissing the old dialog first keeps a single waypoint dialog on screen when it is
		// rebuilt.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		reloadWaypoints();
		// The no-match message is set only when the dialog is built, which is why reloadWaypoints
		// rebuilds it when the list switches between empty and non-empty.
		dialog = AppHelper.showAdapterDialog(activity, filterText != null && filterText.length() != 0 ? String.format(activity.getString(R.string.location_chooser_select_waypoint_title_matching_s), filterText) : options[0], waypoints.size() == 0 ? String.format(activity.getString(R.string.location_chooser_select_waypoint_title_no_waypoints_matching_s_found), filterText) : null, adapter, new WaypointClickListener(this), activity.getString(R.string.text_filter), AppHelper.cancelListener, activity.getString(R.string.button_dismiss), null, null, null);
		// A listener set directly on the Filter button replaces the dialog's own handling, so the
		// list stays open while the filter input shows.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new WaypointFilterClickListener(this));
	}
	
	final void reloadWaypoints() {
		// The size before the reload, or zero when nothing has been loaded yet.
		int oldSize = waypoints != null ? waypoints.size() : 0;
		if (dialog != null) {
			dialog.setTitle(filterText != null && filterText.length() != 0 ? String.format(activity.getString(R.string.location_chooser_select_waypoint_title_matching_s), filterText) : options[0]);
		}
		waypoints = WaypointStore.getInstance(activity).findWaypointNames(this.filterText);
		if (adapter != null) {
			adapter.clear();
			for (CharSequence name : waypoints) {
				adapter.add(name);
			}
			adapter.notifyDataSetChanged();
			// For example, five waypoints filtered down to none gives 5 then 0, so the dialog is
			// rebuilt to show the message. The nested rebuild reloads again, but oldSize then
			// equals the new count, so it stops there.
			if ((oldSize == 0 && waypoints.size() != 0) || (oldSize != 0 && waypoints.size() == 0)) {
				showWaypointDialog();
			}
		} else {
			// The first call, from showWaypointDialog, creates the adapter over the waypoints list
			// itself.
			adapter = new ArrayAdapter<CharSequence>(activity, Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.R.layout.select_dialog_item : android.R.layout.simple_list_item_1, waypoints);
		}
	}
}
