/*
 * Runs as a foreground service that gathers location fixes and sensor readings and rebroadcasts
 * them only to receivers in the app's own package. onCreate opens an appending log, loads
 * preferences, starts a background handler thread, registers battery and connectivity receivers,
 * asks for GPS fixes on the main looper and starts a TimeoutTimer and two DataServiceTasks.
 * onStartCommand dispatches the cmd extra to ANT+, Bluetooth, ride, speech and location handling.
 * Each fix goes through handleLocation, which updates ride distance and ascent while a ride runs
 * and broadcasts the fix with the latest sensor values; refreshStats and sendProviderUpdate report
 * ride time, break time and course figures. State lives in plain fields; only the log writer is
 * guarded, by synchronizing on the service.
 */
package com.cyratia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksRoot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import track.WaypointRecord;
import util.StringUtil;

/**
 * The recording service. The app starts it with the extras cmd, param1 and param2. It reads GPS
 * fixes and sends them with the sensor readings as STRACKS_UPDATE_TRACKPOINT, sensor and device
 * news as STRACKS_UPDATE_DEVICE_MESSAGE and the ride state for the watch as STRACKS_UPDATE_PROVIDER.
 */
public class DataService extends Service implements LocationListener {
   static final String CHANNEL_ID = "sTracks_Service_Channel_ID";
   /**
    * One id serves startForeground and the later notify calls in startTrack and stopTrack, so each
    * call replaces the same ongoing notification instead of adding one.
    */
   static final int NOTIFICATION_ID = 9660;
   /**
    * antId and setAntId map these names to the id fields, and onDestroy stores each under the name
    * plus "_id", e.g. "ant_hrate_id", which are the keys readAntIds loads.
    */
   static final String[] ANT_SENSORS = {"ant_hrate", "ant_power", "ant_cadence", "ant_temperature"};
   /**
    * Order matters: disconnectBt pairs BT_KINDS[i] with the i-th listener of its array, and
    * startSensors hands BT_KINDS[0] to the heart rate listener through BT_KINDS[4] to the fitness
    * one.
    */
   static final String[] BT_KINDS = {"hrt", "pwr", "cad", "tmp", "fit"};

   SharedPreferences prefs;
   File dataDir;
   File logFile;
   PrintWriter logWriter;
   HandlerThread handlerThread;
   Handler handler;
   LocationManager locationManager;
   TimeoutTimer timer;
   UpdateReceiver batteryReceiver;
   UpdateReceiver networkReceiver;

   /**
    * Sent as the "bat" extra with every fix; stays -1 until something assigns it.
    */
   float batteryLevel = -1.0F;
   boolean gpsAvailable = false;
   boolean wifiAvailable = false;
   boolean mobileAvailable = false;
   boolean networkAvailable = false;

   WaypointRecord[] waypoints = new WaypointRecord[0];
   Location homeWaypoint = null;

   AntListener antClient;
   final SensorHandler sensorHandler = new SensorHandler(this);
   String antHrSensorId = "";
   String antPowerSensorId = "";
   String antCadenceSensorId = "";
   String antTempSensorId = "";
   /**
    * Both counts go back to 0 on "ant_restart" with "disconnect".
    */
   int hrSensorCount = 0;
   int powerSensorCount = 0;

   /**
    * Loaded by readSettings from the bt_*_address preferences, empty when none was stored.
    */
   String btHrateAddress = "", btPowerAddress = "", btCadenceAddress = "", btTemperatureAddress = "", btFitnessAddress = "";
   /** The external device of "connect", a log-only device. */
   BluetoothSensorListener btLogDevice;
   BluetoothSensorListener btHrateSensor, btPowerSensor, btCadenceSensor, btTemperatureSensor, btFitnessSensor;

