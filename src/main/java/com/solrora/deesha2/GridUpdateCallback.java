/*
 * Puts the latest computed grid on the map once GridComputeTask publishes it. The old polylines
 * and label markers are removed from the map and from the overlay's lists. Then lines are added
 * from the calculator's arrays: the other lines at the thin width, and lines at multiples of ten
 * at the thick width. Last come the label markers.
 */
package com.solrora.deesha2;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/** Draws grid lines and labels once they have been computed */
class GridUpdateCallback implements GridReadyListener {
    final MapOverlayRenderer overlay;

    GridUpdateCallback(MapOverlayRenderer overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onGridReady() {
        // Draw grid
        if (overlay.gridLoader.isReady()) {
            for (Polyline l : overlay.gridLines)
                l.remove();
            for (Marker m : overlay.labelMarkers)
                m.remove();
            // The lists are emptied only after every item has been removed from the map, so no
            // drawn item loses its reference.
            overlay.gridLines.clear();
            overlay.labelMarkers.clear();
            // Add the new grid lines and labels
            try {
                // Any exception while building or adding an item ends drawing silently, leaving
                // the items already added on the map.
                for (GeoPoint[] l : overlay.gridLoader.getMajorLines()) {
                    overlay.gridLines.add(overlay.map.addPolyline(overlay.buildRoute(l[0], l[1], overlay.labelColor,
                            overlay.gridLoader.getLineWidth(), 0)));
                }
                for (GeoPoint[] l : overlay.gridLoader.getMinorLines()) {
                    overlay.gridLines
                            .add(overlay.map.addPolyline(overlay.buildRoute(l[0], l[1], overlay.labelColor, overlay.gridLoader.getThickWidth(), 0)));
                }
                for (Waypoint w : overlay.gridLoader.getLabels()) {
                    overlay.labelMarkers.add(overlay.map.addMarker(overlay.buildLabelMarker(w,
                            w.getName(), overlay.labelPaint, overlay.haloPaint)));
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
