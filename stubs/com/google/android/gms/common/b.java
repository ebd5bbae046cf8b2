/*
 * Stand-in for the Play-services common library, which can't be had here: it keeps only the
 * legal notice that the about screen shows.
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
