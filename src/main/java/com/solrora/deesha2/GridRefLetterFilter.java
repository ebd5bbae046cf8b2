package com.solrora.deesha2;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * InputFilter helper class for ActivitySpecifyLocation.
 */
class GridRefLetterFilter implements InputFilter {

    final ActivitySpecifyLocation location;

    /**
     * Instantiates a new grid ref letter filter.
     *
     * @param location the location
     */
    GridRefLetterFilter(ActivitySpecifyLocation location) {
        this.location = location;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // reject input with any character not a digit or A to H or J to N or P to Z
        if (end > start) {
            while (start < end) {
                if (!String.valueOf(source.charAt(start)).matches("(?i)[A-HJ-NP-Z\\d]")) {
                    return "";
                }
                start++;
            }
        }
        // Returning null keeps the input unchanged. Deletions (end == start) always pass.
        return null;
    }

}
