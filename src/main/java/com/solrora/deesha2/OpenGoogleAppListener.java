/*
 * Dialog button listener that opens the Play Store page of either Google Play services or Google
 * Maps, chosen by a flag fixed at construction.
 */
package com.solrora.deesha2;

import android.app.Activity;
import android.content.DialogInterface;

class OpenGoogleAppListener implements DialogInterface.OnClickListener
{
   /**
    * Opens Google Play services or Google Maps in Google Play Store.
    */

   private final boolean useGms;
   private final Activity activity;

   OpenGoogleAppListener(Activity activity_, boolean useGms_) {
      super();
      useGms = useGms_;
      activity = activity_;
   }

   @Override
   public void onClick(DialogInterface dialog, int whichButton) {
      // A true flag opens the Play services page, a false one the Maps page.
      AppHelper.openUrl(activity, useGms? "https://play.google.com/store/apps/details?id=com.google.android.gms"
                                        : "https://play.google.com/store/apps/details?id=com.google.android.apps.maps");
   }
}
