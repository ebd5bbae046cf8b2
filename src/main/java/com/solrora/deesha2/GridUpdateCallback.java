package com.solrora.deesha2;

import java.util.List;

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
            for (com.google.android.gms.maps.model.e l : (List<com.google.android.gms.maps.model.e>) overlay.gridLines)
                l.a();
            for (com.google.android.gms.maps.model.d m : (List<com.google.android.gms.maps.model.d>) overlay.labelMarkers)
                m.a();
            // Old lines and labels are dropped first, so each result replaces the previous one.
            overlay.gridLines.clear();
            overlay.labelMarkers.clear();
            // Add the new grid lines and labels
            try {
                // An exception stops adding and is swallowed, leaving a partly drawn grid.
                for (GeoPoint[] l : overlay.gridLoader.getMajorLines()) {
                    overlay.gridLines.add(overlay.map.a(overlay.buildRoute(l[0], l[1], overlay.labelColor,
                            overlay.gridLoader.getLineWidth(), 0)));
                }
                for (GeoPoint[] l : overlay.gridLoader.getMinorLines()) {
                    // Lines at multiples of 10 come from getMinorLines and get the thick width;
                    // the others get the thin width.
                    overlay.gridLines
                            .add(overlay.map.a(overlay.buildRoute(l[0], l[1], overlay.labelColor, overlay.gridLoader.getThickWidth(), 0)));
                }
                for (Waypoint w : overlay.gridLoader.getLabels()) {
                    overlay.labelMarkers.add(overlay.map.a(overlay.buildLabelMarker(w,
                            w.getName(), overlay.labelPaint, overlay.haloPaint)));
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
