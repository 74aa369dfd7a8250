package com.cyratia.stracks;

/**
 * Carries a TileGrid for TileHolder.
 */
final class TileGridHolder
{
   final Object task;

   TileGridHolder(TileGrid task)
   {
      this.task = task;
   }
}
