/*
 * Stand-in for the Google Maps SDK (old Play-services map API, called by its obfuscated names),
 * which can't be had here. It draws nothing: it has only the members the app calls and keeps only
 * the camera, which its projection uses to place MapOverlayRenderer's overlay over the blank map.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.e;

/**
 * The map of a MapFragment. It keeps the camera for its projection; markers, polylines, the map
 * type and the switches change nothing in a map that draws nothing, and the camera and
 * marker-click listeners are never told.
 */
public class c {
    private final MapFragment fragment;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private final UiSettings uiSettings = new UiSettings();

    c(MapFragment fragment) {
        this.fragment = fragment;
    }

    /** The highest zoom level. */
    public float a() {
        return 21f;
    }

    public d a(MarkerOptions options) {
        return new d();
    }

    public e a(PolylineOptions options) {
        return new e();
    }

    /** Moves the camera. */
    public void a(CameraUpdate update) {
        camera = update.position;
    }

    public void a(g listener) {
    }

    public void a(i listener) {
    }

    /** Calls the callback once the map has loaded, which a map without tiles has at once. */
    public void a(final h callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a();
            }
        });
    }

    public void a(int type) {
    }

    public void a(boolean on) {
    }

    public void b(boolean on) {
    }

    public void c(boolean on) {
    }

    public void d(boolean on) {
    }

    public UiSettings b() {
        return uiSettings;
    }

    public Projection c() {
        View view = fragment.getView();
        return view == null ? new Projection(camera, 0, 0, 1)
                : new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }
}
