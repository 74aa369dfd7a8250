package com.cyratia.service;

import android.location.Location;
import android.location.LocationManager;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import task.WorkerTask;

/**
 * Replays the fixes of a GPX track (trkpt with lat, lon, ele and time) for its owner: from start
 * seconds into the track, at speed times the recorded pace, each fix stamped with the present time
 * and the owner's accuracy. With skip, pauses over 10 s play as 1 s.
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
      ArrayList<Location> fixes;
      try {
         fixes = read(this.file);
      } catch (Exception e) {
         service.log("replay: cannot read " + this.file + ": " + e);
         service.finished(this.owner);
         return;
      }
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

   static ArrayList<Location> read(File file) throws Exception {
      ArrayList<Location> fixes = new ArrayList<>();
      SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
      iso.setTimeZone(TimeZone.getTimeZone("UTC"));
      try (InputStream in = new FileInputStream(file)) {
         XmlPullParser parser = Xml.newPullParser();
         parser.setInput(in, null);
         Location fix = null;
         String tag = "";
         for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
               tag = parser.getName();
               if (tag.equals("trkpt")) {
                  fix = new Location(LocationManager.GPS_PROVIDER);
                  fix.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
                  fix.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
                  // Without a time each fix follows the last by one second.
                  fix.setTime(fixes.isEmpty() ? 0L : fixes.get(fixes.size() - 1).getTime() + 1000L);
               }
            } else if (event == XmlPullParser.TEXT && fix != null) {
               String text = parser.getText().trim();
               if (tag.equals("ele") && !text.isEmpty()) {
                  fix.setAltitude(Double.parseDouble(text));
               } else if (tag.equals("time") && text.length() >= 19) {
                  fix.setTime(iso.parse(text.substring(0, 19)).getTime());
               }
            } else if (event == XmlPullParser.END_TAG) {
               if (parser.getName().equals("trkpt") && fix != null) {
                  fixes.add(fix);
                  fix = null;
               }
               tag = "";
            }
         }
      }
      return fixes;
   }
}
