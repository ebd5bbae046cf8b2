package com.solrora.deesha2;

import android.content.Intent;
import android.view.View;

/**
 * OnClickListener helper class for ActivitySettings.
 */
class MapImageAddClickListener implements View.OnClickListener {

    final ActivitySettings settings;

    /**
     * Instantiates a new map image add click listener.
     *
     * @param settings the settings
     */
    MapImageAddClickListener(ActivitySettings settings) {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Request code 52 opens the editor with no file, bounds or index, so its result is treated
        // as a new map image.
        settings.startActivityForResult(new Intent(settings.getApplicationContext(), ActivitySpecifyMapImage.class),
                52);
    }
    
}
