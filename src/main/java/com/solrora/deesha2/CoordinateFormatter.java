/*
 * Static helpers that turn WGS84 points into text and grid references, read them back, and compute
 * geodesic and satellite quantities. Degree formats round a value into whole parts. Grid formats
 * go through toGridReference, which picks an Indian grid zone, UTM/UPS or MGRS and calls project;
 * toGeoPoint runs the other way, first rebuilding full UTM/UPS coordinates from MGRS in fromMgrs.
 * Building any CRS and running any transform both hold the crsCache lock, so calls from different
 * threads are serialized. toGridReference and toGeoPoint turn runtime failures into invalid
 * results instead of throwing.
 */
package com.solrora.deesha2;

import android.content.Context;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.PolygonArea;
import net.sf.geographiclib.PolygonResult;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.ProjCoordinate;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Location formats and the geodesy behind them. Format codes: 0 decimal degrees, 1 degrees and
 * minutes, 2 degrees, minutes and seconds, 3-11 the nine Indian grid zones (gridTypes[format - 3]),
 * 12 MGRS, 13 UTM/UPS, 14 GEOREF. Projections and the datum shift are done by proj4j, geodesics by
 * GeographicLib.
 */
public final class CoordinateFormatter {

	/** Indian grid zone codes, as GridReference zones. */
	public static final String[] gridTypes = {"I00", "I1A", "I1B", "I2A", "I2B", "I3A", "I3B", "I4A", "I4B"};

	/** Indian grid zone tags used in export file names. */
	public static final String[] formatFileTags = {"ig_0", "ig_ia", "ig_ib", "ig_iia", "ig_iib", "ig_iiia", "ig_iiib", "ig_iva", "ig_ivb"};

	private static final String[] zoneNames = {"0", "IA", "IB", "IIA", "IIB", "IIIA", "IIIB", "IVA", "IVB"};

	/**
	 * Seven entries. formatName maps all 15 codes onto them: codes 3-11 all go to index 3, and
	 * codes 12-14 go to indexes 4-6.
	 */
	private static final String[] formatNames = {"Decimal Degrees", "Degrees Minutes", "Degrees Minutes Seconds", "Indian Grid", "MGRS", "UTM/UPS", "GEOREF"};

	/*
	 * Indian grid zones: Lambert conformal conic with one standard parallel on the Everest 1956
	 * ellipsoid, Indian datum (India, Nepal) shifted to WGS84 by +295, +736, +257 m. Origins
	 * (latitude, longitude), scale factors and false origins per zone.
	 */
	private static final double[] zoneLat0 = {39.5, 32.5, 32.5, 26, 26, 19, 19, 12, 12};
	/**
	 * zoneLat0 is both the standard parallel and the origin latitude in indianCrs, and its sine
	 * scales the convergence in gridConvergence.
	 */
	private static final double[] zoneLon0 = {68, 68, 90, 74, 90, 80, 100, 80, 104};

	/*
	 * Areas of the zones used to suggest one (south, north, west, east): latitude bands north of
	 * 35°35', 28°-35°35', 21°-28°, 15°-21° and south of 15°, split into A and B at 82°E (bands I
	 * and II) and 90°E (bands III and IV). These limits are an assumption to check against a
	 * survey reference.
	 */
	private static final double[][] zoneAreas = {
			{35.5833333, 41, 60, 82}, {28, 35.5833333, 60, 82}, {28, 35.5833333, 82, 100},
			{21, 28, 60, 82}, {21, 28, 82, 100}, {15, 21, 68, 90}, {15, 21, 90, 110},
			{0, 15, 68, 90}, {0, 15, 90, 110}};

