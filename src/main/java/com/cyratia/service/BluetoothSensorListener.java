/*
 * One class serves every Bluetooth sensor kind, chosen by type: 1 heart rate, 2 power, 3 cadence,
 * 4 temperature, 0 a device-log client, and any other value is treated as a fitness device.
 * onDeviceUpdate registers the connection with DataService, and for power it also resets the
 * counter baselines. onData parses the string fields of each notification, whose first field is a
 * tag such as "bat" followed by its values. A null array zeroes the reading for that kind. Power
 * and cadence instances read and write the same lastCrankCount and lastCrankTime on the service.
 */
package com.cyratia.service;

import android.content.Context;

import com.cyratia.share.bluetooth.BluetoothClient;

final class BluetoothSensorListener extends BluetoothClient {
   public final int type;
   final DataService service;

   BluetoothSensorListener(DataService service, Context context, String name, int type) {
      super(context, name);
      this.type = type;
      this.service = service;
   }

   @Override
   public final void onError(String message) {
      // Every type disconnects on error, but only heart rate reports the error as a sensor update;
      // the others only log it.
      switch(this.type) {
      case 0:
         this.service.logMessage(message);
         this.disconnect();
         break;
      case 1:
         this.service.sendSensorUpdate("bt_hrate", this.getAddress(), "error", message);
         this.disconnect();
         break;
      case 2:
         this.service.logMessage(message);
         this.disconnect();
         break;
      case 3:
         this.service.logMessage(message);
         this.disconnect();
         break;
      case 4:
         this.service.logMessage(message);
         this.disconnect();
         break;
      default:
         this.service.logMessage(message);
         this.disconnect();
      }

   }

