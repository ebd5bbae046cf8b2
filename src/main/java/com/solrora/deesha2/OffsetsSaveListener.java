package com.solrora.deesha2;

import android.content.DialogInterface;

/**
 * Class to handle confirmation of request to save offset settings
 * in the Hacks Activity
 */
class OffsetsSaveListener implements DialogInterface.OnClickListener {
    final ActivityHacks hacks;
    private final float offsetLon;
    private final float offsetLat;
    private final int offsetAlt;
    OffsetsSaveListener(ActivityHacks hacks, float offsetLon, float offsetLat, int offsetAlt) {
        this.hacks = hacks;
        this.offsetLon = offsetLon;
        this.offsetLat = offsetLat;
        this.offsetAlt = offsetAlt;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Only the values are stored here; the "Offsets" on/off key is not touched.
        hacks.editor.putFloat("OffsetLon", offsetLon);
        hacks.editor.putFloat("OffsetLat", offsetLat);
        // An unknown altitude offset (Integer.MIN_VALUE) is not written, so any OffsetAlt already
        // stored keeps its value.
        if (offsetAlt != Integer.MIN_VALUE)
            hacks.editor.putInt("OffsetAlt", offsetAlt);
        hacks.editor.commit();
    }

}
