/*
 * Represents an image file tied to a north/east/south/west box in degrees, with CSV import and
 * export, bitmap loading on demand and ground resolution per pixel. The constructor checks the
 * box, reads only the pixel size from the file header and turns the box span into meters.
 * loadBitmap later decodes the full image and recycleBitmap frees it again, while status keeps the
 * outcome of the last step. parseCsvInDirectory builds instances from rows, and toCsv writes the
 * valid ones back in the same column order.
 */
package com.solrora.deesha2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class GeoImage {

    private File file;
    private GeoPoint bottomRight;
    private GeoPoint topLeft;
    private double widthMeters;
    private double heightMeters;
    private boolean loaded;
    private Bitmap bitmap;
    /**
     * Values set in this class: 0 after construction or a successful load, 1 when the file is
     * missing, 2 on out of memory while decoding, 3 when the file is over 2 MB, 4 when the box is
     * rejected.
     */
    private int status;

    /**
     * Stays -1 until a header read or a load sets it, and the resolution getters treat -1 as
     * unknown.
     */
    private int width = -1;
    private int height = -1;

    /**
     * A null file returns early with null corners, so isValid is false and every coordinate getter
     * returns NaN.
     */
    GeoImage(File file, double north, double east, double south, double west) {
        status = 0;
        if (file == null) {
            this.file = null;
            this.bottomRight = null;
            this.topLeft = null;
            return;
        }
        loaded = false;
        this.file = file;
        // A missing file does not stop construction, and a rejected box then overwrites status 1
        // with 4.
        if (!this.file.exists()) {
            status = 1;
        }
        this.topLeft = new GeoPoint(west, north);
        this.bottomRight = new GeoPoint(east, south);
        // The box must lie within ±70 degrees of latitude and span at most 2 degrees each way; for
        // example north 71 or a span from 10 to 12.5 east clears both corners.
        if (!(south >= -70 && north <= 70 && north - south <= 2 && east - west <= 2 && topLeft.isValid() && bottomRight.isValid())) {
            this.bottomRight = null;
            this.topLeft = null;
            status = 4;
            return;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the header is read, and the decoder reports -1 for both
            // sizes when it cannot read the file.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.file.getAbsolutePath(), options);
            this.width = options.outWidth;
            this.height = options.outHeight;
        } catch (Exception e) {
        }
        // Degree spans are scaled at the middle latitude; for example a box from 44.99 to 45.01
        // uses the factors for 45.
        this.widthMeters = CoordinateFormatter.metersPerDegreeLongitude((north + south) / 2) * (east - west);
        this.heightMeters = CoordinateFormatter.metersPerDegreeLatitude((north + south) / 2) * (north - south);
    }

    /**
     * Images whose file or box is no longer valid are left out, and Locale.US keeps a dot as the
     * decimal separator, so 12.5 is written as 12.50000.
     */
    public static String toCsv(List images) {
        List copy = new ArrayList(images);
        StringBuilder sb = new StringBuilder("Filename,North (DD.ddddd),East (DD.ddddd),South (DD.ddddd),West (DD.ddddd)\n");
        if (copy != null) {
            Iterator it = copy.iterator();
            while (it.hasNext()) {
                GeoImage next = (GeoImage) it.next();
                if (next.isValid()) {
                    sb.append(AppHelper.escapeCsv(next.getFile().getAbsolutePath())).append(",").append(String.format(Locale.US, "%7.5f,%7.5f,%7.5f,%7.5f\n", next.getNorth(), next.getEast(), next.getSouth(), next.getWest()));
                }
            }
        }
        return sb.toString();
    }

    public static List parseCsv(String text) {
        return parseCsvInDirectory(text, "");
    }

    public static List parseCsvInDirectory(String text, String directory) {
        if (text == null || text.length() <= 0) {
            return null;
        }
        // The header row drops out because its number columns fail isDecimal.
        String[] rows = AppHelper.stripBom(text).split("\n");
        List< GeoImage > out = new ArrayList();
        for (String row : rows) {
            String[] words = AppHelper.splitCsvLine(row);
            if (words.length > 4 && words[0].length() > 0 && AppHelper.isDecimal(words[1]) && AppHelper.isDecimal(words[2]) && AppHelper.isDecimal(words[3]) && AppHelper.isDecimal(words[4])) {
                // Doubled quotes are collapsed first, and the outer quotes are removed only when
                // something lies between them.
                String path = words[0].replace("\"\"", "\"");
                if (path.startsWith("\"") && path.endsWith("\"") && path.length() > 2) {
                    path = path.substring(1, path.length() - 1);
                }
                path = AppHelper.unescapeXml(path);
                File file = new File(path);
                // The path is tried as written first, then relative to directory; with an empty
                // directory both tries name the same file.
                if (!file.exists()) {
                    // Fall back to a path relative to the given directory
                    String prefix = "";
                    if (directory != null && directory.length() > 0) {
                        prefix = directory + "/";
                    }
                    file = new File(prefix + path);
                }
                // A file listed on an earlier row is skipped.
                boolean listed = false;
                // The scan goes over all earlier results for each row, so the cost grows with the
                // square of the row count.
                for (GeoImage earlier : out) {
                    listed |= file.equals(earlier.getFile());
                }
                if (!listed) {
                    GeoImage image = new GeoImage(file, Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    // A rejected box leaves null corners whose getters return NaN, so this test
                    // drops such rows.
                    if (!(image == null || image.getFile() == null || Double.isNaN(image.getNorth()) || Double.isNaN(image.getEast()) || Double.isNaN(image.getSouth()) || Double.isNaN(image.getWest()))) {
                        out.add(image);
                    }
                }
            }
        }
        // Yields null instead of an empty list when no row qualifies.
        return out.size() > 0 ? out : null;
    }

    private double getWidthMeters() {
        return this.widthMeters;
    }

    private double getHeightMeters() {
        return this.heightMeters;
    }

    /**
     * Returns whether a bitmap is now held; errors other than out of memory leave status as it
     * was.
     */
    public boolean loadBitmap() {
        if (this.file.exists()) {
            // Images larger than 2 MB are not loaded
            if (this.file.length() > 2097152) {
                this.status = 3;
                this.loaded = false;
            } else {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // These flags ask the decoder for memory it may purge; newer Android versions
                    // ignore them.
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    this.bitmap = BitmapFactory.decodeFile(this.file.getAbsolutePath(), options);
                    // Decoded dimensions replace the ones read from the header in the constructor.
                    this.width = this.bitmap.getWidth();
                    this.height = this.bitmap.getHeight();
                    this.loaded = true;
                    this.status = 0;
                } catch (OutOfMemoryError e) {
                    this.bitmap = null;
                    System.gc();
                    this.loaded = false;
                    this.status = 2;
                } catch (Exception e) {
                    this.loaded = false;
                }
            }
        } else {
            this.status = 1;
            this.loaded = false;
        }
        return this.loaded;
    }

    public boolean containsPoint(GeoPoint point) {
        // All four edges are inclusive, so a point exactly on a border counts as inside.
        return isValid() && point.isValid() && point.getLongitude() >= getWest() && point.getLongitude() <= getEast() && point.getLatitude() >= getSouth() && point.getLatitude() <= getNorth();
    }

    /**
     * Returns true when no bitmap is held afterwards, including when none was loaded.
     */
    public boolean recycleBitmap() {
        if (this.loaded) {
            this.bitmap.recycle();
            this.bitmap = null;
            System.gc();
            this.loaded = false;
        }
        return !this.loaded;
    }

    public boolean isLoaded() {
        // Also false when the bitmap was recycled through the reference from getBitmap.
        return this.loaded && !this.bitmap.isRecycled();
    }

    public boolean isValid() {
        // File checks run on every call, so an image can turn invalid after construction if its
        // file is removed.
        return this.file != null && this.file.isFile() && this.file.exists() && this.topLeft != null && this.topLeft.isValid() && this.bottomRight != null && this.bottomRight.isValid();
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        GeoImage geoImage = (GeoImage) o;
        // Instances lacking a file or corners equal only themselves.
        if (this.file == null || !this.file.equals(geoImage.file) || this.topLeft == null || this.bottomRight == null || !this.topLeft.equals(geoImage.topLeft) || !this.bottomRight.equals(geoImage.bottomRight)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares, so equal images share a hash.
        return ((((this.file == null ? 0 : this.file.hashCode()) + 217) * 31) + (this.topLeft == null ? 0 : this.topLeft.hashCode())) * 31 + (this.bottomRight == null ? 0 : this.bottomRight.hashCode());
    }

    public int getStatus() {
        return this.status;
    }

    public double getAverageResolution() {
        if (Double.isNaN(getResolutionX()) || Double.isNaN(getResolutionY())) {
            return Double.NaN;
        }
        // For example 100 m across 50 px gives 2 and 120 m over 40 px gives 3, so the average is
        // 2.5 meters per pixel.
        return ((getResolutionX() + getResolutionY()) / 2.0d);
    }

    public double getResolutionX() {
        // Meters per pixel horizontally, or NaN while the width is unknown.
        return getWidth() != -1 ? getWidthMeters() / getWidth() : Double.NaN;
    }

    public double getResolutionY() {
        return getHeight() != -1 ? getHeightMeters() / getHeight() : Double.NaN;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public File getFile() {
        return this.file;
    }

    public double getNorth() {
        // North and west come from topLeft, and east and south from bottomRight.
        return this.topLeft != null ? this.topLeft.getLatitude() : Double.NaN;
    }

    public double getEast() {
        return this.bottomRight != null ? this.bottomRight.getLongitude() : Double.NaN;
    }

    public double getSouth() {
        return this.bottomRight != null ? this.bottomRight.getLatitude() : Double.NaN;
    }

    public double getWest() {
        return this.topLeft != null ? this.topLeft.getLongitude() : Double.NaN;
    }

    public GeoPoint getCenter() {
        // Without both corners a GeoPoint from the no-argument constructor is returned; otherwise
        // the midpoint, with longitude first as in the constructor.
        return (this.topLeft == null || this.bottomRight == null) ? new GeoPoint() : new GeoPoint((getEast() + getWest()) / 2.0d, (getNorth() + getSouth()) / 2.0d);
    }

}
