/*
 * Stand-in for the Google Maps SDK (old Play-services map API, called by its obfuscated names),
 * which can't be had here. It draws no tiles: it keeps the camera, markers and polylines and
 * draws the markers and lines only, so that the app's overlay and markers work over it.
 */
package com.google.android.gms.common;

import android.content.Context;

/** Play-services utilities. */
public final class b {
    private b() {
    }

    /** The legal notice of the map service; the stand-in has no service, so it says so. */
    public static String b(Context context) {
        return "This build has no Google Maps service: the map is a stand-in that draws no map tiles, so no map data or licences apply.";
    }
}
