/*
 * Runs one background job, chosen by taskType, against target. Target is a DataService for types 0
 * to 4 and a FileOwner for any other type; a mismatched target makes the branch's cast throw
 * ClassCastException. Type 0 loads waypoint files, 1 connects the configured Bluetooth sensors
 * after a second, 2 broadcasts GPS and network availability after two seconds, and 3 kills the
 * process. Type 4 posts sensor startup to the service handler, and the default hands the owner's
 * file to a FileWorker.
 */
package com.cyratia.service;

import android.os.Process;

import java.io.File;
import java.util.Objects;

import task.WorkerTask;
import track.WaypointRecord;

final class DataServiceTask extends WorkerTask {
   public final int taskType;
   final Object target;

   DataServiceTask(Object target, int taskType) {
      this.taskType = taskType;
      this.target = target;
   }

   @Override
   public final void doWork() {
      switch(this.taskType) {
         case 0: {
            DataService service = (DataService)this.target;
            Objects.requireNonNull(service);
            long startTime = System.currentTimeMillis();
            // listFiles returns null when the directory is missing or unreadable, which is counted
            // as zero, so the existing waypoints array is kept.
            File[] files = service.dataDir.listFiles(new WaypointFileFilter());
            int count;
            if (files == null) {
               count = 0;
            } else {
               count = files.length;
            }

            // The array is replaced only when at least one file matched. If several waypoints are
            // named Home, the last one in listing order sets homeWaypoint.
            if (count > 0) {
               service.waypoints = new WaypointRecord[count];

               for (int index = 0; index < count; index++) {
                  WaypointRecord waypoint = new WaypointRecord();
                  waypoint.load(files[index]);
                  service.waypoints[index] = waypoint;
                  if (waypoint.getName().equals("Home")) {
                     service.homeWaypoint = waypoint.getLocation();
                  }
               }
            }

            // The three log lines are written while holding the service's monitor.
            synchronized(service) {
               service.logEvent("");
               service.logStatus("read_waypoints");
               service.logEvent(service.format("%d  Waypoints   %d msec", new Object[]{count, System.currentTimeMillis() - startTime}));
               return;
            }
         }
         case 1: {
            try {
               // An interrupt is swallowed, which only shortens the delay.
               Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }

            DataService service = (DataService)this.target;
            service.logStatus("Connect BT devices.");
            // An empty address means that kind is not configured and is skipped; the address
            // fields must be non-null.
            if (!service.btHrateAddress.equals("")) {
               service.btHrateSensor.connect(service.btHrateAddress);
            }

            if (!service.btPowerAddress.equals("")) {
               service.btPowerSensor.connect(service.btPowerAddress);
            }

            if (!service.btCadenceAddress.equals("")) {
               service.btCadenceSensor.connect(service.btCadenceAddress);
            }

            if (!service.btTemperatureAddress.equals("")) {
               service.btTemperatureSensor.connect(service.btTemperatureAddress);
            }

            if (!service.btFitnessAddress.equals("")) {
               service.btFitnessSensor.connect(service.btFitnessAddress);
            }
            return;
         }
         case 2: {
            try {
               Thread.sleep(2000L);
            } catch (InterruptedException e) {
            }

            DataService service = (DataService)this.target;
            service.sendSensorUpdate("gps", "", service.gpsAvailable ? "available" : "unavailable", "start");
            service.sendSensorUpdate("network", "", service.wifiAvailable ? "available" : "unavailable", "wifi");
            service.sendSensorUpdate("network", "", !service.mobileAvailable ? "unavailable" : "available", "mobile");
            return;
         }
         case 3:
            try {
               Thread.sleep(500L);
            } catch (InterruptedException e) {
            }

            // Ends this app's own process after a half-second pause.
            Process.killProcess(Process.myPid());
            return;
         // ServiceStartRunnable sleeps two seconds before startSensors, so startup runs on the
         // handler's thread after that delay.
         case 4:
            ((DataService)this.target).handler.post(new ServiceStartRunnable(this));
            return;
         default: {
            FileOwner owner = (FileOwner)this.target;
            File file = owner.file;
            (new FileWorker(owner, file)).execute();
            return;
         }
      }
   }
}
