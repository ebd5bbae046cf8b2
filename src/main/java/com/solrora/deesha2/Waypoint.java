/*
 * Holds a named point with an optional altitude and a position projected relative to another
 * point. It also converts lists of such points to and from CSV, GPX and KML text and reads single
 * points from map links. The constructors turn bad input into an invalid waypoint (null name, NaN
 * coordinates) and clamp the altitude. The list importers build through them, keep only entries
 * whose isValid holds, and return null rather than an empty list. Exporters skip invalid entries
 * and format decimal coordinates with Locale.US. projectTo fills projectedX and projectedY, which
 * start as NaN, and must run before sorting with BY_PROJECTED_X.
 */
package com.solrora.deesha2;

import android.net.Uri;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Waypoint extends GeoPoint implements Comparable {
    /**
     * Reads the package-private projectedX, which is NaN until projectTo runs, so call projectTo
     * on every element before sorting with it.
     */
    public static final Comparator BY_PROJECTED_X = new ProjectedXComparator();
    public static final Comparator BY_PROJECTED_X_DESC = new ProjectedXDescComparator();
    private String name;
    /**
     * Within ±10000, or NaN when unknown; set only by the constructor.
     */
    private float altitude;
    /**
     * Package-private so the comparator can read it directly; projectTo sets it back to NaN when
     * either point is invalid.
     */
    float projectedX;
    private float projectedY;

    /**
     * Builds an invalid waypoint, because the null name sends the main constructor down its
     * invalid branch.
     */
    Waypoint() {
        this(null, Double.NaN, Double.NaN, Float.NaN);
    }

    Waypoint(String name, double longitude, double latitude) {
        this(name, longitude, latitude, Float.NaN);
    }

    /**
     * The other constructors delegate here. A null name or a NaN coordinate gives an invalid
     * waypoint with every field NaN or null. An empty name is kept, but isValid still rejects it.
     */
    Waypoint(String name, double longitude, double latitude, float altitude) {
        // The validity test is repeated inline because the super call must come first; invalid
        // input passes NaN for both coordinates, not only for the bad one.
        super(name != null && !Double.isNaN(longitude) && !Double.isNaN(latitude) ? longitude : Double.NaN, name != null && !Double.isNaN(longitude) && !Double.isNaN(latitude) ? latitude : Double.NaN);
        if (name == null || Double.isNaN(longitude) || Double.isNaN(latitude)) {
            this.name = null;
            this.altitude = Float.NaN;
            this.projectedX = Float.NaN;
            this.projectedY = Float.NaN;
            return;
        }
        this.name = name;
        // Clamped to ±10000 with its sign kept: 12500 becomes 10000, -20000 becomes -10000, and
        // NaN stays NaN to mean unknown.
        if (Float.isNaN(altitude) || Math.abs(altitude) <= 10000.0d) {
            this.altitude = altitude;
        } else {
            this.altitude = 10000.0f * Math.signum(altitude);
        }
        // Projection stays unset until projectTo is called.
        this.projectedX = Float.NaN;
        this.projectedY = Float.NaN;
    }

    Waypoint(String name, GeoPoint point) {
        this(name, point, Float.NaN);
    }

    /**
     * Copies the coordinates of point; a null point throws NullPointerException here.
     */
    Waypoint(String name, GeoPoint point, float altitude) {
        this(name, point.getLongitude(), point.getLatitude(), altitude);
    }

    @SuppressWarnings("rawtypes")
    public static int indexOfName(List list, String name) {
        if (list != null) {
            int waypointCount = list.size();
            for (int i = 0; i < waypointCount; i++) {
                if (((Waypoint) list.get(i)).name.toString().equalsIgnoreCase(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Finds a known map link anywhere in url and returns an unvalidated waypoint at its
     * coordinates, with no altitude. Schemes that carry a label take the name from it; otherwise
     * the given name is used. Returns null when no pattern is found or latitude and longitude
     * could not both be read.
     */
    public static Waypoint fromMapUrl(String url, CharSequence name) {
        if (url != null) {
            // Order matters: the first pattern found in the lowercased url picks the scheme index
            // used by both switches below.
            CharSequence[] mapSchemes = {"bing.com/maps/?", "geo:", "here.com/", "maps.google.com/maps?", "maps.yahoo.com/#", "openstreetmap.org/?", "wikimapia.org/#"};
            int scheme = -1;
            for (int i = 0; i < mapSchemes.length; i++) {
                if (url.toLowerCase().contains(mapSchemes[i])) {
                    scheme = i;
                    break;
                }
            }
            if (scheme > -1) {
                double lon = Double.NaN;
                double lat = Double.NaN;
                CharSequence wpName = name;
                // The link ends with its line, so a following line such as "Shared from ...: ..."
                // is not read as part of it.
                String mapurl = url.substring(url.toLowerCase().indexOf(mapSchemes[scheme].toString())).split("[\r\n]")[0];
                try {
                    // Bring the URL into a form with ordinary query parameters
                    switch (scheme) {
                        case 2:
                            mapurl = mapurl.replace("here.com/", "here.com?q=");
                            break;
                        case 3:
                            mapurl = mapurl.replace("q=loc:", "q=");
                            break;
                        case 4:
                        case 6:
                            mapurl = mapurl.replace("/#", "?");
                            break;
                        default:
                            break;
                    }
                    // uri reads the still-encoded text, while the regex and label searches below
                    // use mapurl after decoding; if decoding fails, mapurl stays encoded.
                    Uri uri = Uri.parse(mapurl);
                    try {
                        mapurl = URLDecoder.decode(mapurl, "UTF-8");
                    } catch (Exception e) {
                    }
                    double[] latlon;
                    boolean nameInUrl = false;
                    switch (scheme) {
                        case 0:
                            // The first number of cp is taken as latitude and the second as
                            // longitude.
                            latlon = AppHelper.extractNumbers(uri.getQueryParameter("cp"));
                            if (latlon != null && latlon.length > 1) {
                                lon = latlon[1];
                                lat = latlon[0];
                            }
                            break;
                        case 1:
                            // Matches an optionally signed integer or decimal, such as -33 or
                            // +151.2.
                            String number = "((\\+|\\-)?\\d+(\\.\\d+)?|(\\+|\\-)?\\d+)";
                            // Starts from the numbers of the whole link; if they come out as
                            // [48.85, 2.35], latitude is 48.85 and longitude 2.35.
                            latlon = AppHelper.extractNumbers(mapurl);
                            if (mapurl.indexOf("?q=") > -1) {
                                // A query of "lat,lon", alone or followed by a label in
                                // parentheses, replaces the numbers taken from the geo path.
                                if (mapurl.substring(mapurl.indexOf("?q=") + 3).matches(number + "," + number + "(\\s*\\(.*)?")) {
                                    // Numbers are read from ?q= onward, so for
                                    // geo:0,0?q=48.85,2.35(Tower) the first two become latitude
                                    // and longitude and any digits in the label are ignored.
                                    latlon = AppHelper.extractNumbers(mapurl.substring(mapurl.indexOf("?q=")));
                                } else if (latlon != null && latlon.length > 1 && latlon[0] == 0.0 && latlon[1] == 0.0) {
                                    latlon = null;
                                }
                            }
                            if (latlon != null && latlon.length > 1) {
                                lon = latlon[1];
                                lat = latlon[0];
                            }
                            // Only schemes 1, 2 and 3 let a parenthesised label name the waypoint.
                            nameInUrl = true;
                            break;
                        case 2:
                        case 3:
                            // A q value wins over ll; both are read latitude first, then
                            // longitude.
                            if (uri.getQueryParameter("q") != null) {
                                latlon = AppHelper.extractNumbers(uri.getQueryParameter("q"));
                                if (latlon != null && latlon.length > 1) {
                                    lon = latlon[1];
                                    lat = latlon[0];
                                }
                            } else if (uri.getQueryParameter("ll") != null) {
                                latlon = AppHelper.extractNumbers(uri.getQueryParameter("ll"));
                                if (latlon != null && latlon.length > 1) {
                                    lon = latlon[1];
                                    lat = latlon[0];
                                }
                            }
                            nameInUrl = true;
                            break;
                        case 4:
                        case 5:
                        case 6:
                            // Tried in order: lon and lat, then mlon and mlat, then q1. A pair
                            // counts only when both of its parameters are present, and only the
                            // first number of each is used.
                            if (uri.getQueryParameter("lon") != null && uri.getQueryParameter("lat") != null) {
                                lon = AppHelper.parseFirstNumber(uri.getQueryParameter("lon"));
                                lat = AppHelper.parseFirstNumber(uri.getQueryParameter("lat"));
                            } else if (uri.getQueryParameter("mlon") != null && uri.getQueryParameter("mlat") != null) {
                                lon = AppHelper.parseFirstNumber(uri.getQueryParameter("mlon"));
                                lat = AppHelper.parseFirstNumber(uri.getQueryParameter("mlat"));
                            } else if (uri.getQueryParameter("q1") != null) {
                                latlon = AppHelper.extractNumbers(uri.getQueryParameter("q1"));
                                if (latlon != null && latlon.length > 1) {
                                    lon = latlon[1];
                                    lat = latlon[0];
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // A label in parentheses names the waypoint
                    if (nameInUrl && mapurl.indexOf("(") > -1 && mapurl.indexOf("(") < mapurl.length()) {
                        // The label runs to the first ')' when that comes after '(', otherwise to
                        // the end, so (Tower) and an unclosed (Tower both give Tower.
                        int labelEnd = mapurl.indexOf(")") > mapurl.indexOf("(") ? mapurl.indexOf(")") : mapurl.length();
                        wpName = AppHelper.decodeUrlParam(mapurl.substring(mapurl.indexOf("(") + 1, labelEnd));
                    }
                } catch (Exception e) {
                    // Keep the coordinates parsed so far and the given name
                }
                // Both coordinates are needed; an empty label falls back to the given name.
                if (!(Double.isNaN(lon) || Double.isNaN(lat))) {
                    if (wpName.length() <= 0) {
                        wpName = name;
                    }
                    return new Waypoint(wpName.toString(), lon, lat);
                }
            }
        }
        return null;
    }

    public static String toCsv(List waypoints) {
        return toCsv(waypoints, -1);
    }

    public static String toCsv(List waypoints, int exportFormat) {
        return toCsv(waypoints, exportFormat, false);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static String toCsv(List waypoints, int exportFormat, boolean autoName) {
        String entryLocation;
        // The loop works on a copy, not on the caller's list; a null list throws here.
        List<Waypoint> waypointList = new ArrayList(waypoints);
        StringBuilder builder = new StringBuilder();
        if (exportFormat > -1 && exportFormat < 3) {
            // UTF-8 byte order mark, so the degree signs are read correctly
            builder.append("\uFEFF");
        }
        switch (exportFormat) {
            case -1:
                builder.append((autoName ? "" : "Location Name,") + "Longitude,Latitude,Altitude (m)\n");
                break;
            case 0:
                builder.append((autoName ? "" : "Location Name,") + "Longitude (DD.ddddd°H),Latitude (DD.ddddd°H),Altitude (m)\n");
                break;
            case 1:
                builder.append((autoName ? "" : "Location Name,") + "Longitude (DD°MM.mmm'H),Latitude (DD°MM.mmm'H),Altitude (m)\n");
                break;
            case 2:
                builder.append((autoName ? "" : "Location Name,") + "Longitude (DD°MM'SS.s\"H),Latitude (DD°MM'SS.s\"H),Altitude (m)\n");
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
                builder.append((autoName ? "" : "Location Name,") + "Easting,Northing,Altitude (m)\n");
                break;
            case 12:
                builder.append((autoName ? "" : "Location Name,") + "Zone Sq_ID,Easting,Northing,Altitude (m)\n");
                break;
            case 13:
                builder.append((autoName ? "" : "Location Name,") + "Zone,Easting,Northing,Altitude (m)\n");
                break;
            case 14:
                builder.append((autoName ? "" : "Location Name,") + "GEOREF,Altitude (m)\n");
                break;
            default:
                break;
        }
        if (waypointList != null) {
            for (Waypoint wp : waypointList) {
                if (wp != null && wp.isValid()) {
                    String entryCoords;
                    if (exportFormat == -1) {
                        // Locale.US keeps the decimal point a dot whatever the device locale; 2.35
                        // is written as 2.35000.
                        entryCoords = String.format(Locale.US, "%7.5f,%7.5f", wp.getLongitude(), wp.getLatitude());
                    } else {
                        entryCoords = wp.format(exportFormat, true, ",", false);
                    }
                    // Seconds notation contains '"', so each field is CSV-quoted: quotes are
                    // doubled, and each comma closes one quoted field and opens the next. An
                    // output such as 2°21'0.0"E,48°51'0.0"N becomes "2°21'0.0""E","48°51'0.0""N".
                    if (exportFormat == 2) {
                        entryCoords = "\"" + entryCoords.replace("\"", "\"\"").replace(",", "\",\"") + "\"";
                    }
                    // Drops the leading grid type label and its comma, which the header has no
                    // column for; here gridTypes is indexed from format 3.
                    if (exportFormat > 2 && exportFormat < 12) {
                        entryCoords = entryCoords.replaceFirst(CoordinateFormatter.gridTypes[exportFormat - 3] + ",", "");
                    }
                    // Replaces the first comma with a space so the first two fields share the Zone
                    // Sq_ID column.
                    if (exportFormat == 12) {
                        entryCoords = entryCoords.replaceFirst(",", " ");
                    }
                    if (autoName) {
                        entryLocation = "";
                    } else {
                        entryLocation = AppHelper.escapeCsv(wp.getName()) + ",";
                    }
                    builder.append(entryLocation + entryCoords);
                    // Altitude is written only when known, so rows without it have one column
                    // fewer than the header.
                    if (!Float.isNaN(wp.getAltitude())) {
                        builder.append("," + String.valueOf(wp.getAltitude()));
                    }
                    builder.append("\n");
                }
            }
        }
        return builder.toString();
    }

    public static List fromCsv(String csv) {
        return fromCsv(csv, -1);
    }

    public static List fromCsv(String fileText, int exportFormat) {
        return fromCsv(fileText, exportFormat, false);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List fromCsv(String csv, int exportFormat, boolean autoName) {
        if (csv != null && csv.length() > 0) {
            String[] entryTokens;
            String entryLocation;
            GeoPoint entryPoint;
            int entryAltitudeIndex;
            csv = AppHelper.stripBom(csv);
            String[] lines = csv.split("\n");
            List<Waypoint> waypointList = new ArrayList();
            for (String line : lines) {
                entryTokens = AppHelper.splitCsvLine(line);
                // Used only by the five-column test below.
                File checkFile = new File(entryTokens[0]);
                // A row is taken when three things hold. First, it is not a five-column row whose
                // first column contains '/', ends in an image extension or names an existing file;
                // autoName skips this test. Second, it has enough columns: more than 2 below
                // format 9, more than 3 for 9 and 10, more than 1 for 11, one fewer each with
                // autoName. Third, its name column is non-empty unless autoName is set.
                if ((autoName || entryTokens.length != 5 || (entryTokens.length == 5 && !entryTokens[0].contains("/") && !entryTokens[0].matches("(?i)(.*/)*.+\\.(" + AppHelper.imageFileExtensions + ")$") && !checkFile.exists())) && (((exportFormat < 9 && entryTokens.length > (autoName ? 1 : 2)) || ((exportFormat > 8 && exportFormat < 11 && entryTokens.length > (autoName ? 2 : 3)) || (exportFormat == 11 && entryTokens.length > (autoName ? 0 : 1))))) && (!autoName ? !autoName && entryTokens[0].length() > 0 : true)) {
                    // Header lines fail here because words such as Longitude or Easting are not
                    // decimal; format 11 skips this check and leaves validation to parseGeoRef.
                    if ((exportFormat < 9 && AppHelper.isDecimal(entryTokens[autoName ? 0 : 1]) && AppHelper.isDecimal(entryTokens[autoName ? 1 : 2])) || ((exportFormat > 8 && exportFormat < 11 && AppHelper.isDecimal(entryTokens[autoName ? 1 : 2]) && AppHelper.isDecimal(entryTokens[autoName ? 2 : 3])) || exportFormat == 11)) {
                        if (autoName) {
                            // Every autoName row gets the same name, and the duplicate-name check
                            // below does not apply to those rows.
                            entryLocation = "Location";
                        } else {
                            // Undoes CSV quoting: doubled quotes become one, then surrounding
                            // quotes are removed, so the field "Hill ""North""" becomes Hill
                            // "North".
                            entryLocation = entryTokens[0].replace("\"\"", "\"");
                        }
                        if (!autoName) {
                            if (entryLocation.startsWith("\"") && entryLocation.endsWith("\"") && entryLocation.length() > 2) {
                                entryLocation = entryLocation.substring(1, entryLocation.length() - 1);
                            }
                            entryLocation = AppHelper.unescapeXml(entryLocation);
                        }
                        try {
                            // A name already imported, ignoring case, is skipped, so the first row
                            // with that name wins; a parse exception drops only this row.
                            if (autoName || (entryLocation.length() > 0 && indexOfName(waypointList, entryLocation) == -1)) {
                                switch (exportFormat) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                        // gridTypes[exportFormat] picks the grid; easting and
                                        // northing follow the optional name column.
                                        entryPoint = CoordinateFormatter.toGeoPoint(new GridReference(CoordinateFormatter.gridTypes[exportFormat], Float.parseFloat(entryTokens[autoName ? 0 : 1]), Float.parseFloat(entryTokens[autoName ? 1 : 2])));
                                        entryAltitudeIndex = autoName ? 2 : 3;
                                        break;
                                    case 9:
                                    case 10:
                                        // The zone text comes from its own column, before easting
                                        // and northing.
                                        entryPoint = CoordinateFormatter.toGeoPoint(new GridReference(entryTokens[autoName ? 0 : 1], Float.parseFloat(entryTokens[autoName ? 1 : 2]), Float.parseFloat(entryTokens[autoName ? 2 : 3])));
                                        entryAltitudeIndex = autoName ? 3 : 4;
                                        break;
                                    case 11:
                                        entryPoint = CoordinateFormatter.parseGeoRef(entryTokens[autoName ? 0 : 1]);
                                        entryAltitudeIndex = autoName ? 1 : 2;
                                        break;
                                    default:
                                        // GeoPoint takes longitude first, matching the column
                                        // order.
                                        entryPoint = new GeoPoint(Double.parseDouble(entryTokens[autoName ? 0 : 1]), Double.parseDouble(entryTokens[autoName ? 1 : 2]));
                                        entryAltitudeIndex = autoName ? 2 : 3;
                                        break;
                                }
                                float entryAlt = Float.NaN;
                                // Altitude is optional: a missing or non-decimal column leaves
                                // NaN, and the constructor clamps large values.
                                if (entryTokens.length > entryAltitudeIndex && AppHelper.isDecimal(entryTokens[entryAltitudeIndex])) {
                                    entryAlt = Float.parseFloat(entryTokens[entryAltitudeIndex]);
                                }
                                // A null point drops the row instead of throwing.
                                Waypoint wp = entryPoint != null ? new Waypoint(entryLocation, entryPoint, entryAlt) : null;
                                if (wp != null && wp.isValid()) {
                                    waypointList.add(wp);
                                }
                            }
                        } catch (Exception e) {
                            // DO NOTHING - IGNORE THIS IMPORT DATA.
                        }
                    }
                }
            }
            // Callers get null, never an empty list.
            if (!waypointList.isEmpty()) {
                return waypointList;
            }
        }
        return null;
    }

    /**
     * Writes a GPX 1.1 document with one wpt per valid waypoint. Latitude comes before longitude
     * in the attributes, and ele is written only when altitude is known.
     */
    public static String toGpx(List waypoints) {
        String entryAltitude;
        List<Waypoint> waypointList = new ArrayList(waypoints);
        StringBuilder builder = new StringBuilder("");
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");
        builder.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" creator=\"Deesha Android App\">\n");
        builder.append("\t<metadata>\n\t\t<name>Exported Deesha Waypoints</name>\n\t\t<link href=\"" + AppHelper.playStoreUrl + "\">\n\t\t\t<text>Deesha Android App</text>\n\t\t</link>\n\t</metadata>\n");
        if (waypointList != null) {
            for (Waypoint wp : waypointList) {
                if (wp.isValid()) {
                    builder.append(String.format(Locale.US, "\t<wpt lat=\"%7.5f\" lon=\"%7.5f\">\n", wp.getLatitude(), wp.getLongitude()));
                    if (Float.isNaN(wp.getAltitude())) {
                        entryAltitude = "";
                    } else {
                        entryAltitude = "\t\t<ele>" + String.valueOf(wp.getAltitude()) + "</ele>\n";
                    }
                    builder.append(entryAltitude);
                    // & is replaced first so the entities added for < and > are not escaped again:
                    // A&B<C becomes A&amp;B&lt;C.
                    builder.append("\t\t<name>" + wp.getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</name>\n");
                    builder.append("\t</wpt>\n");
                }
            }
        }
        builder.append("</gpx>\n");
        return builder.toString();
    }

    /**
     * Reads wpt elements with lat and lon attributes and a name, plus an optional ele, by string
     * search rather than an XML parser. Returns null when no element gives a valid waypoint.
     */
    public static List fromGpx(String gpx) {
        if (gpx != null && gpx.length() > 0) {
            // Whitespace before tags is removed, and matched tag names and separators are
            // rewritten in lowercase, so the indexOf searches below match; for example, <WPT
            // followed by a newline, a space and lat="1" becomes <wpt lat="1".
            String[] tokens = gpx.replaceAll("(?i)((\\r|\\n|\\s|\t)+)?</wpt>", "</wpt>").replaceAll("(?i)((\\r|\\n|\\s|\t)+)?<name>", "<name>").replaceAll("(?i)((\\r|\\n|\\s|\t)+)?</name>", "</name>").replaceAll("(?i)((\\r|\\n|\\s|\t)+)?<ele>", "<ele>").replaceAll("(?i)((\\r|\\n|\\s|\t)+)?</ele>", "</ele>").replaceAll("(?i)<wpt(\\r|\\n|\\s|\t)+", "<wpt ").replaceAll("(?i)(\\r|\\n|\\s|\t)+lat=\"", " lat=\"").replaceAll("(?i)(\\r|\\n|\\s|\t)+lon=\"", " lon=\"").split("</wpt>");
            if (tokens.length > 0) {
                for (int i = 0; i < tokens.length; i++) {
                    // The split removed the closing tag. Each chunk is cut to its last <wpt so
                    // content before it is dropped, and chunks without one become empty.
                    tokens[i] = tokens[i] + "</wpt>";
                    if (tokens[i].indexOf("<wpt ") > -1) {
                        tokens[i] = tokens[i].substring(tokens[i].lastIndexOf("<wpt "));
                    } else {
                        tokens[i] = "";
                    }
                }
                List<Waypoint> waypointList = new ArrayList();
                for (String token : tokens) {
                    try {
                        if (token.indexOf(">") > -1) {
                            // Only the opening tag is searched for attributes, so text such as
                            // lat= inside the name cannot match.
                            String entryLocation = token.substring(0, token.indexOf(">") + 1);
                            if (entryLocation.contains(" lat=") && entryLocation.contains(" lon=") && token.indexOf("<name>") > -1 && token.indexOf("</name>") > token.indexOf("<name>")) {
                                // Skip the attribute name and its opening quote
                                Waypoint wp = new Waypoint(AppHelper.unescapeXml(token.substring(token.indexOf("<name>") + "<name>".length(), token.indexOf("</name>"))), AppHelper.parseFirstNumber(entryLocation.substring(entryLocation.indexOf(" lon=") + " lon=\"".length())), AppHelper.parseFirstNumber(entryLocation.substring(entryLocation.indexOf(" lat=") + " lat=\"".length())), (float) (token.contains("<ele>") && token.contains("</ele>") ? AppHelper.parseFirstNumber(token.substring(token.indexOf("<ele>") + "<ele>".length(), token.indexOf("</ele>"))) : Double.NaN));
                                if (wp.isValid()) {
                                    waypointList.add(wp);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // DO NOTHING - IGNORE THIS IMPORT DATA.
                    }
                }
                if (waypointList.size() > 0) {
                    return waypointList;
                }
            }
        }
        return null;
    }

    /**
     * Writes a KML document with one Placemark per valid waypoint inside a single open Folder.
     * Coordinates are longitude, latitude and an optional altitude, in the order KML uses.
     */
    public static String toKml(List waypoints) {
        String entryAltitude;
        List<Waypoint> waypointList = new ArrayList(waypoints);
        StringBuilder builder = new StringBuilder(AppHelper.kmlHeader);
        builder.append("\t<name>Exported Deesha Waypoints</name>\n");
        builder.append("\t<description>Waypoints Exported from Deesha Android App\n" + AppHelper.playStoreUrl + "</description>\n");
        builder.append("\t<Style id=\"sn_placemark_circle\">\n\t\t<IconStyle>\n\t\t\t<Icon>\n\t\t\t\t<href>http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png</href>\n\t\t\t</Icon>\n\t\t</IconStyle>\n\t</Style>\n");
        builder.append("\t<Style id=\"sh_placemark_circle_highlight\">\n\t\t<IconStyle>\n\t\t\t<Icon>\n\t\t\t\t<href>http://maps.google.com/mapfiles/kml/shapes/placemark_circle_highlight.png</href>\n\t\t\t</Icon>\n\t\t</IconStyle>\n\t</Style>\n");
        // Every Placemark points at this StyleMap, which uses the first style normally and the
        // second when highlighted.
        builder.append("\t<StyleMap id=\"msn_placemark_circle\">\n");
        builder.append("\t\t<Pair>\n\t\t\t<key>normal</key>\n\t\t\t<styleUrl>#sn_placemark_circle</styleUrl>\n\t\t</Pair>\n");
        builder.append("\t\t<Pair>\n\t\t\t<key>highlight</key>\n\t\t\t<styleUrl>#sh_placemark_circle_highlight</styleUrl>\n\t\t</Pair>\n\t</StyleMap>\n");
        builder.append("\t<Folder>\n");
        builder.append("\t\t<name>Waypoints</name>\n\t\t<open>1</open>\n");
        if (waypointList != null) {
            for (Waypoint wp : waypointList) {
                if (wp.isValid()) {
                    builder.append("\t\t<Placemark>\n");
                    builder.append("\t\t\t<name>" + (wp.getName() != null ? AppHelper.escapeXml(wp.getName()) : "Waypoint") + "</name>\n");
                    builder.append("\t\t\t<styleUrl>#msn_placemark_circle</styleUrl>\n");
                    builder.append("\t\t\t<Point>\n");
                    builder.append("\t\t\t\t<coordinates>" + String.format(Locale.US, "%7.5f,%7.5f", wp.getLongitude(), wp.getLatitude()));
                    if (Float.isNaN(wp.getAltitude())) {
                        entryAltitude = "";
                    } else {
                        entryAltitude = "," + String.valueOf(wp.getAltitude());
                    }
                    builder.append(entryAltitude + "</coordinates>\n");
                    builder.append("\t\t\t</Point>\n");
                    builder.append("\t\t</Placemark>\n");
                }
            }
        }
        builder.append("\t</Folder>\n");
        builder.append("</Document>\n</kml>");
        return builder.toString();
    }

    /**
     * Returns named Placemarks that have coordinates, or null when none is found. Tag case is
     * folded and Placemark attributes are dropped so the searches below match.
     */
    public static List fromKml(String kml) {
        if (!(kml != null && (kml.length() > 0))) {
            return null;
        }
        String[] tokens = kml.replaceAll("(?i)<Placemark(\\s[^>]*)?>", "<Placemark>").replaceAll("(?i)</Placemark>", "</Placemark>").replaceAll("(?i)<name>", "<name>").replaceAll("(?i)</name>", "</name>").replaceAll("(?i)<coordinates>", "<coordinates>").replaceAll("(?i)</coordinates>", "</coordinates>").split("</Placemark>");
        if (tokens.length <= 0) {
            return null;
        }
        for (int i = 0; i < tokens.length; i++) {
            // Each chunk is cut to its last <Placemark>, which drops earlier content such as
            // document metadata; chunks without one are kept but still need a name and coordinates
            // to count.
            tokens[i] = tokens[i] + "</Placemark>";
            if (tokens[i].indexOf("<Placemark>") > -1) {
                tokens[i] = tokens[i].substring(tokens[i].lastIndexOf("<Placemark>"));
            }
        }
        List<Waypoint> waypointList = new ArrayList();
        for (String entry : tokens) {
            // A Placemark without a name is skipped even when it has coordinates.
            if (entry.indexOf("<name>") > -1 && entry.indexOf("</name>") > -1) {
                try {
                    if (entry.indexOf("<coordinates>") > -1 && entry.indexOf("</coordinates>") > -1) {
                        String coordinateText = entry.substring(entry.indexOf("<coordinates>") + "<coordinates>".length(), entry.indexOf("</coordinates>"));
                        if (!(AppHelper.extractNumbers(coordinateText) == null || AppHelper.extractNumbers(coordinateText).length <= 1)) {
                            // The first three numbers are longitude, latitude and an optional
                            // altitude: 2.35,48.85,300 gives a waypoint at longitude 2.35,
                            // latitude 48.85, altitude 300.
                            Waypoint wp = new Waypoint(AppHelper.unescapeXml(entry.substring(entry.indexOf("<name>") + "<name>".length(), entry.indexOf("</name>"))), AppHelper.extractNumbers(coordinateText)[0], AppHelper.extractNumbers(coordinateText)[1], (float) (AppHelper.extractNumbers(coordinateText).length > 2 ? AppHelper.extractNumbers(coordinateText)[2] : Double.NaN));
                            if (wp.isValid()) {
                                waypointList.add(wp);
                            }
                        }
                    }
                } catch (Exception e) {
                    // DO NOTHING - IGNORE THIS IMPORT DATA.
                }
            }
        }
        if (waypointList.size() > 0) {
            return waypointList;
        }
        return null;
    }

    /**
     * Case-insensitive order by name; compareTo uses it as the natural order.
     */
    public int compareName(Waypoint waypoint) {
        return this.name.compareToIgnoreCase(waypoint.name);
    }

    /**
     * Sets projectedX and projectedY relative to location: the grid offset when grid is true,
     * otherwise the distance and bearing pair. If either point is invalid, both are reset to NaN.
     */
    public void projectTo(GeoPoint location, boolean grid) {
        if (!isValid() || !location.isValid()) {
            this.projectedX = Float.NaN;
            this.projectedY = Float.NaN;
        } else if (grid) {
            float[] xy = CoordinateFormatter.gridOffset(location, this);
            this.projectedX = xy[0];
            this.projectedY = xy[1];
        } else {
            float[] xy = CoordinateFormatter.distanceAndBearing(location, this);
            this.projectedX = xy[0];
            this.projectedY = xy[1];
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareName((Waypoint) o);
    }

    @Override
    public boolean equals(Object object) {
        // Names must match ignoring case, coordinates must pass approxEquals, and altitudes must
        // both be unknown or within 0.5 of each other: 100.0 and 100.4 match, while 100.0 and
        // 100.5, or 100.0 and NaN, do not.
        boolean sameCoords = true;
        if (this == object) {
            return true;
        }
        if (object == null || object.getClass() != getClass()) {
            return false;
        }
        Waypoint otherLocation = (Waypoint) object;
        // A waypoint with a null name equals only itself.
        if (this.name == null) {
            return false;
        }
        if (!(this.name.equalsIgnoreCase(otherLocation.name) && CoordinateFormatter.approxEquals(this.longitude, otherLocation.getLongitude()) && CoordinateFormatter.approxEquals(this.latitude, otherLocation.getLatitude()))) {
            return false;
        }
        if (!Float.isNaN(this.altitude) || !Float.isNaN(otherLocation.altitude)) {
            if (Float.isNaN(this.altitude) || Float.isNaN(otherLocation.altitude)) {
                return false;
            }
            if (Math.abs(this.altitude - otherLocation.altitude) >= 0.5d) {
                sameCoords = false;
            }
        }
        return sameCoords;
    }

    @Override
    public boolean isValid() {
        // Needs valid GeoPoint coordinates and a non-empty name; the constructors keep an empty
        // name, so this check is what rejects it.
        return super.isValid() && this.name != null && this.name.length() > 0;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        // equals takes the name ignoring case and the coordinates and altitude within a tolerance,
        // so only the name, each character folded as equalsIgnoreCase folds it, makes the hash.
        int hash = 217;
        // A null name leaves the seed 217.
        for (int i = 0; this.name != null && i < this.name.length(); i++) {
            hash = (hash * 31) + Character.toLowerCase(Character.toUpperCase(this.name.charAt(i)));
        }
        return hash;
    }

    public float getAltitude() {
        return this.altitude;
    }

    /**
     * NaN until projectTo has run.
     */
    public float getProjectedX() {
        return this.projectedX;
    }

    public float getProjectedY() {
        return this.projectedY;
    }
}
