package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an ImageView holding the scale bar, crosshair and target arrow above the map fragment's
 * view. It also holds the point, route, grid and label objects built for the map.
 */
public class MapOverlayRenderer implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {

    /** Grid lines and scale bar */
    private Paint gridPaint;
    /** Grid line and scale bar outlines */
    private Paint outlinePaint;
    /** Scale bar text paint */
    private Paint textPaint;
    private Paint routePaint;
    /** Grid label text paint */
    Paint labelPaint;
    /** Point waypoint fill and halo paints */
    private Paint fillPaint;
    private Paint selectedTextPaint;
    Paint haloPaint;

    /** Map bearing */
    private float bearing = 0;
    /** Map scale in meters per pixel */
    private float zoom;
    /** Colour scheme, 0 selects the first palette */
    private int nightMode = -1;

    private boolean keepCenter;
    private boolean labelsEnabled;
    private boolean rotateArrow;
    private int zoneNumber;
    private int displayZone;

    /** The current center of the map */
    private GeoPoint center;
    /** Target coordinates */
    private GeoPoint target;
    /** The selected waypoint */
    private Waypoint selectedPoint;
    /** The current map type */
    private int mapType = 3;
    /** Thickness of the grid line, outlines and scale bar outlines */
    private int lineWidth;
    /** Sizes derived from AppHelper.dpToPx */
    private int smallPx, mediumPx;

    /** The map itself */
    GoogleMap map;
    MapOverlayListener listener;
    private int textSize;
    private int textSizeSp;
    private boolean gridEnabled;
    int labelColor;
    GridCalculator gridLoader;
    /** Time of the most recent redraw */
    private long lastRedrawTime;

    /** Items that need to be removed when the grid is redrawn */
    List<Marker> labelMarkers;
    private List<Marker> pointMarkers;
    /** Grid lines currently on the map */
    List<Polyline> gridLines;

