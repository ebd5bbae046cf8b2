/*
 * Altitude thresholds for rise and set, which computeBodyEvents turns into angles.
 */
package com.solrora.deesha2;

enum TwilightType {
    TWILIGHT_ASTRONOMICAL,
    TWILIGHT_NAUTICAL,
    TWILIGHT_CIVIL,
    HORIZON_34arcmin
}
