/*
 * Shares ActivityConversion's converted location when an entry of the share dialog is picked. The
 * picked index, location, output format, a default name and four sharing preferences go to
 * AppHelper.startShareLocationActivity.
 */
package com.solrora.deesha2;

import android.content.DialogInterface;

class ConversionShareClickListener
        implements DialogInterface.OnClickListener {
    /**
     * Location, format and preferences are read from the activity at click time, so changes made
     * after this listener was built are still seen.
     */
    final ActivityConversion conversionActivity;

    ConversionShareClickListener(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The chosen index serves both as share action and for picking the default name; action 3
        // gets the copy wording. Unset preferences default to true.
        AppHelper.startShareLocationActivity(this.conversionActivity, which, this.conversionActivity.location, ActivityShareLocation.adjustShareType(which, this.conversionActivity.getApplicationContext()) != 3 ? this.conversionActivity.getString(R.string.share_location_default_name_converted) : this.conversionActivity.getString(R.string.share_location_default_name_converted_copy), this.conversionActivity.toFormat, this.conversionActivity.preferences.getBoolean("LonFirst", true), this.conversionActivity.preferences.getBoolean("AlwaysShareGeographic", true), this.conversionActivity.preferences.getBoolean("ShareGMapLink", true), this.conversionActivity.preferences.getBoolean("AddDeeshaInfoInShare", true));
    }
}
