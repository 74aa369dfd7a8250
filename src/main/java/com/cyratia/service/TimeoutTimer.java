/*
 * Drives periodic work for DataService. The total duration of 100000000 ms, about 27.8 hours,
 * keeps ticks going for that long at the given interval. Each tick refreshes sensors and stats,
 * then, when sensorTimeout is positive, checks the heart-rate, power and cadence arrival times and
 * raises one combined alert.
 */
package com.cyratia.service;

import android.os.CountDownTimer;

final class TimeoutTimer extends CountDownTimer {
   final DataService service;

   TimeoutTimer(DataService service, long interval) {
      super(100000000L, interval);
      this.service = service;
   }

   @Override
   public final void onFinish() {
   }

   @Override
   public final void onTick(long millisUntilFinished) {
      this.service.refreshSensors();
      this.service.refreshStats();
      int timeout = service.sensorTimeout;
      if (timeout > 0) {
         int timeouts = 0;
         // Example: a timeout of 30 gives 30000 ms. A last time of 0 means no data has arrived and
         // is skipped, and the alert repeats on every tick while a sensor stays stale.
         long timeoutMs = (long)(timeout * 1000);
         long now = service.nowMs();
         long lastTime = service.lastHrTime;
         if (lastTime > 0L && now > lastTime + timeoutMs) {
            service.logStatus("ANT+ HR TIMEOUT " + timeout);
            timeouts = 1;
         }

         lastTime = service.lastPowerTime;
         if (lastTime > 0L && now > lastTime + timeoutMs) {
            service.logStatus("ANT+ PWR TIMEOUT " + timeout);
            timeouts++;
         }

         lastTime = service.lastCadenceTime;
         if (lastTime > 0L && now > lastTime + timeoutMs) {
            service.logStatus("ANT+ CAD TIMEOUT " + timeout);
            timeouts++;
         }

         if (timeouts > 0) {
            service.alert("TIMEOUT " + timeout + " sec");
         }
      }

   }
}
