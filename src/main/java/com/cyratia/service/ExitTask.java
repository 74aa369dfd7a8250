package com.cyratia.service;

import task.WorkerTask;

/** EXIT from the watch: the app exits through DataService's "exit". */
final class ExitTask extends WorkerTask {
   final ProviderService.ServiceConnection connection;

   ExitTask(ProviderService.ServiceConnection connection) {
      this.connection = connection;
   }

   @Override
   public final void doWork() {
      this.connection.service.startDataService("exit", null);
   }
}
