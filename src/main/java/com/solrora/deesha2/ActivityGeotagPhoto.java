package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * ActivityGeotagPhoto is the main class of the camera functions of the app.<br>
 * The Activity handles the situation when an external camera app is used to take a photo and implements a way to use location data to manipulate the photo metadata.<br>
 * A simple GUI is used to let the user decide what to GeoTag the photo with.<br>
 * The class also handles all user input, among other things implementing custom dialogs as inner class.<br>
 */
@SuppressLint("DefaultLocale")
public class ActivityGeotagPhoto extends Activity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnIntent);

		// 25 = request code of the camera app
		if (requestCode == 25) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				// The current time is only the fallback timestamp. It is replaced by the photo's
				// own Exif date when that exists.
				time = System.currentTimeMillis();
				
				// The photo's own Exif location wins when present and valid, otherwise the
				// service's last location is used. With neither, the temporary photo is deleted
				// and the Activity closes.
				GeotagInfo geotagInfo = new GeotagInfo(photoFile.getAbsolutePath());
				// check if Gps location was added by external app
				if (geotagInfo.getLocation() != null && geotagInfo.getLocation().isValid())
					location = geotagInfo.getLocation();
				else // use the last Gps location
					location = DeeshaService.getLocation();
				// unable to get location, dismiss
				if (location == null) {
					photoFile.delete();
					AppHelper.showToastResource(this, R.string.text_location_unavailable);
					finish();
					return;
				}
				// use the existing Exif time stamp
				if (geotagInfo.getDate() != null)
					time = geotagInfo.getDate().getTimeInMillis();

				// These values always come from the service, even when the location came from the
				// photo.
				altitude = DeeshaService.getAltitude();
				accuracy = DeeshaService.getAccuracy();
				satellitesFix = DeeshaService.getSatellitesFix();
				satellitesView = DeeshaService.getSatellitesView();
				offsetTime = DeeshaService.getTimeOffset();
				
				// Controls are unlocked only now, because updateFileName needs location and time.
				setControlsEnabled(true);
				updateFileName();
				break;
			case Activity.RESULT_CANCELED:
				// A cancelled capture closes the Activity. Other result codes leave it open with
				// controls disabled.
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back always asks before discarding. Cancelling the dialog keeps the Activity open.
		confirmDiscard(0);
	}

	/**
	 * Event handler for user input
	 * @param view								the view that was clicked
	 */
	@SuppressLint("InlinedApi")
	public void onClickView(View view) {
		switch (view.getId()) {
		case R.id.checkBoxGeoTagPhotoInFilename:
			// Checkbox choices are saved at once so they are the defaults next time.
			// updateFileName refreshes the filename, the button states and the notes visibility.
			prefs.edit().putBoolean("GeoTagFilename", inFilenameBox.isChecked()).commit();
			updateFileName();
			break;
		case R.id.checkBoxGeoTagPhotoAddExif:
			prefs.edit().putBoolean("GeoTagExif", addExifBox.isChecked()).commit();
			updateFileName();
			break;
		case R.id.checkBoxGeoTagPhotoTextFile:
			prefs.edit().putBoolean("GeoTagTextFile", textFileBox.isChecked()).commit();
			updateFileName();
			break;
		// Correct-time is not saved. It changes only the timestamp used in the filename and tags.
		case R.id.checkBoxGeoTagPhotoCorrectTime:
			updateFileName();
			break;
		case R.id.buttonGeoTagPhotoGeoTag:
			// Passing 0 finishes the Activity once the result dialog is dismissed.
			saveGeoTag(getString(R.string.button_dismiss), 0);
			break;
		case R.id.buttonGeoTagPhotoOptions:
			AppHelper.showListDialog(ActivityGeotagPhoto.this, getString(R.string.text_options), R.array.dialog_options_geotag_photo, new OptionsClickListener(this));
			break;
		case R.id.buttonGeoTagPhotoDiscardDismiss:
			confirmDiscard(0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_geotag_photo);
		// From here on, uncaught exceptions on any thread go to CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		AppHelper.disableFinishOnTouchOutside(this);

		// Restores what onSaveInstanceState wrote. Restoring cameraLaunched keeps a recreated
		// Activity from starting the camera again. When no coordinates were saved, the point is
		// built from NaN values rather than left null.
		if (savedInstanceState != null) {
			cameraLaunched = savedInstanceState.getBoolean("cameraLaunched", false);
			time = savedInstanceState.getLong("time", -1);
			offsetTime = savedInstanceState.getLong("offsetTime", 0);
			accuracy = savedInstanceState.getFloat("accuracy", Float.NaN);
			satellitesFix = savedInstanceState.getInt("satellitesFix", -1);
			satellitesView = savedInstanceState.getInt("satellitesView", -1);
			altitude = savedInstanceState.getDouble("altitude", Double.NaN);
			location = new GeoPoint(savedInstanceState.getDouble("longitude", Double.NaN), savedInstanceState.getDouble("latitude", Double.NaN));
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		discardDismissButton = (Button) findViewById(R.id.buttonGeoTagPhotoDiscardDismiss);
		geoTagButton = (Button) findViewById(R.id.buttonGeoTagPhotoGeoTag);
		optionsButton = (Button) findViewById(R.id.buttonGeoTagPhotoOptions);
		addExifBox = (CheckBox) findViewById(R.id.checkBoxGeoTagPhotoAddExif);
		correctTimeBox = (CheckBox) findViewById(R.id.checkBoxGeoTagPhotoCorrectTime);
		inFilenameBox = (CheckBox) findViewById(R.id.checkBoxGeoTagPhotoInFilename);
		textFileBox = (CheckBox) findViewById(R.id.checkBoxGeoTagPhotoTextFile);
		filenameEdit = (EditText) findViewById(R.id.editTextGetTagPhotoFilename);
		notesEdit = (EditText) findViewById(R.id.editTextGetTagPhotoNotes);
		addExifBox.setChecked(prefs.getBoolean("GeoTagExif", true));
		inFilenameBox.setChecked(prefs.getBoolean("GeoTagFilename", true));
		textFileBox.setChecked(prefs.getBoolean("GeoTagTextFile", true));

		// SwapLocationFormats picks which of the two string keys is read, with "0" as the default.
		// A non-numeric value makes parseInt throw.
		locationFormat = Integer.parseInt(prefs.getString(prefs.getBoolean("SwapLocationFormats", false) ? "LocationFormat2" : "LocationFormat", "0"));

		if (!prepareStorage()) {
			AppHelper.showToastResource(this, R.string.text_device_storage_unavailable);
			finish();
		}
		else {
			// The camera always writes to the same temporary file. saveGeoTag renames it to the
			// generated filename.
			photoFile = new File(AppHelper.getStorageDirectory(prefs.getString("HomePath", null)), "/photos/.tmp.jpg");
			startCamera();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("cameraLaunched", cameraLaunched);
		savedInstanceState.putLong("time", time);
		savedInstanceState.putLong("offsetTime", offsetTime);
		savedInstanceState.putInt("satellitesFix", satellitesFix);
		savedInstanceState.putInt("satellitesView", satellitesView);
		savedInstanceState.putFloat("accuracy", accuracy);
		savedInstanceState.putDouble("altitude", altitude);
		if (location != null) {
			savedInstanceState.putDouble("longitude", location.getLongitude());
			savedInstanceState.putDouble("latitude", location.getLatitude());
		}
	}

	/**
	 * Launches the camera at most once per photo and keeps the controls disabled until the result
	 * arrives. Without a fix the Activity closes instead.
	 */
	final void startCamera() {
		if (!cameraLaunched) {
			if (!DeeshaService.isFixAvailable()) {
				// no Gps fix available
				AppHelper.showToastResource(this, R.string.text_location_unavailable);
				finish();
			}
			else {
				setControlsEnabled(false);
				// Set before launching so a recreated Activity skips the launch. The retake option
				// resets it.
				cameraLaunched = true;
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera app write the image to photoFile.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null)
					startActivityForResult(cameraIntent, 25);
				else {
					AppHelper.showToastResource(this, R.string.geotag_photo_toast_no_camera_app_available);
					finish();
				}
			}
		}
	}
	/**
	 * Shows a confirmation dialog to the user with the "Discard" confirmation.<br>
	 * @param onDismiss		0 = dismiss, 1 = resume Deesha
	 */
	private void confirmDiscard(int onDismiss) {
		// Only confirming runs ConfirmDiscardListener. Cancel just closes the dialog.
		AppHelper.showMessageDialog(ActivityGeotagPhoto.this, "Discard Photo", "Are you sure you want discard the photograph?", getString(R.string.button_confirm), new ConfirmDiscardListener(this, onDismiss), getString(R.string.button_cancel), null);
	}

	/**
	 * Writes the coordinate data into the Exif tags as well as into a text file<br>
	 * @param			buttonAction	the title for the dismiss button of the dialog
	 * @param			onDismiss		0 = dismiss, 1 = resume Deesha
	 */
	@SuppressLint("InlinedApi")
	final void saveGeoTag(CharSequence buttonAction, int onDismiss) {
		boolean succeededExif = false;
		boolean succeededText = false;

		// This is the same time plus optional offset that updateFileName uses, so the filename and
		// the tags agree.
		Calendar cal = AppHelper.millisToCalendar(time + (correctTimeBox.isChecked() ? offsetTime : 0));

		if (addExifBox.isChecked()) {
			try {
				exifData = new ExifInterface(photoFile.getAbsolutePath());
				exifData.setAttribute(ExifInterface.TAG_DATETIME, String.format("%tY:%tm:%td %tT", cal, cal, cal, cal));
				// altitude
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Double.isNaN(altitude)) {
					// Whole meters with the sign in the ref tag: -12.6 m gives "13/1" and ref "1".
					// A NaN altitude writes no altitude.
					exifData.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.format("%d/1", Math.round(Math.abs(altitude))));
					exifData.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitude >= 0 ? "0" : "1");
				}
				double[] lonDMS = location.getLongitudeDMS();
				double[] latDMS = location.getLatitudeDMS();
				// longitude
				exifData.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, String.format("%d/1,%d/1,%d/1000", (int) Math.abs(lonDMS[0]), (int) lonDMS[1], Math.round(lonDMS[2] * 1000)));
				exifData.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() > 0 ? "E" : "W");
				// latitude
				exifData.setAttribute(ExifInterface.TAG_GPS_LATITUDE, String.format("%d/1,%d/1,%d/1000", (int) Math.abs(latDMS[0]), (int) latDMS[1], Math.round(latDMS[2] * 1000)));
				exifData.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() > 0 ? "N" : "S");
				// extras
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					exifData.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, "GPS");
					// The GPS stamps are written in UTC by subtracting the zone offset at that
					// time, daylight saving included. The offset is added back afterwards so cal
					// is local again for the text file.
					int zoneOffset = cal.getTimeZone().getOffset(cal.getTimeInMillis());
					cal.add(Calendar.MILLISECOND, -zoneOffset);
					exifData.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, String.format("%tY:%tm:%td", cal, cal, cal));
					// ExifInterface takes the GPS time only as zero-padded hh:mm:ss, e.g. "09:05:07".
					exifData.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, String.format("%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
					cal.add(Calendar.MILLISECOND, zoneOffset);
				}
				// Nothing reaches the file before saveAttributes. An IOException only marks Exif
				// as failed, and the text file and rename still go ahead.
				exifData.saveAttributes();
				succeededExif = true;
			} catch (IOException exception) {
				succeededExif = false;
			}
		}

		if (textFileBox.isChecked()) {
			String gridName = "";
			// Formats 3–11 are labelled Indian Grid, 12 MGRS and 13 UTM/UPS. Formats 0–2 are
			// geographic and get no grid line.
			if (locationFormat > 2 && locationFormat < 12)
				gridName = "Indian Grid";
			else if (locationFormat == 12)
				gridName = "MGRS";
			else if (locationFormat == 13)
				gridName = "UTM/UPS";
			// The text file sits beside the photo with ".jpg" replaced by ".txt".
			File textFile = new File(AppHelper.getStorageDirectory(prefs.getString("HomePath", null)), "/photos/" + String.valueOf(filenameEdit.getText()).replace(".jpg", ".txt"));
			StringBuilder content = new StringBuilder();
			content.append("GeoTag Information");
			content.append("\r\n");
			content.append("Photograph file: " + String.valueOf(filenameEdit.getText()));
			content.append(locationFormat > 2 ? "\r\n" + gridName + ": " + location.format(locationFormat, prefs.getBoolean("LonFirst", true)) : "");
			// The geographic line is written for formats 0–2, or for grid formats when
			// AlwaysShareGeographic is set, which then fall back to format 0.
			content.append(locationFormat < 3 || prefs.getBoolean("AlwaysShareGeographic", true) ? "\r\n" + (prefs.getBoolean("LonFirst", true) ? "Longitude/Latitude" : "Latitude/Longitude") + ": " + location.format(locationFormat < 3 ? locationFormat : 0, prefs.getBoolean("LonFirst", true)) : "");
			content.append(Double.isNaN(altitude) ? "" : "\r\nAltitude: " + AppHelper.formatMeters(altitude, Integer.parseInt(prefs.getString("UnitAltitude", "1"))));
			content.append(Float.isNaN(accuracy) ? "" : "\r\nError: " + AppHelper.formatDistance(accuracy, Integer.parseInt(prefs.getString("UnitDistance", "0"))));
			// Shown only when both counts are known, e.g. "Satellites: 7/12".
			content.append(satellitesFix > -1 && satellitesView > -1 ? String.format("\r\nSatellites: %d/%d", satellitesFix, satellitesView) : "");
			content.append("\r\nDate/Time: " + AppHelper.formatDateTime(cal, DateFormat.SHORT));
			content.append(AppHelper.getTimezoneOffsetHours() != 0 ? " (UTC" + AppHelper.getTimezoneString() + ")" : " (UTC)");
			// Line breaks in the notes become CRLF to match the rest of the file.
			content.append(String.valueOf(notesEdit.getText()).length() > 0 ? "\r\nNotes:\r\n" + String.valueOf(notesEdit.getText()).replace("\n", "\r\n") : "");
			content.append(prefs.getBoolean("ShareGMapLink", true) ? "\r\nGoogle Maps Link: " + AppHelper.buildMapsLink(location, "Photo GeoTag") : "");
			content.append("\r\n\r\nCreated with Deesha");
			content.append((AppHelper.getAppVersionName(getApplicationContext()) != null ? " " + AppHelper.getAppVersionName(getApplicationContext()) : ""));
			content.append("\r\n");
			content.append(AppHelper.playStoreUrl);
			succeededText = AppHelper.writeFile(textFile, content.toString());
		}
		// The rename happens whatever the Exif and text results were. The name is read from the
		// edit box, so user edits to the filename apply.
		photoFile.renameTo(new File(AppHelper.getStorageDirectory(prefs.getString("HomePath", null)), "/photos/" + filenameEdit.getText()));
		StringBuilder message = new StringBuilder();
		message.append("GeoTagged file:\n" + String.valueOf(filenameEdit.getText()));
		message.append(addExifBox.isChecked() ? (succeededExif ? "\nExif data added." : "\nAdding Exif data failed!") : "");
		message.append(textFileBox.isChecked() ? (succeededText ? "\nGeo data saved in text file:\n" + String.valueOf(filenameEdit.getText()).replace(".jpg", ".txt") : "\nText file creation failed!") : "");
		AlertDialog dialog = AppHelper.showSimpleDialog(ActivityGeotagPhoto.this, "GeoTagged Photo", message.toString(), buttonAction);
		// Any onDismiss other than 0 or 1 leaves the dialog without a dismiss action.
		if (onDismiss == 0) // dismiss
			dialog.setOnDismissListener(new FinishOnDismissListener(this));
		else if (onDismiss == 1) // resume Deesha
			dialog.setOnDismissListener(new ResumeOnDismissListener(this));
	}

	/**
	 * Enables/disables widgets that should only be used once a photograph is available
	 * @param enabled	enable the widgets?
	 */
	private void setControlsEnabled(boolean enabled) {
		discardDismissButton.setText(enabled ? getString(R.string.button_discard) : getString(R.string.button_dismiss));
		geoTagButton.setEnabled(enabled);
		optionsButton.setEnabled(enabled);
		addExifBox.setEnabled(enabled);
		correctTimeBox.setEnabled(enabled);
		inFilenameBox.setEnabled(enabled);
		textFileBox.setEnabled(enabled);
		// The notes field is only enabled or disabled while it is visible.
		if (notesEdit.getVisibility() == View.VISIBLE)
			notesEdit.setEnabled(enabled);
	}

	/**
	 * Updates the automatically generated filename according to user settings<br>
	 */
	private void updateFileName() {
		// Falls back to format 0 when the chosen format does not apply to the location.
		// Whitespace, °, ' and " become "_" and then pairs are collapsed, e.g. "12° 34'" becomes
		// "12__34_" and then "12_34_".
		String coordinates = location.format(CoordinateFormatter.isFormatApplicable(location, locationFormat) ? locationFormat : 0, prefs.getBoolean("LonFirst", true)).replaceAll("(\\s|°|'|\")", "_").replace("__", "_");
		// Geotag and Options need at least one output selected.
		geoTagButton.setEnabled(addExifBox.isChecked() || inFilenameBox.isChecked() || textFileBox.isChecked());
		optionsButton.setEnabled(addExifBox.isChecked() || inFilenameBox.isChecked() || textFileBox.isChecked());
		filenameEdit.setText(AppHelper.formatFileTimestamp(AppHelper.millisToCalendar(time + (correctTimeBox.isChecked() ? offsetTime : 0)), true) 
				+ ((inFilenameBox.isChecked()) ? "_" + coordinates : "") + ".jpg");
		notesEdit.setVisibility(textFileBox.isChecked() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Checks if the internal/external storage locations exist and are writable and creates the paths if necessary.
	 * @return		does the storage exist?<br>
	 * 				<i>true</i> = storage exists<br>
	 * 				<i>false</i> = storage doesn't exist
	 */
	private boolean prepareStorage() {
		// Needs mounted external storage. Creates the photos folder if missing, and the result is
		// whether the folder exists afterwards.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (!new File(AppHelper.getStorageDirectory(prefs.getString("HomePath", null)), "/photos/").exists())
				new File(AppHelper.getStorageDirectory(prefs.getString("HomePath", null)), "/photos/").mkdirs();
			return new File(AppHelper.getStorageDirectory(prefs.getString("HomePath", null)), "/photos/").exists();

		}	
		return false;
	}

	/**
	 * Cases match the item indexes of dialog_options_geotag_photo.
	 */
	private class OptionsClickListener implements DialogInterface.OnClickListener {
		public OptionsClickListener(Activity context) {
			this.context = context;
		}

		private Activity context;


		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // discard photo
				confirmDiscard(0);
				break;
			case 1: // discard and retake
				// Reset so startCamera launches again. The new photo overwrites the temporary
				// file.
				cameraLaunched = false;
				startCamera();
				break;
			case 2: // discard and resume Deesha
				confirmDiscard(1);
				break;
			case 3: // geotag and resume Deesha
				saveGeoTag(getString(R.string.button_dismiss), 1);
				break;
			case 4: // share geo text information with external apps
				StringBuilder geoTextInfo = new StringBuilder();
				geoTextInfo.append("Just took a photo");
				geoTextInfo.append(!Double.isNaN(altitude) ? " @ " + AppHelper.formatMeters(altitude, Integer.parseInt(prefs.getString("UnitAltitude", "1"))) : "");
				geoTextInfo.append(" with Deesha under ");
				geoTextInfo = DeeshaService.geoTagNotation(geoTextInfo, true);
				geoTextInfo.append(!Float.isNaN(accuracy) ? "\n\nError: " + AppHelper.formatDistance(accuracy, Integer.parseInt(prefs.getString("UnitDistance", "0"))) : "");
				if (prefs.getBoolean("AddDeeshaInfoInShare", true))
					geoTextInfo.append("\n" + AppHelper.playStoreUrl);
				AppHelper.shareText(context, geoTextInfo.toString(), R.string.geotag_photo_share_dialog_title);
				break;
			case 5: // send geo text information to target
				StringBuilder sendGeoTextInfo = new StringBuilder();
				sendGeoTextInfo.append("Just took a photo");
				sendGeoTextInfo.append(!Double.isNaN(altitude) ? " @ " + AppHelper.formatMeters(altitude, Integer.parseInt(prefs.getString("UnitAltitude", "1"))) : "");
				sendGeoTextInfo.append(" with Deesha under ");
				// pass true parameter to create geo scheme link for e. g. "Open in Maps" functionality of SMS applications.
				sendGeoTextInfo = DeeshaService.geoTagNotation(sendGeoTextInfo, true);
				sendGeoTextInfo.append(!Float.isNaN(accuracy) ? "\n\nError: " + AppHelper.formatDistance(accuracy, Integer.parseInt(prefs.getString("UnitDistance", "0"))) : "");
				// Unlike sharing, sending always appends the store link, regardless of
				// AddDeeshaInfoInShare.
				sendGeoTextInfo.append("\n" + AppHelper.playStoreUrl);
				AppHelper.sendTextToTarget(context, sendGeoTextInfo.toString(), R.string.geotag_photo_send_dialog_title);
				break;
			case 6: // share photo
				// Shares whatever is at the temporary path. If no file is there, nothing happens.
				if (photoFile.isFile()) {
					Uri photoUri = Uri.fromFile(photoFile);
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/jpeg");
					shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
					// From Jelly Bean on, the read grant applies through ClipData, so the URI is
					// added there as well.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						shareIntent.setClipData(ClipData.newRawUri("", photoUri));
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.geotag_photo_share_dialog_title)));
				}
				break;
			}
		}

	}
	
	/**
	* Event listener that gets executed when the Confirm Discard dialog is confirmed by the user<br>
	*/
	private class ConfirmDiscardListener implements DialogInterface.OnClickListener {
		public ConfirmDiscardListener(Activity context, int onDismiss) {
			this.context = context;
			this.onDismiss = onDismiss;
		}

		private Activity context;
		private int onDismiss;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The temporary photo is deleted before the Activity finishes or the service restarts.
			if (photoFile.isFile())
				photoFile.delete();
			AppHelper.showToastResource(context, R.string.geotag_photo_toast_photograph_discarded);
			if (onDismiss == 0) // dismiss
				context.finish();
			else if (onDismiss == 1) // resume Deesha
				context.startService(new Intent(context, DeeshaService.class));
		}

	}
	
	/**
	* Event listener that gets executed when the "Resume Deesha on Dismiss"
	* dialog is dismissed, used to restart/resume Deesha<br>
	*/
	private class ResumeOnDismissListener implements DialogInterface.OnDismissListener {
		public ResumeOnDismissListener(Activity context) {
			this.context = context;
		}

		private Activity context;

		@Override
		public void onDismiss(DialogInterface dialog) {
			context.startService(new Intent(context, DeeshaService.class));
			
		}

	}
	
	/**
	* FinishOnDismissListener is an Dialog OnDismissListener used to close the current
	* Activity.<br>
	*/
	private class FinishOnDismissListener implements DialogInterface.OnDismissListener{
	public FinishOnDismissListener(Activity context){
			this.context = context;
		}

		private Activity context;

		@Override
		public void onDismiss(DialogInterface dialog) {
			context.finish();
		}
		
	}

	boolean						cameraLaunched = false;
	private SharedPreferences	prefs;
	private ExifInterface		exifData;
	File						photoFile;
	private EditText			filenameEdit, notesEdit;
	private CheckBox			addExifBox, inFilenameBox, textFileBox, correctTimeBox;
	private Button				discardDismissButton, geoTagButton, optionsButton;
	private long				time = -1, offsetTime = 0;
	private int					locationFormat, satellitesFix = -1, satellitesView = -1;
	private GeoPoint			location = null;
	private float				accuracy = Float.NaN;
	private double				altitude = Double.NaN;
	final private String		gpsFormat = "%d/1,%d/1,%d/1000";
}