	// Letters of grid squares: A-Z without I (Indian grid), and without I and O (MGRS, GEOREF)
	private static final String squareLetters = "ABCDEFGHJKLMNOPQRSTUVWXYZ";
	private static final String letters24 = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	/**
	 * Twenty 8° bands starting at -80°. utmUps clamps to the last one, X, so it also covers
	 * 80°-84°.
	 */
	private static final String mgrsBands = "CDEFGHJKLMNPQRSTUVWX";
	/**
	 * Column letters of 100 km squares repeat every three UTM zones: (zone - 1) % 3 picks the set,
	 * and the 100 km column 1-8 picks the letter.
	 */
	private static final String[] mgrsColumns = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};
	/**
	 * Row letters cycle every 20 squares, that is every 2000 km of northing, and even zones start
	 * five letters later.
	 */
	private static final String mgrsRows = "ABCDEFGHJKLMNPQRSTUV";
	// UPS 100 km squares of zones A, B, Y and Z, and the first column and row of each (100 km)
	private static final String upsZones = "ABYZ";
	private static final String[] upsColumns = {"JKLPQRSTUXYZ", "ABCFGHJKLPQR", "RSTUXYZ", "ABCFGHJ"};
	private static final String[] upsRows = {letters24, "ABCDEFGHJKLMNP"};
	/**
	 * utmUps assigns A and B south of -80° and Y and Z from 84° north. mgrs takes the first row as
	 * 8 for the southern pair and 13 for the northern pair.
	 */
	private static final int[] upsFirstColumn = {8, 20, 13, 20};

	private static final double wgs84A = 6378137.0;
	private static final double earthRadius = 6371000.0;

	private static final CRSFactory crsFactory = new CRSFactory();
	/**
	 * Keyed by the full proj4 parameter string, so each distinct zone and hemisphere is parsed
	 * only once. The map also serves as the lock for all proj4j work here.
	 */
	private static final Map<String, CoordinateReferenceSystem> crsCache = new HashMap<String, CoordinateReferenceSystem>();

	private CoordinateFormatter() {
	}

	// ---- decimal degrees, DM and DMS ----

	/**
	 * Absolute value of a coordinate in format 0 (DDD.ddddd°), 1 (DDD°MM.mmm') or 2
	 * (DDD°MM'SS.s"); any other format gives format 0. The caller adds the hemisphere.
	 */
	public static String formatValue(double degrees, int format) {
		double[] parts;
		// Example: 12.5 gives 012°30.000' in format 1, 012°30'00.0" in format 2 and 012.50000°
		// otherwise; the sign is dropped in every case.
		switch (format) {
			case 1:
				parts = splitDegrees(Math.abs(degrees));
				return String.format(Locale.US, "%03d°%06.3f'", (int) parts[0], parts[1]);
			case 2:
				parts = splitFraction(Math.abs(degrees));
				return String.format(Locale.US, "%03d°%02d'%04.1f\"", (int) parts[0], (int) parts[1], parts[2]);
			default:
				return String.format(Locale.US, "%09.5f°", Math.abs(degrees));
		}
	}

	/**
	 * {signed whole degrees, decimal minutes}, minutes rounded to 0.001' with 60' carried into the
	 * degrees. Between -1° and 0° the degrees are -0.0.
	 */
	public static double[] splitDegrees(double degrees) {
		if (Double.isNaN(degrees)) {
			return new double[]{Double.NaN, Double.NaN};
		}
		// Rounding to thousandths of a minute before splitting makes the carry happen. Example:
		// 12.999999 gives 779999.94, which rounds to 780000, so the result is {13, 0.000} and not
		// {12, 60.000}.
		long thousandths = Math.round(Math.abs(degrees) * 60000);
		double whole = thousandths / 60000;
		return new double[]{degrees < 0 ? -whole : whole, (thousandths % 60000) / 1000.0};
	}

	/**
	 * {signed whole degrees, whole minutes, decimal seconds}, seconds rounded to 0.1".
	 */
	public static double[] splitFraction(double degrees) {
		return splitDms(degrees, 10);
	}

	/**
	 * {signed whole degrees, whole minutes, decimal seconds}, seconds rounded to 1/steps of a
	 * second with 60" and 60' carried over.
	 */
	static double[] splitDms(double degrees, int steps) {
		if (Double.isNaN(degrees)) {
			return new double[]{Double.NaN, Double.NaN, Double.NaN};
		}
		// Example with steps 10: 12.5 gives 450000 units, which splits into 12 degrees, 18000 /
		// 600 = 30 minutes and 0.0 seconds. Because the total is rounded first, 59.96" carries
		// into the next minute.
		long perDegree = 3600L * steps;
		long units = Math.round(Math.abs(degrees) * perDegree);
		double whole = units / perDegree;
		return new double[]{degrees < 0 ? -whole : whole, (units % perDegree) / (60 * steps), (units % (60 * steps)) / (double) steps};
	}

	/** sign(deg text) * (|deg| + min / 60); "-00" gives a negative value. */
	public static double parseDm(String degrees, String minutes) {
		return parseDms(degrees, minutes, "0");
	}

	/** sign(deg text) * (|deg| + min / 60 + sec / 3600); a bad number throws. */
	public static double parseDms(String degrees, String minutes, String seconds) {
		// The sign is taken from the text because only the absolute value is summed, and -00 would
		// otherwise lose its sign. Minutes and seconds are added as given. Example: "-12", "30",
		// "0" gives -12.5.
		double value = Math.abs(Double.parseDouble(degrees)) + Double.parseDouble(minutes) / 60 + Double.parseDouble(seconds) / 3600;
		return degrees.trim().startsWith("-") ? -value : value;
	}

	/** Coordinates equal to 1e-7°; NaN equals NaN. */
	public static boolean approxEquals(double a, double b) {
		return Math.abs(a - b) < 1e-7 || (Double.isNaN(a) && Double.isNaN(b));
	}

	// ---- formats ----

	/** The point in the given format; a null point is formatted as an invalid one. */
	public static String format(GeoPoint point, int format, boolean longitudeFirst, boolean indianGridLetters, int geoRefMinuteDecimals) {
		return (point == null ? new GeoPoint() : point).format(format, longitudeFirst, " ", indianGridLetters, geoRefMinuteDecimals);
	}

	/** Name of a format (the Indian grid zones share one name; callers add the zone). */
	public static String formatName(int format) {
		return formatNames[format < 3 ? format : format < 12 ? 3 : format - 8];
	}

	/** Indian grid zone name. */
	public static String zoneName(int zoneIndex) {
		return zoneNames[zoneIndex];
	}

	/** The 15 format names in format order, as the settings list them. */
	public static CharSequence[] getFormatNames(Context context) {
		return context.getResources().getTextArray(R.array.pref_location_formats);
	}

	/** Whether the point can be shown in the format: grid formats need a valid grid reference. */
	public static boolean isFormatApplicable(GeoPoint point, int format) {
		// Degree formats and GEOREF only need a valid point. Grid formats project the point, so
		// this check costs a projection.
		return point.isValid() && (format < 3 || format == 14 || gridReferenceForFormat(point, format).isValid());
	}

	/** Whether shared text for this format is plain latitude and longitude. */
	public static boolean isGeodeticFormat(GeoPoint point, int format) {
		return format < 3 || !isFormatApplicable(point, format);
	}

	/** Text to share: the point in the format (or decimal degrees), then the optional lines. */
	public static String buildShareText(GeoPoint point, String name, int format, boolean longitudeFirst, boolean alwaysGeodetic, boolean mapsLink, boolean appInfo) {
		int used = isFormatApplicable(point, format) ? format : 0;
		StringBuilder text = new StringBuilder(point.format(used, longitudeFirst));
		// used > 2 covers every non-degree format, GEOREF included, so the extra decimal-degree
		// line is added only when the main line is not already in degrees.
		if (alwaysGeodetic && used > 2) {
			text.append("\n").append(point.format(0, longitudeFirst));
		}
		if (mapsLink) {
			text.append("\n").append(AppHelper.buildMapsLink(point, name));
		}
		if (appInfo) {
			text.append("\nShared from Deesha: https://play.google.com/store/apps/details?id=com.solrora.deesha2");
		}
		return text.toString();
	}

	private static GridReference gridReferenceForFormat(GeoPoint point, int format) {
		// Reached only for codes 3-13. Code 13 asks for UTM, which utmUps turns into UPS near the
		// poles.
		return toGridReference(point, format < 12 ? gridTypes[format - 3] : format == 12 ? "MGRS" : "UTM");
	}

	// ---- GEOREF ----

	/**
	 * GEOREF of the point: two 15° letters, two 1° letters, then 2 + minuteDecimals digits of
	 * minutes for longitude and for latitude (-1 gives tens of minutes).
	 */
	public static String formatGeoRef(GeoPoint point, int minuteDecimals) {
		// digits is clamped at 0, while perDegree counts cells per degree: 0 decimals gives 60
		// one-minute cells, and -1 gives 6 ten-minute cells.
		int digits = Math.max(0, 2 + minuteDecimals);
		double perDegree = 60 * Math.pow(10, minuteDecimals);
		// the small offset keeps values such as 168.2 * 6000 = 1009199.9999... in their own cell
		long x = Math.min((long) Math.floor((point.getLongitude() + 180) * perDegree + 1e-6), (long) (360 * perDegree) - 1);
		long y = Math.min((long) Math.floor((point.getLatitude() + 90) * perDegree + 1e-6), (long) (180 * perDegree) - 1);
		int xDegrees = (int) (x / (long) perDegree), yDegrees = (int) (y / (long) perDegree);
		// Example with 0 decimals at longitude 77.5, latitude 28.6: x = 15450 and y = 7116, giving
		// degrees 257 and 118. The letters are T, H, C and P and the minutes 30 and 36, so the
		// result is THCP3036.
		StringBuilder text = new StringBuilder().append(letters24.charAt(xDegrees / 15)).append(letters24.charAt(yDegrees / 15))
				.append(letters24.charAt(xDegrees % 15)).append(letters24.charAt(yDegrees % 15));
		if (digits > 0) {
			String digitFormat = "%0" + digits + "d";
			text.append(String.format(Locale.US, digitFormat, x % (long) perDegree)).append(String.format(Locale.US, digitFormat, y % (long) perDegree));
		}
		return text.toString();
	}

	/** The centre of a GEOREF cell; bad text gives an invalid point. */
	public static GeoPoint parseGeoRef(String geoRef) {
		String text = geoRef.replaceAll("\\s", "").toUpperCase(Locale.US);
		// Number of minute digits per coordinate; it is used only after the length check below.
		int digits = (text.length() - 4) / 2;
		if (text.length() < 4 || text.length() % 2 != 0 || !text.substring(4).matches("\\d*")) {
			return new GeoPoint();
		}
		int lonTile = letters24.indexOf(text.charAt(0)), latTile = letters24.indexOf(text.charAt(1));
		int lonDegree = letters24.indexOf(text.charAt(2)), latDegree = letters24.indexOf(text.charAt(3));
		// Latitude tiles go up to M (12 tiles of 15°), and degree letters go up to Q (15 per
		// tile).
		if (lonTile < 0 || latTile < 0 || latTile > 11 || lonDegree < 0 || lonDegree > 14 || latDegree < 0 || latDegree > 14) {
			return new GeoPoint();
		}
		// Size in minutes of the last digit: 60 for no digits (the whole degree), 10 for one
		// digit, 1 for two and 0.1 for three.
		double unit = digits == 0 ? 60 : Math.pow(10, 2 - digits);
		double lonMinutes = digits == 0 ? 0 : Long.parseLong(text.substring(4, 4 + digits)) * unit;
		double latMinutes = digits == 0 ? 0 : Long.parseLong(text.substring(4 + digits)) * unit;
		if (lonMinutes >= 60 || latMinutes >= 60) {
			return new GeoPoint();
		}
		// Adding half a unit gives the cell centre. Example: THCP3036 gives 77 + 30.5/60 ≈ 77.5083
		// and 28 + 36.5/60 ≈ 28.6083.
		return new GeoPoint(lonTile * 15 + lonDegree - 180 + (lonMinutes + unit / 2) / 60, latTile * 15 + latDegree - 90 + (latMinutes + unit / 2) / 60);
	}

	// ---- grid references ----

	/** Indian grid zone (0-8) whose area holds the point, or -1. */
	public static int gridZoneIndex(GeoPoint point) {
		if (point != null && point.isValid()) {
			// Areas are tried in order and are half-open, so a point at exactly 28° goes to the
			// band north of it. Example: latitude 28.6, longitude 77.2 gives 1 (I1A); longitudes
			// outside 60-110 give -1.
			for (int i = 0; i < zoneAreas.length; i++) {
				double[] area = zoneAreas[i];
				if (point.getLatitude() >= area[0] && point.getLatitude() < area[1] && point.getLongitude() >= area[2] && point.getLongitude() < area[3]) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The point in Indian grid zone zoneIndex (0-8). */
	public static GridReference toGridReference(GeoPoint point, int zoneIndex) {
		return toGridReference(point, gridTypes[zoneIndex]);
	}

	/**
	 * The point as a grid reference: system is an Indian grid zone code (projected into that zone
	 * even outside its area), "UTM" or "UPS" (zone chosen from the point), or "MGRS". Never null:
	 * failure gives an invalid reference.
	 */
	public static GridReference toGridReference(GeoPoint point, String system) {
		if (point == null || !point.isValid() || system == null) {
			return new GridReference();
		}
		// Case and whitespace are ignored, and indianZone also accepts I0 for zone 0. Any other
		// code falls through to the invalid reference at the end.
		String code = system.toUpperCase(Locale.US).replaceAll("\\s", "");
		int zone = indianZone(code);
		try {
			if (zone >= 0) {
				double[] xy = project(indianCrs(zone), point.getLongitude(), point.getLatitude(), true);
				return new GridReference(gridTypes[zone], xy[0], xy[1]);
			} else if (code.equals("UTM") || code.equals("UPS")) {
				return utmUps(point);
			} else if (code.equals("MGRS")) {
				return mgrs(utmUps(point));
			}
		} catch (RuntimeException e) {
			// projection failed: invalid reference
		}
		return new GridReference();
	}

	/** The point of a grid reference (Indian grid, UTM, UPS or MGRS); invalid gives an invalid point. */
	public static GeoPoint toGeoPoint(GridReference reference) {
		if (reference == null || !reference.isValid()) {
			return new GeoPoint();
		}
		String zone = reference.getZone();
		double[] lonLat = null;
		try {
			switch (reference.getType()) {
				case INDIAN_GRID:
					lonLat = project(indianCrs(indianZone(zone)), reference.getEasting(), reference.getNorthing(), false);
					break;
				case UTM:
					// The zone text is a number plus a band letter. Bands before N lie south of
					// the equator, so they select the southern UTM projection.
					lonLat = project(utmCrs(Integer.parseInt(zone.substring(0, zone.length() - 1)), zone.charAt(zone.length() - 1) < 'N'),
							reference.getEasting(), reference.getNorthing(), false);
					break;
				case UPS:
					lonLat = project(upsCrs(zone.charAt(0) > 'B'), reference.getEasting(), reference.getNorthing(), false);
					break;
				case MGRS:
					GridReference full = fromMgrs(reference);
					// fromMgrs gives null when the letters do not resolve. Otherwise the rebuilt
					// UTM/UPS reference passes through this method again.
					return full == null ? new GeoPoint() : toGeoPoint(full);
			}
		} catch (RuntimeException e) {
			return new GeoPoint();
		}
		return lonLat == null ? new GeoPoint() : new GeoPoint(normalizeLongitude(lonLat[0]), lonLat[1]);
	}

	/**
	 * Two letters for the leading digits of an Indian grid easting and northing: the first names
	 * the 500 km square and the second the 100 km square inside it, each from a 5 x 5 table of A-Z
	 * without I, lettered row by row from the north-west corner. The lettering is assumed to start
	 * at the zone's false origin and repeats every 2500 km.
	 */
	public static String formatZonePrefix(GridReference reference) {
		// Example: easting 2,850,000 and northing 1,020,000 give east 28 and north 10. The first
		// letter is index (4 - 2) * 5 + 0 = 10, which is L, and the second is (4 - 0) * 5 + 3 =
		// 23, which is Y, so the prefix is LY.
		int east = (int) (reference.getEasting() / 100000), north = (int) (reference.getNorthing() / 100000);
		return "" + squareLetters.charAt((4 - north / 5 % 5) * 5 + east / 5 % 5) + squareLetters.charAt((4 - north % 5) * 5 + east % 5);
	}

	/** An MGRS zone with the separator between the grid zone and the 100 km square: "43P GQ". */
	public static String formatZoneAndSeparator(String mgrsZone, CharSequence separator) {
		return mgrsZone.substring(0, mgrsZone.length() - 2) + separator + mgrsZone.substring(mgrsZone.length() - 2);
	}

	private static int indianZone(String code) {
		for (int i = 0; i < gridTypes.length; i++) {
			if (gridTypes[i].equals(code) || (i == 0 && code.equals("I0"))) {
				return i;
			}
		}
		return -1;
	}

	/** UTM (with band letter) for -80 <= latitude < 84, else UPS. */
	private static GridReference utmUps(GeoPoint point) {
		double lon = point.getLongitude(), lat = point.getLatitude();
		// Latitude 84 itself already belongs to UPS, while -80 stays in UTM. UPS letters are A and
		// B in the south and Y and Z in the north, each pair split at longitude 0.
		if (lat < -80 || lat >= 84) {
			double[] xy = project(upsCrs(lat > 0), lon, lat, true);
			return new GridReference(String.valueOf(upsZones.charAt((lat > 0 ? 2 : 0) + (lon < 0 ? 0 : 1))), xy[0], xy[1]);
		}
		// Longitude 180 would give zone 61, so it is clamped to 60. Example: longitude 77.2 gives
		// floor(257.2 / 6) + 1 = 43.
		int zone = Math.min((int) Math.floor((lon + 180) / 6) + 1, 60);
		// These branches apply the standard UTM exceptions: zone 32 is widened between 56° and
		// 64°, and from 72° north only the odd zones 31-37 are used.
		if (lat >= 56 && lat < 64 && lon >= 3 && lon < 12) {
			zone = 32;
		} else if (lat >= 72 && lon >= 0 && lon < 42) {
			zone = lon < 9 ? 31 : lon < 21 ? 33 : lon < 33 ? 35 : 37;
		}
		double[] xy = project(utmCrs(zone, lat < 0), lon, lat, true);
		// Example: latitude 28.6 gives band floor(108.6 / 8) = 13, which is R, so the zone text is
		// 43R. Latitudes 80°-84° would give 20 and are clamped to X.
		return new GridReference(zone + "" + mgrsBands.charAt(Math.min((int) Math.floor((lat + 80) / 8), 19)), xy[0], xy[1]);
	}

	/** MGRS from a UTM/UPS reference: the 100 km square letters are added to the zone. */
	private static GridReference mgrs(GridReference full) {
		if (!full.isValid()) {
			return new GridReference();
		}
		String zone = full.getZone();
		// Whole 100 km squares; the remainders become the MGRS easting and northing.
		int column = (int) (full.getEasting() / 100000), row = (int) (full.getNorthing() / 100000);
		String letters;
		if (full.getType() == GridType.UPS) {
			int ups = upsZones.indexOf(zone);
			String columns = upsColumns[ups], rows = upsRows[ups / 2];
			// Shifting by the first column and row turns UPS squares into table indexes. A square
			// outside the table gives an invalid reference.
			column -= upsFirstColumn[ups];
			row -= ups < 2 ? 8 : 13;
			if (column < 0 || column >= columns.length() || row < 0 || row >= rows.length()) {
				return new GridReference();
			}
			letters = "" + columns.charAt(column) + rows.charAt(row);
		} else {
			int number = Integer.parseInt(zone.substring(0, zone.length() - 1));
			// A UTM easting needs to be at least 100 km and below 900 km to have a column letter.
			if (column < 1 || column > 8) {
				return new GridReference();
			}
			// Example: 43R with easting 712,345 and northing 3,165,432 gives column 7 and row 31.
			// Set 42 % 3 = 0 gives G, and the odd zone 43 gives row letter 31 % 20 = 11, which is
			// M. The result is 43RGM 12345 65432.
			letters = "" + mgrsColumns[(number - 1) % 3].charAt(column - 1) + mgrsRows.charAt((row + (number % 2 == 0 ? 5 : 0)) % 20);
		}
		return new GridReference(zone + letters, full.getEasting() % 100000, full.getNorthing() % 100000);
	}

	/** The UTM/UPS reference of an MGRS one, or null when its letters do not resolve. */
	private static GridReference fromMgrs(GridReference reference) {
		String zone = reference.getZone();
		String gridZone = zone.substring(0, zone.length() - 2);
		char column = zone.charAt(zone.length() - 2), row = zone.charAt(zone.length() - 1);
		if (gridZone.length() == 1) {
			int ups = upsZones.indexOf(gridZone);
			// A one-letter grid zone is UPS, and its letters turn back into 100 km squares through
			// the same offsets that mgrs uses.
			int columnIndex = upsColumns[ups].indexOf(column), rowIndex = upsRows[ups / 2].indexOf(row);
			if (columnIndex < 0 || rowIndex < 0) {
				return null;
			}
			return new GridReference(gridZone, (columnIndex + upsFirstColumn[ups]) * 100000.0 + reference.getEasting(),
					(rowIndex + (ups < 2 ? 8 : 13)) * 100000.0 + reference.getNorthing());
		}
		int number = Integer.parseInt(gridZone.substring(0, gridZone.length() - 1));
		int band = mgrsBands.indexOf(gridZone.charAt(gridZone.length() - 1));
		int columnIndex = mgrsColumns[(number - 1) % 3].indexOf(column), rowIndex = mgrsRows.indexOf(row);
		if (number > 60 || columnIndex < 0 || rowIndex < 0) {
			return null;
		}
		// The row letter fixes the northing only modulo 2000 km. Adding 20 before % keeps the
		// index non-negative for even zones.
		double northing = ((rowIndex - (number % 2 == 0 ? 5 : 0) + 20) % 20) * 100000.0 + reference.getNorthing();
		// the 2000 km cycle nearest to the middle of the latitude band
		double bandMiddle = -80 + 8 * band + (band == 19 ? 6 : 4);
		// The cycle is chosen by projecting the zone's central meridian (number * 6 - 183) at the
		// band middle. Example: 43RGM 12345 65432 gives 1,165,432 m, while the middle of band R at
		// 28° projects to about 3.1 million m. One cycle is therefore added, giving 3,165,432.
		double middleNorthing = project(utmCrs(number, band < 10), number * 6 - 183, bandMiddle, true)[1];
		northing += 2000000 * Math.round((middleNorthing - northing) / 2000000);
		return new GridReference(gridZone, (columnIndex + 1) * 100000.0 + reference.getEasting(), northing);
	}

	private static CoordinateReferenceSystem crs(String parameters) {
		// Lookup and creation both stay inside the lock, so two threads never parse or insert the
		// same string at the same time.
		synchronized (crsCache) {
			CoordinateReferenceSystem crs = crsCache.get(parameters);
			if (crs == null) {
				crs = crsFactory.createFromParameters(null, parameters);
				crsCache.put(parameters, crs);
			}
			return crs;
		}
	}

	private static CoordinateReferenceSystem indianCrs(int zone) {
		// %s prints each double in full (26 prints as 26.0). Zone 0 has its own scale factor and
		// false origin, while zones 1-8 share one set.
		return crs(String.format(Locale.US, "+proj=lcc +lat_1=%s +lat_0=%s +lon_0=%s +k_0=%s +x_0=%s +y_0=%s +ellps=evrst56 +towgs84=295,736,257,0,0,0,0 +units=m +no_defs",
				zoneLat0[zone], zoneLat0[zone], zoneLon0[zone], zone == 0 ? "0.99846154" : "0.998786408", zone == 0 ? "2153866.4" : "2743195.5", zone == 0 ? "2368292.9" : "914398.5"));
	}

	private static CoordinateReferenceSystem utmCrs(int zone, boolean south) {
		return crs("+proj=utm +zone=" + zone + (south ? " +south" : "") + " +datum=WGS84 +units=m +no_defs");
	}

	private static CoordinateReferenceSystem upsCrs(boolean north) {
		return crs("+proj=stere +lat_0=" + (north ? "90 +lat_ts=90" : "-90 +lat_ts=-90") + " +lon_0=0 +k=0.994 +x_0=2000000 +y_0=2000000 +datum=WGS84 +units=m +no_defs");
	}

	/** WGS84 longitude and latitude to the grid (forward) or back; NaN results throw. */
	private static double[] project(CoordinateReferenceSystem grid, double x, double y, boolean forward) {
		CoordinateReferenceSystem wgs84 = crs("+proj=longlat +datum=WGS84 +no_defs");
		ProjCoordinate result = new ProjCoordinate();
		// the grid task projects in the background while the screen formats: share no projection state
		synchronized (crsCache) {
			new BasicCoordinateTransform(forward ? wgs84 : grid, forward ? grid : wgs84).transform(new ProjCoordinate(x, y), result);
		}
		// Turning NaN or infinite output into an exception lets toGridReference and toGeoPoint
		// return an invalid result instead of coordinates holding NaN.
		if (Double.isNaN(result.x) || Double.isNaN(result.y) || Double.isInfinite(result.x) || Double.isInfinite(result.y)) {
			throw new IllegalArgumentException("projection failed");
		}
		return new double[]{result.x, result.y};
	}

	private static double normalizeLongitude(double longitude) {
		// Wraps only once, so the input must lie within ±540. Example: 181 gives -179.
		return longitude > 180 ? longitude - 360 : longitude < -180 ? longitude + 360 : longitude;
	}

	/**
	 * Angle between true north and grid north at the point, in degrees (positive when grid north
	 * is east of true north). 0 for formats without a grid; NaN for an invalid point.
	 */
	public static float gridConvergence(GeoPoint point, int format) {
		if (point == null || !point.isValid()) {
			return Float.NaN;
		}
		double lon = point.getLongitude(), lat = point.getLatitude();
		if (format > 2 && format < 12) {
			// Lambert conic convergence: the sine of the origin latitude times the longitude
			// offset. Example: format 4 (zone I1A, origin 32.5°N 68°E) at longitude 77.2 gives 9.2
			// * 0.537 ≈ 4.94°.
			return (float) (Math.sin(Math.toRadians(zoneLat0[format - 3])) * normalizeLongitude(lon - zoneLon0[format - 3]));
		} else if (format == 12 || format == 13) {
			GridReference reference = utmUps(point);
			if (reference.getType() == GridType.UPS) {
				// For UPS the convergence equals the longitude in the north and its negative in
				// the south.
				return (float) (lat > 0 ? lon : -lon);
			}
			String zone = reference.getZone();
			double centralMeridian = Integer.parseInt(zone.substring(0, zone.length() - 1)) * 6 - 183;
			// Transverse Mercator convergence atan(tan Δλ · sin φ). Example: zone 43 at longitude
			// 77.2 and latitude 28.6 has central meridian 75; tan 2.2° · sin 28.6° ≈ 0.0184, which
			// is about 1.05°.
			return (float) Math.toDegrees(Math.atan(Math.tan(Math.toRadians(lon - centralMeridian)) * Math.sin(Math.toRadians(lat))));
		}
		return 0;
	}

	// ---- geodesics ----

	/** {metres, initial bearing, final bearing} from one point to another; {NaN, NaN, NaN} if either is invalid. */
	public static float[] distanceAndBearing(GeoPoint from, GeoPoint to) {
		if (from == null || to == null || !from.isValid() || !to.isValid()) {
			return new float[]{Float.NaN, Float.NaN, Float.NaN};
		}
		return distanceBetween(from.getLongitude(), from.getLatitude(), to.getLongitude(), to.getLatitude());
	}

	/** As distanceAndBearing, with longitude before latitude; NaN input gives NaN. */
	public static float[] distanceBetween(double longitude1, double latitude1, double longitude2, double latitude2) {
		if (Double.isNaN(longitude1 + latitude1 + longitude2 + latitude2)) {
			return new float[]{Float.NaN, Float.NaN, Float.NaN};
		}
		GeodesicData line = Geodesic.WGS84.Inverse(latitude1, longitude1, latitude2, longitude2);
		// GeographicLib takes latitude before longitude and returns azimuths in -180..180, which
		// are mapped here to 0..360. Example: -90 becomes 270.
		return new float[]{(float) line.s12, normalizeAngle((float) line.azi1), normalizeAngle((float) line.azi2)};
	}

	/**
	 * {metres, bearing} on a flat (equirectangular) approximation, cheaper than the geodesic for
	 * long lists.
	 */
	public static float[] gridOffset(GeoPoint from, GeoPoint to) {
		double meanLatitude = Math.toRadians((from.getLatitude() + to.getLatitude()) / 2);
		// The longitude difference is wrapped so a pair across the 180° meridian takes the short
		// way. atan2(dx, dy) measures clockwise from north. Example: one degree due north gives
		// about 111,195 m at bearing 0.
		double dx = Math.toRadians(normalizeLongitude(to.getLongitude() - from.getLongitude())) * Math.cos(meanLatitude) * earthRadius;
		double dy = Math.toRadians(to.getLatitude() - from.getLatitude()) * earthRadius;
		return new float[]{(float) Math.hypot(dx, dy), normalizeAngle((float) Math.toDegrees(Math.atan2(dx, dy)))};
	}

	/** The point at a distance along a true bearing; an invalid start gives an invalid point. */
	public static GeoPoint destinationPoint(GeoPoint from, double trueBearing, double meters) {
		if (from == null || !from.isValid() || Double.isNaN(trueBearing) || Double.isNaN(meters)) {
			return new GeoPoint();
		}
		GeodesicData line = Geodesic.WGS84.Direct(from.getLatitude(), from.getLongitude(), trueBearing, meters);
		return new GeoPoint(normalizeLongitude(line.lon2), line.lat2);
	}

	/** Geodesic area of a polygon, m². */
	public static double calculateArea(List<GeoPoint> points) {
		// GeographicLib signs the area by the order of the points, so abs makes either order give
		// the same value.
		return Math.abs(polygon(points).area);
	}

	/** Geodesic perimeter of a polygon, m. */
	public static double calculatePerimeter(List<GeoPoint> points) {
		return polygon(points).perimeter;
	}

	private static PolygonResult polygon(List<GeoPoint> points) {
		// false makes the shape a closed polygon, so the perimeter includes the edge from the last
		// point back to the first.
		PolygonArea polygon = new PolygonArea(Geodesic.WGS84, false);
		for (GeoPoint point : points) {
			polygon.AddPoint(point.getLatitude(), point.getLongitude());
		}
		return polygon.Compute();
	}

	/** An angle in [0, 360); NaN stays NaN. */
	public static float normalizeAngle(float degrees) {
		// Java % keeps the sign of the dividend, so -90 % 360 is -90 and needs the +360. Example:
		// 720 gives 0.
		float angle = degrees % 360;
		return angle < 0 ? angle + 360 : angle;
	}

	private static double radiusFactor(double latitude) {
		return 1 - Wgs84Datum.eccentricitySquared * Math.pow(Math.sin(Math.toRadians(latitude)), 2);
	}

	/** Length of a degree of latitude at a latitude (WGS84 meridional radius). */
	public static double metersPerDegreeLatitude(double latitude) {
		// a(1 - e²) / (1 - e² sin² φ)^1.5 is the meridional radius; multiplying by π / 180 gives
		// metres per degree.
		return wgs84A * (1 - Wgs84Datum.eccentricitySquared) / Math.pow(radiusFactor(latitude), 1.5) * Math.PI / 180;
	}

	/** Length of a degree of longitude at a latitude (WGS84 parallel radius). */
	public static double metersPerDegreeLongitude(double latitude) {
		// At the equator radiusFactor is 1, so this gives wgs84A * π / 180 ≈ 111,319.5 m.
		return wgs84A / Math.sqrt(radiusFactor(latitude)) * Math.cos(Math.toRadians(latitude)) * Math.PI / 180;
	}

	// ---- satellites ----

	/** 0 GPS, 1 GLONASS, 2 BeiDou, -1 other (SBAS, QZSS...). */
	public static int getConstellation(int prn) {
		return prn >= 1 && prn <= 32 ? 0 : prn >= 65 && prn <= 96 ? 1 : prn >= 201 && prn <= 237 ? 2 : -1;
	}

	/** {name, system} of a PRN, or null when unknown. */
	public static CharSequence[] satelliteDetails(int prn) {
		switch (getConstellation(prn)) {
			case 0:
				return new CharSequence[]{"GPS", "(USA)"};
			case 1:
				return new CharSequence[]{"GLONASS", "(Russia)"};
			case 2:
				return new CharSequence[]{"BeiDou", "(China)"};
		}
		// Outside the three constellations, only 193-200 and the SBAS numbers listed below get
		// names; any other PRN gives null.
		if (prn >= 193 && prn <= 200) {
			return new CharSequence[]{"QZSS", "(Japan)"};
		}
		String[][] sbas = {{"WAAS", "(USA)", "131", "133", "135", "138"}, {"EGNOS", "(Europe)", "120", "121", "123", "124", "126", "136"},
				{"MSAS", "(Japan)", "129", "137"}, {"GAGAN", "(India)", "127", "128", "132"}, {"SDCM", "(Russia)", "125", "140", "141"}};
		for (String[] system : sbas) {
			for (int i = 2; i < system.length; i++) {
				if (Integer.parseInt(system[i]) == prn) {
					return new CharSequence[]{system[0] + " SBAS", system[1]};
				}
			}
		}
		return null;
	}

	/**
	 * Sub-satellite point of a satellite seen at an azimuth and elevation from the observer, for
	 * the orbit height of its constellation (others: geostationary). Invalid observer gives null.
	 */
	public static GeoPoint projectSatellite(GeoPoint observer, int altitude, int azimuth, int elevation, int constellation) {
		if (observer == null || !observer.isValid()) {
			return null;
		}
		double[] orbitHeights = {20200000, 19100000, 21500000};
		double height = constellation >= 0 && constellation < 3 ? orbitHeights[constellation] : 35786000;
		double radius = earthRadius + altitude, e = Math.toRadians(elevation);
		// psi is the angle at the Earth's centre between the observer and the sub-satellite point.
		// It comes from the triangle formed by the centre, the observer at radius and the
		// satellite at earthRadius + height. At 90° elevation asin(0) = 0, so psi = 0 and the
		// result is the observer's own position.
		double psi = Math.PI / 2 - e - Math.asin(radius * Math.cos(e) / (earthRadius + height));
		double lat1 = Math.toRadians(observer.getLatitude()), az = Math.toRadians(azimuth);
		// On a sphere, the sub-satellite point lies psi along the azimuth from the observer. dLon
		// uses atan2 so it keeps the correct quadrant.
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(psi) + Math.cos(lat1) * Math.sin(psi) * Math.cos(az));
		double dLon = Math.atan2(Math.sin(az) * Math.sin(psi) * Math.cos(lat1), Math.cos(psi) - Math.sin(lat1) * Math.sin(lat2));
		return new GeoPoint(normalizeLongitude(observer.getLongitude() + Math.toDegrees(dLon)), Math.toDegrees(lat2));
	}
}