   /** -1 means no heart rate sensor, -100 no temperature reading. */
   int heartRate = -1;
   int maxHeartRate = -1;
   float power = 0.0F;
   float cadence = 0.0F;
   float temperature = -100.0F;
   float currentSpeed = 0.0F;
   float currentDistance = 0.0F;
   /** Speed from a speed source; while nonzero, wheel updates are left out. */
   float speedOverride = 0.0F;
   long lastHrTime = 0L;
   long lastPowerTime = 0L;
   long lastCadenceTime = 0L;
   long lastSpeedTime = 0L;
   int lastCrankCount = 0;
   int lastCrankTime = 0;
   int lastCrankEventTime = -1;
   int lastCrankRevs = -1;
   long lastWheelRevs = -1L;
   long lastWheelDelta = 0L;
   int lastWheelTime = 0;
   /** RMSSD of the RR intervals (ms), restarted after hrvReset intervals (0: never). */
   float hrv = 0.0F;
   float lastRrInterval = 0.0F;
   /**
    * Running sum of squared differences of successive RR intervals and how many differences it
    * holds; setRrInterval derives hrv from them.
    */
   double rrSquares = 0.0;
   int rrCount = 0;
   int hrvReset = 0;
   int sensorTimeout = 30;

   AudioManager audioManager;
   int audioStream = AudioManager.STREAM_MUSIC;
   int savedVolume = 0;
   TextToSpeech tts = null;
   boolean speechEnabled = false;

   /**
    * Takes "stopped", "break" or "moving"; anything but "stopped" means a ride is running.
    */
   String trackState = "stopped";
   String trackName = "";
   long trackStartMs = 0L;
   /**
    * trackTimeMs is wall time since trackStartMs, breaks included; breakTimeMs adds up only the
    * spans spent in "break".
    */
   long trackTimeMs = 0L;
   long breakTimeMs = 0L;
   long lastStatsMs = 0L;
   float trackDistance = 0.0F;
   double altitude = 0.0;
   double ascent = 0.0;
   /**
    * NaN means no altitude since the ride began, so the first altitude becomes the base.
    */
   double ascentBase = Double.NaN;
   Location lastFix = null;
   /**
    * The highest whole kilometre announce has handled, so each kilometre is spoken at most once
    * per ride.
    */
   int spokenKm = 0;
   // the app's course (its current_course.trk), read again when the file changes
   ArrayList<Location> course = new ArrayList<>();
   /**
    * lastModified of the course file at its last read; a missing file reports 0, which equals this
    * start value, so no read happens until the file exists.
    */
   long courseTime = 0L;
   /**
    * Starts 10 s in the past so nowMs() - replayTime is above 5000 from the start and real fixes
    * are not held back.
    */
   long replayTime = -10000L;

   boolean liveTracking = false;
   String userName = "";
   String trackingHost = "";
   int trackingPort = 9668;
   /**
    * Only cleared in this code; stopTrack sends the stop message only while it is true.
    */
   boolean trackingStarted = false;
   long lastTrackingMs = 0L;

