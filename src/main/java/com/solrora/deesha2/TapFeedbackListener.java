/*
 * Touch listener for image buttons that darkens the drawable while pressed and clears it on
 * release or cancel. It performs a click only when the finger lifts close to where it went down.
 */
package com.solrora.deesha2;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

class TapFeedbackListener implements View.OnTouchListener
{
   /**
    * Provides button tap visual feedback.
    */

   Point downPoint = new Point();

   @Override
   public boolean onTouch(View view, MotionEvent motionEvent) {
      ImageView imageView = (ImageView)view;
      switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
         // Lays a translucent black layer over the drawable's pixels; an alpha of 0x77 is about 47
         // percent.
         imageView.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
         imageView.invalidate();
         downPoint = new Point((int)motionEvent.getX(), (int)motionEvent.getY());
         break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
         Point upPoint = new Point((int)motionEvent.getX(), (int)motionEvent.getY());
         // Movement under 15 pixels on both axes counts as a tap: down at (100, 40) and up at
         // (110, 52) clicks, but up at (120, 40) does not.
         if (Math.abs(upPoint.x - downPoint.x) < 15 &&
             Math.abs(upPoint.y - downPoint.y) < 15) view.performClick();
         imageView.getDrawable().clearColorFilter();
         imageView.invalidate();
         break;
      }
      return true;
   }
}
