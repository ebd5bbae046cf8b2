package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * OnClickListener helper class for ActivitySettings.
 */
class ClearMapImagesConfirmListener implements DialogInterface.OnClickListener {

    final MapImagesItemClickListener parent;

    /**
     * Instantiates a new clear map images confirm listener.
     *
     * @param parent the parent
     */
    ClearMapImagesConfirmListener(MapImagesItemClickListener parent) {
        this.parent = parent;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Removes every stored map image with no undo, then refreshes so the settings screen
        // matches the emptied store.
        WaypointStore.getInstance(parent.parent.getApplicationContext()).clearMapImages();
        parent.parent.showMapImageDialog();
    }

}
