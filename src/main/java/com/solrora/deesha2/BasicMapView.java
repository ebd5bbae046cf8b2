package com.solrora.deesha2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BasicMapView
{
	/** The accent color. */
	public static final int accentColor = Color.argb(0xff, 0x14, 0xcd, 0x14);

	/** The white overlay. */
	public static final int whiteOverlay = Color.argb(0xaa, 0xff, 0xff, 0xff);

	/** The black overlay. */
	public static final int blackOverlay = Color.argb(0xaa, 0x00, 0x00, 0x00);

	/** The zoom scales that the map supports. */
	public static final float[] zoomScales = {0.025F, 0.05F, 0.075F, 0.1F,
		0.25F, 0.5F, 0.75F, 1F, 1.25F, 2.5F, 3.75F, 5F, 7.5F, 10F, 12.5F, 18.75F, 25F, 37.5F, 50F,
		62.5F, 75F, 87.5F, 100F, 125F, 250F, 375F, 500F, 625F, 750F, 875F, 1000F
	};

	/** The scale bar distance values, one row per distance unit. */
	public static final float[][] scaleDistances = {
		{1, 5, 10, 25, 50, 75, 100, 250, 500, 750, 1000, 1500, 2500, 5000, 7500, 10000, 25000, 50000, 75000, 100000},
		{3.048F, 4.572F, 15.24F, 30.48F, 76.2F, 152.4F, 304.8F, 762.0F, 1524.0F, 1852.0F, 4630.0F, 9260.0F, 18520.0F, 46300.0F, 92600.0F},
		{3.048F, 4.572F, 15.24F, 30.48F, 76.2F, 152.4F, 304.8F, 762.0F, 1524.0F, 1609.35F, 4023.36F, 8046.72F, 16093.44F, 40233.6F, 80467.2F},
	};

	/** The arrow bitmap. */
	private Bitmap arrowBitmap;

	/** The frame bitmap. */
	private Bitmap frameBitmap;

	/** The frame canvas. */
	private Canvas frameCanvas;

	/** The center. */
	private GeoPoint center;

	/** The current location, where the arrow is drawn. */
	private GeoPoint currentLocation;

	/** The selected marker. */
	private Waypoint selectedMarker;

	/** The grid overlay. */
	private GridCalculator gridLayer;

	/** The context. */
	private Context context;

	/** The image view. */
	private ImageView imageView;
	
	/** The color theme (0 is the dark theme). */
	private int theme = -1;

	/** The rotation. */
	private float rotation = 0;

	/** The location format of the crosshair label, which also picks the grid. */
	private int locationFormat;

	/** The distance unit of the scale bar. */
	private int unitDistance;

	/** Whether the crosshair label puts longitude first. */
	private boolean longitudeFirst;

	/** Whether the crosshair label shows the prefix of grid coordinates. */
	private boolean showPrefixOnGrids;

	/** Whether north stays up instead of the map turning with the heading. */
	private boolean northUp;
	
	/** Whether the grid overlay is drawn. */
	private boolean showGrid;
	
	/** Whether the map areas are drawn. */
	private boolean showAreas;

	/** The base drawing scale. */
	private double scale;

	/** The map callback. */
	private MessageListener mapCallback;

	/** The dot radius. */
	private int dotRadius;

	/** The width used for the thick strokes. */
	private int thickStrokeWidth;

	/** The width used for the normal strokes. */
	private int strokeWidth;

	/** The text size in pixels. */
	private int textSizePx;

	/** The text size preference. */
	private int textSizeSetting;

	/** The label paint. */
	private Paint labelTextPaint;

	/** The label color. */
	private int labelColor;

	/** The scale bar lines paint. */
	private Paint scaleLinePaint;

	/** The scale bar line outline paint. */
	private Paint scaleOutlinePaint;

	/** The scale bar text paint. */
	private Paint scaleTextPaint;

	/** The grid paint. */
	private Paint gridPaint;

	/** The path paint. */
	private Paint pathPaint;

	/** The path line outline paint. */
	private Paint pathOutlinePaint;

	/** The marker fill paint. */
	private Paint markerFillPaint;

	/** The marker label paint. */
	private Paint markerOutlinePaint;

	/** The label outline paint. */
	private Paint labelOutlinePaint;

	/** The list of markers. */
	private List markers;

	/** The list of map areas. */
	private List areas;

	/** The status of the most recently attempted bitmap creation (0 success, 1 out of memory, 2 other error). */
	private int bitmapStatus;

	/** The number of consecutive draw frames in which an error occurred. */
	private int errorFrameCount;

	/** The time of the last redraw. */
	private long lastDrawTime;

	/**
	 * Instantiates a new map view.
	 *
	 * @param context the context
	 * @param imageView the image view
	 * @param center the center coordinates to start the map at
	 * @param rotation the map rotation in degrees
	 * @param scale the map scale
	 * @param currentLocation the current location, marked by the arrow
	 * @param selectedMarker the marker being navigated to
	 * @param locationFormat the location format of the crosshair label and the grid overlay
	 * @param unitDistance the distance unit of the scale bar
	 * @param longitudeFirst whether the crosshair label puts longitude first
	 * @param showPrefixOnGrids whether the crosshair label shows the prefix of grid coordinates
	 * @param northUp whether north stays up instead of the map turning with the heading
	 * @param themePreference the color theme preference
	 * @param textSizePreference the text size preference in sp
	 * @param showGrid whether the grid lines should be overlaid onto the map
	 * @param labelColorPreference the color of the grid lines and labels
	 * @param showAreas whether the map areas should be drawn
	 * @param mapCallback the map callback that receives error messages
	 */
	BasicMapView(Context context, ImageView imageView,
		GeoPoint center, float rotation, double scale, GeoPoint currentLocation, Waypoint selectedMarker,
		int locationFormat, int unitDistance, boolean longitudeFirst, boolean showPrefixOnGrids, boolean northUp,
		int themePreference, int textSizePreference, boolean showGrid, int labelColorPreference, boolean showAreas,
		MessageListener mapCallback)
	{
		// With a null context or view, nothing is initialized and every field stays null.
		if(context != null && imageView != null)
		{
			this.context = context;
			this.imageView = imageView;
			this.mapCallback = mapCallback;

			this.dotRadius = AppHelper.dpToPx(context, 2F);
			this.thickStrokeWidth = AppHelper.dpToPx(context, 3F);
			this.strokeWidth = AppHelper.dpToPx(context, 2F);

			scaleLinePaint = new Paint();
			scaleOutlinePaint = new Paint();
			scaleTextPaint = new Paint();
			gridPaint = new Paint();
			labelTextPaint = new Paint();
			pathPaint = new Paint();
			pathOutlinePaint = new Paint();
			markerFillPaint = new Paint();
			markerOutlinePaint = new Paint();
			labelOutlinePaint = new Paint();

			scaleLinePaint.setAntiAlias(true);
			scaleLinePaint.setStrokeWidth(strokeWidth);
			scaleLinePaint.setStyle(Paint.Style.STROKE);
			scaleOutlinePaint.setAntiAlias(true);
			// The outline is wider by thickStrokeWidth, so it shows half of that on each side of
			// the line; 2 dp plus 3 dp gives 1.5 dp per side.
			scaleOutlinePaint.setStrokeWidth(strokeWidth + thickStrokeWidth);
			scaleOutlinePaint.setStyle(Paint.Style.STROKE);

			scaleTextPaint.setAntiAlias(true);

			gridPaint.setAntiAlias(true);
			gridPaint.setStyle(Paint.Style.STROKE);

			pathPaint.setAntiAlias(true);
			pathPaint.setColor(Color.GREEN);
			pathPaint.setStrokeWidth(strokeWidth);
			pathPaint.setStyle(Paint.Style.STROKE);
			pathOutlinePaint.setAntiAlias(true);
			pathOutlinePaint.setStrokeWidth(strokeWidth + thickStrokeWidth);
			pathOutlinePaint.setStyle(Paint.Style.STROKE);
			
			markerFillPaint.setAntiAlias(true);
			markerFillPaint.setStyle(Paint.Style.FILL);
			// This stroke width is read back in drawMarker as the dot radius.
			markerFillPaint.setStrokeWidth(dotRadius);

			labelOutlinePaint.setAntiAlias(true);
			labelOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
			labelOutlinePaint.setStrokeWidth(thickStrokeWidth);
			labelOutlinePaint.setStyle(Paint.Style.STROKE);

			markerOutlinePaint.setAntiAlias(true);

			this.markers = new ArrayList();
			this.areas = new ArrayList();
			// -1 means no bitmap creation has been attempted yet.
			bitmapStatus = -1;
			errorFrameCount = 0;

			// The first update forces a redraw, so a frame is drawn immediately regardless of the
			// timestamp.
			update(center, rotation, scale, currentLocation, selectedMarker, locationFormat, longitudeFirst, showPrefixOnGrids,
				unitDistance, northUp, themePreference, textSizePreference, showGrid, labelColorPreference, showAreas, true);
		}
	}

	/**
	 * Gets the bounds of the given text.
	 *
	 * @param text the text to be measured
	 * @param paint the paint used for drawing the text
	 * @return the bounds of the given text
	 */
	public static Rect measureText(String text, Paint paint)
	{
		// Null text, or text measuring under one pixel wide, yields null, so callers must handle a
		// null result.
		Rect bounds = null;

		if(text != null)
		{
			bounds = new Rect();

			paint.getTextBounds(text, 0, text.length(), bounds);

			if(bounds.width() < 1 && bounds.width() < 1)
			{
				// HACK: For all intents and purposes, pretend that empty rectangles don't exist
				bounds = null;
			}
		}

		return bounds;
	}

	/**
	 * Draws a scale bar with units.
	 *
	 * @param context the context
	 * @param canvas the canvas to draw on
	 * @param unit the unit of length
	 * @param scale the scale
	 * @param textPaint the text paint
	 * @param linePaint the lines paint
	 * @param textOutlinePaint the text outline paint
	 * @param lineOutlinePaint the lines outline paint
	 */
	public static void drawScaleBar(Context context, Canvas canvas, int unit, double scale,
		Paint textPaint, Paint linePaint, Paint textOutlinePaint, Paint lineOutlinePaint)
	{
		if(canvas != null)
		{
			// unit selects a row of scaleDistances and must be 0, 1 or 2.
			String largest = AppHelper.formatDistance(scaleDistances[unit][0], unit);
			float outlineWidth = textOutlinePaint.getStrokeWidth();
			float lineWidth = linePaint.getStrokeWidth();
			float dist = scaleDistances[unit][0];

			// Rows are ascending, so the last distance whose bar is 32 to 128 dp long wins. If
			// none fit, the first entry is kept. For example, at scale 5 with 2 px per dp, 1000 is
			// chosen and drawn 200 px long.
			for(float d : scaleDistances[unit])
			{
				if(d / scale >= AppHelper.dpToPx(context, 32F) && d / scale <= AppHelper.dpToPx(context, 128F))
				{
					dist = d;
					largest = AppHelper.formatDistance(d, unit);
				}
			}

			// HACK: Remove extraneous decimal zeroes from the string
			largest = largest.replaceAll("\\.0{1,2}", "").replace(".50", ".5");

			Rect rect = measureText(largest, textPaint);
			float canvasHeight = canvas.getHeight();
			float right = canvas.getWidth() - lineWidth * 2;
			float scaleHeight = canvasHeight - (lineWidth * 2);
			float scaleWidth = (float)((right - dist / scale) - lineWidth * 2);
			Path outlinePath = new Path();
			// The bar is a bracket ending at the right edge, dist / scale pixels wide. The outline
			// is drawn before the line, and the text outline before the text, so the colored
			// strokes sit on top.
			float y1 = scaleHeight - (lineWidth * 2.5F) - outlineWidth / 2;
			float y2 = scaleHeight - (lineWidth * 2.5F) - outlineWidth / 2;

			outlinePath.moveTo(scaleWidth, y1);
			outlinePath.lineTo(scaleWidth, scaleHeight);
			outlinePath.lineTo(right, scaleHeight);
			outlinePath.lineTo(right, y2);

			Path linePath = new Path();

			// The inner line starts half an outline width lower so its ends stay within the
			// outline.
			linePath.moveTo(scaleWidth, y1 + outlineWidth / 2);
			linePath.lineTo(scaleWidth, scaleHeight);
			linePath.lineTo(right, scaleHeight);
			linePath.lineTo(right, y2 + outlineWidth / 2);

			float nx = right - rect.width() - lineWidth - outlineWidth;
			float ny = scaleHeight - lineWidth - outlineWidth;

			canvas.drawPath(outlinePath, lineOutlinePaint);
			canvas.drawText(largest, nx, ny, textOutlinePaint);

			canvas.drawPath(linePath, linePaint);
			canvas.drawText(largest, nx, ny, textPaint);
		}
	}

	/**
	 * Draws the bitmap centered at the specified coordinates on the canvas.
	 *
	 * @param canvas the canvas
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param bitmap the bitmap
	 * @param paint the paint
	 */
	public static void drawBitmapCentered(Canvas canvas, int x, int y, Bitmap bitmap, Paint paint)
	{
		if(canvas != null && bitmap != null)
		{
			// Dividing by 2F keeps half-pixel offsets; a 25 px wide bitmap is shifted by 12.5.
			canvas.drawBitmap(
				bitmap,
				x - bitmap.getWidth() / 2F,
				y - bitmap.getHeight() / 2F,
				paint
			);
		}
	}

	/**
	 * Draws the area chosen for the center coordinates on the canvas.
	 *
	 * @param canvas the canvas
	 * @param center the center of the map area
	 * @param rotationDegrees the rotation in degrees
	 * @param scale the drawing scale
	 */
	private void drawAreas(Canvas canvas, GeoPoint center, int rotationDegrees, double scale)
	{
		if(canvas != null && areas != null && !areas.isEmpty())
		{
			double smallestAreaSize = Double.NaN;
			float largestCenterDistance = Float.NaN;
			float smallestCenterDistance = Float.NaN;
			int[] reservedSlots = new int[]{-1, -1, -1};
			int chosenAreaIndex = -1;

			// Picks one area to draw. Slot 0 holds the smallest available area containing the
			// center, slot 1 the containing area whose nearest edge is farthest from the center,
			// and slot 2 the nearest area not containing it. Distances are plain differences in
			// longitude and latitude degrees, not ground distances.
			for(int i = 0, area_count = areas.size(); i < area_count; i++)
			{
				if(areas.get(i) != null && ((GeoImage)areas.get(i)).isValid())
				{
					float centerDistance = 0;
					float areaDistance = 0;

					if(((GeoImage)areas.get(i)).containsPoint(center))
					{
						// Keep track of the smallest possible area that fits the center marker
						if(Double.isNaN(smallestAreaSize) || smallestAreaSize > ((GeoImage)areas.get(i)).getAverageResolution())
						{
							smallestAreaSize = ((GeoImage)areas.get(i)).getAverageResolution();
							reservedSlots[0] = i;
						}

						// Keep track of the largest possible distance to one of the area edges from the center
						centerDistance = (float)Math.min(
							Math.min(((GeoImage)areas.get(i)).getEast() - center.getLongitude(), center.getLongitude() - ((GeoImage)areas.get(i)).getWest()),
							Math.min(((GeoImage)areas.get(i)).getNorth() - center.getLatitude(), center.getLatitude() - ((GeoImage)areas.get(i)).getSouth())
						);

						if(Float.isNaN(largestCenterDistance) || centerDistance > largestCenterDistance)
						{
							largestCenterDistance = centerDistance;
							reservedSlots[1] = i;
						}
					}
					else
					{
						// Calculate the smallest distance to an area
						if(((GeoImage)areas.get(i)).getSouth() <= center.getLatitude() && center.getLatitude() <= ((GeoImage)areas.get(i)).getNorth())
							areaDistance = (float)Math.min(
								Math.abs(center.getLongitude() - ((GeoImage)areas.get(i)).getEast()),
								Math.abs(center.getLongitude() - ((GeoImage)areas.get(i)).getWest())
							);
						else if(((GeoImage)areas.get(i)).getWest() <= center.getLongitude() && center.getLongitude() <= ((GeoImage)areas.get(i)).getEast())
							areaDistance = (float)Math.min(
								Math.abs(center.getLatitude() - ((GeoImage)areas.get(i)).getNorth()),
								Math.abs(center.getLatitude() - ((GeoImage)areas.get(i)).getSouth())
							);
						else
							areaDistance = (float)Math.sqrt(
								Math.pow(
									Math.min(
										Math.abs(center.getLongitude() - ((GeoImage)areas.get(i)).getEast()),
										Math.abs(center.getLongitude() - ((GeoImage)areas.get(i)).getWest())
									), 2
								) +
								Math.pow(
									Math.min(
										Math.abs(center.getLatitude() - ((GeoImage)areas.get(i)).getNorth()),
										Math.abs(center.getLatitude() - ((GeoImage)areas.get(i)).getSouth())
									), 2
								)
							);

						// Keep track of the smallest distance to an area
						if(Float.isNaN(smallestCenterDistance) || areaDistance < smallestCenterDistance)
						{
							smallestCenterDistance = areaDistance;
							reservedSlots[2] = i;
						}
					}
				}
			}

			if(reservedSlots[2] != -1)
				chosenAreaIndex = reservedSlots[2];

			// A containing area always beats a merely nearby one. The deeper-centered area wins
			// only if it is under 1.25 times the size of the smallest; for example, with a
			// smallest size of 100, a deeper area of 120 is chosen but one of 130 is not.
			if(reservedSlots[0] != -1 && reservedSlots[1] != -1)
			{
				if(reservedSlots[0] != reservedSlots[1] && ((GeoImage)areas.get(reservedSlots[1])).getAverageResolution() < smallestAreaSize * 1.25)
					chosenAreaIndex = reservedSlots[1];
				else
					chosenAreaIndex = reservedSlots[0];
			}

			// Draw only the chosen area and unload the others
			for(int i = 0, area_count = areas.size(); i < area_count; i++)
			{
				if(i == chosenAreaIndex)
					drawArea(canvas, center, rotationDegrees, scale, (GeoImage)areas.get(i));
				else
					((GeoImage)areas.get(i)).recycleBitmap();
			}
		}
	}

	/**
	 * Draws an area on the canvas.
	 *
	 * @param canvas the canvas
	 * @param center the center coordinates
	 * @param rotationDegrees the rotation in degrees
	 * @param scale the drawing scale
	 * @param area the area
	 */
	private void drawArea(Canvas canvas, GeoPoint center, int rotationDegrees, double scale, GeoImage area)
	{
		if(canvas != null && area != null)
		{
			if(area.isValid())
			{
				if(!area.isLoaded())
					area.loadBitmap();
			}

			// Statuses are checked after load() so a failure from this frame's load is counted
			// right away.
			if(area.getStatus() != 0)
			{
				errorFrameCount++;

				// Area statuses are reported after the bitmap statuses
				if(errorFrameCount == 10)
					mapCallback.onMessage(
						area.getStatus() + 2,
						area.getFile().getName()
					);
			}
			else
			{
				errorFrameCount = 0;

				if(area.isLoaded())
				{
					float[] vectorToCenter = CoordinateFormatter.distanceAndBearing(center, area.getCenter());
					int[] centerPosition = projectToScreen(
						getCenterX(), getCenterY(),
						vectorToCenter[0], vectorToCenter[1] - rotationDegrees,
						getScale()
					);

					Matrix matrix = new Matrix();
					// Bitmap pixels are stretched by resolution divided by map scale; for example,
					// resolution 10 at scale 5 draws each bitmap pixel 2 screen pixels wide.
					double scaleX = area.getResolutionX() / getScale();
					double scaleY = area.getResolutionY() / getScale();

					matrix.setScale((float)scaleX, (float)scaleY);
					// Translates so the bitmap's middle lands on the projected area center, then
					// rotates about that same point opposite to the map rotation.
					matrix.postTranslate(
						(float)(centerPosition[0] - scaleX * (area.getWidth() / 2F)),
						(float)(centerPosition[1] - scaleY * (area.getHeight() / 2F))
					);

					if(rotationDegrees != 0)
					{
						matrix.postRotate(
							-rotationDegrees,
							centerPosition[0], centerPosition[1]
						);
					}

					// Scale the area bitmap to match the map scale
					frameCanvas.drawBitmap(area.getBitmap(), matrix, null);
				}
			}
		}
	}

	/**
	 * Draws a label on the specified coordinates.
	 *
	 * @param canvas the canvas
	 * @param location the coordinates
	 * @param text the text to be displayed
	 * @param textPaint the text paint
	 * @param textOutlinePaint the text outline paint
	 */
	private void drawLabel(Canvas canvas, GeoPoint location, String text,
		Paint textPaint, Paint textOutlinePaint)
	{
		// A null marker paint draws only the text, placed half a text size below the location.
		drawMarker(canvas, new Waypoint(text, location), null, textPaint, textOutlinePaint);
	}

	/**
	 * Draws a single marker to the canvas.
	 *
	 * @param canvas the canvas
	 * @param waypoint the waypoint
	 * @param markerPaint the marker paint
	 * @param textPaint the label paint
	 * @param textOutlinePaint the label outline paint
	 */
	private void drawMarker(Canvas canvas, Waypoint waypoint, Paint markerPaint,
		Paint textPaint, Paint textOutlinePaint)
	{
		if(canvas != null && waypoint != null && waypoint.isValid())
		{
			int[] pixels = toScreen(waypoint);
			String label = waypoint.getName();

			// Only positions inside (0, width] by (0, height] are drawn. With no frame bitmap the
			// sizes are -1, so nothing is drawn.
			if(pixels[0] > 0 && pixels[1] > 0 && pixels[0] <= getFrameWidth() && pixels[1] <= getFrameHeight())
			{
				if(markerPaint != null)
				{
					// The dot radius is the marker paint's stroke width, which is dotRadius for
					// markerFillPaint. The outline is a stroke on the same circle, so it shows as
					// a ring around the dot.
					float radius = markerPaint.getStrokeWidth();
					
					if(textOutlinePaint != null)
						canvas.drawCircle(pixels[0], pixels[1], radius, textOutlinePaint);

					canvas.drawCircle(pixels[0], pixels[1], radius, markerPaint);
				}

				if(textPaint != null)
				{
					Rect rect = measureText(label, textPaint);

					// Labels without visible text have no bounds
					if(rect != null)
					{
						// Centers the label horizontally. Its baseline sits a full text size below
						// a dot, or half a text size below a bare label.
						pixels[0] = (int)(pixels[0] - rect.width() / 2F);
						pixels[1] = (int)
						(
							pixels[1] +
							(markerPaint != null ? textPaint.getTextSize() : textPaint.getTextSize() / 2F)
						);

						// Draw the label if it is valid
						if(textPaint != null && label != null && label.length() > 0)
						{
							if(textOutlinePaint != null)
								canvas.drawText(label, pixels[0], pixels[1], textOutlinePaint);

							canvas.drawText(label, pixels[0], pixels[1], textPaint);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a crosshair.
	 *
	 * @param canvas the canvas
	 * @param text the text to display below crosshair
	 * @param textPaint the text paint
	 * @param linePaint the lines paint
	 * @param textOutlinePaint the text outline paint
	 * @param lineOutlinePaint the lines outline paint
	 */
	public static void drawCrosshair(Canvas canvas, String text,
		Paint textPaint, Paint linePaint, Paint textOutlinePaint, Paint lineOutlinePaint)
	{
		if(canvas != null)
		{
			float outlineWidth = lineOutlinePaint.getStrokeWidth();
			float lineWidth = linePaint.getStrokeWidth();
			float canvasHeight = canvas.getHeight();
			float canvasWidth = canvas.getWidth();
			// Each arm is 9 line widths long; for example, a 4 px line gives a 36 px cross. The
			// array holds the vertical segment, then the horizontal one, each as x1, y1, x2, y2.
			float size = lineWidth * 9F;
			Rect rect = measureText(text, textPaint);
			float[] cross = new float[]
			{
				canvasWidth / 2F, canvasHeight / 2F - size / 2F, canvasWidth / 2F, canvasHeight / 2F + size / 2F,
				canvasWidth / 2F - size / 2F, canvasHeight / 2F, canvasWidth / 2F + size / 2F, canvasHeight / 2F
			};

			canvas.drawLines(cross, lineOutlinePaint);

			// Make the vector lines shorter to avoid an ugly join with the outline lines
			cross[1] += outlineWidth / 4.0F;
			cross[3] -= outlineWidth / 4.0F;
			cross[4] += outlineWidth / 4.0F;
			cross[6] -= outlineWidth / 4.0F;

			canvas.drawLines(cross, linePaint);

			if(text != null && rect != null && textPaint != null)
			{
				float nx = canvasWidth / 2 - rect.width() / 2F;
				// The text baseline is one text size below the bottom end of the vertical arm.
				float ny = (canvasHeight + size) / 2 + textPaint.getTextSize();

				canvas.drawText(text, nx, ny, textOutlinePaint);
				canvas.drawText(text, nx, ny, textPaint);
			}
		}
	}

	/**
	 * Performs a map redraw.
	 *
	 * @param force whether a redraw should be done regardless of the previous one's timestamp
	 * @param movedFar whether the center has moved farther than 100 times the scale
	 */
	private void redraw(boolean force, boolean movedFar)
	{
		// Without force, redraws are throttled to at most one every 333 ms, about three per
		// second.
		if(force || SystemClock.elapsedRealtime() - lastDrawTime >= 333L)
		{
			try
			{
				// A fresh frame bitmap sized to the ImageView is created on every redraw. A
				// zero-sized view makes createBitmap throw, which ends up as status 2.
				frameBitmap = Bitmap.createBitmap(
					imageView.getWidth(), imageView.getHeight(),
					Bitmap.Config.ARGB_8888
				);
				bitmapStatus = 0;

			}
			catch(OutOfMemoryError e)
			{
				frameBitmap = null;

				// Requests a collection after running out of memory so the next attempt has a
				// better chance.
				System.gc();

				bitmapStatus = 1;
			}
			catch(Exception e)
			{
				frameBitmap = null;
				bitmapStatus = 2;
			}

			// Bitmap and area failures share one counter. The callback fires exactly once, on the
			// tenth consecutive failing frame. The counter is reset only by a successful area draw
			// or when areas are not drawn, not by a successful bitmap alone.
			if(bitmapStatus != 0)
			{
				errorFrameCount++;

				if(errorFrameCount == 10)
					mapCallback.onMessage(bitmapStatus, null);
			}
			else
			{
				frameCanvas = new Canvas(frameBitmap);

				frameCanvas.drawColor(theme == 0 ? Color.BLACK : Color.WHITE);

				if(showAreas)
					drawAreas(frameCanvas, center, Math.round(getRotation()), getScale());
				else
				{
					errorFrameCount = 0;
				}

				// Draw the grid overlay on the background of the map (for the grid formats, MGRS and UTM)
				if(locationFormat > 2 && locationFormat < 14)
				{
					if(showGrid)
					{
						if(gridLayer == null)
						{
							// Passes the frame diagonal so the layer covers the frame at any
							// rotation; for example, 1080 by 1920 gives about 2202.
							gridLayer = new GridCalculator(
								context, center,
								(int)Math.sqrt(AppHelper.square(getFrameWidth()) + AppHelper.square(getFrameHeight())),
								scale, locationFormat, null
							);
						}
						else
						{
							gridLayer.refresh(
								center,
								(int)Math.sqrt(AppHelper.square(getFrameWidth()) + AppHelper.square(getFrameHeight())),
								scale, locationFormat, null
							);
						}

						if(gridLayer.isReady())
						{
							try
							{
								gridPaint.setStrokeWidth(gridLayer.getLineWidth());

								for(GeoPoint[] line : gridLayer.getMajorLines())
								{
									drawLineBetween(frameCanvas, line[0], line[1], gridPaint, null);
								}

								gridPaint.setStrokeWidth(gridLayer.getThickWidth());

								for(GeoPoint[] line : gridLayer.getMinorLines())
								{
									drawLineBetween(frameCanvas, line[0], line[1], gridPaint, null);
								}

								for(Waypoint label : gridLayer.getLabels())
								{
									drawLabel(frameCanvas, label, label.getName(), labelTextPaint, labelOutlinePaint);
								}
							}
							catch(Exception e)
							{
							}
						}
					}
				}

				drawMarkers(frameCanvas, center, markers, markerFillPaint, markerOutlinePaint, labelOutlinePaint, movedFar);

				if(selectedMarker != null && selectedMarker.isValid())
				{
					// Selected-marker colors are applied only temporarily; the two update calls
					// below restore the theme colors for the next frame.
					markerFillPaint.setColor(theme == 0 ? Color.GREEN : accentColor);
					markerOutlinePaint.setColor(theme == 0 ? Color.GREEN : accentColor);

					drawLineBetween(frameCanvas, currentLocation, selectedMarker, pathPaint, pathOutlinePaint);

					drawMarker(frameCanvas, selectedMarker, markerFillPaint, markerOutlinePaint, labelOutlinePaint);

					updateMarkerFillColor();
					updateMarkerOutlineColor();
				}

				drawScaleBar(
					context, frameCanvas, unitDistance, scale,
					scaleTextPaint, scaleLinePaint, labelOutlinePaint, scaleOutlinePaint
				);

				// The crosshair and its coordinate label are skipped when the map is centered on
				// the current location.
				if(!center.equals(currentLocation))
				{
					drawCrosshair(
						frameCanvas,
						center.format(locationFormat, longitudeFirst, showPrefixOnGrids),
						scaleTextPaint, scaleLinePaint, labelOutlinePaint, scaleOutlinePaint
					);
				}

				if(currentLocation != null && currentLocation.isValid())
				{
					if(arrowBitmap == null)
					{
						// The arrow is decoded once and reused. Each frame draws a rotated image
						// of it, turned by rotation only when northUp is set.
						arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);
					}

					drawBitmapAt(
						frameCanvas, currentLocation,
						AppHelper.rotateBitmap(arrowBitmap, northUp ? rotation : 0F, false),
						null
					);
				}

				imageView.setImageBitmap(frameBitmap);

				// Only successful frames update the timestamp, so a failed frame does not delay
				// the next attempt.
				lastDrawTime = SystemClock.elapsedRealtime();
			}
		}
	}

	/**
	 * Draws markers around the center coordinates on the canvas.
	 *
	 * @param canvas the canvas
	 * @param center the center coordinates
	 * @param markers the list of waypoints
	 * @param markerPaint the marker paint
	 * @param textPaint the label paint
	 * @param textOutlinePaint the label outline paint
	 * @param sortZ whether markers should be Z-sorted
	 * @return true, if markers were successfully drawn onto the canvas
	 */
	private boolean drawMarkers(Canvas canvas, GeoPoint center, List markers, Paint markerPaint,
		Paint textPaint, Paint textOutlinePaint, boolean sortZ)
	{
		boolean success = false;

		if(canvas != null && markers != null && !markers.isEmpty())
		{
			// Copy the reference list so that we do not modify the original list
			markers = new ArrayList(markers);

			// Sorting happens only in frames where the center moved far, and only on the copy;
			// this.markers keeps its order.
			if(sortZ)
			{
				for(int i = 0, count = markers.size(); i < count; i++)
				{
					((Waypoint)markers.get(i)).projectTo(center, true);
				}

				Collections.sort(markers, Waypoint.BY_PROJECTED_X_DESC);
			}

			updateMarkerFillColor();

			for(Waypoint marker : (List<Waypoint>)markers)
			{
				drawMarker(canvas, marker, markerPaint, textPaint, textOutlinePaint);
				
				// Becomes true once at least one marker was passed to drawMarker, even if it fell
				// outside the frame.
				success = true;
			}
		}

		return success;
	}

	/**
	 * Converts a distance and bearing from the center to screen coordinates.
	 *
	 * @param centerX the center X component
	 * @param centerY the center Y component
	 * @param distance the distance from the center
	 * @param bearing the angle from the center
	 * @param scale the scale
	 * @return the screen coordinates
	 */
	private int[] projectToScreen(int centerX, int centerY, float distance, float bearing, double scale)
	{
		int[] position = null;

		try
		{
			// The bearing is measured clockwise from screen up, and the distance is divided by the
			// scale to get pixels. For example, bearing 90, distance 100 and scale 2 give centerX
			// + 50, centerY.
			position = new int[]
			{
				(int)Math.round(centerX + (Math.sin(Math.toRadians(bearing)) * distance / scale)),
				(int)Math.round(centerY - (Math.cos(Math.toRadians(bearing)) * distance / scale))
			};
		}
		catch(Exception e)
		{

		}

		return position;
	}

	/**
	 * Gets the rotation of the map in degrees.
	 *
	 * @return the rotation of the map in degrees
	 */
	private float getRotation()
	{
		// With northUp set, the stored rotation is ignored for the map, which uses the
		// negated toMagneticNorth value at the current location, or at the center when there is no valid
		// current location. The stored rotation still turns the arrow.
		return northUp ? -DeeshaService.toMagneticNorth(0F, (currentLocation != null && currentLocation.isValid() ? currentLocation : center), 0D) : rotation;
	}

	/**
	 * Updates the scale bars colors.
	 */
	private void updateScaleBarColors()
	{
		this.scaleLinePaint.setColor(theme == 0 ? Color.LTGRAY : Color.DKGRAY);
		this.scaleOutlinePaint.setColor(theme == 0 ? blackOverlay : whiteOverlay);
	}

	/**
	 * Updates the scale label text colors.
	 */
	private void updateScaleTextColors()
	{
		this.scaleTextPaint.setColor(theme == 0 ? Color.LTGRAY : Color.DKGRAY);
		this.scaleTextPaint.setTextSize(textSizePx);
	}

	/**
	 * Applies the label paint.
	 */
	private void updateLabelPaint()
	{
		this.labelTextPaint.setColor(labelColor);
		this.labelTextPaint.setTextSize(textSizePx);
	}

	/**
	 * Updates the path colors.
	 */
	private void updatePathColors()
	{
		pathPaint.setColor(theme == 0 ? Color.GREEN : accentColor);
		pathOutlinePaint.setColor(theme == 0 ? blackOverlay : whiteOverlay);
	}

	/**
	 * Updates the marker fill colors.
	 */
	private void updateMarkerFillColor()
	{
		markerFillPaint.setColor(theme == 0 ? Color.WHITE : Color.BLACK);
	}

	/**
	 * Updates the marker outline colors.
	 */
	private void updateMarkerOutlineColor()
	{
		markerOutlinePaint.setColor(theme == 0 ? Color.WHITE : Color.BLACK);
		markerOutlinePaint.setTextSize(textSizePx);
	}

	/**
	 * Updates the label outline colors.
	 */
	private void updateLabelOutlineColor()
	{
		labelOutlinePaint.setColor(theme == 0 ? blackOverlay : whiteOverlay);
		labelOutlinePaint.setTextSize(textSizePx);
	}

	/**
	 * Releases the view's resources.
	 */
	public void release()
	{
		if(frameBitmap != null)
			frameBitmap.recycle();

		// After release the frame sizes read as -1 until the next successful redraw.
		frameBitmap = null;
		frameCanvas = null;

		System.gc();
	}

	/**
	 * Draws a bitmap on the given bitmap coordinates.
	 *
	 * @param canvas the canvas to draw the bitmap on
	 * @param coordinates the coordinates to point at
	 * @param bitmap the source bitmap
	 * @param paint the drawing paint
	 */
	public void drawBitmapAt(Canvas canvas, GeoPoint coordinates, Bitmap bitmap, Paint paint)
	{
		if(canvas != null && bitmap != null && coordinates != null && coordinates.isValid())
		{
			int[] pixels = toScreen(coordinates);

			drawBitmapCentered(canvas, pixels[0], pixels[1], bitmap, paint);
		}
	}

	/**
	 * Draws a line between two bitmap coordinates on the given canvas.
	 *
	 * @param canvas the canvas to draw the line on
	 * @param fromCoordinates the the line start coordinates
	 * @param toCoordinates the the line end coordinates
	 * @param linePaint the line drawing paint
	 * @param outlinePaint outline paint
	 */
	public void drawLineBetween(Canvas canvas, GeoPoint fromCoordinates, GeoPoint toCoordinates, Paint linePaint, Paint outlinePaint)
	{
		if(canvas != null && fromCoordinates != null && fromCoordinates.isValid() && toCoordinates != null && toCoordinates.isValid())
		{
			int[] fromPixels = toScreen(fromCoordinates);
			int[] toPixels = toScreen(toCoordinates);

			if(outlinePaint != null)
				canvas.drawLine(fromPixels[0], fromPixels[1], toPixels[0], toPixels[1], outlinePaint);

			canvas.drawLine(fromPixels[0], fromPixels[1], toPixels[0], toPixels[1], linePaint);
		}
	}

	/**
	 * Updates the parameters of the view and redraws it.
	 *
	 * @param center the center coordinates to start the map at
	 * @param rotation the map rotation in degrees
	 * @param scale the map scale
	 * @param currentLocation the current location, marked by the arrow
	 * @param selectedMarker the selected marker
	 * @param locationFormat the location format of the crosshair label and the grid overlay
	 * @param longitudeFirst whether the crosshair label puts longitude first
	 * @param showPrefixOnGrids whether the crosshair label shows the prefix of grid coordinates
	 * @param unitDistance the distance unit of the scale bar
	 * @param northUp whether north stays up instead of the map turning with the heading
	 * @param themePreference the color theme preference
	 * @param textSizePreference the text size preference in sp
	 * @param showGrid whether the grid lines should be overlaid onto the map
	 * @param labelColorPreference the color of the grid lines and labels
	 * @param showAreas whether the map areas should be drawn
	 * @param force whether a redraw should be performed regardless of the previous one's timestamp
	 */
	public void update(GeoPoint center, float rotation, double scale, GeoPoint currentLocation, Waypoint selectedMarker, int locationFormat,
		boolean longitudeFirst, boolean showPrefixOnGrids, int unitDistance, boolean northUp,
		int themePreference, int textSizePreference, boolean showGrid, int labelColorPreference, boolean showAreas, boolean force)
	{
		boolean movedFar = false;

		// Limit the scale between predefined maximums and minimums
		if(scale < zoomScales[0])     scale = zoomScales[0];
		else if(scale > zoomScales[zoomScales.length - 1])
			scale = zoomScales[zoomScales.length - 1];

		// Falls back to the current location, then to (0, 0), so this.center is never null after an update.
		if(center != null && center.isValid())
		{
			// This must run before this.center is replaced, since it measures from the previous
			// center. The threshold grows with the scale: at scale 5 the center must move more
			// than 500. The result decides whether markers are Z-sorted in this frame.
			movedFar = CoordinateFormatter.distanceAndBearing(this.center, center)[0] > (100F * scale);
			this.center = center;
		}
		else if(currentLocation != null && currentLocation.isValid())
			this.center = currentLocation;
		else
			this.center = new GeoPoint(0D, 0D);

		this.rotation = Float.isNaN(rotation) ? 0F : rotation;
		this.scale = scale;
		this.currentLocation = currentLocation;
		this.selectedMarker = selectedMarker;
		this.locationFormat = locationFormat;
		this.unitDistance = unitDistance;
		this.longitudeFirst = longitudeFirst;
		this.showPrefixOnGrids = showPrefixOnGrids;
		this.northUp = northUp;
		this.showGrid = showGrid;
		this.showAreas = showAreas;

		if(this.labelColor != labelColorPreference)
		{
			this.labelColor = labelColorPreference;
			this.gridPaint.setColor(this.labelColor);

			updateLabelPaint();
		}

		// theme starts at -1, so the first update always configures every theme-dependent paint.
		// Paints are reconfigured only when a preference actually changes.
		if(this.theme != themePreference)
		{
			this.theme = themePreference;

			updateScaleBarColors();
			updateScaleTextColors();
			updateLabelPaint();
			updatePathColors();
			updateMarkerFillColor();
			updateMarkerOutlineColor();
			updateLabelOutlineColor();
		}

		// This runs after the theme block so that paints set while textSizePx was still stale get
		// their text size again here.
		if(this.textSizeSetting != textSizePreference)
		{
			this.textSizePx = AppHelper.spToPx(context, textSizePreference);
			this.textSizeSetting = textSizePreference;

			updateScaleTextColors();
			updateLabelPaint();
			updateMarkerOutlineColor();
			updateLabelOutlineColor();
		}

		// Redraws last, after every field and paint reflects the new parameters.
		redraw(force, movedFar);
	}

	/**
	 * Sets the map's areas.
	 *
	 * @param areas the map areas
	 */
	public void setAreas(List areas)
	{
		// Null and equal lists are ignored; any other list is copied so outside changes cannot
		// affect drawing.
		if(areas != null && !(this.areas.equals(areas)))
		{
			// Prevent the list from getting modified from outside the class
			this.areas = new ArrayList(areas);
		}
	}

	/**
	 * Translates coordinates to a pixel position on the view.
	 *
	 * @param coordinates the coordinates to translate to pixels
	 * @return the coordinates' location on the view as pixels
	 */
	public int[] toScreen(GeoPoint coordinates)
	{
		float[] vector = CoordinateFormatter.distanceAndBearing(center, coordinates);

		// The map rotation is subtracted from every bearing, so positive rotation turns the map
		// content counterclockwise.
		return projectToScreen(getCenterX(), getCenterY(), vector[0], vector[1] - getRotation(), getScale());
	}

	/**
	 * Gets the frame's center x coordinate.
	 *
	 * @return the frame's center coordinate
	 */
	public int getCenterX()
	{
		return Math.round(getFrameWidth() / 2F);
	}

	/**
	 * Sets the map's markers.
	 *
	 * @param markers the map markers
	 */
	public void setMarkers(List markers)
	{
		// Null and equal lists are ignored; any other list is copied so outside changes cannot
		// affect drawing.
		if(markers != null && !(this.markers.equals(markers)))
		{
			// Prevent the list from getting modified from outside the class
			this.markers = new ArrayList(markers);
		}
	}

	/**
	 * Gets the frame's center y coordinate.
	 *
	 * @return the frame's center coordinate
	 */
	public int getCenterY()
	{
		return Math.round(getFrameHeight() / 2F);
	}

	/**
	 * Gets the drawing scale.
	 *
	 * @return the drawing scale
	 */
	public double getScale()
	{
		return scale;
	}

	/**
	 * Gets the width of the map frame.
	 *
	 * @return the width of the map frame
	 */
	public int getFrameWidth()
	{
		// -1 signals that no frame bitmap exists, so drawMarker's bounds check rejects every
		// position.
		return frameBitmap != null ? frameBitmap.getWidth() : -1;
	}

	/**
	 * Gets the height of the map frame.
	 *
	 * @return the height of the map frame
	 */
	public int getFrameHeight()
	{
		return frameBitmap != null ? frameBitmap.getHeight() : -1;
	}
}
