package com.cyratia.service;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;

import task.WorkerTask;
import tracks.TrackWriter;

/**
 * Replays the fixes of a recorded track file (time, latitude, longitude, altitude a line) for its
 * owner: from start seconds into the track, at speed times the recorded pace, each fix stamped with
 * the present time and the owner's accuracy. With skip, pauses over 10 s play as 1 s.
 */
final class FileWorker extends WorkerTask {
   final FileOwner owner;
   final File file;

   FileWorker(FileOwner owner, File file) {
      this.owner = owner;
      this.file = file;
   }

   @Override
   public final void doWork() {
      GpsService service = this.owner.service;
      ArrayList<Location> fixes = read(this.file);
      service.log("replay: " + fixes.size() + " fixes from " + this.file.getName());
      float speed = this.owner.speed > 0.0F ? this.owner.speed : 1.0F;
      long first = fixes.isEmpty() ? 0L : fixes.get(0).getTime();
      Location previous = null;

      for (Location fix : fixes) {
         if (fix.getTime() - first < this.owner.start * 1000L) {
            continue;
         }
         if (previous != null) {
            long gap = fix.getTime() - previous.getTime();
            if (this.owner.skip && gap > 10000L) {
               gap = 1000L;
            }
            try {
               Thread.sleep((long)(gap / speed));
            } catch (InterruptedException e) {
            }
         }
         if (this.owner.stopped) {
            return;
         }
         Location location = new Location(fix);
         location.setTime(System.currentTimeMillis());
         location.setAccuracy(this.owner.accuracy);
         if (previous != null && fix.getTime() > previous.getTime()) {
            location.setSpeed(previous.distanceTo(fix) * 1000.0F / (fix.getTime() - previous.getTime()));
            location.setBearing(previous.bearingTo(fix));
         }
         service.deliver(location);
         previous = fix;
      }
      service.finished(this.owner);
   }

   /** The fixes of a recorded track file (tracks.TrackWriter's lines). */
   static ArrayList<Location> read(File file) {
      final ArrayList<Location> fixes = new ArrayList<>();
      new TrackWriter(file) {
         @Override
         public boolean logLocation(Location location, double speed, double slope, double power_up, int hr, int watts, int rpm, int temp) {
            return fixes.add(location);
         }
      }.run();
      return fixes;
   }
}
