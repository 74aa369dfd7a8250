package com.cyratia.stracks;

import task.WorkerTask;

/**
 *   Background task started by a double tap on the map.
 *   After a delay of 100 ms it posts an action to the display queue,
 *   which zooms the map in by one level at the tapped position.
 */

final class DelayedZoomTask extends WorkerTask {

   final MapGestureListener owner;
   final int x;
   final int y;

   @Override
   public final void doWork ( ) {
      try {
         // An interrupt cuts the wait short, but the zoom is still posted.
         Thread.sleep(100);
      } catch (InterruptedException e) {
      }
      // Kind 12 reads x and y back from this task.
      owner.layout.handler.post(new ActionRunnable(this, 12));
   }

   DelayedZoomTask(MapGestureListener owner, int x, int y) {
      this.owner  = owner;
      this.x  = x;
      this.y  = y;
   }
}
