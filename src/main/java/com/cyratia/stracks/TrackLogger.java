/*
 * Writes each logged location as one text line appended to the track file, after updating the
 * track's statistics, and posts progress to the UI. logLocation keeps the latest location and
 * sensor readings, so onTick can repeat that point with a newer time while no new location
 * arrives.
 */
package com.cyratia.stracks;

import android.location.Location;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import geo.LocationUtil;
import tracks.TrackWriter;

final class TrackLogger extends TrackWriter
{
   final sTracksTrack track;
   final ProgressBar  progressBar;
   final TextView     statusView;
   Location lastLocation = null;
   int heartRate = 0, power = 0, cadence = 0, temperature = 0;

   @Override
   public final void onTick(int seconds, long time)
   {
      // Only a later time causes a repeat, and the point is logged with speed, slope and power_up
      // all zero; the same Location object is retimed.
      if (lastLocation != null && time > lastLocation.getTime())
      {
         lastLocation.setTime(time);
         logLocation(lastLocation, 0.0, 0.0, 0.0, heartRate, power, cadence, temperature);
      }
   }

   @Override
   public final boolean logLocation(Location location, double speed,
      double slope, double power_up, int hr, int watts, int rpm, int temp)
   {
      lastLocation = location;
      heartRate = hr;
      power = watts;
      cadence = rpm;
      temperature = temp;

      long timestamp = location.getTime();
      // In the pressure formula below, a sea-level value of 1013.25 gives about 898.8 at 1000 m,
      // since the factor is (1 - 0.02256) to the power 5.255, about 0.887.
      double altitude = location.getAltitude();
      // barometric formula: pressure at the given altitude
      float pressure = (float)(track.seaLevelPressure * Math.pow(1.0-(0.0065*altitude)/(288.15), 5.255));

      double refDistance = location.distanceTo(LocationUtil.referencePoint(location));
      // -9999 stands in homeDistance when no home location is set.
      double homeDistance = -9999.0;
      if (track.homeLocation != null)
         homeDistance = location.distanceTo(track.homeLocation);

      track.addTrackPoint(location,altitude,altitude,altitude,refDistance,homeDistance,speed,slope,power_up);
      // Above about 44330 m the base turns negative and pow returns NaN, which fails this test, so
      // the previous pressure is kept.
      if (pressure > 0.0f) track.pressure = pressure;

      track.altitudes[2] = altitude;
         
      // A value of 0 means no reading, so the previous value is kept.
      track.countReadings(hr, power, cadence, temperature);

      track.updateTime(timestamp);

      // The file is opened in append mode for every point and closed again by the try block, so
      // each line is flushed before the next; a write error is only logged.
      try (FileWriter writer = new FileWriter(file, true))
      {
         // TrackWriter's line: time, latitude, longitude, altitude, speed, slope, power_up, heart rate,
         // power, cadence, temperature
         writer.write(track.format("%d %.6f %.6f %.1f %.2f %.1f %.0f %d %d %d %d\n", timestamp, location.getLatitude(),
               location.getLongitude(), altitude, speed, slope, power_up, track.heartRate, track.power, track.cadence, (int) track.temperature));
      }
      catch (IOException ex)
      {
         track.log("track file: " + ex.getMessage());
      }
      // the file's size as it grows
      int bytes = (int) file.length();
      // The status line joins elapsed time, distance and ascent: 1500 m of distance shows as 2 km,
      // because %3.0f rounds 1.5 up.
      String status = track.formatTime(track.elapsedTime) + " h          ";

      if (track.distance < 1000.0) 
         status += track.format("%3.0f m", track.distance); 
      else                   
         status += track.format("%3.0f km", track.distance / 1000.0);
            
      status += track.format("          %4.0f m", track.getAscent());
      // The progress in whole kilobytes and the status text go through the track's handler, so the
      // views are updated on its thread.
      track.handler.post(new ProgressRunnable(this, bytes/1024, status, 0));
      return true;
   }

   TrackLogger(sTracksTrack track, File file, ProgressBar progressBar,
      TextView textView)
   {
      super(file);
      this.track = track;
      this.progressBar = progressBar;
      this.statusView = textView;
   }
}
