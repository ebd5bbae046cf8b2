/*
 * Stand-in for the Google Maps SDK, under its own names, for the map that Google Play services
 * draws and that this host lacks. It draws nothing: it has only the members the app calls and keeps
 * only the camera, which its projection uses to place MapOverlayRenderer's overlay over the blank map.
 */
package com.google.android.gms.maps;

/** The map's gesture and control switches: the stand-in takes no gestures, so they change nothing. */
public class UiSettings {
    /**
     * The SDK shows or hides the compass; this stub ignores the flag.
     */
    public void setCompassEnabled(boolean on) {
    }

    public void setRotateGesturesEnabled(boolean on) {
    }

    public void setScrollGesturesEnabled(boolean on) {
    }

    public void setTiltGesturesEnabled(boolean on) {
    }

    public void setZoomControlsEnabled(boolean on) {
    }

    public void setZoomGesturesEnabled(boolean on) {
    }
}
