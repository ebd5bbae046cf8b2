package com.solrora.deesha2;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Performs actual grid calculations in background */
class GridComputeTask extends AsyncTask<Void, Void, Void> {
    final GridCalculator calculator;
    /** Updates the map view when the grid is ready to be drawn */
    private GridReadyListener listener;
    /** Lines at multiples of 10 km, and all other lines */
    private List minorLines, majorLines;
    /** All the labels to display */
    private List<Waypoint> labels;
    /** No grid step is wide enough, so onPostExecute clears the calculator's grid */
    private boolean noStep;

    GridComputeTask(GridCalculator calculator, GridReadyListener listener) {
        super();
        this.calculator = calculator;
        this.listener = listener;
        minorLines = new ArrayList();
        majorLines = new ArrayList();
        labels = new ArrayList();
    }

    /**
     * Runs off the UI thread and only fills the task's own lists; the calculator receives results
     * in onPostExecute.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Only grid systems 3 to 13 are drawn
        if (calculator.zone < 3 || calculator.zone > 13) {
            // Zones outside 3 to 13 yield empty lists, which onPostExecute ignores.
            return null;
        }
        String gridZone;
        String projection;
        // Zones 3 to 11 index gridTypes 0 to 8. Zones 12 and 13 both use UTM, with the zone taken
        // from the origin.
        if (calculator.zone < 12) {
            projection = gridZone = CoordinateFormatter.gridTypes[calculator.zone - 3];
        } else {
            projection = "UTM";
            gridZone = CoordinateFormatter.toGridReference(calculator.origin, projection).getZone();
        }
        // Pick the smallest interval whose lines are more than labelSpacingPx apart
        int stepIndex = 0;
        // Example: at 20 m per pixel with 128 px spacing, 1 km is 50 px, 2 km is 100 px and 5 km
        // is 250 px, so 5 km is chosen. If even 50 km is too close, stepIndex becomes -1.
        while (GridCalculator.GRID_STEPS[stepIndex] * 1000.0 / calculator.metersPerPixel <= calculator.labelSpacingPx) {
            stepIndex++;
            if (stepIndex >= GridCalculator.GRID_STEPS.length) {
                stepIndex = -1;
                break;
            }
        }
        // Abort if no interval was selected or the task has been cancelled
        if (isCancelled() || stepIndex == -1) {
            // With no usable step, onPostExecute clears the calculator's previous grid.
            noStep = stepIndex == -1;
            return null;
        }
        // Reference point of the grid
        GridReference originRef = CoordinateFormatter.toGridReference(calculator.origin, projection);
        int labelInterval = GridCalculator.GRID_STEPS[stepIndex];
        // All grid values below are whole kilometres. The int cast truncates toward zero, e.g.
        // easting 123456 m with step 5 gives 120.
        int eastStep, northStep = eastStep = labelInterval;
        // Round origin easting toward zero to a multiple of the interval
        int eastOrigin = (int) (originRef.getEasting() / 1000 / eastStep) * eastStep;
        // Round origin northing toward zero to a multiple of the interval
        int northOrigin = (int) (originRef.getNorthing() / 1000 / northStep) * northStep;
        boolean keepScanningEast = true;
        boolean keepScanningNorth = true;
        int eastMax = eastOrigin;
        int northMax = northOrigin;
        // Calculate max easting and northing
        do {
            if (keepScanningEast) {
                // Each axis grows one step while the next reference is valid and the extent so far
                // is within maxSpan. The check runs before adding, so the extent can end one step
                // past the span: with maxSpan 11 and step 5, it ends at origin + 15.
                if (new GridReference(gridZone, (eastMax + eastStep) * 1000.0, northMax * 1000.0).isValid()
                        && eastMax - eastOrigin <= calculator.maxSpan) {
                    eastMax += eastStep;
                } else {
                    keepScanningEast = false;
                }
            }
            if (keepScanningNorth) {
                if (new GridReference(gridZone, eastMax * 1000.0, (northMax + northStep) * 1000.0).isValid()
                        && northMax - northOrigin <= calculator.maxSpan) {
                    northMax += northStep;
                } else {
                    keepScanningNorth = false;
                }
            }
        } while (keepScanningEast || keepScanningNorth);
        // Abort if task has been cancelled
        if (isCancelled())
            return null;
        boolean keepScanningWest = true;
        boolean keepScanningSouth = true;
        int eastMin = eastOrigin;
        int northMin = northOrigin;
        // Calculate min easting and northing
        do {
            if (keepScanningWest) {
                // The same scan runs toward smaller values, bounded by maxSpan from the origin.
                if (new GridReference(gridZone, (eastMin - eastStep) * 1000.0, northMin * 1000.0).isValid()
                        && eastOrigin - eastMin <= calculator.maxSpan) {
                    eastMin -= eastStep;
                } else {
                    keepScanningWest = false;
                }
            }
            if (keepScanningSouth) {
                if (new GridReference(gridZone, eastMin * 1000.0, (northMin - northStep) * 1000.0).isValid()
                        && northOrigin - northMin <= calculator.maxSpan) {
                    northMin -= northStep;
                } else {
                    keepScanningSouth = false;
                }
            }
        } while (keepScanningWest || keepScanningSouth);
        // Abort if task has been cancelled
        if (isCancelled())
            return null;
        // Draw vertical lines
        for (int east = eastMin; east <= eastMax; east += eastStep) {
            // Lines on multiples of 10 km go to minorLines, which are drawn thicker; with step 5
            // that is every other line.
            if (east % 10 == 0) {
                minorLines.add(new GeoPoint[] {
                        CoordinateFormatter
                                .toGeoPoint(new GridReference(gridZone, east * 1000.0, northMin * 1000.0)),
                        CoordinateFormatter.toGeoPoint(new GridReference(gridZone, east * 1000.0, northMax * 1000.0)) });
            } else {
                majorLines.add(new GeoPoint[] {
                        CoordinateFormatter
                                .toGeoPoint(new GridReference(gridZone, east * 1000.0, northMin * 1000.0)),
                        CoordinateFormatter.toGeoPoint(new GridReference(gridZone, east * 1000.0, northMax * 1000.0)) });
            }
            // The label is the third and fourth digit of the zero-padded km value, or only the
            // third for steps of 10 or more. For example, 125 becomes "0125", giving "25"; 120
            // with step 10 gives "2".
            labels.add(new Waypoint(String.format("%04d", east).substring(2, eastStep > 9 ? 3
                    : 4), CoordinateFormatter.toGeoPoint(new GridReference(gridZone, east * 1000.0,
                    (northOrigin * 1000.0 < originRef.getNorthing() ? 1 : -1) * (eastStep * 1000.0) / 2.0
                            + 1000.0 * northOrigin))));
        }
        // Abort if task has been cancelled
        if (isCancelled())
            return null;
        // Draw horizontal lines
        for (int north = northMin; north <= northMax; north += northStep) {
            if (north % 10 == 0) {
                minorLines
                        .add(new GeoPoint[] {
                                CoordinateFormatter.toGeoPoint(new GridReference(gridZone, eastMin * 1000.0,
                                        north * 1000.0)),
                                CoordinateFormatter.toGeoPoint(new GridReference(gridZone, eastMax * 1000.0,
                                        north * 1000.0)) });
            } else {
                majorLines
                        .add(new GeoPoint[] {
                                CoordinateFormatter.toGeoPoint(new GridReference(gridZone, eastMin * 1000.0,
                                        north * 1000.0)),
                                CoordinateFormatter.toGeoPoint(new GridReference(gridZone, eastMax * 1000.0,
                                        north * 1000.0)) });
            }
            // Labels sit half a step from the rounded origin, toward the true origin. For example,
            // easting 123456 m with step 5 rounds to 120 km and puts labels at easting 122500 m.
            labels.add(new Waypoint(String.format("%04d", north).substring(2, northStep > 9 ? 3
                    : 4), CoordinateFormatter.toGeoPoint(new GridReference(gridZone,
                    (eastOrigin * 1000.0 < originRef.getEasting() ? 1 : -1) * (northStep * 1000.0) / 2.0
                            + 1000.0 * eastOrigin, north * 1000.0))));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Cancelled or empty results keep the calculator's previous arrays and skip the listener,
        // unless no step was usable, which clears them. This runs on the UI thread, so the arrays
        // are only replaced there.
        if (isCancelled() || labels.size() == 0
                || minorLines.size() + majorLines.size() == 0) {
            if (noStep)
                calculator.clear();
            return;
        }
        calculator.minorLines = (GeoPoint[][]) minorLines.toArray(new GeoPoint[minorLines.size()][]);
        calculator.majorLines = (GeoPoint[][]) majorLines.toArray(new GeoPoint[majorLines.size()][]);
        calculator.labels = labels.toArray(new Waypoint[labels.size()]);
        if (listener != null)
            listener.onGridReady();
    }
}
