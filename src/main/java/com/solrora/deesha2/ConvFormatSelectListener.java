/*
 * Handles a selection in the target-format list. It maps the chosen position through
 * R.array.pref_location_formats_values into toFormat, persists it as "ConvFormat" and redraws the
 * output text.
 */
package com.solrora.deesha2;

import android.view.View;
import android.widget.AdapterView;

class ConvFormatSelectListener
        implements AdapterView.OnItemSelectedListener {
    final ActivityConversion conversionActivity;

    ConvFormatSelectListener(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        this.conversionActivity.toFormat = AppHelper.getStringArrayInt(this.conversionActivity.getApplicationContext(), position, R.array.pref_location_formats_values);
        // A result of -1 is persisted as 0, while toFormat itself stays -1; commit() finishes the
        // write before updateOutputText runs.
        this.conversionActivity.preferences.edit().putInt("ConvFormat", this.conversionActivity.toFormat != -1 ? this.conversionActivity.toFormat : 0).commit();
        this.conversionActivity.updateOutputText();
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
