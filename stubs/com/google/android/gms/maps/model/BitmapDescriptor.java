/*
 * Stand-in for the Google Maps SDK (old Play-services map API, called by its obfuscated names),
 * which can't be had here. It draws nothing: it has only the members the app calls and keeps only
 * the camera, which its projection uses to place MapOverlayRenderer's overlay over the blank map.
 */
package com.google.android.gms.maps.model;

/** A marker icon; the stand-in draws no markers, so it keeps no image. */
public class BitmapDescriptor {
}
