/*
 * List adapter for waypoint names that shows each row's bearing as a rotated arrow to the right of
 * the text. The arrow bitmap is decoded once into the activity's cachedBitmap and rotated for each
 * row. Rows without a bearing get a transparent dot, so their text stays aligned with the other
 * rows.
 */
package com.solrora.deesha2;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class WaypointListAdapter
		extends
		ArrayAdapter
{
	final ActivityMain activity;
	
	/**
	 * Read by position alongside the waypoints; each entry is a Float bearing or null.
	 */
	List bearings;
	
	
	public WaypointListAdapter( ActivityMain activity, Context context, List waypoints, List bearings )
	{
		// Platforms before Ice Cream Sandwich use the dialog item layout; both layouts supply the
		// text1 view that getView looks up.
		super(
				context,
				( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
				? android.R.layout.select_dialog_item
				: android.R.layout.simple_list_item_1 ),
				waypoints );
		this.activity = activity;
		this.bearings = bearings;
	}
	
	
	@Override
	public View
			getView( int position, View convertView, ViewGroup parent )
	{
		View view = super.getView( position, convertView, parent );
		TextView textView = (TextView) view.findViewById( android.R.id.text1 );
		
		try
		{
			// A null list or a null entry means the row has no bearing.
			if ( bearings == null || bearings.get( position ) == null )
			{
				textView.setCompoundDrawablesWithIntrinsicBounds(
						0,
						0,
						R.drawable.dot_transparent,
						0 );
			}
			else
			{
				if ( activity.cachedBitmap == null )
				{
					activity.cachedBitmap = BitmapFactory.decodeResource( activity.getResources(),
							R.drawable.bearing_waypoints_list );
				}
				
				textView.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						new BitmapDrawable( activity.getResources(),
								AppHelper.rotateBitmap(
										activity.cachedBitmap,
										(Float) bearings.get( position ),
										true ) ),
						null );
			}
			
			// Converts 12 dp to pixels for this display, so at density 3 the padding is 36 px.
			textView.setCompoundDrawablePadding( Math.round( TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP,
					12f,
					getContext().getResources().getDisplayMetrics() ) ) );
		}
		catch ( OutOfMemoryError oome )
		{
		}
		
		return view;
	}
}