   @Override
   public final void onData(String[] fields) {
      // index is reused as the parsed RR value for heart rate. It stays 0 when fields[2] is
      // missing or not a number, and 0 means no RR value is set.
      int index = 0;
      switch(this.type) {
      case 1:
         // A null array zeroes heart rate but still refreshes lastHrTime, so TimeoutTimer treats
         // it as fresh data.
         if (fields == null) {
            service.lastHrTime = service.nowMs();
            service.heartRate = 0;
            if (service.maxHeartRate < 0) {
               service.maxHeartRate = 0;
            }
         } else if (fields[0].equals("bat")) {
            this.service.sendSensorUpdate("bt_hrate", this.getAddress(), "battery", fields[1]);
         } else if (fields[0].equals("hrt")) {
            // Unlike fields[2] below, a non-numeric heart rate throws NumberFormatException out of
            // onData.
            int heartRate = Integer.parseInt(fields[1]);
            service.lastHrTime = service.nowMs();
            service.heartRate = heartRate;
            if (heartRate > service.maxHeartRate) {
               service.maxHeartRate = heartRate;
            }

            try {
               index = Integer.parseInt(fields[2]);
            } catch (Exception e) {
            }

            if (index != 0) {
               // The value is passed as parsed, without the division by 1.024 that the ANT
               // listener applies.
               this.service.setRrInterval((float)index);
            }
         }
         return;
      case 2: {
         String address = this.getAddress();
         if (fields == null) {
            this.service.setPower(0.0F);
         } else if (fields[0].equals("bat")) {
            this.service.sendSensorUpdate("bt_power", address, "battery", fields[1]);
         } else if (fields[0].equals("cal")) {
            String calibration = fields[1];
            this.service.sendSensorUpdate("bt_power", address, "calibration", calibration);
         } else if (fields[0].equals("pwr")) {
            // A pwr record is read by position: 1 power, 3 crank event time, 4 wheel revolutions,
            // 5 wheel time, 6 crank revolutions, 7 crank time. Fewer than eight fields throws
            // ArrayIndexOutOfBoundsException.
            int power = Integer.parseInt(fields[1]);
            Integer.parseInt(fields[2]);
            int crankEventTime = Integer.parseInt(fields[3]);
            long wheelRevs = Long.parseLong(fields[4]);
            int wheelTime = Integer.parseInt(fields[5]);
            int crankRevs = Integer.parseInt(fields[6]);
            int crankTime = Integer.parseInt(fields[7]);
            this.service.setPower((float)power);
            // The -1 markers are set by onDeviceUpdate on each power connection, so the first
            // record seeds the baseline and yields a zero delta.
            if (service.lastCrankEventTime == -1) {
               service.lastCrankEventTime = crankEventTime;
            }

            // counter wraps around at 2048
            int eventDelta = crankEventTime - service.lastCrankEventTime;
            // Example: last 2040, now 8 gives -2032 + 2048 = 16.
            int eventDiff = eventDelta < 0 ? eventDelta + 2048 : eventDelta;
            service.lastCrankEventTime = crankEventTime;
            service.setSpeed((float)eventDiff);
            // The first crank value seen becomes the baseline, so crankCount counts revolutions
            // since connecting and wraps at 65536. For example, baseline 65530 and now 4 gives
            // -65526 + 65536 = 10.
            if (service.lastCrankRevs == -1) {
               service.logEvent("CRANK REVOLUTIONS: " + crankRevs);
               service.lastCrankRevs = crankRevs;
            }

            int crankCount = crankRevs - service.lastCrankRevs;
            if (crankCount < 0) {
               crankCount = (int)((long)crankCount + 65536L);
            }

            // lastCrankCount holds the previous since-connect count, so crankDelta is the number
            // of new revolutions; crank time wraps at 64000.
            int crankDelta = crankCount - service.lastCrankCount;
            int crankTimeDelta = crankTime - service.lastCrankTime;
            if (crankTimeDelta < 0) {
               crankTimeDelta += 64000;
            }

            service.lastCrankCount = crankCount;
            service.lastCrankTime = crankTime;
            // With no new revolutions, cadence is zeroed only if the time also did not change; new
            // revolutions with no elapsed time leave cadence untouched. Example: 2 revolutions
            // over a time delta of 1000 gives 2*60 / (1000*0.001) = 120.
            if (crankDelta == 0) {
               if (crankTimeDelta == 0) {
                  service.setCadence(0.0F);
               }
            } else if (crankTimeDelta > 0) {
               service.setCadence((float)(crankDelta * 60) / ((float)crankTimeDelta * 0.001F));
            }

            // Wheel counts use the same seeding scheme, with a wrap at 2^32 and wheel time
            // wrapping at 32000.
            if (service.lastWheelRevs == -1L) {
               service.logEvent("WHEEL REVOLUTIONS: " + wheelRevs);
               service.lastWheelRevs = wheelRevs;
            }

            long wheelCount = wheelRevs - service.lastWheelRevs;
            if (wheelCount < 0L) {
               wheelCount += 4294967296L;
            }

            long wheelDelta = wheelCount - service.lastWheelDelta;
            int wheelTimeDelta = wheelTime - service.lastWheelTime;
            if (wheelTimeDelta < 0) {
               wheelTimeDelta += 32000;
            }

            // lastWheelDelta stores the previous wheelCount, not a delta, so the next record's
            // wheelDelta is the change in revolutions.
            service.lastWheelDelta = wheelCount;
            service.lastWheelTime = wheelTime;
            // Distance scales the total count by 2.11, and speed scales the new revolutions by
            // 2.11 per scaled time. For example, 3 revolutions over 1500 gives 3*2.11 / 1.5 =
            // 4.22; speed is 0 when nothing new arrived or no time elapsed.
            float distance = (float)wheelCount * 2.11F;
            float speed = wheelDelta > 0L && wheelTimeDelta > 0 ? (float)wheelDelta * 2.11F / ((float)wheelTimeDelta * 0.001F) : 0.0F;
            if (service.speedOverride == 0.0F) {
               service.updateWheel(distance, speed);
            }
         }
         return;
      }
      case 3:
         if (fields == null) {
            this.service.setCadence(0.0F);
         } else if (fields[0].equals("bat")) {
            this.service.sendSensorUpdate("bt_cadence", this.getAddress(), "battery", fields[1]);
         } else if (fields[0].equals("cad")) {
            // Fields 3 and 4 are compared directly with the shared last values, without the
            // since-connect baseline the power path uses. Here no new revolutions always zeroes
            // cadence, whatever the time.
            int crankCount = Integer.parseInt(fields[3]);
            int crankTime = Integer.parseInt(fields[4]);
            int crankDelta = crankCount - service.lastCrankCount;
            int crankTimeDelta = crankTime - service.lastCrankTime;
            if (crankTimeDelta < 0) {
               crankTimeDelta += 64000;
            }

            service.lastCrankCount = crankCount;
            service.lastCrankTime = crankTime;
            if (crankDelta == 0) {
               service.setCadence(0.0F);
            } else if (crankTimeDelta > 0) {
               service.setCadence((float)(crankDelta * 60) / ((float)crankTimeDelta * 0.001F));
            }
         }
         return;
      case 4:
         if (fields == null) {
            service.nowMs();
            service.temperature = 0.0F;
         } else if (fields[0].equals("bat")) {
            this.service.sendSensorUpdate("bt_temperature", this.getAddress(), "battery", fields[1]);
         } else if (fields[0].equals("tmp")) {
            int temperature = Integer.parseInt(fields[1]);
            service.nowMs();
            // Scaled by 0.01, so 2150 becomes 21.5.
            service.temperature = (float)temperature * 0.01F;
         }
         return;
      case 5:
         // For the fitness type, only battery records produce an update.
         if (fields != null) {
            if (fields[0].equals("bat")) {
               this.service.sendSensorUpdate("bt_fitness", this.getAddress(), "battery", fields[1]);
            } else {
               for (; index < fields.length; index++) {
               }
            }
         }
         return;
      default:
         return;
      }
   }

