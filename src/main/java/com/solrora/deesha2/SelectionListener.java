package com.solrora.deesha2;

import android.content.DialogInterface;

class SelectionListener implements DialogInterface.OnClickListener
{
   /**
    * Records a user's list selection in a dialog.
    */

   @Override
   public void onClick(DialogInterface dialog, int item) {
      // Stores the clicked index in a shared static, so only the latest selection is kept.
      AppHelper.selectedListIndex = item;
   }
}
