package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * OnClickListener helper class for ActivityArea.
 */
class RemovePointConfirmListener implements DialogInterface.OnClickListener {

    final ActivityArea parent;

    /**
     * Instantiates a new removes the point confirm listener.
     *
     * @param parent the parent
     */
    RemovePointConfirmListener(ActivityArea parent) {
        this.parent = parent;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // remove selected point
        parent.points.remove(parent.selectedIndex);
        // Removes the point at selectedIndex as it stands when confirmed, then redraws before the
        // toast so the area no longer shows it.
        parent.refreshView();
        AppHelper.showToastResource(parent, R.string.area_toast_point_removed);
    }

}
