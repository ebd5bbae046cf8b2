/*
 * Recomputes the sun and moon data whenever the spinner selection changes. The position is not
 * passed on, and clearing the selection does nothing.
 */
package com.solrora.deesha2;

import android.view.View;
import android.widget.AdapterView;

class SunMoonSpinnerListener implements AdapterView.OnItemSelectedListener {

    final ActivitySunMoon sunMoon;

    SunMoonSpinnerListener(ActivitySunMoon activity) {
        sunMoon = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        sunMoon.updateSunMoon();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
