/*
 * Dialog button listener that, whichever button is pressed, asks the app helper to hide the soft
 * keyboard for the activity given at construction.
 */
package com.solrora.deesha2;

import android.app.Activity;
import android.content.DialogInterface;

class ActivityClickListener implements DialogInterface.OnClickListener
{
   /**
    * Executes an activity button click event.
    */

   private final Activity activity;

   ActivityClickListener(Activity activity_) {
      activity = activity_;
   }

   @Override
   public void onClick(DialogInterface dialog, int whichButton) {
      AppHelper.hideDialogKeyboard(activity);
   }
}
