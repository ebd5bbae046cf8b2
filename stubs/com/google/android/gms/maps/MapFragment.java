/*
 * Stand-in for the Google Maps SDK (old Play-services map API, called by its obfuscated names),
 * which can't be had here. It draws no tiles: it keeps the camera, markers and polylines and
 * draws the markers and lines only, so that the app's overlay and markers work over it.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.e;

import java.util.ArrayList;

/** A fragment holding a map view that draws the map's polylines and markers on a plain ground. */
public class MapFragment extends Fragment {
    private final c map = new c(this);

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    /** Hands the map to the callback, later on the main thread. */
    public void a(final n callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(map);
            }
        });
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xe8, 0xe4, 0xd8));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Projection projection = map.c();
            paint.setStyle(Paint.Style.STROKE);
            for (e line : new ArrayList<e>(map.polylines)) {
                paint.setColor(line.options.color);
                paint.setStrokeWidth(line.options.width);
                for (int k = 1; k < line.options.points.size(); k++) {
                    Point from = projection.a(line.options.points.get(k - 1));
                    Point to = projection.a(line.options.points.get(k));
                    canvas.drawLine(from.x, from.y, to.x, to.y, paint);
                }
            }
            for (d marker : new ArrayList<d>(map.markers)) {
                Bitmap icon = marker.options.icon != null ? marker.options.icon.bitmap : null;
                if (icon != null && !icon.isRecycled()) {
                    Point p = projection.a(marker.options.position);
                    canvas.drawBitmap(icon, p.x - marker.options.anchorU * icon.getWidth(),
                            p.y - marker.options.anchorV * icon.getHeight(), null);
                }
            }
        }
    }
}
