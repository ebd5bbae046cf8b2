package com.solrora.deesha2;

import java.io.File;

/**
 * FileSelectCallback helper class for ActivitySpecifyMapImage.
 */
class MapImageFileSelectedListener implements FileSelectCallback {

    final ActivitySpecifyMapImage image;

    /**
     * Instantiates a new map image file selected listener.
     *
     * @param image the image
     */
    MapImageFileSelectedListener(ActivitySpecifyMapImage image) {
        this.image = image;
    }

    @Override
    public void onFileSelected(File selectedFile, int eventId) {
        // mapFile is set before loading so the activity keeps the chosen file. eventId is ignored.
        image.mapFile = selectedFile;
        // load image selected
        image.loadMapImage(image.mapFile);
    }

}
