/*
 * Turns each GPS status event into a log line or, for satellite status, a rewrite of the
 * activity's satellite arrays from slot 0, with satelliteCount giving how many slots are current.
 */
package com.cyratia.stracks;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;

/**
 * GPS status listener for releases before API 24, filling the same satellite arrays as
 * SatelliteStatusCallback does; GpsStatus knows GPS satellites only.
 */
final class GpsStatusListener implements GpsStatus.Listener
{
   final sTracksInit init;

   @Override
   public final void onGpsStatusChanged(int event)
   {
      // Read once for every event, though only the first-fix and satellite cases use it.
      GpsStatus status = init.locationManager.getGpsStatus(null);
      switch (event)
      {
         case GpsStatus.GPS_EVENT_STARTED:
            init.log("GPS_EVENT: started");
            break;
         case GpsStatus.GPS_EVENT_STOPPED:
            init.log("GPS_EVENT: stopped");
            break;
         case GpsStatus.GPS_EVENT_FIRST_FIX:
            init.log(init.format("GPS_EVENT: first fix (%d msec)", status.getTimeToFirstFix()));
            break;
         case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
         {
            init.satellitesUsed = 0;
            // index counts every satellite examined, weak ones too, while count is the next free
            // slot; with maxSatellites 3 and SNRs 0.5, 20, 30, 40, the first is skipped, the next
            // two fill slots 0 and 1, and the fourth stops the loop, so count is 2.
            int count = 0, index = 0;
            for (GpsSatellite sat : status.getSatellites())
            {
               // Same cap and signal rule as SatelliteStatusCallback.
               if (index++ >= init.maxSatellites) break;
               if (sat.getSnr() < 1.4f) continue;
               if (sat.usedInFix()) init.satellitesUsed++;
               init.satConstellation[count] = GnssStatus.CONSTELLATION_GPS;
               init.satSnr[count] = sat.getSnr();
               init.satId[count] = sat.getPrn();
               init.satAzimuth[count] = sat.getAzimuth();
               init.satElevation[count] = sat.getElevation();
               init.satUsed[count] = sat.usedInFix();
               init.satAlmanac[count] = sat.hasAlmanac();
               init.satEphemeris[count] = sat.hasEphemeris();
               count++;
            }
            init.satelliteCount = count;
            break;
         }
      }
   }

   GpsStatusListener(sTracksInit init)
   {
      this.init = init;
   }
}
