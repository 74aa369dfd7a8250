/*
 * Posted by DataServiceTask type 4: it sleeps two seconds on the handler's thread, which blocks
 * that thread, then calls startSensors on the task's DataService.
 */
package com.cyratia.service;

import java.util.Objects;

final class ServiceStartRunnable implements Runnable {
   final DataServiceTask task;

   ServiceStartRunnable(DataServiceTask task) {
      this.task = task;
   }

   @Override
   public final void run() {
      Objects.requireNonNull(this.task);

      try {
         Thread.sleep(2000L);
      } catch (InterruptedException e) {
      }

      ((DataService)this.task.target).startSensors();
   }
}
