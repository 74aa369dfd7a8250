package com.cyratia.service;

import android.content.Intent;

import task.WorkerTask;

/** START from the watch: the ride starts in DataService and the app is told. */
final class StartSessionTask extends WorkerTask {
   final ProviderService.ServiceConnection connection;
   final String name;

   StartSessionTask(ProviderService.ServiceConnection connection, String name) {
      this.connection = connection;
      this.name = name;
   }

   @Override
   public final void doWork() {
      ProviderService service = this.connection.service;
      service.startDataService("track_start", this.name);
      // the app records the ride under the same name
      service.sendBroadcast(new Intent("sTracks_Provider_Track_Cmd").putExtra("value", "start").putExtra("name", this.name));
   }
}
