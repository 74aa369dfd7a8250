package com.cyratia.stracks;

import android.view.View;

/**
 * A long press on button 1, 2 or 3 (kind 0 to 2) lets the user choose that button's action.
 */
final class ActionLongClickListener implements View.OnLongClickListener
{
   final sTracksInit init;
   final int kind;

   @Override
   public final boolean onLongClick(View view)
   {
      init.chooseButtonAction(kind);
      return true;
   }

   ActionLongClickListener(sTracksInit init, int kind)
   {
      this.init = init;
      this.kind = kind;
   }
}
