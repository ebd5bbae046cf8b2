package com.solrora.deesha2;

import android.content.DialogInterface;

class ShareLocationClickListener2
        implements DialogInterface.OnClickListener {
    final ActivityConversion conversionActivity;

    ShareLocationClickListener2(ActivityConversion conversionActivity) {
        this.conversionActivity = conversionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The chosen index serves both as share action and for picking the default name; action 3
        // gets the copy wording. Unset preferences default to true.
        AppHelper.startShareLocationActivity(this.conversionActivity, which, this.conversionActivity.selectedPoint, ActivityShareLocation.getShareAction(which, this.conversionActivity.getApplicationContext()) != 3 ? this.conversionActivity.getString(R.string.share_location_default_name_converted) : this.conversionActivity.getString(R.string.share_location_default_name_converted_copy), this.conversionActivity.convFormat, this.conversionActivity.settings.getBoolean("LonFirst", true), this.conversionActivity.settings.getBoolean("AlwaysShareGeographic", true), this.conversionActivity.settings.getBoolean("ShareGMapLink", true), this.conversionActivity.settings.getBoolean("ShareGMapLink", true));
    }
}
