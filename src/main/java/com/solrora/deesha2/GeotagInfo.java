/*
 * Reads a photo's EXIF tags once, in the constructor, into a location, timestamp, rotation and GPS
 * processing method that the getters return. Any exception while reading is swallowed and leaves
 * the defaults: a null timestamp and method, rotation 0 and an empty Waypoint.
 */
package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.media.ExifInterface;
import android.os.Build;

import java.util.Calendar;

public class GeotagInfo {
	private Calendar timestamp = null;
	private CharSequence gpsMethod = null;
	private int rotation = 0;
	private String path;
	private Waypoint location = new Waypoint();
	@SuppressLint("NewApi")
	GeotagInfo(String path) {
		// This is set first because the waypoint name below is built from it through
		// getDisplayName.
		this.path = path;
		try {
			ExifInterface exif = new ExifInterface(path);
			float altitude = Float.NaN;
			float latLong[] = new float[2];
			// Altitude is read only from Gingerbread on. Earlier versions, or a missing tag, leave
			// NaN.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				altitude = (float)exif.getAltitude(Double.NaN);
			}
			if (exif.getLatLong(latLong)) {
				if (latLong != null && latLong.length > 1) {
					// getLatLong fills latitude then longitude, so the Waypoint receives element 1
					// before element 0.
					location = new Waypoint(String.format("GeoTag - %s", getDisplayName()), latLong[1], latLong[0], altitude);
				}
			}
			// Only the exact EXIF form is parsed: a four-digit year and two-digit month and day
			// joined by colons, a space, then hours, minutes and seconds joined by colons.
			// Anything else leaves the timestamp null.
			if (exif.getAttribute(ExifInterface.TAG_DATETIME) != null && exif.getAttribute(ExifInterface.TAG_DATETIME).matches("\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
				String[] dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME).split(" ");
				if (dateTime.length == 2) {
					String[] date = dateTime[0].split(":");
					String[] time = dateTime[1].split(":");
					if (date.length == 3 && time.length == 3) {
						timestamp = Calendar.getInstance();
						// Calendar months start at zero, hence the minus one.
						timestamp.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]), Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time[2]));
					}
				}
			}
			// Only the 90, 180 and 270 degree orientations give a rotation; any other value gives 0.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				default:
			}
			gpsMethod = exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
		} catch (Exception e) {
		}
	}
	public Calendar getDate() {
		return timestamp;
	}
	public CharSequence getDisplayName() {
		return AppHelper.getFileName(path, false);
	}
	public CharSequence getGpsMethod() {
		return gpsMethod;
	}
	public Waypoint getLocation() {
		return location;
	}
	public int getRotation() {
		return rotation;
	}
}
