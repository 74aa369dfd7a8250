/*
 * Logs GNSS start, stop and first-fix events. Each satellite status update is copied into
 * per-satellite arrays on the init object, and the data fields are then refreshed.
 */
package com.cyratia.stracks;

import android.location.GnssStatus;

final class SatelliteStatusCallback extends GnssStatus.Callback
{
   final sTracksInit init;

   @Override
   public final void onStarted()
   {
      init.log("GPS_EVENT: started");
   }

   @Override
   public final void onStopped()
   {
      init.log("GPS_EVENT: stopped");
   }

   @Override
   public final void  onFirstFix(int ttffMillis)
   {
      init.log(init.format("GPS_EVENT: first fix (%d msec)", ttffMillis));
   }

   @Override
   public final void onSatelliteStatusChanged(GnssStatus status)
   {
      // satellitesUsed restarts at zero on each update and counts only kept satellites that were
      // used in the fix.
      init.satellitesUsed = 0;
      int stored = 0, count = status.getSatelliteCount();
      // The count is capped at maxSatellites, which bounds the array writes below.
      if (count > init.maxSatellites) count = init.maxSatellites;

      for (int i=0; i<count; i++)
      {
         // skip satellites without a usable signal
         if (status.getCn0DbHz(i) < 1.4f) continue;
         if (status.usedInFix(i)) init.satellitesUsed++;
         // Entries are packed because stored advances only for kept satellites. With signals of
         // 0.5, 30 and 25 dB-Hz, the last two land in slots 0 and 1 and satelliteCount becomes 2.
         init.satConstellation[stored] = status.getConstellationType(i);
         init.satSnr[stored] = status.getCn0DbHz(i);
         init.satId[stored] = status.getSvid(i);
         init.satAzimuth[stored] = status.getAzimuthDegrees(i);
         init.satElevation[stored] = status.getElevationDegrees(i);
         init.satUsed[stored] = status.usedInFix(i);
         init.satAlmanac[stored] = status.hasAlmanacData(i);
         init.satEphemeris[stored] = status.hasEphemerisData(i);
         stored++;
      }

      init.satelliteCount = stored;
      init.updateDataFields();
   }

   SatelliteStatusCallback(sTracksInit init)
   {
      super();
      this.init = init;
   }
}
