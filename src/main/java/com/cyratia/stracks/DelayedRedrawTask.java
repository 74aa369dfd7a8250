package com.cyratia.stracks;

import task.WorkerTask;

/**
 *   Background task started by a double tap on the map.
 *   After a delay of 100 ms it posts an action to the display queue,
 *   which zooms the map in by one level at the tapped position.
 */

final class DelayedRedrawTask extends WorkerTask {

   final MapGestureListener owner;
   final int tileX;
   final int tileY;

   @Override
   public final void doWork ( ) {
      try {
         // An interrupt cuts the wait short, but the zoom is still posted.
         Thread.sleep(100);
      } catch (InterruptedException e) {
      }
      // Kind 12 reads tileX and tileY back from this task.
      owner.layout.handler.post(new ActionRunnable(this, 12));
   }

   DelayedRedrawTask(MapGestureListener owner, int tileX, int tileY) {
      this.owner  = owner;
      this.tileX  = tileX;
      this.tileY  = tileY;
   }
}