   @Override
   public final void onDeviceUpdate(String name, String address, String status, String data) {
      switch(this.type) {
      // The block is flushed to the device log before the log file's path is broadcast as bt_log,
      // so the file holds these lines when the path is sent.
      case 0:
         this.service.logDevice("");
         this.service.logDevice("update_device");
         this.service.logDevice("name = " + name);
         this.service.logDevice("addr = " + address);
         this.service.logDevice("stat = " + status);
         this.service.logDevice("data = " + data);
         this.service.logWriter.flush();
         service.sendSensorUpdate("bt_log", service.logFile.getPath(), "", "");
         break;
      case 1:
         // The final argument to connectSensor is 0 for heart rate, 1 for power and cadence, and
         // -1 for temperature and fitness.
         this.service.connectSensor(this, "bt_hrate", name, status, address, 0);
         break;
      case 2:
         this.service.connectSensor(this, "bt_power", name, status, address, 1);
         // Setting these back to -1 makes the next pwr record re-seed its baselines, so counters
         // left from an earlier connection produce no jump.
         this.service.lastCrankRevs = -1;
         this.service.lastWheelRevs = -1L;
         this.service.lastCrankEventTime = -1;
         break;
      case 3:
         this.service.connectSensor(this, "bt_cadence", name, status, address, 1);
         break;
      case 4:
         this.service.connectSensor(this, "bt_temperature", name, status, address, -1);
         break;
      default:
         this.service.connectSensor(this, "bt_fitness", name, status, address, -1);
      }

   }

   @Override
   public final void onLog(String message) {
      // Only type 0 writes to the device log; every other type writes to the event log.
      switch(this.type) {
      case 0:
         this.service.logDevice(message);
         break;
      case 1:
         this.service.logEvent(message);
         break;
      case 2:
         this.service.logEvent(message);
         break;
      case 3:
         this.service.logEvent(message);
         break;
      case 4:
         this.service.logEvent(message);
         break;
      default:
         this.service.logEvent(message);
      }

   }
}
