package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * OnClickListener helper class for ActivitySettings.
 */
class ClearMapImagesPromptListener implements DialogInterface.OnClickListener {

    final MapImagesItemClickListener parent;

    /**
     * Instantiates a new clear map images prompt listener.
     *
     * @param parent the parent
     */
    ClearMapImagesPromptListener(MapImagesItemClickListener parent) {
        this.parent = parent;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Choosing Clear All only opens the confirmation. Nothing is removed until
        // ClearMapImagesConfirmListener runs.
        parent.showClearDialog();
    }

}
