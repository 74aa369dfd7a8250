package com.cyratia.stracks;

import android.view.MotionEvent;
import android.view.View;

/**
 * Kind 0, on the ad area, consumes its touches so they do not reach the map below. Kind 1, on the
 * title, dims the title while pressed; the touch goes on to its click listeners. init is not
 * stored.
 */
final class ViewTouchListener implements View.OnTouchListener
{
   final int kind;

   @Override
   public final boolean onTouch(View view, MotionEvent event)
   {
      if (kind == 0) return true;
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN)
         view.setAlpha(0.6f);
      else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
         view.setAlpha(1.0f);
      return false;
   }

   ViewTouchListener(sTracksInit init, int kind)
   {
      this.kind = kind;
   }
}
