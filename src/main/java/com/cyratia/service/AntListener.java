/*
 * Passes ANT+ callbacks from AntClient into the shared DataService, and keeps no state of its own
 * beyond that reference. Measurement callbacks write readings into service fields or call its
 * setters. onStatus logs each status and raises alerts for failures. It also records which device
 * number belongs to each sensor kind and forwards the status through sendSensorUpdate. The sensor
 * ids, counts, heart-rate fields and speedOverride live on the service, so any other code holding
 * the service sees the same values.
 */
package com.cyratia.service;

import android.content.Context;

import com.cyratia.share1.ant.AntClient;

final class AntListener extends AntClient {
   final DataService service;

   AntListener(DataService service, Context context) {
      super(context);
      this.service = service;
   }

   @Override
   public final void onCadence(float cadence) {
      this.service.setCadence(cadence);
   }

   @Override
   public final void onStatus(String sensor, int deviceNumber, String state, String detail) {
      // The device number is formatted as a decimal string so it can be compared with the stored
      // sensor id strings and sent in updates; for example, 12345 becomes "12345".
      String deviceId = this.service.format("%d", deviceNumber);
      // A stopped channel with either of these two details is logged and alerted, then returns
      // early, so no sendSensorUpdate is made for it.
      if (state.equals("stopped") && (detail.equals("OTHER_FAILURE") || detail.equals("CHANNEL_NOT_AVAILABLE"))) {
         service.logStatus(service.format("ANT: %-7s %s", sensor, detail));
         this.service.alert(detail);
         return;
      }

      // Every connect_failed is logged, but only SEARCH_TIMEOUT alerts and returns; other details
      // fall through and are still forwarded at the end.
      if (state.equals("connect_failed")) {
         service.logStatus(service.format("ANT: %-7s %s", sensor, state));
         if (detail.equals("SEARCH_TIMEOUT")) {
            this.service.alert(detail);
            return;
         }
      }

      // Each check is independent, so an id that matches several stored ids notifies the handler
      // once per match. An id that matches none is not passed to the handler.
      if (state.equals("device")) {
         if (deviceId.equals(this.service.antHrSensorId)) {
            this.service.sensorHandler.onHrDevice(deviceId);
         }

         if (deviceId.equals(this.service.antPowerSensorId)) {
            this.service.sensorHandler.onPowerDevice(deviceId);
         }

         if (deviceId.equals(this.service.antCadenceSensorId)) {
            this.service.sensorHandler.onCadenceDevice(deviceId);
         }

         if (deviceId.equals(this.service.antTempSensorId)) {
            this.service.sensorHandler.onTempDevice(deviceId);
         }
      }

      if (state.equals("connected")) {
         if (sensor.equals("ant_hrate")) {
            this.service.logMessage("ANT+ HR-Sensor: " + deviceId);
            // Only the first heart-rate connection resets service slot 0, because the count is
            // still zero; later connections skip the reset and only replace the stored id. Power
            // does the same with slot 1, while cadence and temperature keep no count.
            if (this.service.hrSensorCount == 0) {
               this.service.resetSensor(0);
            }

            this.service.antHrSensorId = deviceId;
            ++this.service.hrSensorCount;
         }

         if (sensor.equals("ant_power")) {
            this.service.logMessage("ANT+ PWR-Sensor: " + deviceId);
            if (this.service.powerSensorCount == 0) {
               this.service.resetSensor(1);
            }

            this.service.antPowerSensorId = deviceId;
            ++this.service.powerSensorCount;
         }

         if (sensor.equals("ant_cadence")) {
            this.service.logMessage("ANT+ CAD-Sensor: " + deviceId);
            this.service.antCadenceSensorId = deviceId;
         }

         if (sensor.equals("ant_temperature")) {
            this.service.logMessage("ANT+ Temp-Sensor: " + deviceId);
            this.service.antTempSensorId = deviceId;
         }
      }

      if (state.equals("state")) {
         if (sensor.equals("ant_hrate")) {
            service.logMessage(service.format("ANT+ HR %s : %s", deviceId, detail));
         }

         if (sensor.equals("ant_power")) {
            service.logMessage(service.format("ANT+ PWR %s : %s", deviceId, detail));
         }

         // The cadence and temperature lines log the stored sensor id rather than this callback's
         // deviceId.
         if (sensor.equals("ant_cadence")) {
            service.logMessage(service.format("ANT+ CAD %s : %s", service.antCadenceSensorId, detail));
         }

         if (sensor.equals("ant_temperature")) {
            service.logMessage(service.format("ANT+ TEMP %s : %s", service.antTempSensorId, detail));
         }
      }

      // Reached by every status except the two early returns above.
      this.service.sendSensorUpdate(sensor, deviceId, state, detail);
   }

   @Override
   public final void onHeartRate(int heartRate, long time) {
      // The arrival time is what TimeoutTimer compares against sensorTimeout to detect a silent
      // heart-rate sensor; maxHeartRate only ever rises here.
      service.lastHrTime = service.nowMs();
      service.heartRate = heartRate;
      if (heartRate > service.maxHeartRate) {
         service.maxHeartRate = heartRate;
      }

   }

   @Override
   public final void onCrankCadence(float cadence) {
      this.service.setCadence(cadence);
   }

   @Override
   public final void onPower(float power) {
      this.service.setPower(power);
   }

   @Override
   public final void onSpeed(float speed) {
      this.service.setSpeed(speed);
   }

   @Override
   public final void onWheelDistance(float distance) {
      // Wheel values are applied only while speedOverride is exactly zero. Each update pairs the
      // new value with the other value last stored on the service.
      if (service.speedOverride == 0.0F) {
         service.updateWheel(distance, service.currentSpeed);
      }

   }

   @Override
   public final void onWheelSpeed(float speed) {
      if (service.speedOverride == 0.0F) {
         service.updateWheel(service.currentDistance, speed);
      }

   }

   @Override
   public final void onRrInterval(float interval) {
      // interval arrives in 1/1024 s units
      this.service.setRrInterval(interval / 1.024F);
   }

   @Override
   public final void onTemperature(float temperature) {
      service.nowMs();
      service.temperature = temperature;
   }
}
