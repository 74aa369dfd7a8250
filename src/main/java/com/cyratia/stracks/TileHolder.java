package com.cyratia.stracks;

import android.widget.CompoundButton;

/**
 * Check listener of the zoom-level boxes of a TileGrid: each change sums the checked levels again
 * (ActionRunnable 7).
 */
final class TileHolder implements CompoundButton.OnCheckedChangeListener
{
   final Object grid;

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked)
   {
      new ActionRunnable(this, 7).run();
   }

   TileHolder(TileGridHolder grid)
   {
      this.grid = grid;
   }
}
