package com.cyratia.stracks;

import android.view.View;

/**
 * A long press on button 1, 2 or 3 (kind 0 to 2) lets the user choose that button's action; on the
 * course button (3) it offers the recorded tracks for a replay.
 */
final class ActionLongClickListener implements View.OnLongClickListener
{
   final sTracksInit init;
   final int kind;

   @Override
   public final boolean onLongClick(View view)
   {
      if (kind == 3) init.showReplayMenu();
      else init.chooseButtonAction(kind);
      return true;
   }

   ActionLongClickListener(sTracksInit init, int kind)
   {
      this.init = init;
      this.kind = kind;
   }
}
