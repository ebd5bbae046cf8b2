/*
 * Holds a zone with an easting and northing, cleaning up the zone text on construction and working
 * out the grid type from that text whenever it is needed. The constructor turns any unrecognised
 * zone or NaN coordinate into an empty zone with NaN values. isValid then also checks each value
 * against the type's digit count. format picks a layout for each type and prints dash placeholders
 * when the data is invalid. getFormat and precisionDigits give the zero-padded width that format
 * and isValid both use.
 */
package com.solrora.deesha2;

/**
 * This class defines a grid reference (zone + easting + northing)
 *
 */
public class GridReference {

    String zone;
    double northing;
    double easting;

    GridReference() {
        this(null, Double.NaN, Double.NaN);
    }

    GridReference(GridReference grid) {
        this(grid == null ?
                null : grid.zone, grid == null ? Double.NaN : grid.easting, grid == null ? Double.NaN : grid.northing);
    }

    GridReference(String zone, double easting, double northing) {
        if (zone != null) {
            // Upper-casing and removing whitespace turns "43 q" into "43Q" before the type is
            // detected.
            zone = zone.toUpperCase().replaceAll("(\\s|\t)", "");
            // "I0" is widened to "I00" so both accepted spellings of that zone are stored as the
            // same text.
            if (detectGridType(zone) == GridType.INDIAN_GRID && zone.equals("I0")) {
                zone = "I00";
            }
        }
        // In the failed state the zone is empty, so getType returns null and format falls through
        // to its generic placeholder.
        if (zone == null || zone.length() <= 0 || detectGridType(zone) == null || Double.isNaN(easting)
                || Double.isNaN(northing)) {
            this.zone = "";
            this.easting = this.northing = Double.NaN;
        } else {
            this.zone = zone;
            this.easting = easting;
            this.northing = northing;
        }
    }

    /**
     * Digits in a full coordinate for the type; -1 for a null type, which getFormat turns into a
     * plain "%d".
     */
    private static int precisionDigits(GridType type) {
        if (type != null) {
            switch (type) {
                case INDIAN_GRID:
                case UTM:
                case UPS:
                    return 7;
                case MGRS:
                    return 5;
            }
        }
        return -1;
    }

    /**
     * Returns the grid type for the specified zone, or null if it is not recognised.
     *
     */
    public static GridType detectGridType(String zone) {
        if (zone == null || zone.length() == 0) {
            return null;
        }
        // Order matters: an MGRS zone is a UPS or UTM zone followed by two letters, so "43QFU"
        // must be tested as MGRS before "43Q" is tested as UTM.
        if (zone.matches("(?i)I([1-4][AB]|0{1,2})")) { //I0-I4
            return GridType.INDIAN_GRID;
        } else if (zone.matches("(?i)([ABYZ]|(([1-6]\\d|[1-9])[C-HJ-NP-X]))[A-HJ-NP-Z]{2}")) { //UPS or UTM+MGRS
            return GridType.MGRS;
        } else if (zone.matches("(?i)[ABYZ]")) {
            return GridType.UPS;
        } else if (zone.matches("(?i)([1-6]\\d|[1-9])[C-HJ-NP-X]")) {
            return GridType.UTM;
        }
        return null;
    }

    /**
     * Returns the zone info
     *
     */
    public String getZone() {
        return zone;
    }

    /**
     * Returns a string representation of this grid, ie. full format.
     *
     * @param separator           chunk of text that separates zone, easting and northing
     * @param showPrefixOnGrids shows/hide zone prefix
     * @return formatted String
     *
     */
    public String format(CharSequence separator, boolean showPrefixOnGrids) {
        // Number of leading characters cut from the padded numbers and the placeholder. For the
        // Indian grid, easting 1234567 becomes "1234567" and then "34567", and the first two
        // digits are shown separately through formatZonePrefix.
        int zonePrefix = (showPrefixOnGrids || getType() == GridType.MGRS) ? 2 : 0;
        String emptyPlaceholder = "-------".substring(zonePrefix);
        if (getType() != null) {
            switch (getType()) {
                case INDIAN_GRID:
                    if (isValid()) {
                        String formatString = getFormat();
                        // The int cast truncates fractional metres rather than rounding them.
                        String eastingText = String.format(formatString, (int) easting).substring(zonePrefix);
                        String northingText = String.format(formatString, (int) northing).substring(zonePrefix);
                        return zone + separator + (showPrefixOnGrids ? CoordinateFormatter.formatZonePrefix(this) + separator : "") + eastingText + separator + northingText;
                    }
                    return zone + separator + (showPrefixOnGrids ? "--" + separator : "") + emptyPlaceholder + separator + emptyPlaceholder;
                case MGRS:
                    // Zone and separator text are built into the format string itself, then
                    // easting and northing are padded to 5 digits, so 1234 prints as "01234".
                    return isValid() ?
                            String.format(CoordinateFormatter.formatZoneAndSeparator(zone, separator) + separator + getFormat() + separator + getFormat(), (int) easting, (int) northing)
                            : "--" + separator + "--" + separator + emptyPlaceholder + separator + emptyPlaceholder;
                case UTM:
                case UPS:
                    return isValid() ?
                            String.format(zone + separator + getFormat() + separator + getFormat(), (int) easting, (int) northing)
                            : "---" + separator + "-------" + separator + "-------";
            }
        }
        return "---" + (showPrefixOnGrids ? separator + "--" : "") + separator + emptyPlaceholder + separator + emptyPlaceholder;
    }

    /**
     * Returns easting data (might be Double.NaN)
     *
     */
    public double getEasting() {
        return easting;
    }

    /**
     * Returns northing data (might be Double.NaN)
     *
     */
    public double getNorthing() {
        return northing;
    }

    /**
     * Returns the grid type.
     *
     */
    public GridType getType() {
        return detectGridType(zone);
    }

    /**
     * Returns the format string for this grid.
     *
     */
    public String getFormat() {
        int precisionDigits = precisionDigits(getType());
        return precisionDigits != -1 ?
                "%0" + precisionDigits + "d" :
                "%d";
    }

    /**
     * Checks if this is a valid MGRS/UTM/UPS/IG coordinate.
     *
     */
    public boolean isValid() {
        // The upper bound is 10^digits: an MGRS easting of 99999 passes, but 100000 fails.
        return !Double.isNaN(easting) && !Double.isNaN(northing)
                && easting >= 0 && northing >= 0
                && easting < Math.pow(10, precisionDigits(detectGridType(zone)))
                && northing < Math.pow(10, precisionDigits(detectGridType(zone)))
                && getType() != null;
    }

    @Override
    public String toString() {
        // Uses spaces and hides the prefix, although MGRS still drops its 2 leading characters.
        return format(" ", false);
    }
}
