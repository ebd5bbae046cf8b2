/*
 * Dialog button listener that, for any button, opens one fixed Play Store app page through the app
 * helper, using the activity given at construction.
 */
package com.solrora.deesha2;

import android.app.Activity;
import android.content.DialogInterface;

class OpenPlayStoreListener implements DialogInterface.OnClickListener
{
   /**
    * Opens the internet extension's page in Google Play Store.
    */

   private final Activity activity;

   OpenPlayStoreListener(Activity activity_) {
      activity = activity_;
   }

   @Override
   public void onClick(DialogInterface dialog, int whichButton) {
      AppHelper.openUrl(activity, "https://play.google.com/store/apps/details?id=com.example.app.extension.internet");
   }
}
