/*
 * Robolectric tests of the background services: DataService, driven by intents whose cmd and
 * param1 extras name a command and its argument; GpsService, replaying a track file; and
 * ProviderService, answering a watch. The helpers build command intents and fixes, wait for
 * services the app starts, gather chosen extras of broadcasts sent so far, and read the service
 * log. The tests cover start-up from the main screen, ANT and sensor commands, sensor data and
 * stale-sensor alerts, battery and network state, spoken kilometres, live tracking to a local
 * TrackingServer, track replay and the watch messages.
 */
package com.cyratia.service;

import static com.cyratia.share.activity.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.location.*;
import android.media.AudioManager;
import android.net.*;
import android.os.*;
import android.os.Process;
import android.speech.tts.Voice;

import com.cyratia.stracks.sTracksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import geo.Waypoint;
import server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Robolectric creates a fresh application for each test, so these services and the shared
     * preferences start empty in every test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager gps = app.getSystemService(LocationManager.class);

    /**
     * Tests commit preferences before building a service, because they expect the values to apply
     * from the service's start.
     */
    SharedPreferences.Editor prefs() { return app.getSharedPreferences("sTracksPrefsFile", 0).edit(); }

    Intent cmd(String cmd, String param1) {
        return new Intent(app, DataService.class).putExtra("cmd", cmd).putExtra("param1", param1);
    }

    /**
     * Builds a fix at the given latitude, longitude 11, 5 m/s and the current time, wrapped as a
     * location command. This lets tests feed fixes without a location provider.
     */
    Intent at(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(11);
        l.setSpeed(5);
        l.setTime(System.currentTimeMillis());
        return cmd("location", null).putExtra("location", l);
    }

    /**
     * Calls onStartCommand directly, with flags and start id 0, instead of going through the
     * framework.
     */
    void run(DataService s, String cmd, String param1) {
        s.onStartCommand(cmd(cmd, param1), 0, 0);
    }

    DataService start(Intent intent) {
        // create followed by startCommand(0, 1) hands the intent over as the service's first
        // start.
        return Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1).get();
    }

    Intent started() throws InterruptedException {
        // Polls until something has started a service, then removes that intent from the queue so
        // the next call sees the one after it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * For each recorded broadcast with this action, in send order, joins the named extras with
     * spaces. A missing extra shows as null. All broadcasts since the test began are included.
     */
    List<String> sent(String action, String... keys) {
        List<String> all = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) {
            List<String> s = new ArrayList<>();
            for (String key : keys) s.add("" + i.getExtras().get(key));
            all.add(String.join(" ", s));
        }
        return all;
    }

    /**
     * A log that doesn't exist yet reads as empty, so waitFor can poll on its contents.
     */
    String log() {
        try {
            return new String(Files.readAllBytes(new File(app.getFilesDir(), "log/service_log.txt").toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void appStartsTheServiceRecordsFixesAndStops() throws Exception {
        // Building the main activity is expected to start DataService, and the test builds the
        // service from that very intent.
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class).setup().get();
        DataService s = start(started());
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        // Each button press starts the service again with a new command. The test hands that
        // command over by hand with a rising start id.
        a.button1.performClick();
        s.onStartCommand(started(), 0, 2);
        // The simulated fix is taken from the location extra of a helper intent.
        shadowOf(gps).simulateLocation(at(48).getParcelableExtra("location"));
        idle();
        assertEquals(48, a.currentLocation.getLatitude(), 0);
        a.button1.performClick();
        s.onStartCommand(started(), 0, 3);
        String n = a.trackName;
        // The provider state runs through break, moving and stopped, each carrying the track name.
        assertEquals("[break " + n + ", moving " + n + ", stopped " + n + "]", sent("STRACKS_UPDATE_PROVIDER", "state", "name").toString());
        // "connect" tells GPS and network two seconds on
        waitFor(() -> sent("STRACKS_UPDATE_DEVICE_MESSAGE", "sensor", "detail").contains("gps start"));
    }

    @Test
    public void commandsOfTheApp() throws Exception {
        // The service is started with a command, so that first command is handled right at
        // start-up.
        DataService s = start(cmd("ant_reset_hrv", "5"));
        assertEquals(5, s.hrvReset);
        run(s, "ant_start", "hrate");
        // deliver must report success for sensor 4711 with a reading of 72, and both values then
        // show on the service.
        assertTrue(s.antClient.deliver("ant_hrate", 4711, 72));
        assertEquals("4711 72", s.antHrSensorId + " " + s.heartRate);
        run(s, "ant_calibrate", "power");
        s.onStartCommand(cmd("ant_connect", "power").putExtra("param2", "9"), 0, 4);
        run(s, "ant_offset", "power");
        // The regex only requires these device messages in this order. Other messages may appear
        // between them.
        assertTrue(sent("STRACKS_UPDATE_DEVICE_MESSAGE", "sensor", "address", "state", "detail").toString().matches(
                ".*ant_hrate 0 state SEARCHING.*ant_power 0 calibration NOT_CONNECTED.*ant_power 9 calibration OFFSET.*"));
        run(s, "ant_restart", "disconnect");
        assertEquals("false", s.antClient.isConnected("ant_hrate") + s.antPowerSensorId);
        run(s, "location_source", "1");
        // location_source 1 must register the service itself as a listener on the network
        // provider.
        assertTrue(shadowOf(gps).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(s));
        run(s, "connect", "00:11:22:33:44:55");
        assertTrue(log().contains("address = 00:11:22:33:44:55"));
        run(s, "exit", "");
        // exit stops the service and then kills its process, which the shadow records.
        assertTrue(shadowOf(s).isStoppedBySelf());
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sensorsFeedTheServiceAndStaleOnesAlert() throws Exception {
        // The stored power sensor address is what the service connects after the connect command.
        prefs().putString("bt_power_address", "00:11:22:33:44:55").commit();
        DataService s = start(cmd("connect", null));
        // the sensors start two seconds on, the stored device a second later
        waitFor(() -> log().contains("address = 00:11:22:33:44:55"));
        // crank turns wrap at 65536, their time at 64000, wheel turns at 2^32, their time at
        // 32000: 2 turns in 1 s, 3 wheel turns of 2.11 m in 0.75 s
        s.btPowerSensor.onData("pwr,200,0,0,4294967295,31450,65535,63500".split(","));
        // Crank 65535 to 1 counts as 1 + 65536 - 65535 = 2 turns, and time 63500 to 500 as 500 +
        // 64000 - 63500 = 1000 units. Wheel 4294967295 to 2 counts as 3 turns, and 31450 to 200 as
        // 200 + 32000 - 31450 = 750 units.
        s.btPowerSensor.onData("pwr,210,0,0,2,200,1,500".split(","));
        // 2 turns in 1 s is 120 per minute. 3 wheel turns of 2.11 m give 6.33 m, and 6.33 m in
        // 0.75 s gives 8.44 m/s.
        assertEquals(120, s.cadence, 0.01);
        assertEquals(6.33, s.currentDistance, 0.01);
        assertEquals(8.44, s.currentSpeed, 0.01);
        // readings drop to 0 after 3 s; after sensorTimeout an alert a tick, with 0 none
        s.lastPowerTime = s.nowMs() - 4000;
        s.lastHrTime = s.nowMs() - 31000;
        // invokeTick(0) runs one tick of the service's countdown timer at once.
        shadowOf(s.timer).invokeTick(0);
        assertEquals(0, s.power, 0);
        s.sensorTimeout = 0;
        shadowOf(s.timer).invokeTick(0);
        // A count of exactly one shows that the first tick alerted and the second, with the
        // timeout at 0, did not.
        assertEquals(1, Collections.frequency(sent("STRACKS_UPDATE_DEVICE_MESSAGE", "detail"), "TIMEOUT 30 sec"));
    }

    @Test
    public void batteryNetworkAndWaypoints() throws Exception {
        File dir = new File(app.getFilesDir(), "WayPoints");
        dir.mkdirs();
        // The constructor takes longitude before latitude: 48.1 is read back below as the
        // latitude.
        new Waypoint("Home", "", "", 11.5, 48.1, 500).write(new File(dir, "Home.wpt"));
        DataService s = start(cmd("logout", ""));
        // Level 45 of scale 100 is the 0.45 checked below.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network is marked as wifi, then the connectivity broadcast makes the service
        // check the network again.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(0.45, s.batteryLevel, 0.001);
        assertTrue(s.networkAvailable);
        // only changes are told
        assertEquals("[available mobile, available wifi, unavailable mobile]", sent("STRACKS_UPDATE_DEVICE_MESSAGE", "state", "detail").toString());
        // The test polls for the home waypoint instead of expecting it at once.
        waitFor(() -> s.homeWaypoint != null);
        assertEquals(48.1, s.homeWaypoint.getLatitude(), 1e-6);
    }

    @Test
    public void eachKilometreIsSpokenLouderThenTheVolumeReturns() throws Exception {
        prefs().putBoolean("speech", true).commit();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The music volume starts at 3, so the test can see it raised and then restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        DataService s = start(cmd("track_start", "ride"));
        s.onStartCommand(at(48), 0, 0);
        // 0.01 degrees of latitude is about 1.1 km, so the second fix passes the first kilometre.
        s.onStartCommand(at(48.01), 0, 0);
        idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine is ready only once the test calls onInit with 0, SUCCESS. The next
        // main-looper task must then have raised the volume to 15.
        tts.getOnInitListener().onInit(0);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // an error is logged with the voices
        ShadowTextToSpeech.addVoice(new Voice("de-de-x-nfh", Locale.GERMANY, 400, 200, false, null));
        // An error for the first utterance with code -6 must be logged together with the installed
        // voice names. After idle the volume must be back at 3.
        tts.getUtteranceProgressListener().onError("tts_text1_id", -6);
        assertTrue(log().matches("(?s).*TEXTOSPEECH ERROR: id = tts_text1_id code = -6.*de-de-x-nfh.*"));
        idle();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Both texts were queued: the kilometre and a time.
        assertEquals("[1 km, 0:00]", tts.getSpokenTextList().toString());
    }

    @Test
    public void liveTrackingSendsStartDataAndStop() throws Exception {
        TrackingServer server = new TrackingServer(0);
        prefs().putString("user", "anna").putBoolean("live_tracking", true).putString("server_host", "127.0.0.1")
                .putInt("tracking_port", server.getPort()).commit();
        DataService s = start(cmd("track_start", "ride"));
        // The test waits for trackingStarted before sending fixes.
        waitFor(() -> s.trackingStarted);
        // one data message in 10 s
        s.onStartCommand(at(48), 0, 0);
        s.onStartCommand(at(48.001), 0, 0);
        // The test expects a start line and one data line, then a stop line after track_stop, each
        // waited for for up to 5 s.
        assertTrue(server.await(2, 5000));
        run(s, "track_stop", null);
        assertTrue(server.await(3, 5000));
        assertEquals("ride 0.00 start anna", server.lines.get(0));
        // The data line carries the first fix. Its 18.0 is the fix's 5 m/s times 3.6, in km/h.
        assertTrue(server.lines.get(1).matches("data anna ride \\d+ 48.000000 11.000000 0 18.0 -1"));
        assertEquals("stop anna ride", server.lines.get(2));
        server.close();
    }

    @Test
    public void replayedTrackReachesTheAppAsLocations() throws Exception {
        File track = new File(app.getFilesDir(), "ride.gps");
        // Three fixes, at times 1000, 2000 and 60000.
        Files.write(track.toPath(), "1000 48.0 11.0 500\n2000 48.0001 11.0 501\n60000 48.0002 11.0 502\n".getBytes());
        // as the replay dialog sends it: from 1 s on, ten times the pace, the long pause skipped
        Intent play = new Intent(app, GpsService.class).putExtra("cmd", "play").putExtra("file", track.getPath())
                .putExtra("speed", 10f).putExtra("start", 1).putExtra("accuracy", 3f).putExtra("skip", true);
        // Expects DataService to receive only the second and third fixes as trackpoints, each with
        // the 3 m accuracy given in the intent.
        GpsService g = Robolectric.buildService(GpsService.class, play).create().startCommand(0, 1).get();
        // GpsService stops itself once the replay is done. The replay also starts DataService,
        // whose two start intents are then handed over here.
        waitFor(() -> shadowOf(g).isStoppedBySelf());
        DataService s = start(started());
        s.onStartCommand(started(), 0, 2);
        // No further service start is pending.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(sent("STRACKS_UPDATE_TRACKPOINT", "location").toString().matches(
                "\\[Location.gps 48.000100,11.000000 hAcc=3.0 .*, Location.gps 48.000200,11.000000 hAcc=3.0 .*"));
    }

    /**
     * The user name must be stored before ProviderService is created. Only create runs, with no
     * start command.
     */
    ProviderService watch() {
        prefs().putString("user", "anna").commit();
        return Robolectric.buildService(ProviderService.class).create().get();
    }

    int color() {
        // Reads the colour of the notification posted under id 9661.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9661).color;
    }

    @Test
    public void watchStartsARideSeesItAndExits() throws Exception {
        ProviderService p = watch();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // With background location granted, START gets no reply and starts DataService.
        assertEquals(0, p.playWatch("START", 300).size());
        DataService d = start(started());
        idle();
        // playWatch returns the replies to one message within the time limit. The GET reply is
        // HTML showing the track name in #ee4050.
        assertTrue(p.playWatch("GET 0", 1000).get(0).matches(".*#ee4050;'>" + d.trackName + "<.*00<span.*>0</td>.*"));
        // a course in the app: the last fix 1.1 km off it
        Files.write(new File(app.getFilesDir(), "current_course.trk").toPath(), "0 48.0 11.0 500\n0 48.01 11.0 520\n".getBytes());
        // before the first fix: no distance to it
        d.refreshStats();
        // Only the latest provider broadcast counts here. Both course extras are missing, so they
        // read null null.
        List<String> crs = sent("STRACKS_UPDATE_PROVIDER", "crs_closest_dst", "crs_on_track");
        assertEquals("null null", crs.get(crs.size() - 1));
        // 48.02 lies 0.01 degrees, about 1112 m, north of the course's end at 48.01, which is the
        // distance the reply must show.
        d.onStartCommand(at(48.02), 0, 2);
        d.refreshStats();
        idle();
        assertTrue(p.playWatch("GET 2", 1000).get(0).matches(".*#aa0000.*Distance to Course.*>1112</td>.*"));
        p.playWatch("EXIT", 300);
        // EXIT is passed on to DataService as an exit command.
        assertEquals("exit", started().getStringExtra("cmd"));
    }

    @Test
    public void watchMessageRulesAndSteps() throws Exception {
        ProviderService p = watch();
        // The reply joins the stored user, the device model and a trailing 3 with colons.
        assertEquals("[Provider:anna:" + Build.MODEL + ":3]", p.playWatch("GET PROVIDER", 1000).toString());
        // screen off: polls go unanswered and the notification is red
        p.playWatch("SCREEN OFF", 100);
        assertEquals(0, p.playWatch("GET 1", 300).size());
        assertEquals(0xffa00000, color());
        p.playWatch("SCREEN ON", 100);
        // Turning the screen back on turns the notification green, 0xFF00A000.
        assertEquals(0xFF00A000, color());
        // START without background location: five polls show the notice, the phone a notification
        p.playWatch("START", 300);
        // Without the permission, START posts a notification under id 9662 and starts no service.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9662));
        for (int i = 0; i < 5; i++) assertTrue(p.playWatch("GET 1", 1000).get(0).contains("Missing Permmission"));
        // After the five notices, the reply falls back to the sensor state.
        assertTrue(p.playWatch("GET 1", 1000).get(0).contains("No ANT+ Sensor"));
        assertNull(shadowOf(app).peekNextStartedService());
        p.playWatch("HELLO", 100);
        idle();
        // An unknown message shows as a toast once the looper runs.
        assertEquals("unknown cmd: HELLO", ShadowToast.getTextOfLatestToast());
        // a vibration as the ascent passes each 100 m and the distance each km
        Intent ride = new Intent("STRACKS_UPDATE_PROVIDER").putExtra("hrt", 72).putExtra("hrtmax", 90);
        app.sendBroadcast(ride.putExtra("asc", 250.0).putExtra("dist", 2500.0));
        idle();
        List<String> replies = p.playWatch("GET 1", 1000);
        // Sorting fixes the order of the three replies: the status reply first, then the two
        // vibrate lines, the shorter pattern first.
        Collections.sort(replies);
        assertTrue(replies.get(0).matches(".*>72</td>.*>90</td>.*"));
        assertEquals("[vibrate 150 100 150, vibrate 150 100 150 100 150]", replies.subList(1, 3).toString());
        app.sendBroadcast(ride.putExtra("asc", 301.0).putExtra("dist", 2999.0));
        idle();
        // From 250 to 301 m the ascent passes 300, while the distance from 2500 to 2999 m passes
        // no kilometre. So only the two-pulse pattern, the one for the ascent, follows.
        assertEquals("vibrate 150 100 150", p.playWatch("GET 1", 1000).get(0));
    }
}
