package com.cyratia.stracks;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch feedback of the edit bar's save (kind 0), reset (1) and cancel (2) views: the view dims
 * while pressed. The touch is not consumed, so the click listener still runs.
 */
final class ActionTouchListener implements View.OnTouchListener
{
   @Override
   public final boolean onTouch(View view, MotionEvent event)
   {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN)
         view.setAlpha(0.5f);
      else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
         view.setAlpha(1.0f);
      return false;
   }

   /** kind is not stored or used. */
   ActionTouchListener(int kind)
   {
   }
}
