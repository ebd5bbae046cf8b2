package com.solrora.deesha2;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * OnClickListener helper class for ActivitySettings.
 */
class MapImageEditClickListener implements DialogInterface.OnClickListener {

    /**
     * Opens the map image editor with the file and bounds carried in intent. Only request code 53
     * also copies mapImageIndex, so the editor knows which stored entry it is changing.
     */
    final ActivitySettings settings;
    private final Intent intent;
    private final int requestCode;

    /**
     * Instantiates a new map image edit click listener.
     *
     * @param settings    the settings
     * @param intent      the intent
     * @param requestCode the request code
     */
    MapImageEditClickListener(ActivitySettings settings, Intent intent, int requestCode) {
        this.settings    = settings;
        this.intent      = intent;
        this.requestCode = requestCode;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        settings.launchIntent = new Intent(settings.getApplicationContext(), ActivitySpecifyMapImage.class);
        settings.launchIntent.putExtra("mapImageFile", intent.getStringExtra("mapImageFile"));
        // A bound missing from intent is passed on as NaN rather than zero.
        settings.launchIntent.putExtra("mapImageNorth", intent.getDoubleExtra("mapImageNorth", Double.NaN));
        settings.launchIntent.putExtra("mapImageEast", intent.getDoubleExtra("mapImageEast", Double.NaN));
        settings.launchIntent.putExtra("mapImageSouth", intent.getDoubleExtra("mapImageSouth", Double.NaN));
        settings.launchIntent.putExtra("mapImageWest", intent.getDoubleExtra("mapImageWest", Double.NaN));
        // request code 53 edits an existing map image
        if (requestCode == 53) {
            settings.launchIntent.putExtra("mapImageIndex", intent.getIntExtra("mapImageIndex", 0));
        }
        settings.startActivityForResult(settings.launchIntent, requestCode);
    }

}
