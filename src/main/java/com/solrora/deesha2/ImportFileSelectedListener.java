package com.solrora.deesha2;

import java.io.File;

/**
 * FileSelectCallback helper class for ImportMapImagesClickListener.
 */
class ImportFileSelectedListener implements FileSelectCallback {

    final ImportMapImagesClickListener parent;

    /**
     * Instantiates a new import file selected listener.
     *
     * @param parent the parent
     */
    ImportFileSelectedListener(ImportMapImagesClickListener parent) {
        this.parent = parent;
    }

    /**
     * eventId is ignored. Mode 56 makes the task import from the chosen file.
     */
    @Override
    public void onFileSelected(File selectedFile, int eventId) {
        // import map images settings using async task
        new MapImagesExportImportTask(parent.settings, parent.settings, selectedFile, 56).execute();
    }

}
