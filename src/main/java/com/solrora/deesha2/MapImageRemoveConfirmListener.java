package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * OnClickListener helper class for ActivitySettings.
 */
class MapImageRemoveConfirmListener implements DialogInterface.OnClickListener {

    /**
     * parent.parent.parent reaches ActivitySettings through the options listener and the item
     * listener.
     */
    final MapImageOptionsClickListener parent;
    private final int index;

    /**
     * Instantiates a new map image remove confirm listener.
     *
     * @param parent the parent
     * @param index  the index
     */
    MapImageRemoveConfirmListener(MapImageOptionsClickListener parent, int index) {
        this.parent = parent;
        this.index  = index;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // index is fixed when the dialog opens and is used as is. Settings are then refreshed so
        // the list stops showing the removed image.
        WaypointStore.getInstance(parent.parent.parent.getApplicationContext()).removeMapImage(index);
        parent.parent.parent.showMapImageDialog();
    }

}
