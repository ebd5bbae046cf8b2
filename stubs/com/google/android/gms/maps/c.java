/*
 * Stand-in for the Google Maps SDK (old Play-services map API, called by its obfuscated names),
 * which can't be had here. It draws no tiles: it keeps the camera, markers and polylines and
 * draws the markers and lines only, so that the app's overlay and markers work over it.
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

import java.util.ArrayList;
import java.util.List;

/** The map of a MapFragment: camera, markers, polylines and listeners. */
public class c {
    private final MapFragment fragment;
    public final List<d> markers = new ArrayList<d>();
    public final List<e> polylines = new ArrayList<e>();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    public int mapType = 1;
    private final UiSettings uiSettings = new UiSettings();
    private g cameraListener;

    c(MapFragment fragment) {
        this.fragment = fragment;
    }

    /** The highest zoom level. */
    public float a() {
        return 21f;
    }

    /** Adds a marker; options without a position give a marker that is not on the map. */
    public d a(MarkerOptions options) {
        d marker = new d(markers, options);
        if (options.position != null) {
            markers.add(marker);
            redraw();
        }
        return marker;
    }

    /** Adds a polyline. */
    public e a(PolylineOptions options) {
        e line = new e(polylines, options);
        polylines.add(line);
        redraw();
        return line;
    }

    /** Moves the camera. */
    public void a(CameraUpdate update) {
        camera = update.position;
        redraw();
        if (cameraListener != null) {
            cameraListener.a(camera);
        }
    }

    public void a(g listener) {
        cameraListener = listener;
    }

    /** The stand-in's markers take no clicks, so the listener is never told. */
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
        mapType = type;
    }

    /** The map-level switches a(boolean) to d(boolean) change nothing in the stand-in, which draws no tiles. */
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

    private void redraw() {
        if (fragment.getView() != null) {
            fragment.getView().postInvalidate();
        }
    }
}
