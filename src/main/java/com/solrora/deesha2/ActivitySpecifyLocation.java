/*
 * Lets the user enter or edit a location in one of fifteen input formats and returns the result to
 * the caller. Formats 0 to 2 are longitude/latitude as degrees, degrees-minutes or
 * degrees-minutes-seconds; 3 to 11 are easting/northing in a grid named by
 * CoordinateFormatter.gridTypes; 12 is MGRS and 13 is UTM, each with a zone; 14 is a single georef
 * string. onCreate picks the format and starting point from preferences and intent extras, and
 * showFormat shows the matching inputs and fills them from currentLocation. On OK, validateInput
 * parses the visible fields back into currentLocation, and returnResult packs it into the result
 * intent. currentLocation, locationFormat and alertDialog are shared by all of these methods.
 */
package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

/**
 *  DialogActivity for specifying a location.
 */
@SuppressLint("DefaultLocale")
public class ActivitySpecifyLocation extends Activity {

	/**
	 * Row and label views are kept so onCreate can rebuild the three lon/lat tables with latitude
	 * first when the LonFirst preference is false.
	 */
	private TableRow dd1Row, dd2Row, dm1Row, dm2Row, ds1Row, ds2Row, zoneRow;
	private TableLayout lonLatDdTable, lonLatDmTable, lonLatDsTable, etgNtgTable;
	private LinearLayout nameLayout, locationStringLayout, altitudeLayout;
	private TextView zoneLabel, locationStringTitle, ddRow1Label, ddRow2Label,
			dmRow1Label, dmRow2Label, dsRow1Label, dsRow2Label,
			altitudeUnitLabel;
	private EditText nameField, lonDddField, latDddField, lonDmdField, lonDmmField,
			latDmdField, latDmmField, lonDsDegreeField, lonDsMinuteField,
			lonDsSecondField, latDsDegreeField, latDsMinuteField,
			latDsSecondField, etgField, ntgField, zoneField, locationStringField,
			altitudeField;
	Button currentLocButton;
	private Spinner formatSpinner;

	/**
	 * The point being edited: seeded in onCreate, replaced by validateInput and
	 * loadCurrentLocation, written to the fields by showFormat and read by returnResult.
	 */
	private GeoPoint currentLocation;
	/**
	 * Format index 0 to 14; every branch in showFormat, validateInput and getActiveField keys on
	 * these ranges.
	 */
	int locationFormat;
	/**
	 * Set from the specifyLocationIndex extra, or -1 when that extra is absent; -1 selects the
	 * add-waypoint title and leaves the index out of the result.
	 */
	private int waypointIndex;
	/**
	 * Becomes true only when the caller passes specifyLocationName; it turns on the name and
	 * altitude inputs and their checks.
	 */
	private boolean isWaypoint = false;
	
	private SharedPreferences preferences;
	private Intent resultIntent;
	/**
	 * Most recent dialog; before showing another, the code checks that this one is null or no
	 * longer showing.
	 */
	private AlertDialog alertDialog;

	/**
	 * Length filters are reused by showFormat: 3 for the UTM zone, 5 for MGRS digits and the MGRS
	 * zone, 7 for grid and UTM digits.
	 */
	private final InputFilter lengthFilter3 = new InputFilter.LengthFilter(3);
	private final InputFilter lengthFilter5 = new InputFilter.LengthFilter(5);
	private final InputFilter lengthFilter7 = new InputFilter.LengthFilter(7);
	private final InputFilter georefFilter = new GridRefLetterFilter(this);
	private final InputFilter mgrsZoneFilter = new GridRefDigitFilter(this);

