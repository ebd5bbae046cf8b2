/*
 * When the preview dialog closes, recycles the preview bitmap held by the listener's image and
 * nulls the field so nothing keeps the recycled bitmap.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class DismissRecycleListener implements DialogInterface.OnDismissListener {

    final MapImagePreviewClickListener holder;

    DismissRecycleListener(MapImagePreviewClickListener listener) {
        holder = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        holder.image.previewBitmap.recycle();
        holder.image.previewBitmap = null;
    }
}