    /**
     * Returns null if the position is missing or invalid, if text or textPaint is null, or if the
     * text cannot be measured. The bitmap is the text bounds padded by mediumPx on every side,
     * with the baseline mediumPx above the bottom.
     */
    MarkerOptions buildLabelMarker(GeoPoint position, String text, Paint textPaint, Paint outlinePaint) {
        if (position == null || !position.isValid() || text == null || textPaint == null)
            return null;
        Rect bounds = BasicMapView.measureText(text, textPaint);
        if (bounds == null)
            return null;
        // labelBitmap only keeps the most recently built label; each call replaces it.
        labelBitmap = Bitmap.createBitmap(bounds.width() + mediumPx * 2, bounds.height() + mediumPx * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(labelBitmap);
        // Draw the label halo
        if (outlinePaint != null) {
            // The halo goes first so the text is painted over it.
            c.drawText(text, mediumPx, c.getHeight() - mediumPx, outlinePaint);
        }
        // Draw the label
        c.drawText(text, mediumPx, c.getHeight() - mediumPx, textPaint);
        return buildIconMarker(position, labelBitmap, 0.5f, 0.5f);
    }

    /**
     * Builds a marker showing a circle with the point's label below it.
     */
    private MarkerOptions buildPointMarker(Waypoint point, Paint fillPaint, Paint textPaint, Paint outlinePaint) {
        if (point == null || !point.isValid())
            return null;
        if (textPaint == null)
            return null;
        // Both paints are dereferenced here, so callers must pass a non-null fillPaint and
        // outlinePaint. The fill stroke width serves as the circle radius and the outline stroke
        // width as padding.
        float fillStrokeWidth = fillPaint.getStrokeWidth();
        float outlineStrokeWidth = outlinePaint.getStrokeWidth();
        Rect bounds = BasicMapView.measureText(point.getName(), textPaint);
        if (bounds == null)
            return null;
        // Example: a 40x20 px label with outline stroke 6 and fill stroke 4 gives a 52x58 bitmap.
        // The circle centre is at y = 10 and the text baseline at y = 58 - 20 = 38.
        pointBitmap = Bitmap.createBitmap(Math.round(bounds.width() + 2 * outlineStrokeWidth),
                Math.round(bounds.height() + 5 * outlineStrokeWidth + 2 * fillStrokeWidth), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(pointBitmap);
        float x = c.getWidth() / 2;
        float y = outlineStrokeWidth + fillStrokeWidth;
        float textX = outlineStrokeWidth;
        float textY = c.getHeight() - (outlineStrokeWidth + fillStrokeWidth) * 2;
        // Draw the point outline
        if (outlinePaint != null) {
            c.drawCircle(x, y, fillStrokeWidth, outlinePaint);
            c.drawText(point.getName(), textX, textY, outlinePaint);
        }
        // Draw the point fill
        c.drawCircle(x, y, fillStrokeWidth, fillPaint);
        c.drawText(point.getName(), textX, textY, textPaint);
        // The y fraction is the circle centre's share of the bitmap height, e.g. 10 / 58 ≈ 0.17.
        return buildIconMarker(point, pointBitmap, 0.5f, (fillStrokeWidth + outlineStrokeWidth) / c.getHeight());
    }

    PolylineOptions buildRoute(GeoPoint p1, GeoPoint p2, int lineColor, float strokeWidth,
                               float z) {
        // Returns null if either endpoint is missing or invalid. Callers pass z = 0 for grid
        // lines, 1 for the route halo and 2 for the coloured route.
        if (p1 == null || !p1.isValid() || p2 == null || !p2.isValid())
            return null;
        return new PolylineOptions().add(new LatLng(p1.getLatitude(), p1.getLongitude()), new LatLng(p2.getLatitude(), p2.getLongitude()))
                .color(lineColor).width(strokeWidth).geodesic(true).zIndex(z);
    }

    /**
     * Convenience method for returning a map marker with a specified anchor point and image.
     *
     * @param position
     * @param icon
     * @return
     */
    private MarkerOptions buildIconMarker(GeoPoint position, Bitmap icon, float x, float y) {
        // toLatLng yields null for a missing or invalid position.
        return new MarkerOptions().anchor(x, y).icon(BitmapDescriptorFactory.fromBitmap(icon))
                .position(toLatLng(position));
    }

    private float metersToZoom(double meters) {
        // Returns NaN until a map is attached. A NaN distance gives two thirds of the maximum zoom level instead
        // of a computed level.
        if (map == null)
            return Float.NaN;
        // Set initial zoom distance
        if (Double.isNaN(meters))
            return map.getMaxZoomLevel() * 2f / 3f;
        // This is a base-2 log, so doubling meters lowers the result by one. Example: latitude 0,
        // density 2 and 10 m gives log2(156245.14 / 20) ≈ 12.93. center must already be set;
        // update does that before calling here.
        return (float) (Math.log(156245.138758 * Math.cos(Math.toRadians(center.getLatitude()))
                        / (context.getResources().getDisplayMetrics().density * meters)) / Math.log(2));
    }

    private GeoPoint toGeoPoint(LatLng ll) {
        if (ll == null)
            return null;
        return new GeoPoint(ll.longitude, ll.latitude);
    }

    private LatLng toLatLng(GeoPoint position) {
        if (position == null || !position.isValid())
            return null;
        return new LatLng(position.getLatitude(), position.getLongitude());
    }

    private ImageView overlayView;
    private Context context;
    private Bitmap labelBitmap;
    private Bitmap pointBitmap;
    private Bitmap arrowBitmap;
    private MapFragment mapFragment;

    @SuppressLint("NewApi")
    MapOverlayRenderer(Context context, MapFragment fragment, GeoPoint center, float bearing, float zoom,
                       GeoPoint target, Waypoint selectedPoint, int zone, boolean keepCenter, boolean labelsEnabled, int displayZone,
                       boolean rotateArrow, int nightMode, int textSizeSp, boolean gridEnabled, int labelColor, int mapType, MapOverlayListener listener) {
        // This should not happen but if it does, don't change anything
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || context == null || fragment == null) {
            // Returning here leaves every field at its default, including the marker lists.
            return;
        }
		/*
		 * Setup this class
		 */
        this.context = context;
        mapFragment = fragment;
        this.listener = listener;
        // Insert the overlay image above the map view
        ViewGroup parent = (ViewGroup) mapFragment.getView().getParent();
        overlayView = new ImageView(context);
        overlayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Index 1 places the overlay after the parent's first child in drawing order. The
        // fragment's own view is already a child, so the index is in range.
        parent.addView(overlayView, 1);
		/*
		 * Initialize Paints
		 */
        // Radius of point marker circles
        smallPx = AppHelper.dpToPx(context, 2);
        // Label padding and halo width
        mediumPx = AppHelper.dpToPx(context, 3);
        // Grid and scale bar lines will be 2dp thick
        lineWidth = AppHelper.dpToPx(context, 2);
        gridPaint = new Paint();
        outlinePaint = new Paint();
        textPaint = new Paint();
        routePaint = new Paint();
        labelPaint = new Paint();
        fillPaint = new Paint();
        selectedTextPaint = new Paint();
        haloPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(lineWidth);
        gridPaint.setStyle(Style.STROKE);
        outlinePaint.setAntiAlias(true);
        // The outline is mediumPx wider than the line, so it shows mediumPx / 2 on each side. For
        // example, 10 px around a 4 px line leaves 3 px per side.
        outlinePaint.setStrokeWidth(lineWidth + mediumPx);
        outlinePaint.setStyle(Style.STROKE);
        textPaint.setAntiAlias(true);
        routePaint.setAntiAlias(true);
        routePaint.setStyle(Style.STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Style.FILL);
        // FILL style does not use the stroke width when drawing, but buildPointMarker reads it as
        // the circle radius.
        fillPaint.setStrokeWidth(smallPx);
        haloPaint.setAntiAlias(true);
        haloPaint.setStrokeJoin(Join.ROUND);
        // buildPointMarker also reads this width as the outline and padding of point markers.
        haloPaint.setStrokeWidth(mediumPx);
        haloPaint.setStyle(Style.STROKE);
        selectedTextPaint.setAntiAlias(true);
		/*
		 * Initialize Lists
		 */
        labelMarkers = new ArrayList<Marker>();
        pointMarkers = new ArrayList<Marker>();
        gridLines = new ArrayList<Polyline>();
        points = new ArrayList();
        fragment.getMapAsync(this);
        // map is still null here, so update only stores state and sets paints; the camera and
        // redraw wait for the map callback. nightMode starts at -1 and textSizeSp at 0, so the
        // first call normally restyles every paint.
        update(center, bearing, zoom, target, selectedPoint, zone, keepCenter, labelsEnabled, displayZone, rotateArrow, nightMode,
                textSizeSp, gridEnabled, labelColor, mapType, true);
    }

    /**
     * Redraws the markers, the route, the grid and the overlay image.
     *
     * @param move
     *            redraw even if the last redraw was less than 333 ms ago
     * @param change
     *            the selected point or target has changed
     * @param redraw
     *            the paints have changed
     */
    final void redraw(boolean move, boolean change, boolean redraw) {

        // Don't allow updates to come faster than 3 times per second, unless the selected point,
        // target or paints changed: update has already stored them, so a later call would not
        // see the change
        if (!move && !change && !redraw && SystemClock.elapsedRealtime() - lastRedrawTime < 333) {
            return;
        }
        // Point markers are rebuilt on restyle or whenever their count differs from points. The
        // selected point and invalid points get no marker, so if either is in the list, the
        // markers are rebuilt on every redraw. Without a map they are only cleared.
        if (redraw || (pointMarkers.isEmpty() && !points.isEmpty()) || (!pointMarkers.isEmpty() && points.isEmpty())
                || pointMarkers.size() != points.size()){
            // Clear previous points
            for (Marker o : pointMarkers) {
                if (o == null) {
                    continue;
                }
                o.remove();
            }
            pointMarkers.clear();
            if (map != null){
                // Draw previous points
                for (Object l : points) {
                    // The selected point is skipped here because it is drawn separately in the
                    // accent colour below.
                    if (l == null || !((Waypoint) l).isValid() || l.equals(selectedPoint)) {
                        continue;
                    }
                    pointMarkers.add(map
                            .addMarker(buildPointMarker((Waypoint) l, fillPaint, selectedTextPaint, haloPaint))); //adds point marker
                }
            }

        }

        // The selected marker and route are rebuilt only when the selection, target or paints
        // changed. glowPolyline is only ever set together with outlinePolyline, so checking the
        // latter covers both.
        if (change || redraw) {
            // Remove selected point
            if (selectedMarker != null) {
                selectedMarker.remove();
                selectedMarker = null;
            }
            // Remove previous lines
            if (outlinePolyline != null) {
                outlinePolyline.remove();
                if (glowPolyline != null) {
                    glowPolyline.remove();
                }
                glowPolyline = outlinePolyline = null;
            }
            // Draw selected point
            if (map != null && selectedPoint != null && selectedPoint.isValid()) {
                // Order matters: the shared fill and text paints are set to the accent colour for
                // the selected marker. They are then reset by updateSelectedColor and
                // updateSelectedText, so point markers built later use the normal colours.
                fillPaint.setColor(nightMode == 0 ? Color.GREEN
                        : BasicMapView.accentColor);
                selectedTextPaint.setColor(nightMode == 0 ? Color.GREEN
                        : BasicMapView.accentColor);
                selectedMarker = map.addMarker(buildPointMarker(selectedPoint, fillPaint, selectedTextPaint,
                        haloPaint));
                updateSelectedColor(); //changes point color
                updateSelectedText(); //changes text settings
                // Draw from current location to point
                if (outlinePolyline == null && target != null && target.isValid()) {
                    // Outline with a halo
                    glowPolyline = map.addPolyline(buildRoute(target, selectedPoint, haloPaint.getColor(),
                            lineWidth + mediumPx, 1)); //draws route
                    // Coloured line
                    outlinePolyline = map.addPolyline(buildRoute(target, selectedPoint,
                            nightMode == 0 ? Color.GREEN : BasicMapView.accentColor, lineWidth, 2)); //draws route
                }
            }
        }
        if (gridEnabled) {
            // Calculate major and minor grid lines and labels
            GridUpdateCallback updateCallback = new GridUpdateCallback(this);
            if (gridLoader == null) {
                // distancePx is the view diagonal, e.g. about 2203 px for 1080x1920. zoom is
                // passed in as meters per pixel.
                gridLoader = new GridCalculator(context, center, (int) Math.sqrt(AppHelper.square(getViewWidth())
                        + AppHelper.square(getViewHeight())), zoom, zoneNumber, updateCallback);
            } else {
                gridLoader.refresh(center,
                        (int) Math.sqrt(AppHelper.square(getViewWidth()) + AppHelper.square(getViewHeight())), zoom,
                        zoneNumber, updateCallback);
            }
        }
        // Draw background grid and scale bar
        if (getViewWidth() > 0 && getViewHeight() > 0) {
            // A new bitmap sized to the view is made on each redraw that gets this far. A view
            // without a size skips drawing entirely.
            overlayBitmap = Bitmap.createBitmap(getViewWidth(), getViewHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(overlayBitmap);
            BasicMapView.drawScaleBar(context, c, displayZone, getMetersPerPixel(), textPaint, gridPaint,
                    haloPaint, outlinePaint);
            // Draw the center marker unless the target is at the center
            if (!center.equals(target)) {
                BasicMapView.drawCrosshair(c, center.format(zoneNumber, keepCenter, labelsEnabled), textPaint, gridPaint,
                        haloPaint, outlinePaint);
            }
            if (map != null && target != null && target.isValid()) {
                // The arrow image is decoded once and reused on later redraws.
                if (arrowBitmap == null) {
                    arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);
                }
                Point p = map.getProjection().toScreenLocation(toLatLng(target));
                // The arrow is centred on the target's screen point and is rotated by bearing only
                // when rotateArrow is set.
                BasicMapView.drawBitmapCentered(c, p.x, p.y,
                        AppHelper.rotateBitmap(arrowBitmap, rotateArrow ? bearing : 0, false), null);
            }
            overlayView.setImageBitmap(overlayBitmap);
            // Only a completed overlay draw restarts the 333 ms throttle window.
            lastRedrawTime = SystemClock.elapsedRealtime();
        }
    }

    /** Set grid and scale bar colors */
    private void updateGridColors() {
        gridPaint.setColor(nightMode == 0 ? Color.LTGRAY : Color.DKGRAY); //sets color of grid
        outlinePaint.setColor(nightMode == 0 ? BasicMapView.blackOverlay : BasicMapView.whiteOverlay); //sets color of grid
    }

    /** Set text size and color of scale bar */
    private void updateLabelPaint() {
        textPaint.setColor(nightMode == 0 ? Color.LTGRAY : Color.DKGRAY); //sets label paint
        textPaint.setTextSize(textSize); //sets label text size
    }

    /** Set text size and color of grid labels */
    private void updateLabelColor() {
        labelPaint.setColor(labelColor); //sets label color
        labelPaint.setTextSize(textSize); //sets label text size
    }

    /** Set fill color of points */
    private void updateSelectedColor() {
        fillPaint.setColor(nightMode == 0 ? Color.WHITE : Color.BLACK); //sets color of selected point
    }

    /** Set text size and color of point labels */
    private void updateSelectedText() {
        selectedTextPaint.setColor(nightMode == 0 ? Color.WHITE : Color.BLACK); //sets color of selected point text
        selectedTextPaint.setTextSize(textSize); //sets text size
    }

    /** Set outline text color and size */
    private void updateHaloPaint() {
        haloPaint.setColor(nightMode == 0 ? BasicMapView.blackOverlay : BasicMapView.whiteOverlay);
        haloPaint.setTextSize(textSize);
    }

    /** Called once the map has loaded */
    @Override
    public void onMapLoaded() {
        // CameraChangeForwarder reads listener without a check, so it is only registered when a
        // listener exists.
        if (listener != null) {
            map.setOnCameraChangeListener(new CameraChangeForwarder(this));
        }
        // All flags are true: this bypasses the throttle and rebuilds markers, route and paints.
        redraw(true, true, true);
        if (listener != null) {
            listener.onOverlayReady();
        }
    }

    /**
     * Updates the camera and the overlay.
     *
     * @param center
     *            The center of the map view
     * @param zoom
     *            The map scale in meters per pixel
     * @param target
     *            The target coordinates
     * @param selectedPoint
     *            The selected waypoint
     * @param redraw
     *            Redraw even if the last redraw was very recent
     */
    public void update(GeoPoint center, float bearing, float zoom, GeoPoint target, Waypoint selectedPoint,
                       int zone, boolean keepCenter, boolean labelsEnabled, int displayZone, boolean rotateArrow, int nightMode,
                       int textSizeSp, boolean gridEnabled, int labelColor, int mapType, boolean redraw) {
        // zoom is clamped between the first and last entries of zoomScales before use.
        if (zoom < BasicMapView.zoomScales[0]) {
            zoom = BasicMapView.zoomScales[0];
        } else if (zoom > BasicMapView.zoomScales[BasicMapView.zoomScales.length - 1]) {
            zoom = BasicMapView.zoomScales[BasicMapView.zoomScales.length - 1];
        }
        // A change is a new or cleared selection, or a new non-null target. Clearing the target
        // alone does not count.
        boolean change = (selectedPoint != null && !selectedPoint.equals(this.selectedPoint))
                || (this.selectedPoint != null && selectedPoint == null)
                || (target != null && !target.equals(this.target));
        // A zone change discards the current grid at once rather than waiting for the recalculated
        // one.
        if (this.zoneNumber != zone) {
            // Clear old grid because the zone has changed
            if (gridLines != null) {
                for (Polyline l : gridLines) {
                    l.remove();
                }
                gridLines.clear();
            }
            if (labelMarkers != null) {
                for (Marker m : labelMarkers) {
                    m.remove(); //deleting label markers
                }
                labelMarkers.clear();
            }
        }
        if (center != null && center.isValid()) {
            this.center = center;
        } else {
            // A missing or invalid center becomes 0,0, so later code never sees a null center.
            this.center = new GeoPoint(0, 0);
        }
        // A NaN bearing becomes 0.
        this.bearing = Float.isNaN(bearing) ? 0 : bearing;
        this.zoom = zoom;
        this.target = target;
        this.selectedPoint = selectedPoint;
        this.zoneNumber = zone;
        this.displayZone = displayZone;
        this.keepCenter = keepCenter;
        this.labelsEnabled = labelsEnabled;
        this.rotateArrow = rotateArrow;
        this.gridEnabled = gridEnabled;
        if (this.mapType != mapType) {
            // Map type has changed; without a map it is kept until the map is attached
            this.mapType = mapType;
            if (map != null)
                map.setMapType(this.mapType);
        }
        if (this.labelColor != labelColor) {
            // Label color has changed
            this.labelColor = labelColor;
            updateLabelColor();
        }
        boolean restyle;
        // restyle tells redraw to rebuild every marker with the new paints.
        if (this.nightMode != nightMode) {
            // Night mode has changed
            this.nightMode = nightMode;
            updateGridColors();
            updateLabelPaint();
            updateLabelColor();
            updateSelectedColor();
            updateSelectedText();
            updateHaloPaint();
            restyle = true;
        } else {
            restyle = false;
        }
        // The pixel text size is recomputed only when the sp value changes.
        if (this.textSizeSp != textSizeSp) {
            this.textSize = AppHelper.spToPx(context, textSizeSp);
            this.textSizeSp = textSizeSp;
            updateLabelPaint();
            updateLabelColor();
            updateSelectedText();
            updateHaloPaint();
            restyle = true;
        }
        if (map != null) {
            // When rotateArrow is set, the camera bearing comes from toMagneticNorth at the
            // target, or at the center argument if there is no valid target. Otherwise the stored
            // bearing is used.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(toLatLng(this.center), metersToZoom(this.zoom), 0,
                    rotateArrow ? -DeeshaService.toMagneticNorth(0.0F,
                            target == null || !target.isValid() ? center : target, 0.0) : this.bearing))); //rotate map
            redraw(redraw, change, restyle);
        }
    }

    /** Called when the map is ready */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before update runs, so the camera and redraw steps in update are not
        // skipped.
        map = googleMap;
        if (listener != null) {
            listener.onMapAttached(map);
        }
        map.setOnMarkerClickListener(new MarkerClickConsumer(this));
        map.setTrafficEnabled(false);
        map.setBuildingsEnabled(false);
        map.setIndoorEnabled(false);
        map.setMyLocationEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMapType(mapType);
        // Replays the stored state now that the map exists, forcing a full redraw.
        update(center, bearing, zoom, target, selectedPoint, zoneNumber, keepCenter, labelsEnabled, displayZone,
                rotateArrow, nightMode, textSizeSp, gridEnabled, labelColor, mapType, true);
        // Redraw one more time to ensure that the image is complete
        new Handler().postDelayed(new DelayedRedraw(this), 100);
        map.setOnMapLoadedCallback(this);
    }

    public void setPoints(List waypoints) {
        // A null list is ignored and the previous points are kept. Otherwise the list is copied,
        // so later edits by the caller have no effect. Nothing is redrawn here.
        if (waypoints != null) {
            points = new ArrayList(waypoints);
        }
    }

    private Bitmap overlayBitmap;
    private Marker selectedMarker;
    private Polyline glowPolyline;
    private Polyline outlinePolyline;
    private List points;

    @SuppressLint("NewApi")
    public int getViewHeight() {
        // Returns -1 without a fragment or below Honeycomb, and 0 before layout.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mapFragment != null ? mapFragment
                .getView().getHeight() : -1;
    }

    @SuppressLint("NewApi")
    public int getViewWidth() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mapFragment != null ? mapFragment
                .getView().getWidth() : -1;
    }

    /**
     * Returns meters per pixel for the current map at the diagonal
     *
     * @return double
     */
    public double getMetersPerPixel() {
        if (map != null) {
            // Divides the ground distance between the top-left and bottom-right corners by the
            // diagonal in pixels. For example, 2000 m over 2203 px is about 0.91 m per pixel.
            double diagonalMeters = CoordinateFormatter.distanceAndBearing( //distance in meters between opposite corners
                    toGeoPoint(map.getProjection().fromScreenLocation(new Point(0, 0))),
                    toGeoPoint(map.getProjection().fromScreenLocation(new Point(getViewWidth(), getViewHeight()))))[0];
            double mapDiagonalLength = Math.sqrt(AppHelper.square(getViewWidth())
                    + AppHelper.square(getViewHeight())); //diagonal in pixels
            double metersPerPixel = diagonalMeters / mapDiagonalLength;
            // A NaN result, such as 0 / 0 for an unsized view, falls back to the stored zoom.
            if (!Double.isNaN(metersPerPixel)) {
                return metersPerPixel;
            }
        }
        return zoom;
    }
}
