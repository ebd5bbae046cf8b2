package com.solrora.deesha2;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * InputFilter helper class for ActivitySpecifyLocation.
 */
class GridRefDigitFilter implements InputFilter {

    final ActivitySpecifyLocation location;

    /**
     * Instantiates a new grid ref digit filter.
     *
     * @param location the location
     */
    GridRefDigitFilter(ActivitySpecifyLocation location) {
        this.location = location;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // reject input with any character not 0-9 or A to H or J to N or P to Z
        if (end > start) {
            while (start < end) {
                if (!String.valueOf(source.charAt(start)).matches("(?i)\\d|[A-HJ-NP-Z]")) {
                    return "";
                }
                start++;
            }
        }
        // Returning null accepts the text as typed, including deletions.
        return null;
    }

}
