package com.cyratia.service;

/** Connects an ANT+ device that a search found when it is the sensor the service knows. */
final class SensorHandler {
   final DataService service;

   SensorHandler(DataService service) {
      this.service = service;
   }

   final void onHrDevice(String deviceId) {
      connect("ant_hrate", deviceId);
   }

   final void onPowerDevice(String deviceId) {
      connect("ant_power", deviceId);
   }

   final void onCadenceDevice(String deviceId) {
      connect("ant_cadence", deviceId);
   }

   final void onTempDevice(String deviceId) {
      connect("ant_temperature", deviceId);
   }

   private void connect(String sensor, String deviceId) {
      this.service.logEvent("ANT+ known device: " + sensor + " " + deviceId);
      this.service.antClient.connect(sensor, Integer.parseInt(deviceId));
   }
}
