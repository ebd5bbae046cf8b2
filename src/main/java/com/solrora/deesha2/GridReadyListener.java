package com.solrora.deesha2;

/** Called when the grid is ready to display */
public interface GridReadyListener {
    /** Refresh the grid labels */
    public void onGridReady();
}
