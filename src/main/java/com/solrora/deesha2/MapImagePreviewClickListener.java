package com.solrora.deesha2;

import android.view.View;

import java.io.File;

/**
 * OnClickListener helper class for ActivitySpecifyMapImage.
 */
class MapImagePreviewClickListener implements View.OnClickListener {

    final ActivitySpecifyMapImage image;
    private final File file;

    /**
     * Instantiates a new map image preview click listener.
     *
     * @param image the image
     * @param file  the file
     */
    MapImagePreviewClickListener(ActivitySpecifyMapImage image, File file) {
        this.image = image;
        this.file  = file;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Decodes at 80% of the display width for both sides, e.g. 1080 px gives 864. The bitmap
        // is kept in previewBitmap for the dismiss listener. Any failure shows no dialog.
        try {
            // create bitmap
            image.previewBitmap = AppHelper.decodeSampledBitmap(file.getAbsolutePath(),
                    (int)(image.getWindowManager().getDefaultDisplay().getWidth() * 0.8),
                    (int)(image.getWindowManager().getDefaultDisplay().getWidth() * 0.8));
            // display image file as bitmap in a dialog
            AppHelper.showImageDialog(image, file.getName(), image.previewBitmap, "Path: " + file.getParent(),
                   null, null, null, null, image.getString(R.string.button_dismiss), null)
                   .setOnDismissListener(new DismissRecycleListener(this));
        } catch (Exception ex) {
            // image dialog failure
        }
    }

}
