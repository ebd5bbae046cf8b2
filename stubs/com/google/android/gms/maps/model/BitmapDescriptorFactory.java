/*
 * Stand-in for the Google Maps SDK, under its own names, for the map that Google Play services
 * draws and that this host lacks. It draws nothing: it has only the members the app calls and keeps
 * only the camera, which its projection uses to place MapOverlayRenderer's overlay over the blank map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker icons. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // The bitmap is ignored, where the SDK wraps that image.
        return new BitmapDescriptor();
    }
}
