package com.solrora.deesha2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * ActivityHacks the Activity where the user can set a fix available location and set a location offset.
 * <br>
 * The class also handles all user input. 
 */
public class ActivityHacks extends Activity {
	/**
	 * Shows all available App variables and allows for deletion
	 */
	final void showAppVariables() {
		// Lists every preference as "key: value". The delete listener gets the selected index into
		// names, so the entries are taken in the same sorted order as names. With no
		// preferences, nothing is shown.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Map<String, ?> prefsMap = prefs.getAll();
			List<String> names = new ArrayList<String>();
			List<String> variables = new ArrayList<String>();
			if (prefsMap != null && prefsMap.size() > 0) {
				for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(prefsMap).entrySet()) {
					names.add(entry.getKey());
					variables.add(entry.getKey() + ": " + entry.getValue().toString());
				}
				Collections.sort(names);
				AppHelper.showArrayDialogWithIndex(this, "App Variables", null, variables.toArray(new CharSequence[variables.size()]), getString(R.string.button_dismiss), null, getString(R.string.button_delete), new DeleteVariableListener(this, names), null, null);
			}
		} catch (Exception exception) {
			AppHelper.showToast(this, "App Variable(s) action failed");
		}
	}
	
	/**
	 * Event handler for user input
	 * @param view						the view that was clicked
	 */
	public void onClickView(View view) {
		switch (view.getId()) {
		case R.id.checkBoxHacksOffsets:
			// Only true is ever stored. Unchecking removes the key so the default of false
			// applies.
			if (offsetsBox.isChecked())
				editor.putBoolean("Offsets", true).commit();
			else
				editor.remove("Offsets").commit();
			break;
		case R.id.buttonHacksOffsetsGet:
			// Five decimals, e.g. 0.00012 shows as "0.00012".
			lonEdit.setText(String.format(Locale.US, "%7.5f", prefs.getFloat("OffsetLon", 0)));
			latEdit.setText(String.format(Locale.US, "%7.5f", prefs.getFloat("OffsetLat", 0)));
			altEdit.setText(String.valueOf(prefs.getInt("OffsetAlt", 0)));
			break;
		case R.id.buttonHacksOffsetsSet:
			try {
				// Longitude and latitude are required. A blank altitude leaves the stored one
				// unchanged.
				editor.putFloat("OffsetLon", Float.parseFloat(String.valueOf(lonEdit.getText())));
				editor.putFloat("OffsetLat", Float.parseFloat(String.valueOf(latEdit.getText())));
				if (String.valueOf(altEdit.getText()).length() > 0)
					editor.putInt("OffsetAlt", Integer.parseInt(String.valueOf(altEdit.getText())));
				editor.commit();
				AppHelper.showToast(this, "Offsets have been set");
			} catch (Exception exception) {
				// A fresh editor drops the values staged before the failure.
				editor = prefs.edit();
				AppHelper.showToast(this, "Illegal Offset(s)");
			}
			break;
		case R.id.buttonHacksOffsetsClear:
			AppHelper.showMessageDialog(this, null, "Are you sure you want to clear Offsets?", "Confirm", new OffsetsClearListener(this), "Cancel", null);
			break;
		case R.id.buttonHacksOffsetsForCurrent:
			try {
				// The offset is the entered value minus the current fix, or minus the last stored
				// location without a fix. For example, 77.20000 entered against 77.19850 gives
				// 0.00150. With no stored location the result is NaN.
				float lonOffset = Float.parseFloat(String.valueOf(lonEdit.getText())) - (DeeshaService.isFixAvailable() ? (float) DeeshaService.getLocation().getLongitude() : prefs.getFloat("LastLon", Float.NaN));
				float latOffset = Float.parseFloat(String.valueOf(latEdit.getText())) - (DeeshaService.isFixAvailable() ? (float) DeeshaService.getLocation().getLatitude() : prefs.getFloat("LastLat", Float.NaN));
				// Integer.MIN_VALUE survives the float round trip exactly, so it marks an unknown
				// altitude.
				int lastAltitude = DeeshaService.isFixAvailable() ? (int) DeeshaService.getAltitude() : (int) prefs.getFloat("LastAlt", Integer.MIN_VALUE);
				// The altitude offset is used only when an altitude is known and the field is not
				// blank; otherwise it is Integer.MIN_VALUE, which the save skips. A decimal altitude such
				// as "123.4" from Get current is cut to whole meters, as the last altitude is.
				int altOffset = (lastAltitude != Integer.MIN_VALUE & String.valueOf(altEdit.getText()).length() > 0) ? (int) Float.parseFloat(String.valueOf(altEdit.getText())) - lastAltitude : Integer.MIN_VALUE;
				// The altitude line is added only for a known offset. The unused argument is
				// then ignored by the formatter.
				AppHelper.showMessageDialog(this, null, String.format("Calculated offsets for current/last location:\nLongitude: %7.5f°\nLatitude:%7.5f" + (altOffset != Integer.MIN_VALUE ? "°\nAltitude: %,dm" : ""), lonOffset, latOffset, altOffset), getString(R.string.button_save), new OffsetsSaveListener(this, lonOffset, latOffset, altOffset), getString(R.string.button_cancel), null);
			} catch (Exception exception) {
				AppHelper.showToast(this, "Illegal Location/Altitude");
			}
			break;
		case R.id.buttonHacksCurrentGet:
			lonEdit.setText(String.format(Locale.US, "%7.5f", prefs.getFloat("LastLon", 0)));
			latEdit.setText(String.format(Locale.US, "%7.5f", prefs.getFloat("LastLat", 0)));
			// LastAlt is a float, so it shows as e.g. "123.0".
			altEdit.setText(String.valueOf(prefs.getFloat("LastAlt", 0)));
			break;
		case R.id.buttonHacksCurrentSet:
			try {
				editor.putFloat("LastLon", Float.parseFloat(String.valueOf(lonEdit.getText())));
				editor.putFloat("LastLat", Float.parseFloat(String.valueOf(latEdit.getText())));
				if (String.valueOf(altEdit.getText()).length() > 0)
					editor.putFloat("LastAlt", Float.parseFloat(String.valueOf(altEdit.getText())));
				editor.commit();
				AppHelper.showToast(this, "Set as current location");
			} catch (Exception exception) {
				editor = prefs.edit();
				AppHelper.showToast(this, "Illegal Location/Altitude");
			}
			break;
		case R.id.buttonHacksCurrentClear:
			// The fields are reset even when nothing is stored. Stored values are removed only
			// when both longitude and latitude exist.
			lonEdit.setText("0.0");
			latEdit.setText("0.0");
			altEdit.setText("0");
			if (prefs.contains("LastLon") && prefs.contains("LastLat")) {
				editor.remove("LastLon");
				editor.remove("LastLat");
				if (prefs.contains("LastAlt"))
					editor.remove("LastAlt");
				editor.commit();
				AppHelper.showToast(this, "Current location cleared");
			}
			break;
		case R.id.checkBoxHacksNoDeeshaInfoInShare:
			// Only false is stored. Unchecking removes the key so the default of true applies.
			if (noDeeshaInfoBox.isChecked())
				editor.putBoolean("AddDeeshaInfoInShare", false).commit();
			else
				editor.remove("AddDeeshaInfoInShare").commit();
			break;
		case R.id.buttonHacksAppVariables:
			showAppVariables();
			break;
		case R.id.buttonHacksDeviceInfo:
			AppHelper.showSimpleDialog(this, "Device Info", AppHelper.getDeviceInfo() + String.format("\n\nDisplay Density: %f", getResources().getDisplayMetrics().density), getString(R.string.button_dismiss));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hacks);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		offsetsBox = (CheckBox) findViewById(R.id.checkBoxHacksOffsets);
		noDeeshaInfoBox = (CheckBox) findViewById(R.id.checkBoxHacksNoDeeshaInfoInShare);
		lonEdit = (EditText) findViewById(R.id.editTextHacksLon);
		latEdit = (EditText) findViewById(R.id.editTextHacksLat);
		altEdit = (EditText) findViewById(R.id.editTextHacksAlt);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// All handlers share this one editor, so each commit writes everything staged so far.
		editor = prefs.edit();
		offsetsBox.setChecked(prefs.getBoolean("Offsets", false));
		noDeeshaInfoBox.setChecked(!prefs.getBoolean("AddDeeshaInfoInShare", true));
	}
	
	CheckBox				offsetsBox;
	private CheckBox		noDeeshaInfoBox;
	private SharedPreferences prefs;
	SharedPreferences.Editor	editor;
	EditText				lonEdit, latEdit, altEdit;
	
}
