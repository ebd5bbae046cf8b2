package com.solrora.deesha2;

import android.content.Context;

/**
 * Holds the last computed grid and starts a background GridComputeTask when the view moves or
 * resizes enough. GRID_STEPS are kilometres, tried in ascending order.
 */
public class GridCalculator {
    /** Grid scale intervals */
    static final int[] GRID_STEPS = {1, 2, 5, 10, 20, 50};
    GeoPoint origin;
    Waypoint[] labels;
    double metersPerPixel;
    int zone;
    GeoPoint[][] minorLines; //grid lines at multiples of 10
    GeoPoint[][] majorLines; //remaining grid lines
    private GridComputeTask task;
    /** Span of the grid in km */
    float maxSpan;
    /** Minimum spacing between grid lines in pixels */
    int labelSpacingPx;
    /** Set thin and thick line widths */
    private int thinPx, thickPx;

    GridCalculator(Context context, GeoPoint origin, int distancePx, double metersPerPixel, int zone, GridReadyListener updateCallback) {
        // Minimum grid line spacing is 64dp
        labelSpacingPx = AppHelper.dpToPx(context, 64);
        // Grid lines will be 1dp and 2dp thick
        thinPx = AppHelper.dpToPx(context, 1);
        thickPx = AppHelper.dpToPx(context, 2);
        // Without a valid origin and a positive size, no task starts and isReady stays false.
        if (origin != null && origin.isValid() && distancePx > 0) {
            refresh(origin, distancePx, metersPerPixel, zone, updateCallback);
        }
    }

    public void clear() {
        majorLines = minorLines = null;
        labels = null;
    }

    public void refresh(GeoPoint origin, int distancePx, double metersPerPixel, int zone, GridReadyListener updateCallback) {
        float distance = CoordinateFormatter.distanceAndBearing(this.origin, origin)[0]; //distance between centre
        // Example: 2203 px at 5 m per pixel gives a span of 11.0.
        float maxSpan = (float) (distancePx * metersPerPixel / 1000); //max range in kms
        // A recompute starts when nothing has run yet, the zone changed, the center moved more
        // than a quarter of the stored span, or the span changed by more than a fifth. For
        // example, a span of 10 needs a change above 2.
        if (task == null //no task started yet
                || this.zone != zone //zone changed
                || !Float.isNaN(distance) && distance > this.maxSpan / 4 //centre moved more than a quarter of the span
                || !Float.isNaN(maxSpan) && Math.abs(this.maxSpan - maxSpan) > this.maxSpan / 5) { //map size changed
            // Only a zone change drops the old result; otherwise it stays readable until the new
            // task publishes.
            if (this.zone != zone){
                clear();// clear grid lines and reinitialize
            }
            this.origin = origin;
            this.metersPerPixel = metersPerPixel;
            this.zone = zone;
            this.maxSpan = maxSpan;
            // Stop the previous task
            if (task != null)
                task.cancel(true);
            // Start a new task
            task = (GridComputeTask) new GridComputeTask(this, updateCallback).execute();
        }
    }

    public GeoPoint[][] getMinorLines() {
        return minorLines;
    }

    public GeoPoint[][] getMajorLines() {
        return majorLines;
    }

    public Waypoint[] getLabels() {
        return labels;
    }

    /** Thin grid line width */
    public int getLineWidth() {
        return thinPx;
    }

    /** Thick grid line width */
    public int getThickWidth() {
        return thickPx;
    }

    /** @return Whether grid lines and labels are available */
    public boolean isReady() {
        // clear(), or a task that found no usable step, makes this false.
        return minorLines != null && majorLines != null && labels != null;
    }
}
