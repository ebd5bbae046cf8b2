/*
 * On confirmation, unchecks the offsets box and sets the longitude, latitude and altitude fields
 * to zero. It then removes the four offset preferences and shows a toast.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle confirmation of request to clear offset settings
 * in the Hacks Activity
 */
class OffsetsClearListener implements DialogInterface.OnClickListener {
    final ActivityHacks hacks;
    OffsetsClearListener(ActivityHacks hacks) {this.hacks = hacks;}

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        hacks.offsetsBox.setChecked(false);
        hacks.lonEdit.setText("0.0");
        hacks.latEdit.setText("0.0");
        hacks.altEdit.setText("0");
        hacks.editor.remove("OffsetLon");
        hacks.editor.remove("OffsetLat");
        hacks.editor.remove("OffsetAlt");
        hacks.editor.remove("Offsets");
        // The four removals are only queued on the editor until this point, and this call saves
        // them together.
        hacks.editor.commit();
        AppHelper.showToast(hacks, "Offsets cleared & disabled");
    }

}
