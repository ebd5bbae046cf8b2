package com.solrora.deesha2;

/**
 * Grid systems recognised by GridReference
 *
 */
public enum GridType {
    /**
     * detectGridType returns null, not one of these constants, for an unrecognised zone.
     */
    INDIAN_GRID, MGRS, UPS, UTM
}
