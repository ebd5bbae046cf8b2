/*
 * Renders picker rows from the base ArrayAdapter row, then lets the text wrap and puts an icon to
 * its left. The icon is chosen from the entry text each time a row is drawn.
 */
package com.solrora.deesha2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class FileListAdapter extends ArrayAdapter<CharSequence> {
final FilePickerDialog picker;
	FileListAdapter(FilePickerDialog picker, Context context, int resource, List<CharSequence> entries) {
		super(context, resource, entries);
		this.picker = picker;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setSingleLine(false); /* Allow text wrapping */
		// Names ending in "/" are folders. Names ending, in any case, with one of
		// AppHelper.imageFileExtensions get the image icon, and the rest get the plain file icon.
		int iconResource = getItem(position).toString().endsWith("/") ? R.drawable.ic_folder : (getItem(position).toString().matches("(?i)(.*/)*.+\\.(" + AppHelper.imageFileExtensions + ")$") ? R.drawable.ic_file_image : R.drawable.ic_file);
		// The resource is decoded and copied anew on every getView call.
		Bitmap icon = BitmapFactory.decodeResource(picker.activity.getResources(), iconResource);
		tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(picker.activity.getResources(), Bitmap.createBitmap(icon)), null, null, null);
		// 12dp is converted to pixels for the screen density and then rounded.
		tv.setCompoundDrawablePadding(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, picker.activity.getResources().getDisplayMetrics())));
		return view;
	}
}