   @Override
   public void onCreate() {
      super.onCreate();
      prefs = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
      File logDir = new File(getFilesDir(), "log");
      logDir.mkdirs();
      logFile = new File(logDir, "service_log.txt");
      try {
         // Append mode keeps earlier runs' lines, and autoflush writes each println out at once.
         logWriter = new PrintWriter(new FileWriter(logFile, true), true);
      } catch (IOException e) {
         // A writer into memory keeps logWriter non-null, so later logging calls need no check.
         logWriter = new PrintWriter(new StringWriter());
      }
      dataDir = new File(getFilesDir(), "WayPoints");
      readSettings();
      readAntIds();
      // An empty string writes a bare blank line without a timestamp, marking the start of a new
      // run in the log.
      logEvent("");
      logStatus("DataService start");

      handlerThread = new HandlerThread("DataService");
      handlerThread.start();
      handler = new Handler(handlerThread.getLooper());
      audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
      antClient = new AntListener(this, this);

      batteryReceiver = new UpdateReceiver(this, 0);
      registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      networkReceiver = new UpdateReceiver(this, 1);
      registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      // Calling onReceive directly with a fresh intent fills in the network state now, before any
      // broadcast arrives.
      networkReceiver.onReceive(this, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

      locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
      // The GPS provider is the default; "location_source" can switch it later.
      requestLocations(LocationManager.GPS_PROVIDER);

      // Per its comment, startSensors runs from DataServiceTask 4.
      timer = new TimeoutTimer(this, 1000L);
      timer.start();
      new DataServiceTask(this, 0).execute();
      new DataServiceTask(this, 4).execute();
   }

   final void requestLocations(String provider) {
      // Dropping the old registration first keeps a provider switch from leaving two sources
      // feeding onLocationChanged.
      locationManager.removeUpdates(this);
      try {
         // 1000 ms minimum interval, no minimum distance; the main looper means onLocationChanged
         // runs on the main thread, not the handler thread.
         locationManager.requestLocationUpdates(provider, 1000L, 0.0F, this, Looper.getMainLooper());
         // Tracks the GPS provider even when the network provider was requested.
         gpsAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (SecurityException | IllegalArgumentException e) {
         // Without location permission or with an unknown provider the request fails, is logged,
         // and gpsAvailable keeps its old value.
         logEvent("GPS: " + e);
      }
   }

   /**
    * Called in onCreate, on "connect" without an address and in startTrack, so preference changes
    * take effect at those points.
    */
   final void readSettings() {
      userName = prefs.getString("user", "");
      liveTracking = prefs.getBoolean("live_tracking", false);
      trackingHost = prefs.getString("server_host", sTracksRoot.SERVER_HOSTS[0]);
      trackingPort = prefs.getInt("tracking_port", 9668);
      sensorTimeout = prefs.getInt("sensor_timeout", 30);
      speechEnabled = prefs.getBoolean("speech", false);
      btHrateAddress = prefs.getString("bt_hrate_address", "");
      btPowerAddress = prefs.getString("bt_power_address", "");
      btCadenceAddress = prefs.getString("bt_cadence_address", "");
      btTemperatureAddress = prefs.getString("bt_temperature_address", "");
      btFitnessAddress = prefs.getString("bt_fitness_address", "");
   }

   final void readAntIds() {
      antHrSensorId = prefs.getString("ant_hrate_id", "");
      antPowerSensorId = prefs.getString("ant_power_id", "");
      antCadenceSensorId = prefs.getString("ant_cadence_id", "");
      antTempSensorId = prefs.getString("ant_temperature_id", "");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      try {
         // Repeated for every start command; a failure is logged and the command is still handled.
         startForeground(NOTIFICATION_ID, buildNotification());
      } catch (RuntimeException e) {
         logEvent("startForeground: " + e);
      }
      // A null intent, as on a sticky restart, carries no command.
      String cmd = intent == null ? null : intent.getStringExtra("cmd");
      if (cmd == null) {
         return START_STICKY;
      }
      String param1 = intent.getStringExtra("param1");
      String param2 = intent.getStringExtra("param2");
      // "location" commands come with every replayed fix, so they are kept out of the log.
      if (!cmd.equals("location")) {
         logEvent("cmd: " + cmd + " " + (param1 == null ? "" : param1));
      }

      switch (cmd) {
         case "connect":
            if (param1 != null && !param1.isEmpty()) {
               // Created on first use and reused for each later address.
               if (btLogDevice == null) btLogDevice = new BluetoothSensorListener(this, this, "any", 0);
               btLogDevice.connect(param1);
            } else {
               // The stored sensors, with one the app has just chosen: connected now, or when the sensors start.
               readSettings();
               // btHrateSensor is set only by startSensors; before that the stored sensors connect
               // when the sensors start.
               if (btHrateSensor != null) new DataServiceTask(this, 1).execute();
            }
            new DataServiceTask(this, 2).execute();
            sendAntStatus();
            break;
         case "exit":
            exit();
            break;
         case "logout":
            userName = "";
            trackingStarted = false;
            break;
         case "ant_start":
            String sensor = antSensor(param1);
            String id = antId(sensor);
            // An empty stored id is passed as 0.
            antClient.start(sensor, id.isEmpty() ? 0 : Integer.parseInt(id));
            break;
         case "ant_stop":
            antClient.stop(antSensor(param1));
            break;
         case "ant_disconnect":
            logEvent("ANT+ disconnect " + param1 + " " + param2);
            antClient.disconnect(antSensor(param1));
            setAntId(antSensor(param1), "");
            break;
         case "ant_connect":
            antClient.connect(antSensor(param1), Integer.parseInt(param2));
            break;
         case "ant_calibrate":
         case "ant_offset":
            // Both commands calibrate; "ant_offset" sets the flag.
            antClient.calibrate(antSensor(param1), cmd.equals("ant_offset"));
            break;
         case "location_source":
            // 1 takes the network's fixes, any other source the GPS's.
            requestLocations("1".equals(param1) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
            break;
         case "ant_update":
            sendAntStatus();
            break;
         case "ant_restart":
            antClient.close();
            // The cleared ids make the following startAnt skip every sensor, so nothing is
            // searched for again.
            if ("disconnect".equals(param1)) {
               for (String s : ANT_SENSORS) {
                  setAntId(s, "");
               }
               hrSensorCount = 0;
               powerSensorCount = 0;
            }
            antClient = new AntListener(this, this);
            startAnt();
            break;
         case "ant_reset_hrv":
            try {
               // A null or non-numeric param1 throws NumberFormatException and gives 0, which
               // never restarts the average.
               hrvReset = Integer.parseInt(param1);
            } catch (NumberFormatException e) {
               hrvReset = 0;
            }
            resetHrv();
            break;
         case "bt_disconnect":
            disconnectBt(param1 == null ? "all" : param1);
            break;
         case "track_start":
            startTrack(param1);
            break;
         case "track_stop":
            stopTrack();
            break;
         case "location":
            // Marks the time of this replayed fix; onLocationChanged then drops real fixes for the
            // next 5 s.
            replayTime = nowMs();
            handleLocation((Location)intent.getParcelableExtra("location"));
            break;
         default:
            logEvent("unknown cmd: " + cmd);
      }
      return START_STICKY;
   }

   final Notification buildNotification() {
      // Notification channels exist from Android O on; the builder's channel id is ignored on
      // older versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationManagerCompat.from(this).createNotificationChannel(
               new NotificationChannel(CHANNEL_ID, "sTracks Service", NotificationManager.IMPORTANCE_LOW));
      }
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
      builder.setSmallIcon(R.drawable.ic_stracks);
      builder.setContentTitle("sTracks");
      // "Ready" while no ride runs, the ride name otherwise.
      builder.setContentText(trackState.equals("stopped") ? "Ready" : trackName);
      builder.setOngoing(true);
      Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (intent != null) {
         // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; tapping the
         // notification opens the app's launch activity.
         builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      }
      return builder.build();
   }

   /** Runs two seconds after start, on the handler's thread (DataServiceTask 4). */
   final void startSensors() {
      // ANT+ searches start first, then the five Bluetooth listeners are made with their kind and
      // the numbers 1 to 5.
      logStatus("start sensors");
      startAnt();
      btHrateSensor = new BluetoothSensorListener(this, this, BT_KINDS[0], 1);
      btPowerSensor = new BluetoothSensorListener(this, this, BT_KINDS[1], 2);
      btCadenceSensor = new BluetoothSensorListener(this, this, BT_KINDS[2], 3);
      btTemperatureSensor = new BluetoothSensorListener(this, this, BT_KINDS[3], 4);
      btFitnessSensor = new BluetoothSensorListener(this, this, BT_KINDS[4], 5);
      new DataServiceTask(this, 1).execute();
   }

   /** Searches again for the ANT+ sensors whose device is known. */
   final void startAnt() {
      // Sensors with an empty stored id are skipped; the others search for that device number.
      for (String sensor : ANT_SENSORS) {
         String id = antId(sensor);
         if (!id.isEmpty()) {
            antClient.start(sensor, Integer.parseInt(id));
         }
      }
   }

   final void sendAntStatus() {
      for (String sensor : ANT_SENSORS) {
         // One broadcast for each of the four ANT+ sensors, with its stored id and connection
         // state.
         sendSensorUpdate(sensor, antId(sensor), antClient.isConnected(sensor) ? "connected" : "stopped", "");
      }
   }

   /** The app's names hrate, power, cadence and temp. */
   static String antSensor(String name) {
      // For example "hrate" gives "ant_hrate" and "temp" gives "ant_temperature".
      return "temp".equals(name) ? "ant_temperature" : "ant_" + name;
   }

   final String antId(String sensor) {
      switch (sensor) {
         case "ant_hrate": return antHrSensorId;
         case "ant_power": return antPowerSensorId;
         case "ant_cadence": return antCadenceSensorId;
         // Any name outside the first three, not only "ant_temperature", reads the temperature id.
         default: return antTempSensorId;
      }
   }

   final void setAntId(String sensor, String id) {
      switch (sensor) {
         case "ant_hrate": antHrSensorId = id; break;
         case "ant_power": antPowerSensorId = id; break;
         case "ant_cadence": antCadenceSensorId = id; break;
         // As in antId, an unknown name writes the temperature id.
         default: antTempSensorId = id;
      }
   }

   /** which is "all" or one of BT_KINDS. */
   final void disconnectBt(String which) {
      // Built on each call, so listeners not yet made by startSensors are null and skipped; a
      // which that matches no kind disconnects nothing.
      BluetoothSensorListener[] connectors = {btHrateSensor, btPowerSensor, btCadenceSensor, btTemperatureSensor, btFitnessSensor};
      for (int i = 0; i < connectors.length; i++) {
         if (connectors[i] != null && (which.equals("all") || which.equals(BT_KINDS[i]))) {
            connectors[i].disconnect();
         }
      }
   }

   final void connectSensor(BluetoothSensorListener listener, String sensor, String name, String status, String address, int sensorType) {
      logEvent(format("%s: %s %s %s", sensor, name, address, status));
      // Only a fresh connection clears old readings; every status is logged and broadcast.
      if (status.equals("connected")) {
         resetSensor(sensorType);
      }
      sendSensorUpdate(sensor, address, status, name);
   }

   /** 0 resets heart rate, 1 power and cadence; other types have nothing to reset. */
   final void resetSensor(int sensorType) {
      if (sensorType == 0) {
         // Heart rate starts at 0 rather than -1, so a connected sensor without a beat yet reads
         // 0.
         heartRate = 0;
         maxHeartRate = 0;
         lastHrTime = 0L;
         resetHrv();
      } else if (sensorType == 1) {
         power = 0.0F;
         cadence = 0.0F;
         lastPowerTime = 0L;
         lastCadenceTime = 0L;
         lastCrankCount = 0;
         lastCrankTime = 0;
      }
   }

   final void setPower(float power) {
      this.power = power;
      // The time stamp lets refreshSensors zero the value once updates stop.
      lastPowerTime = nowMs();
   }

   final void setCadence(float cadence) {
      this.cadence = cadence;
      lastCadenceTime = nowMs();
   }

   final void setSpeed(float speed) {
      speedOverride = speed;
      currentSpeed = speed;
      lastSpeedTime = nowMs();
   }

   final void updateWheel(float distance, float speed) {
      currentDistance = distance;
      currentSpeed = speed;
   }

   final void setRrInterval(float interval) {
      // The first interval after a reset only becomes lastRrInterval. For 800, 820, 790 ms: the
      // second gives delta 20, squares 400, count 1, hrv 20; the third gives delta -30, squares
      // 1300, count 2, hrv about 25.5.
      if (lastRrInterval > 0.0F) {
         float delta = interval - lastRrInterval;
         rrSquares += delta * delta;
         rrCount++;
         hrv = (float)Math.sqrt(rrSquares / rrCount);
         // With hrvReset 2 the sums clear after that third interval while hrv keeps 25.5 and the
         // next difference is taken from 790.
         if (hrvReset > 0 && rrCount >= hrvReset) {
            rrSquares = 0.0;
            rrCount = 0;
         }
      }
      lastRrInterval = interval;
   }

   final void resetHrv() {
      hrv = 0.0F;
      lastRrInterval = 0.0F;
      rrSquares = 0.0;
      rrCount = 0;
   }

   /** Readings that stopped coming for 3 s drop to zero. */
   final void refreshSensors() {
      long now = nowMs();
      // Heart rate and temperature have no such timeout here.
      if (now - lastPowerTime > 3000L) power = 0.0F;
      if (now - lastCadenceTime > 3000L) cadence = 0.0F;
      if (now - lastSpeedTime > 3000L) speedOverride = 0.0F;
   }

   /** Counts ride and break time and sends the ride state while a ride runs. */
   final void refreshStats() {
      long now = nowMs();
      if (!trackState.equals("stopped")) {
         if (trackState.equals("break")) {
            // Only the span since the last call is added, e.g. lastStatsMs 10000 and now 11000 in
            // "break" adds 1000 ms.
            breakTimeMs += now - lastStatsMs;
         }
         trackTimeMs = now - trackStartMs;
         sendProviderUpdate();
      }
      // Updated even while stopped, so no stale span is counted later.
      lastStatsMs = now;
   }

   final void startTrack(String name) {
      // A start while a ride runs is ignored, keeping its totals.
      if (!trackState.equals("stopped")) {
         return;
      }
      readSettings();
      trackName = name == null || name.isEmpty() ? "Track" : name;
      trackStartMs = lastStatsMs = nowMs();
      trackTimeMs = breakTimeMs = 0L;
      trackDistance = 0.0F;
      ascent = 0.0;
      ascentBase = Double.NaN;
      lastFix = null;
      spokenKm = 0;
      // A ride begins in "break" until a fix arrives at 1 m/s or more.
      trackState = "break";
      logStatus("track start: " + trackName);
      if (liveTracking && !userName.equals("")) {
         new TrackingTask(this, "start " + userName, 0).execute();
      }
      NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
      sendProviderUpdate();
   }

   final void stopTrack() {
      if (trackState.equals("stopped")) {
         return;
      }
      // Counts the last span and total time before the state becomes "stopped", after which
      // refreshStats adds nothing.
      refreshStats();
      trackState = "stopped";
      logStatus(format("track stop: %s %.0f m", trackName, trackDistance));
      if (trackingStarted) {
         new TrackingTask(this, format("stop %s %s", userName, trackName), 1).execute();
      }
      trackingStarted = false;
      NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
      sendProviderUpdate();
   }

   @Override
   public void onLocationChanged(Location location) {
      // While a replay feeds fixes, the real ones wait.
      if (nowMs() - replayTime < 5000L) {
         return;
      }
      handleLocation(location);
   }

   final void handleLocation(Location location) {
      if (location == null) {
         return;
      }
      if (!trackState.equals("stopped")) {
         if (lastFix != null) {
            // Straight-line distance between consecutive fixes; the first fix of a ride only
            // becomes lastFix.
            trackDistance += lastFix.distanceTo(location);
         }
         lastFix = location;
         // Climbs count from the lowest point since the last one and only from 5 m on.
         if (location.hasAltitude()) {
            double alt = location.getAltitude();
            // Altitudes 100, 103, 98, 104 give base 100, no change, base 98, then ascent +6 and
            // base 104.
            if (Double.isNaN(ascentBase) || alt < ascentBase) {
               ascentBase = alt;
            } else if (alt >= ascentBase + 5.0) {
               ascent += alt - ascentBase;
               ascentBase = alt;
            }
         }
         // Location.getSpeed returns 0 for a fix without speed, which counts as a break.
         trackState = location.getSpeed() >= 1.0F ? "moving" : "break";
         announce();
         sendTracking(location);
      }
      // Set also while stopped, so sendProviderUpdate reports the latest altitude.
      altitude = location.getAltitude();
      Intent intent = new Intent("STRACKS_UPDATE_TRACKPOINT");
      intent.setPackage(getPackageName());
      intent.putExtra("location", location);
      intent.putExtra("hrt", heartRate);
      // Power and cadence are truncated to whole numbers.
      intent.putExtra("pwr", (int)power);
      intent.putExtra("cad", (int)cadence);
      intent.putExtra("tmp", temperature);
      intent.putExtra("spd", currentSpeed);
      intent.putExtra("dst", currentDistance);
      intent.putExtra("hrv", hrv);
      intent.putExtra("bat", batteryLevel);
      sendBroadcast(intent);
   }

   /** Each new kilometre of the ride is spoken with the ride time. */
   final void announce() {
      // 2350 m gives km 2; with spokenKm 1 it speaks "2 km" and, for 4,500,000 ms ride time (75
      // minutes), "1:15".
      int km = (int)(trackDistance / 1000.0F);
      if (km <= spokenKm) {
         return;
      }
      // Advanced even with speech off, so turning speech on mid-ride does not speak passed
      // kilometres.
      spokenKm = km;
      if (speechEnabled) {
         long minutes = trackTimeMs / 60000L;
         // Without a stored volume the stream's maximum is used.
         int volume = prefs.getInt("speech_volume", audioManager.getStreamMaxVolume(audioStream));
         new TtsController(this, format("%d km", km), format("%d:%02d", minutes / 60, minutes % 60), volume).speak();
      }
   }

   /** Live tracking: one data message at most every 10 s. */
   final void sendTracking(Location location) {
      long now = nowMs();
      if (!trackingStarted || now - lastTrackingMs < 10000L) {
         return;
      }
      // Stamped before the task runs, so the 10 s gap holds whether or not the send succeeds.
      lastTrackingMs = now;
      new TrackingTask(this, format("data %s %s %d %.6f %.6f %.0f %.1f %d", userName, trackName, location.getTime(),
            location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getSpeed() * 3.6F, heartRate), 1).execute();
   }

   final void sendProviderUpdate() {
      Intent intent = new Intent("STRACKS_UPDATE_PROVIDER");
      intent.setPackage(getPackageName());
      intent.putExtra("state", trackState);
      intent.putExtra("name", trackName);
      intent.putExtra("time", trackTimeMs);
      intent.putExtra("break", breakTimeMs);
      intent.putExtra("dist", (double)trackDistance);
      intent.putExtra("alt", altitude);
      intent.putExtra("asc", ascent);
      intent.putExtra("hrt", heartRate);
      intent.putExtra("hrtmax", maxHeartRate);
      intent.putExtra("pwr", (int)power);
      intent.putExtra("spd", currentSpeed * 3.6F);
      File file = new File(getFilesDir(), "current_course.trk");
      // The file is read again only when its modification time changes.
      if (file.lastModified() != courseTime) {
         courseTime = file.lastModified();
         course = FileWorker.read(file);
      }
      if (!course.isEmpty()) {
         // its length and ascent, and how far the last fix is from its nearest point
         double length = 0.0, climb = 0.0, closest = lastFix == null ? 0.0 : Double.MAX_VALUE;
         for (int i = 0; i < course.size(); i++) {
            Location point = course.get(i);
            if (i > 0) {
               length += course.get(i - 1).distanceTo(point);
               // Only rises count, e.g. altitudes 100, 110, 105, 120 give 10 + 15 = 25 m.
               climb += Math.max(0.0, point.getAltitude() - course.get(i - 1).getAltitude());
            }
            if (lastFix != null) closest = Math.min(closest, lastFix.distanceTo(point));
         }
         intent.putExtra("crs_dst", length);
         intent.putExtra("crs_asc", climb);
         // how far from it, and whether on it (within 50 m of one of its points), once there is a fix
         if (lastFix != null) {
            intent.putExtra("crs_closest_dst", closest);
            intent.putExtra("crs_on_track", closest <= 50.0);
         }
      }
      sendBroadcast(intent);
   }

   final void sendSensorUpdate(String sensor, String address, String state, String detail) {
      Intent intent = new Intent("STRACKS_UPDATE_DEVICE_MESSAGE");
      // setPackage keeps the broadcast inside the app.
      intent.setPackage(getPackageName());
      intent.putExtra("sensor", sensor);
      intent.putExtra("address", address);
      intent.putExtra("state", state);
      intent.putExtra("detail", detail);
      sendBroadcast(intent);
   }

   final void alert(String message) {
      logStatus("ALERT: " + message);
      sendSensorUpdate("alert", "", "alert", message);
   }

   final void exit() {
      logStatus("exit");
      // Ends a running ride first so its totals are logged and the tracking stop is sent.
      stopTrack();
      Intent intent = new Intent("STRACKS_SERVICE_STOP_SELF");
      intent.setPackage(getPackageName());
      sendBroadcast(intent);
      // The notification is removed before the service stops itself.
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      new DataServiceTask(this, 3).execute();
   }

   @Override
   public void onProviderEnabled(String provider) {
      // Only GPS provider changes are reported; the network provider is ignored.
      if (provider.equals(LocationManager.GPS_PROVIDER)) {
         gpsAvailable = true;
         sendSensorUpdate("gps", "", "available", provider);
      }
   }

   @Override
   public void onProviderDisabled(String provider) {
      if (provider.equals(LocationManager.GPS_PROVIDER)) {
         gpsAvailable = false;
         sendSensorUpdate("gps", "", "unavailable", provider);
      }
   }

   @Override
   public void onDestroy() {
      timer.cancel();
      // Updates stop before the listeners and receivers close.
      locationManager.removeUpdates(this);
      antClient.close();
      disconnectBt("all");
      if (btLogDevice != null) btLogDevice.disconnect();
      unregisterReceiver(batteryReceiver);
      unregisterReceiver(networkReceiver);
      // quitSafely lets messages already due on the handler thread finish.
      handlerThread.quitSafely();
      if (tts != null) {
         tts.shutdown();
         tts = null;
      }
      SharedPreferences.Editor editor = prefs.edit();
      // Saves the current ANT+ ids, including ones cleared by disconnect, for readAntIds at the
      // next start.
      for (String sensor : ANT_SENSORS) {
         editor.putString(sensor + "_id", antId(sensor));
      }
      editor.apply();
      logStatus("DataService stop");
      // Closed last, after the final log line.
      logWriter.close();
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   final long nowMs() {
      // Wall-clock time; every ride, sensor and replay time stamp here uses it.
      return System.currentTimeMillis();
   }

   final String format(String string, Object... arguments) {
      // Locale.US keeps a dot as decimal separator, e.g. "%.6f" on a latitude, whatever the
      // device's language.
      return String.format(Locale.US, string, arguments);
   }

   /**
    * Synchronized because the main thread and the handler thread both log.
    */
   final synchronized void logEvent(String s) {
      Log.d("DataService", s);
      logWriter.println(s.isEmpty() ? "" : StringUtil.formatDate("HH:mm:ss", new Date()) + "  " + s);
   }

   final void logStatus(String s) {
      logEvent("---- " + s);
   }

   /** Logged and shown in the app. */
   final void logMessage(String s) {
      logEvent(s);
      sendSensorUpdate("message", "", "", s);
   }

   final synchronized void logDevice(String s) {
      // Written raw, without the time stamp logEvent adds.
      logWriter.println(s);
   }
}
