/*
 * Replays a recorded track as locations. A "play" command resolves the file name, stops any
 * running replay, builds a new FileOwner with the extras and starts a DataServiceTask on it.
 * deliver hands each location to DataService as a "location" command intent. The replay field is
 * the state these methods share: stopReplay and finished are synchronized on the service, and
 * finished stops the service only when the replay that ended is still the current one. So an older
 * replay ending after a new "play" leaves the service running.
 */
package com.cyratia.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

/**
 * Track replay: "play" (extras file, speed, start, accuracy, skip) replays a recorded track's fixes,
 * which DataService takes as locations (command "location"). A new "play" ends the one running.
 */
public class GpsService extends Service {
   FileOwner replay;

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent == null || !"play".equals(intent.getStringExtra("cmd"))) {
         return START_NOT_STICKY;
      }
      String name = intent.getStringExtra("file");
      if (name == null) {
         return START_NOT_STICKY;
      }
      File file = new File(name);
      // A relative name such as "ride.gpx" becomes that name inside getFilesDir().
      if (!file.isAbsolute()) {
         file = new File(getFilesDir(), name);
      }
      stopReplay();
      // Missing extras default to speed 1, start 0, accuracy 5 and skip false.
      replay = new FileOwner(this, file, intent.getFloatExtra("speed", 1.0F), intent.getIntExtra("start", 0),
            intent.getFloatExtra("accuracy", 5.0F), intent.getBooleanExtra("skip", false));
      log("play: " + file + " speed " + replay.speed + " start " + replay.start);
      new DataServiceTask(replay, 5).execute();
      return START_NOT_STICKY;
   }

   final void deliver(Location location) {
      Intent intent = new Intent(this, DataService.class);
      intent.putExtra("cmd", "location");
      intent.putExtra("location", location);
      startService(intent);
   }

   final synchronized void finished(FileOwner owner) {
      log("replay finished");
      if (replay == owner) {
         replay = null;
         stopSelf();
      }
   }

   final synchronized void stopReplay() {
      if (replay != null) {
         replay.stopped = true;
         replay = null;
      }
   }

   final void log(String s) {
      Log.d("GpsService", s);
   }

   @Override
   public void onDestroy() {
      stopReplay();
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}
