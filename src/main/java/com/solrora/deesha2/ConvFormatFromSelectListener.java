/*
 * Handles a selection in the source-format list of the conversion activity. It maps the chosen
 * position through R.array.pref_location_formats_values into fromFormat, saves it under
 * "ConvFormatFrom", then refreshes the input text.
 */
package com.solrora.deesha2;

import android.view.View;
import android.widget.AdapterView;

class ConvFormatFromSelectListener
        implements AdapterView.OnItemSelectedListener {
    final ActivityConversion conversionActivity;

    ConvFormatFromSelectListener(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        this.conversionActivity.fromFormat = AppHelper.getStringArrayInt(this.conversionActivity.getApplicationContext(), position, R.array.pref_location_formats_values);
        // A lookup result of -1 is saved as 0, while fromFormat itself keeps -1; commit() writes
        // synchronously, so the preference is stored before updateInputText runs.
        this.conversionActivity.preferences.edit().putInt("ConvFormatFrom", this.conversionActivity.fromFormat != -1 ? this.conversionActivity.fromFormat : 0).commit();
        this.conversionActivity.updateInputText();
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
