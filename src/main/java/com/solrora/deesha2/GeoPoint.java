package com.solrora.deesha2;

/**
 * A geographical location, defined by longitude and latitude.
 *
 */
public class GeoPoint {

    /**
     * Constructors either store both coordinates in range or set both to NaN, so one NaN field
     * means the whole point is invalid.
     */
    double longitude;
    double latitude;

    GeoPoint() {
        this(Double.NaN, Double.NaN);
    }

    /**
     * Bounds are inclusive, so (180, 90) is kept. An out-of-range value on either axis, such as
     * (180.5, 0), turns both fields into NaN.
     */
    GeoPoint(double longitude, double latitude) {
        //no exception, mark as invalid point instead
        if (Double.isNaN(longitude) || Double.isNaN(latitude)
                || longitude < -180 || longitude > 180
                || latitude < -90 || latitude > 90) {
            this.longitude = this.latitude = Double.NaN;
        } else {
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }

    /**
     * Goes through the range check again. A null point throws NullPointerException.
     */
    GeoPoint(GeoPoint point) {
        this(point.longitude, point.latitude);
    }

    /**
     * Format longitude in a String representation followed by its hemisphere
     *
     */
    private String formatLongitude(int coordinateFormat) {
        if (Double.isNaN(longitude)) {
            return null;
        }
        return new StringBuilder().append(CoordinateFormatter.formatValue(longitude, coordinateFormat)).append(longitudeHemisphere()).toString();
    }

    /**
     * Format latitude in a String representation followed by its hemisphere
     *
     */
    private String formatLatitude(int coordinateFormat) {
        if (Double.isNaN(latitude)) {
            return null;
        }
        return new StringBuilder().append(CoordinateFormatter.formatValue(latitude, coordinateFormat)).append(latitudeHemisphere()).toString();
    }

    /**
     * signum gives 0 for 0.0, -0.0 and NaN, so the meridian gets a blank hemisphere instead of E
     * or W.
     */
    private CharSequence longitudeHemisphere() {
        switch ((int) Math.signum(longitude)) {
            case 1:
                return "E";
            case -1:
                return "W";
            default:
                return " ";
        }
    }

    /**
     * The equator, like the meridian, gets a blank instead of N or S.
     */
    private CharSequence latitudeHemisphere() {
        switch ((int) Math.signum(latitude)) {
            case 1:
                return "N";
            case -1:
                return "S";
            default:
                return " ";
        }
    }

    /**
     * Longitude
     *
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Latitude
     *
     */
    public double getLatitude() {
        return latitude;
    }

    public double[] getLongitudeComponents() {
        return CoordinateFormatter.splitDegrees(longitude);
    }

    public double[] getLatitudeComponents() {
        return CoordinateFormatter.splitDegrees(latitude);
    }

    public double[] getLongitudeFraction() {
        return CoordinateFormatter.splitFraction(longitude);
    }

    public double[] getLatitudeFraction() {
        return CoordinateFormatter.splitFraction(latitude);
    }

    /**
     * {signed degrees, whole minutes, seconds to 0.001"} of the longitude
     */
    public double[] getLongitudeDMS() {
        return CoordinateFormatter.splitDms(longitude, 1000);
    }

    /**
     * {signed degrees, whole minutes, seconds to 0.001"} of the latitude
     */
    public double[] getLatitudeDMS() {
        return CoordinateFormatter.splitDms(latitude, 1000);
    }

    /**
     * Returns false if this point is NaN or out of geographical boundaries
     *
     * @return false if this point is NaN or out of geographical boundaries
     */
    public boolean isValid() {
        // Only NaN is checked here, because the constructor has already mapped out-of-range input
        // to NaN.
        return !Double.isNaN(longitude) && !Double.isNaN(latitude);
    }

    @Override
    public String toString() {
        return format(0, true);
    }

    /**
     * Return a String representation of this point, separating longitude from latitude with a
     * blank space
     *
     * @param coordinateFormat how the coordinates should be represented
     * @param longitudeFirst   should longitude be reported before latitude
     * @return String representation of this point
     */
    public String format(int coordinateFormat, boolean longitudeFirst) {
        return format(coordinateFormat, longitudeFirst, true);
    }

    /**
     * Return a String representation of this point, separating longitude from latitude with a
     * blank space
     *
     * @param coordinateFormat how the coordinates should be represented
     * @param longitudeFirst   should longitude be reported before latitude
     * @return String representation of this point
     */
    public String format(int coordinateFormat, boolean longitudeFirst, boolean showPrefixOnGrids) {
        return format(coordinateFormat, longitudeFirst, " ", showPrefixOnGrids);
    }

    /**
     * Return a String representation of this point, separating coordinates with the specified
     * separator char
     *
     * @param coordinateFormat    coordinate format
     * @param longitudeFirst      should longitude be reported before latitude
     * @param separator           text chunk that will be used to separate longitude and latitude
     * @param showPrefixOnGrids shows prefix in grid coordinates
     * @return String representation of this point
     *
     */
    public String format(int coordinateFormat, boolean longitudeFirst, CharSequence separator, boolean showPrefixOnGrids) {
        return format(coordinateFormat, longitudeFirst, separator, showPrefixOnGrids, -1);
    }

    /**
     * Return a String representation of this point, separating coordinates with the specified
     * separator char
     *
     * @param coordinateFormat    coordinate format
     * @param longitudeFirst      should longitude be reported before latitude
     * @param separator           text chunk that will be used to separate longitude and latitude
     * @param showPrefixOnGrids shows prefix in grid coordinates
     * @param geoRefMinuteDecimals decimals of the GEOREF minutes (-1 gives tens of minutes)
     * @return String representation of this point
     *
     */
    public String format(int coordinateFormat, boolean longitudeFirst, CharSequence separator, boolean showPrefixOnGrids, int geoRefMinuteDecimals) {
        if (separator == null) {
            separator = "";
        }
        String asString;
        // Formats 3 to 11 are the Indian grid zones coordinateFormat - 3, so format 5 gives zone
        // 2. Format 12 is MGRS and format 13 is UTM.
        if (coordinateFormat > 2
                && coordinateFormat < 14) {
            GridReference grid;
            switch (coordinateFormat) {
                case 12:
                    grid = CoordinateFormatter.toGridReference(this, "MGRS");
                    break;
                case 13:
                    grid = CoordinateFormatter.toGridReference(this, "UTM");
                    break;
                default:
                    final int zoneIndex = coordinateFormat - 3;
                    grid = CoordinateFormatter.toGridReference(this, zoneIndex);
            }
            asString = grid.format(separator, showPrefixOnGrids);
        } else if (coordinateFormat == 14) {
            // An invalid point is shown as geoRefMinuteDecimals * 2 + 8 dashes. With the default
            // geoRefMinuteDecimals of -1 that is 6 dashes.
            asString = (isValid() ? CoordinateFormatter.formatGeoRef(this, geoRefMinuteDecimals) : AppHelper.repeatString("-", geoRefMinuteDecimals * 2 + 8)).toString();
        } else if (isValid()) {
            final String longitude = formatLongitude(coordinateFormat);
            final String latitude = formatLatitude(coordinateFormat);
            asString = longitudeFirst ? longitude + separator + latitude : latitude + separator + longitude;
        } else {
            //whole number of digits + decimal separator + decimal digits
            final String formatString;
            // Each placeholder follows the layout of the valid output for that format. Format 0
            // and any unknown format use the decimal-degree layout.
            switch (coordinateFormat) {
                case 1:
                    formatString = "---°--.---'%s---°--.---'";
                    break;
                case 2:
                    formatString = "---°--'--.-\"%s---°--'--.-\"";
                    break;
                default:
                    formatString = "---.-----°%s---.-----°";
            }
            asString = String.format(formatString, separator);
        }
        return asString;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal;
        if (this == o) {
            equal = true;
        } else if (o == null || o.getClass() != this.getClass()) {
            equal = false;
        } else {
            final GeoPoint other = (GeoPoint) o;
            equal = (CoordinateFormatter.approxEquals(longitude, other.longitude)
                    && CoordinateFormatter.approxEquals(latitude, other.latitude));
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int result = 7;
        long temp = Double.doubleToLongBits(longitude);
        //noinspection IntegerOverflow
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(latitude);
        //noinspection IntegerOverflow
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
