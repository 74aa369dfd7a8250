// Stands in for the ANT+ radio (the ANT+ plugin and its USB stick or built-in chip) that AntClient
// talks to. Sensors are "ant_hrate", "ant_power", "ant_cadence" and "ant_temperature". A search
// for device 0 takes the first device found, as the plugin's device picker would. deliver plays a
// device: it is found, connected and its reading handed to the callbacks. calibrate answers
// as a connected power meter would.
package com.cyratia.share1.ant;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class AntClient {
   protected final Context context;
   private final Map<String, Integer> searches = new HashMap<>();
   private final Map<String, Integer> devices = new HashMap<>();

   public AntClient(Context context) {
      this.context = context;
   }

   public void onStatus(String sensor, int deviceNumber, String state, String detail) {}
   public void onHeartRate(int heartRate, long time) {}
   public void onRrInterval(float interval) {}
   public void onPower(float power) {}
   public void onCadence(float cadence) {}
   public void onCrankCadence(float cadence) {}
   public void onSpeed(float speed) {}
   public void onWheelDistance(float distance) {}
   public void onWheelSpeed(float speed) {}
   public void onTemperature(float temperature) {}

   /** Searches for a sensor; deviceNumber 0 takes any. */
   public synchronized void start(String sensor, int deviceNumber) {
      if (devices.containsKey(sensor)) return;
      searches.put(sensor, deviceNumber);
      onStatus(sensor, deviceNumber, "state", "SEARCHING");
   }

   public synchronized void connect(String sensor, int deviceNumber) {
      searches.remove(sensor);
      devices.put(sensor, deviceNumber);
      onStatus(sensor, deviceNumber, "connected", "");
   }

   public synchronized void disconnect(String sensor) {
      Integer device = devices.remove(sensor);
      if (device != null) onStatus(sensor, device, "state", "DEAD");
   }

   /** Ends the search and the connection of a sensor. */
   public synchronized void stop(String sensor) {
      disconnect(sensor);
      if (searches.remove(sensor) != null) onStatus(sensor, 0, "stopped", "USER_CANCELLED");
   }

   /** Asks a sensor for a calibration (offset: its zero offset); it answers with state "calibration". */
   public synchronized void calibrate(String sensor, boolean offset) {
      Integer device = devices.get(sensor);
      onStatus(sensor, device == null ? 0 : device, "calibration", device == null ? "NOT_CONNECTED" : offset ? "OFFSET" : "SUCCESS");
   }

   public synchronized boolean isConnected(String sensor) {
      return devices.containsKey(sensor);
   }

   public synchronized void close() {
      for (String sensor : new String[] {"ant_hrate", "ant_power", "ant_cadence", "ant_temperature"})
         stop(sensor);
   }

   /** Plays a device sending one reading; false when no search or connection takes it. */
   public synchronized boolean deliver(String sensor, int deviceNumber, float value) {
      if (!devices.containsKey(sensor)) {
         Integer wanted = searches.get(sensor);
         if (wanted == null) return false;
         onStatus(sensor, deviceNumber, "device", "FOUND");
         if (!devices.containsKey(sensor) && (wanted == 0 || wanted == deviceNumber))
            connect(sensor, deviceNumber);
         if (!devices.containsKey(sensor)) return false;
      }
      if (devices.get(sensor) != deviceNumber) return false;
      switch (sensor) {
         case "ant_hrate": onHeartRate((int) value, System.currentTimeMillis()); break;
         case "ant_power": onPower(value); break;
         case "ant_cadence": onCadence(value); break;
         default: onTemperature(value);
      }
      return true;
   }
}
