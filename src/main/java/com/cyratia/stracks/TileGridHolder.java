package com.cyratia.stracks;

/**
 * Carries a TileGrid for TileHolder.
 */
final class TileGridHolder
{
   final Object grid;

   TileGridHolder(TileGrid grid)
   {
      this.grid = grid;
   }
}