	/**
	 * Registered in onResume and unregistered in onPause.
	 */
	private BroadcastReceiver locationUpdateReceiver = new LocationAvailableReceiver(this);
	private BroadcastReceiver locationStatusReceiver = new SpecifyLocationStatusReceiver(this);

	
	/**
	 * Makes partial decimal input parseable: "." becomes "0" and ".5" becomes "0.5". "-.5" and
	 * ".5.3" stay unchanged, because the dot is not first or not the only dot.
	 */
	private String padDecimal(String str) {
		if (str.equals("."))
			str = "0";
		if (str.indexOf(".") == 0 && str.lastIndexOf(".") == 0)
			str = "0" + str;
		return (str);
	}

	
	/**
	 * Puts longitude and latitude in the result, plus name and altitude in waypoint mode, then
	 * finishes with RESULT_OK.
	 */
	final void returnResult() {
		resultIntent = new Intent();
		resultIntent.putExtra("specifyLocationLongitude",
				currentLocation.getLongitude());
		resultIntent.putExtra("specifyLocationLatitude",
				currentLocation.getLatitude());
		if (isWaypoint) {
			resultIntent.putExtra("specifyLocationName", nameField.getText()
					.toString());
			// An empty or non-decimal altitude leaves the extra out. Otherwise the shown value is
			// divided by the UnitAltitude factor, reversing the multiplication used when the field
			// was filled.
			if (AppHelper.isDecimal(altitudeField.getText().toString()))
				resultIntent
						.putExtra(
								"specifyLocationAltitude",
								Float.parseFloat(altitudeField.getText()
										.toString())
										/ AppHelper.altitudeUnitFactors[Integer
												.parseInt(preferences
														.getString(
																"UnitAltitude",
																"1"))]);
		}
		// The index is returned only when the caller supplied one, so the caller can tell an edit
		// from an add.
		if (waypointIndex != -1)
			resultIntent.putExtra("specifyLocationIndex", waypointIndex);
		setResult(Activity.RESULT_OK, resultIntent);
		super.finish();
	}

	
	/**
	 * Hides every input group, shows the one for the format, sets its filters and hints, then
	 * writes currentLocation into it. With showErrorAlert true, a point that cannot be expressed
	 * in the grid raises a dialog.
	 */
	final void showFormat(int format, boolean showErrorAlert) {
		lonLatDdTable.setVisibility(View.GONE);
		lonLatDmTable.setVisibility(View.GONE);
		lonLatDsTable.setVisibility(View.GONE);
		zoneRow.setVisibility(View.GONE);
		etgNtgTable.setVisibility(View.GONE);
		locationStringLayout.setVisibility(View.GONE);

		// The location-string title changes here only when latitude is shown first.
		if (format < 3) {
			if (!preferences.getBoolean("LonFirst", true))
				locationStringTitle
						.setText(R.string.specify_location_text_location_string_latitude_longitude);
			switch(format) {
			case 0:
				lonLatDdTable.setVisibility(View.VISIBLE);
				break;
			case 1:
				lonLatDmTable.setVisibility(View.VISIBLE);
				break;
			case 2:
				lonLatDsTable.setVisibility(View.VISIBLE);
				break;
			}
		} else if (format > 2 && format < 12) {
			locationStringTitle
					.setText(R.string.specify_location_text_location_string_easting_northing);
			ntgField.setFilters(new InputFilter[] { lengthFilter7 });
			etgField.setFilters(new InputFilter[] { lengthFilter7 });
			ntgField.setHint(R.string.hint_easting_northing_7);
			etgField.setHint(R.string.hint_easting_northing_7);
			etgNtgTable.setVisibility(View.VISIBLE);
		} else if (format > 11 && format < 14) {
			zoneRow.setVisibility(View.VISIBLE);
			etgNtgTable.setVisibility(View.VISIBLE);
			if (format == 12) {
				zoneLabel.setText("Zone SqID:");
				locationStringTitle
						.setText(R.string.specify_location_text_location_string_zone_sqid_easting_northing);
				ntgField.setFilters(new InputFilter[] { lengthFilter5 });
				etgField.setFilters(new InputFilter[] { lengthFilter5 });
				zoneField.setFilters(new InputFilter[] { lengthFilter5,
						this.mgrsZoneFilter });
				zoneField.setHint(R.string.hint_zone_mgrs);
				ntgField.setHint(R.string.hint_easting_northing_5);
				etgField.setHint(R.string.hint_easting_northing_5);
			} else {
				zoneLabel.setText("Zone:");
				locationStringTitle
						.setText(R.string.specify_location_text_location_string_zone_easting_northing);
				ntgField.setFilters(new InputFilter[] { lengthFilter7 });
				etgField.setFilters(new InputFilter[] { lengthFilter7 });
				zoneField.setFilters(new InputFilter[] { lengthFilter3,
						mgrsZoneFilter });
				zoneField.setHint(R.string.hint_zone_utm);
				ntgField.setHint(R.string.hint_easting_northing_7);
				etgField.setHint(R.string.hint_easting_northing_7);
			}
		} else if (format == 14) {
			locationStringTitle
					.setText(R.string.specify_location_text_location_string_georef);
			locationStringField
					.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(14), georefFilter });
			locationStringField.setHint(R.string.hint_georef);
			locationStringLayout.setVisibility(View.VISIBLE);
		}

		// A location is written only when one is present and valid; otherwise clearFields empties
		// every input.
		if (currentLocation != null && currentLocation.isValid()) {
			if (format < 3) {
				switch(format) {
				case 0:
					// "%+09.5f" gives a signed, zero-padded value: 5.25 shows as "+05.25000" and
					// -73.5 as "-73.50000".
					lonDddField.setText(String.format(Locale.US, "%+09.5f",
							currentLocation.getLongitude()));
					latDddField.setText(String.format(Locale.US, "%+09.5f",
							currentLocation.getLatitude()));
					// Exactly zero is shown without a sign ("00.00000"), and ±180 is shown
					// unsigned as "180.00000".
					if (currentLocation.getLongitude() == 0)
						lonDddField.setText("00.00000");
					if (currentLocation.getLatitude() == 0)
						latDddField.setText("00.00000");
					if (Math.abs(currentLocation.getLongitude()) == 180)
						lonDddField.setText("180.00000");
					break;
				case 1:
					double[] lonDmArray = currentLocation
							.getLongitudeComponents(), latDmArray = currentLocation
							.getLatitudeComponents();
					// The degree part is signed ("%+03.0f"). When it is 0 but the coordinate is
					// negative, as with -0.5°, "-00" keeps the sign, which the degree value cannot
					// carry.
					lonDmdField.setText(String.format("%+03.0f", lonDmArray[0]));
					if (lonDmArray[0] == 0 && currentLocation.getLongitude() < 0)
						lonDmdField.setText("-00");
					// Minutes use at least six characters with three decimals, so 7.5 shows as
					// "07.500".
					lonDmmField.setText(String.format(Locale.US, "%06.3f", lonDmArray[1]));
					latDmdField.setText(String.format("%+03.0f", latDmArray[0]));
					if (latDmArray[0] == 0 && currentLocation.getLatitude() < 0)
						latDmdField.setText("-00");
					latDmmField.setText(String.format(Locale.US, "%06.3f", latDmArray[1]));
					if (currentLocation.getLongitude() == 0)
						lonDmdField.setText("00");
					if (currentLocation.getLatitude() == 0)
						latDmdField.setText("00");
					if (Math.abs(currentLocation.getLongitude()) == 180)
						lonDmdField.setText("180");
					break;
				case 2:
					double[] lonDsArray = currentLocation.getLongitudeFraction(), latDsArray = currentLocation
							.getLatitudeFraction();
					lonDsDegreeField.setText(String.format("%+03.0f",
							lonDsArray[0]));
					if (lonDsArray[0] == 0 && currentLocation.getLongitude() < 0)
						lonDsDegreeField.setText("-00");
					// The minute part is truncated to an int and zero-padded; seconds keep one
					// decimal, so 3.25 shows as "03.3" under Java's half-up rounding.
					lonDsMinuteField
							.setText(String.format("%02d", (int) lonDsArray[1]));
					lonDsSecondField.setText(String.format(Locale.US, "%04.1f",
							lonDsArray[2]));
					latDsDegreeField.setText(String.format("%+03.0f",
							latDsArray[0]));
					if (latDsArray[0] == 0 && currentLocation.getLatitude() < 0)
						latDsDegreeField.setText("-00");
					latDsMinuteField
							.setText(String.format("%02d", (int) latDsArray[1]));
					latDsSecondField
							.setText(String.format(Locale.US, "%04.1f", latDsArray[2]));
					// As in the other degree formats, zero is shown unsigned and ±180 as "180".
					if (currentLocation.getLongitude() == 0)
						lonDsDegreeField.setText("00");
					if (currentLocation.getLatitude() == 0)
						latDsDegreeField.setText("00");
					if (Math.abs(currentLocation.getLongitude()) == 180)
						lonDsDegreeField.setText("180");
					break;
				}
			} else if (format > 2 && format < 14) {
				String zoneName;
				// Formats 3 to 11 index gridTypes from 0; 12 is MGRS and 13 is UTM.
				if (format < 12)
					zoneName = CoordinateFormatter.gridTypes[format - 3];
				else if (format == 12)
					zoneName = "MGRS";
				else
					zoneName = "UTM";

				// Converts the point into the chosen grid or zone. Easting and northing are
				// rounded and printed with the format string the GridReference supplies.
				GridReference gridRef = CoordinateFormatter
						.toGridReference(currentLocation, zoneName);
				// Only formats 12 and 13 show a zone; for grids 3 to 11 the zone row stays hidden.
				if (gridRef != null && gridRef.isValid()) {
					if (format > 11)
						zoneField.setText(gridRef.getZone());
					etgField.setText(String.format(gridRef.getFormat(),
							Math.round(gridRef.getEasting())));
					ntgField.setText(String.format(gridRef.getFormat(),
							Math.round(gridRef.getNorthing())));
				} else {
					// When the point cannot be expressed, the fields are emptied so no stale
					// numbers remain.
					zoneField.setText("");
					etgField.setText("");
					ntgField.setText("");
					// In this branch the format is always 3 to 13. The message says "supported
					// region" for MGRS/UTM, or when either coordinate is exactly 0, and "selected
					// Grid/Zone" otherwise.
					if (showErrorAlert
							&& (alertDialog == null || !alertDialog
									.isShowing())) {
						alertDialog = AppHelper
								.showOkDialog(
										this,
										"Change Location Format",
										"Specified location is outside the "
												+ (format <= 2
														|| format >= 12
														|| currentLocation
																.getLongitude() == 0
														|| currentLocation
																.getLatitude() == 0 ? "supported region!"
														: "selected Grid/Zone!")
												+ "\nSuggested that you change location format.");
					}
				}
			} else if (format == 14) {
				// Georef precision comes from the GeoRefMinDec preference, with "2" as the
				// default.
				locationStringField
						.setText(CoordinateFormatter.formatGeoRef(
								currentLocation,
								Integer.parseInt(preferences
										.getString("GeoRefMinDec", "2"))));
			}
		} else {
			clearFields();
		}

		// Moves focus to the first input of the current format, or to the name in waypoint mode.
		getActiveField().requestFocus();
		return;
	}

	
	/**
	 * Parses the visible inputs into currentLocation, then checks validity, waypoint name and
	 * altitude. It returns false after showing at most one error dialog.
	 */
	private boolean validateInput() {
		try {
			String zone = null;
			switch(locationFormat) {
			case 0:
				// Empty text reaches parseDouble unchanged and throws, which the catch below turns
				// into "Invalid location!".
				currentLocation = new GeoPoint(Double
						.parseDouble(padDecimal(this.lonDddField.getText()
								.toString())), Double
						.parseDouble(padDecimal(this.latDddField.getText()
								.toString())));
				break;
			case 1:
				currentLocation = new GeoPoint(CoordinateFormatter
						.parseDm(padDecimal(this.lonDmdField.getText()
								.toString()), padDecimal(this.lonDmmField
								.getText().toString())),
						CoordinateFormatter.parseDm(padDecimal(this.latDmdField
								.getText().toString()), padDecimal(this.latDmmField
								.getText().toString())));
				break;
			case 2:
				currentLocation = new GeoPoint(CoordinateFormatter
						.parseDms(padDecimal(this.lonDsDegreeField.getText()
								.toString()), padDecimal(this.lonDsMinuteField
								.getText().toString()), padDecimal(this.lonDsSecondField
								.getText().toString())),
						CoordinateFormatter.parseDms(padDecimal(this.latDsDegreeField
								.getText().toString()), padDecimal(this.latDsMinuteField
								.getText().toString()), padDecimal(this.latDsSecondField
								.getText().toString())));
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				// Deliberate fall-through: 3 to 11 take the grid name from gridTypes, 12 falls
				// back to MGRS and 13 to UTM. For 12 and 13 the zone passed on is the user's zone
				// field, not this name.
				zone = CoordinateFormatter.gridTypes[locationFormat - 3];
			case 12:
				if(zone == null) zone = "MGRS";
			case 13:
				if(zone == null) zone = "UTM";
				String inputZone = this.zoneField.getText().toString();
				// For 12 and 13 the GridReference takes the zone typed by the user; for 3 to 11 it
				// takes the grid name. A non-numeric easting or northing throws and is caught
				// below.
				currentLocation = CoordinateFormatter
						.toGeoPoint(new GridReference((locationFormat > 11 ? inputZone : zone), Integer.parseInt(this.etgField.getText().toString()), Integer
								.parseInt(this.ntgField.getText()
										.toString())));
				// A grid point outside every grid zone (index below 0) is replaced with a
				// no-argument GeoPoint before the validity check below.
				if(locationFormat > 2 && locationFormat < 12 && CoordinateFormatter.gridZoneIndex(currentLocation) < 0)
					currentLocation = new GeoPoint();
				else if (locationFormat > 11 && !inputZone.replace(" ", "").equalsIgnoreCase(CoordinateFormatter
						.toGridReference(currentLocation, zone).getZone()))
					currentLocation = new GeoPoint();
				break;
			case 14:
				currentLocation = CoordinateFormatter
						.parseGeoRef(this.locationStringField.getText()
								.toString());
				break;
			}
		} catch (Exception e) {
			// Any exception during parsing lands here, whatever the format.
			if (alertDialog == null || !alertDialog.isShowing())
				alertDialog = AppHelper.showOkDialog(this, "Error", "Invalid location!");
			return false;
		}

		if (currentLocation == null || !currentLocation.isValid()) {
			if (alertDialog == null || !alertDialog.isShowing())
				alertDialog = AppHelper.showOkDialog(this, "Error", "Invalid location!");
			return false;
		}

		// The name and altitude rules apply only in waypoint mode. An empty altitude is accepted
		// and later left out of the result.
		if (isWaypoint) {
			if ((alertDialog == null || !alertDialog.isShowing())
					&& nameField.getText().toString().length() == 0) {
				alertDialog = AppHelper.showOkDialog(this, "Error", "Specify Waypoint Name!");
				return false;
			}
			if (AppHelper.isDecimal(this.altitudeField.getText().toString())) {
				// Converted by the unit factor, clamped to ±10000 (10e+3), then converted back and
				// rounded for display. With a factor of 1, an entry of 12000 becomes 10000 and
				// -12000 becomes -10000.
				double altitude = Double.parseDouble(this.altitudeField
						.getText().toString())
						/ AppHelper.altitudeUnitFactors[Integer
								.parseInt(preferences.getString("UnitAltitude",
										"1"))];
				if (Math.abs(altitude) > 10e+3)
					altitude = 10e+3 * Math.signum(altitude);
				this.altitudeField
						.setText(String
								.valueOf(Math.round(altitude
										* AppHelper.altitudeUnitFactors[Integer
												.parseInt(preferences
														.getString(
																"UnitAltitude",
																"1"))])));
			} else if ((alertDialog == null || !alertDialog.isShowing())
					&& this.altitudeField.getText().toString().length() != 0
					&& !AppHelper.isDecimal(this.altitudeField.getText()
							.toString())) {
				alertDialog = AppHelper.showOkDialog(this, "Error", "Invalid altitude!");
				return false;
			}
		}

		return true;
	}

	
	/**
	 * Empties every coordinate input and the altitude, and resets currentLocation to a no-argument
	 * GeoPoint. The waypoint name is left as typed.
	 */
	final void clearFields() {
		currentLocation = new GeoPoint();
		lonDddField.setText("");
		latDddField.setText("");
		lonDmdField.setText("");
		latDmdField.setText("");
		lonDmmField.setText("");
		latDmmField.setText("");
		lonDsDegreeField.setText("");
		latDsDegreeField.setText("");
		lonDsMinuteField.setText("");
		latDsMinuteField.setText("");
		lonDsSecondField.setText("");
		latDsSecondField.setText("");
		etgField.setText("");
		ntgField.setText("");
		zoneField.setText("");
		locationStringField.setText("");
		altitudeField.setText("");
		return;
	}

	
	/**
	 * Chooses the field that gets focus and keyboard handling. It follows LonFirst for the lon/lat
	 * formats, and falls back to nameField when the format is outside 0 to 14.
	 */
	final EditText getActiveField() {
		if (isWaypoint) {
			return nameField;
		} else if (locationFormat >= 0 && locationFormat < 3) {
			switch(locationFormat) {
			case 0:
				return (preferences.getBoolean("LonFirst", true) ? lonDddField : 
								   			    			   latDddField);
			case 1:
				return (preferences.getBoolean("LonFirst", true) ? lonDmdField : 
								  				               latDmdField);
			case 2:
				return (preferences.getBoolean("LonFirst", true) ? lonDsDegreeField : 
								   								   latDsDegreeField);
			}
		} else if (locationFormat > 2 && locationFormat < 12) {
			return etgField;
		} else if (locationFormat > 11 && locationFormat < 14) {
			return zoneField;
		} else if (locationFormat == 14) {
			return locationStringField;
		}
		return nameField;
	}

	
	/**
	 * Uses the service location when a fix is available, and otherwise the stored LastLon/LastLat,
	 * which default to NaN when absent. showFormat is then run with alerts on.
	 */
	final void loadCurrentLocation() {
		if (DeeshaService.isFixAvailable()) {
			currentLocation = DeeshaService.getLocation();
			// Service altitude is multiplied by the UnitAltitude factor and rounded for display;
			// the stored LastAlt is used only if present.
			if (isWaypoint)
				altitudeField.setText(String
						.valueOf(Math.round(DeeshaService.getAltitude()
								* AppHelper.altitudeUnitFactors[Integer
										.parseInt(preferences.getString(
												"UnitAltitude", "1"))])));
		} else {
			currentLocation = new GeoPoint(preferences.getFloat("LastLon",
					Float.NaN), preferences.getFloat("LastLat", Float.NaN));
			if (isWaypoint && preferences.contains("LastAlt"))
				altitudeField
						.setText(String.valueOf(Math.round(preferences
								.getFloat("LastAlt", 0)
								* AppHelper.altitudeUnitFactors[Integer
										.parseInt(preferences.getString(
												"UnitAltitude", "1"))])));
		}
		showFormat(locationFormat, true);
		return;
	}
	
	
	/**
	 * The button is shown only when both stored coordinates exist, and its label is reset to the
	 * last-location text.
	 */
	final void updateLastLocationButton() {
		if (preferences.contains("LastLon") && preferences.contains("LastLat"))
			currentLocButton.setVisibility(View.VISIBLE);
		else
			currentLocButton.setVisibility(View.GONE);
		currentLocButton.setText(R.string.button_last_location);
		return;
	}
	

	/**
	 * Handles onClick events on views.
	 */
	public void onClickView(View view) {
		// Each button case below either returns early or breaks; only breaks reach the keyboard
		// hiding at the end.
		switch (view.getId()) {
		case R.id.buttonSpecifyLocationCurrentLoc: {
			// The button acts only when a last location is stored or the service is running. A
			// valid point already entered is replaced only after confirmation.
			if ((preferences.contains("LastLon") && preferences
					.contains("LastLat"))
					|| DeeshaService.isRunning()) {
				if (currentLocation != null && currentLocation.isValid()) {
					AppHelper.showMessageDialog(this,
							"Replace Location?",
							"Are you sure you want to replace with "
									+ (DeeshaService.isRunning() ? "current" : "last")
									+ " location?",
							getString(R.string.button_replace),
							new LocationRetryClickListener(
									ActivitySpecifyLocation.this),
							getString(R.string.button_cancel), null);
				} else {
					loadCurrentLocation();
				}
			} else {
				AppHelper.showToastResource(this,
						R.string.text_current_location_unavailable);
			}
		}
			// Returning here skips the keyboard hiding at the end.
			return;
		case R.id.buttonSpecifyLocationClear:
			AppHelper.showMessageDialog(this, "Clear Location?",
					"Are you sure you want to clear the location?",
					getString(R.string.button_clear),
					new ClearLocationClickListener(this),
					getString(R.string.button_cancel), null);
			return;
		case R.id.buttonSpecifyLocationOK:
			// On success the fields are rewritten from the parsed point without alerts. Lon/lat,
			// MGRS, UTM and georef return at once; grids 3 to 11 return only when the point's grid
			// zone index equals format minus 3.
			if (validateInput()) {
				showFormat(locationFormat, false);
				if (locationFormat < 3
								|| locationFormat > 11
								|| (locationFormat > 2 && locationFormat < 12 
										&& locationFormat - 3 == CoordinateFormatter.gridZoneIndex(currentLocation))) {
					returnResult();
				} else if (alertDialog == null || !alertDialog.isShowing()) {
					// A mismatched grid point that still lies in some grid zone and converts
					// validly in the chosen grid can be confirmed through
					// SaveLocationClickListener; otherwise only an error is shown.
					boolean inGrid = false;
					if (locationFormat > 2 && locationFormat < 12) {
						int gridZoneIndex = CoordinateFormatter.gridZoneIndex(currentLocation);
						// The user may confirm a point that lies in some grid zone (index 0 or more)
						// and converts validly in the chosen grid. Otherwise only an error is
						// shown.
						if(gridZoneIndex > -1 && CoordinateFormatter
								.toGridReference(
										currentLocation,
										CoordinateFormatter.gridTypes[locationFormat - 3]).isValid()) {
							inGrid = true;
						}
					}
					alertDialog = AppHelper
							.showMessageDialog(
									this,
									(inGrid ? "Confirm Location"
											: "Error"),
									(inGrid ? "Specified location is invalid for selected Zone! Continue with specified location and selected Zone?\nNote: Refer map you are using."
											: "Invalid location!"),
									(inGrid ? getString(R.string.button_confirm)
											: getString(R.string.button_ok)),
									(inGrid ? new SaveLocationClickListener(
											ActivitySpecifyLocation.this) : null),
									(inGrid ? getString(R.string.button_cancel)
											: null), null);
					// Returns with the dialog open, so the keyboard is not hidden here.
					return;
				}
			}
			break;
		case R.id.buttonSpecifyLocationCancel:
			setResult(RESULT_CANCELED);
			super.finish();
			break;
		}
		// Reached after OK, whether validation passed or failed, and after Cancel.
		AppHelper.hideSoftInput(this.getApplicationContext(),
				this.getActiveField());
	}

	
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_specify_location);

		// Every thread without its own handler reports uncaught exceptions to CrashHandler from
		// here on.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		AppHelper.disableFinishOnTouchOutside(this);

		dd1Row = (TableRow) findViewById(R.id.tableRowSpecifyLocationDD1);
		dd2Row = (TableRow) findViewById(R.id.tableRowSpecifyLocationDD2);
		dm1Row = (TableRow) findViewById(R.id.tableRowSpecifyLocationDM1);
		dm2Row = (TableRow) findViewById(R.id.tableRowSpecifyLocationDM2);
		ds1Row = (TableRow) findViewById(R.id.tableRowSpecifyLocationDS1);
		ds2Row = (TableRow) findViewById(R.id.tableRowSpecifyLocationDS2);
		zoneRow = (TableRow) findViewById(R.id.tableRowSpecifyLocationZone);
		ddRow1Label = (TextView) findViewById(R.id.textViewSpecifyLocationRowDD1);
		ddRow2Label = (TextView) findViewById(R.id.textViewSpecifyLocationRowDD2);
		dmRow1Label = (TextView) findViewById(R.id.textViewSpecifyLocationRowDM1);
		dmRow2Label = (TextView) findViewById(R.id.textViewSpecifyLocationRowDM2);
		dsRow1Label = (TextView) findViewById(R.id.textViewSpecifyLocationRowDS1);
		dsRow2Label = (TextView) findViewById(R.id.textViewSpecifyLocationRowDS2);
		zoneLabel = (TextView) findViewById(R.id.textViewSpecifyLocationZone);
		locationStringTitle = (TextView) findViewById(R.id.textViewSpecifyLocationLocationStringTitle);
		altitudeUnitLabel = (TextView) findViewById(R.id.textViewSpecifyLocationAltitudeUnit);
		nameField = (EditText) findViewById(R.id.editTextSpecifyLocationName);
		lonDddField = (EditText) findViewById(R.id.editTextSpecifyLocationLonDDD);
		latDddField = (EditText) findViewById(R.id.editTextSpecifyLocationLatDDD);
		lonDmdField = (EditText) findViewById(R.id.editTextSpecifyLocationLonDMD);
		lonDmmField = (EditText) findViewById(R.id.editTextSpecifyLocationLonDMM);
		latDmdField = (EditText) findViewById(R.id.editTextSpecifyLocationLatDMD);
		latDmmField = (EditText) findViewById(R.id.editTextSpecifyLocationLatDMM);
		lonDsDegreeField = (EditText) findViewById(R.id.editTextSpecifyLocationLonDSD);
		lonDsMinuteField = (EditText) findViewById(R.id.editTextSpecifyLocationLonDSM);
		lonDsSecondField = (EditText) findViewById(R.id.editTextSpecifyLocationLonDSS);
		latDsDegreeField = (EditText) findViewById(R.id.editTextSpecifyLocationLatDSD);
		latDsMinuteField = (EditText) findViewById(R.id.editTextSpecifyLocationLatDSM);
		latDsSecondField = (EditText) findViewById(R.id.editTextSpecifyLocationLatDSS);
		zoneField = (EditText) findViewById(R.id.editTextSpecifyLocationZone);
		etgField = (EditText) findViewById(R.id.editTextSpecifyLocationEtg);
		ntgField = (EditText) findViewById(R.id.editTextSpecifyLocationNtg);
		locationStringField = (EditText) findViewById(R.id.editTextSpecifyLocationLocationString);
		altitudeField = (EditText) findViewById(R.id.editTextSpecifyLocationAltitude);
		currentLocButton = (Button) findViewById(R.id.buttonSpecifyLocationCurrentLoc);
		formatSpinner = (Spinner) findViewById(R.id.spinnerSpecifyLocationFormat);
		nameLayout = (LinearLayout) findViewById(R.id.linearLayoutSpecifyLocationName);
		locationStringLayout = (LinearLayout) findViewById(R.id.linearLayoutSpecifyLocationLocationString);
		altitudeLayout = (LinearLayout) findViewById(R.id.linearLayoutSpecifyLocationAltitude);
		lonLatDdTable = (TableLayout) findViewById(R.id.tableLayoutSpecifyLocationLonLatDD);
		lonLatDmTable = (TableLayout) findViewById(R.id.tableLayoutSpecifyLocationLonLatDM);
		lonLatDsTable = (TableLayout) findViewById(R.id.tableLayoutSpecifyLocationLonLatDS);
		etgNtgTable = (TableLayout) findViewById(R.id.tableLayoutSpecifyLocationEtgNtg);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		// SwapLocationFormats reads the second stored format instead of the first, with "0"
		// (decimal degrees) as the default.
		boolean swapFormats = preferences.getBoolean("SwapLocationFormats", false);
		locationFormat = Integer.parseInt(preferences.getString(
				(swapFormats ? "LocationFormat2" : "LocationFormat"), "0"));

		// Rebuilds each lon/lat table as latitude label and row first, then longitude, so
		// on-screen order matches the preference.
		if (!preferences.getBoolean("LonFirst", true)) {
			lonLatDdTable.removeAllViews();
			lonLatDdTable.addView(ddRow2Label);
			lonLatDdTable.addView(dd2Row);
			lonLatDdTable.addView(ddRow1Label);
			lonLatDdTable.addView(dd1Row);
			lonLatDmTable.removeAllViews();
			lonLatDmTable.addView(dmRow2Label);
			lonLatDmTable.addView(dm2Row);
			lonLatDmTable.addView(dmRow1Label);
			lonLatDmTable.addView(dm1Row);
			lonLatDsTable.removeAllViews();
			lonLatDsTable.addView(dsRow2Label);
			lonLatDsTable.addView(ds2Row);
			lonLatDsTable.addView(dsRow1Label);
			lonLatDsTable.addView(ds1Row);
		}

		currentLocation = new GeoPoint();

		Bundle bundle = getIntent().getExtras();

		// The current/last-location button is hidden when no valid stored location exists or the
		// caller passes specifyLocationNoCurrentLast.
		if (!preferences.contains("LastLon") || !preferences.contains("LastLat") || 
				!new GeoPoint(preferences.getFloat("LastLon", Float.NaN), 
									preferences.getFloat("LastLat", Float.NaN)).isValid() 
									|| (bundle != null && bundle.containsKey("specifyLocationNoCurrentLast"))) {
			this.currentLocButton.setVisibility(View.GONE);
		}

		if (bundle != null) {
			// Missing coordinate extras default to NaN, so the starting point is whatever GeoPoint
			// makes of NaN.
			currentLocation = new GeoPoint(bundle.getDouble(
					"specifyLocationLongitude", Double.NaN), bundle.getDouble(
					"specifyLocationLatitude", Double.NaN));
			if (bundle.containsKey("specifyLocationFormat")) {
				locationFormat = bundle.getInt("specifyLocationFormat");
			}
			waypointIndex = bundle.getInt("specifyLocationIndex", -1);
			// A name extra turns on waypoint mode; a stored altitude that is not NaN is multiplied
			// by the unit factor and rounded for display.
			if (bundle.containsKey("specifyLocationName")) {
				isWaypoint = true;
				nameField.setText(bundle.getString("specifyLocationName"));
				altitudeUnitLabel.setText(AppHelper.altitudeUnitLabels[Integer
						.parseInt(preferences.getString("UnitAltitude", "1"))]);
				if (bundle.containsKey("specifyLocationAltitude")
						&& !Float.isNaN(bundle
								.getFloat("specifyLocationAltitude"))) {
					altitudeField
							.setText(String
									.valueOf(Math.round(bundle
											.getFloat("specifyLocationAltitude")
											* AppHelper.altitudeUnitFactors[Integer
													.parseInt(preferences
															.getString(
																	"UnitAltitude",
																	"1"))])));
				}
				setTitle(waypointIndex == -1 ? R.string.specify_location_activity_title_add_waypoint
						: R.string.specify_location_activity_title_edit_waypoint);
			}
			// A custom title set here overrides the waypoint titles chosen above.
			if (bundle.containsKey("specifyLocationCustomTitle")) {
				setTitle(bundle.getString("specifyLocationCustomTitle"));
			}
			if (bundle.containsKey("specifyLocationNoAltitude")) {
				altitudeLayout.setVisibility(View.GONE);
			}
		}

		// The fields are filled before the spinner is positioned and given its listener.
		showFormat(locationFormat, true);

		// Looks up the spinner position whose value matches locationFormat, falling back to
		// position 0 when none matches.
		int index = AppHelper.getIndexOfStringValue(this.getApplicationContext(),
						locationFormat, R.array.pref_location_formats_values);
		formatSpinner.setSelection((index == -1 ? 0 : index));

		formatSpinner.setOnItemSelectedListener(new LocationFormatSelectedListener(this));

		// Name and altitude inputs are hidden when not in waypoint mode, whatever the extras
		// requested.
		if (!isWaypoint) {
			nameLayout.setVisibility(View.GONE);
			altitudeLayout.setVisibility(View.GONE);
		}

		return;
	}

	/** Called when the activity is paused. */
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here pairs with the registration in onResume.
		unregisterReceiver(locationStatusReceiver);
		unregisterReceiver(locationUpdateReceiver);
		if (AppHelper.isSoftInputShown())
			AppHelper.hideSoftInput(this.getApplicationContext(),
					this.getActiveField());
		return;
	}

	/** Called when the activity is resumed (from paused). */
	@Override
	protected void onResume() {
		super.onResume();
		// Listens for the LocationUpdate and LocationStatus broadcasts while the activity is in
		// the foreground, then shows the keyboard for the active field.
		registerReceiver(locationUpdateReceiver, new IntentFilter(
				"LocationUpdate"));
		registerReceiver(locationStatusReceiver, new IntentFilter(
				"LocationStatus"));
		AppHelper.showKeyboardFor(this, this.getActiveField());
		return;
	}

	
}
