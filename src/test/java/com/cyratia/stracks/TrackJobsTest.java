/*
 * Drives the recording path end to end under Robolectric. Fixes simulated on the location manager,
 * or handed in as service intents, reach DataService, and what it sends back updates the
 * activity's distance, ascent, fields, progress line and current track file. The tests start
 * recording from a watch notification, restore a saved track and course on start, replay a track
 * file through GpsService into a running recording, and call TrackLogger directly. The helpers
 * service and fix build a started DataService and a GPS fix with fixed longitude and speed. Most
 * checks come after an idle of the main looper, so queued work has run first.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cyratia.service.DataService;
import com.cyratia.service.GpsService;
import com.cyratia.service.ProviderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds DataService with the intent the activity started, creates it and delivers that intent
     * once through onStartCommand with flags 0 and start id 1; later commands in the tests pass
     * higher ids.
     */
    static DataService service(Intent intent) {
        return Robolectric.buildService(DataService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * The millisecond time also serves as elapsed-realtime nanos (× 1,000,000), so both clocks
     * agree. Longitude stays 8.0 so only latitude moves, and each 0.001° of latitude is about
     * 111.2 m; speed 5 m/s reads as 18 km/h.
     */
    static Location fix(long time, double lat, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1000000L);
        l.setLatitude(lat);
        l.setLongitude(8.0);
        l.setAltitude(alt);
        l.setSpeed(5f);
        return l;
    }

    @Test
    public void serviceFixesGrowTheRecordedTrack() throws Exception {
        sTracksActivity a = start();
        // a start with nothing to act on goes on to its end
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertTrue(read(a.logFile).contains("ACTIVITY START finished"));
        // Clearing the started services leaves only the intent sent by the Start click for
        // getNextStartedService.
        shadowOf(app).clearStartedServices();
        a.button1.performClick();
        DataService s = service(shadowOf(app).getNextStartedService());
        // The first fix lies 20 s in the past, so the repeat made after a second of idling brings
        // elapsed time to at least 20000 ms.
        long t = System.currentTimeMillis() - 20000;
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateLocation(fix(t, 47.0, 400));
        shadowOf(gps).simulateLocation(fix(t + 10000, 47.001, 410));
        ShadowLooper.idleMainLooper();
        // The fixes are 0.001° of latitude apart, giving 111.2 m, and climb from 400 to 410 m,
        // giving 10 m of ascent.
        assertEquals(111.2, a.distance, 0.1);
        assertEquals(10.0, a.ascent, 1e-9);
        assertEquals("Distance\n0.11 km", a.dataFields[0][1].getText().toString());
        // The grade is ascent over distance: 10 / 111.2 = 0.0899, shown as 9.0 %.
        assertEquals("9.0 %", a.fieldValue(8));
        assertEquals("0:00:10 h          111 m            10 m", a.progressText.getText().toString());
        // the fix's own speed, as no wheel sensor sends one
        assertEquals(18.0, a.speed * 3.6, 1e-4);
        // The file's second line is the second fix: time, latitude and longitude to six places,
        // altitude, speed to two places and the grade, followed by the empty sensor readings.
        assertEquals(t + 10000 + " 47.001000 8.000000 410.0 5.00 9.0 0 0 0 0 -100", Files.readAllLines(a.currentTrackFile.toPath()).get(1));
        a.zoomFitButton.performClick();
        // Fitting to the track centres the map on the midpoint of 47.0 and 47.001.
        assertCentre(a.mapView, 47.0005, 8.0);
        // a second without a fix repeats the last one at the present time
        idle(1000);
        assertTrue(a.elapsedTime >= 20000);
        // The repeat adds a third line, and distance stays at 111.2 m because the repeat has the
        // last fix's position.
        assertEquals(3, Files.readAllLines(a.currentTrackFile.toPath()).size());
        assertEquals(111.2, a.distance, 0.1);
        // device news and the service's end
        s.onStartCommand(new Intent().putExtra("cmd", "ant_update"), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("ant_temperature stopped", a.statusMessage);
        // the service is still listed as running when its stop arrives
        serviceRunning();
        s.onStartCommand(new Intent().putExtra("cmd", "exit"), 0, 3);
        ShadowLooper.idleMainLooper();
        // The exit command ends recording in the activity, and button1 goes back to its Start
        // label.
        assertFalse(a.isRecording);
        assertEquals("Start", a.button1.getText().toString());
        // the service's ride time
        assertTrue(a.rideTime > 0);
    }

    @Test
    public void watchNotificationAsksForThePermissionThenStartRecordsInTheApp() throws Exception {
        // The service is only created, not started, so playWatch is called directly. The first
        // START, made before the background-location permission is granted, leaves notification
        // 9662, whose first action carries the intent that opens the activity.
        ProviderService watch = Robolectric.buildService(ProviderService.class).create().get();
        watch.playWatch("START", 300);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The action's PendingIntent is unwrapped through its shadow to get the saved Intent,
        // which then launches the activity as tapping the action would.
        Intent intent = shadowOf(shadowOf(nm).getNotification(9662).actions[0].actionIntent).getSavedIntent();
        sTracksActivity a = Robolectric.buildActivity(sTracksActivity.class, intent).setup().get();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Once the permission is granted, the same watch command starts recording; await polls
        // until the activity reports it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app).clearStartedServices();
        watch.playWatch("START", 300);
        await(() -> a.isRecording);
        assertEquals("Stop", a.button1.getText().toString());
        // the name the watch gave the service's ride
        assertEquals(shadowOf(app).getNextStartedService().getStringExtra("param1"), a.trackName);
    }

    @Test
    public void startRestoresTheTrackAndCourse() throws Exception {
        // These are the files a start restores: current_track.gps under gps, and
        // current_course.trk in the files dir itself.
        File dir = app.getFilesDir(), track = new File(dir, "gps/current_track.gps"), course = new File(dir, "current_course.trk");
        track.getParentFile().mkdirs();
        // The three fixes are 0.001° apart, giving 222 m over 20 s. The altitudes 400, 410 and 405
        // give 10 m of ascent, since only the rise counts. The third line has only time and
        // position.
        Files.write(track.toPath(), "1000 47.0 8.0 400 5 0 0 120 200 80 20\n11000 47.001 8.0 410 5 9 0 140 0 90 20\n21000 47.002 8.0 405\n".getBytes());
        // The first course leg runs 0.0015° north, 166.8 m. The second runs 0.0005° north and
        // 0.002° east, about 55.6 m by 154.5 m at 46° latitude, so about 164 m. The course is
        // about 0.33 km in all.
        Files.write(course.toPath(), "0 46.0 9.0 500\n0 46.0015 9.0 500\n0 46.002 9.002 500\n".getBytes());
        sTracksActivity a = start();
        // The restore shows a dialog whose view mentions current_track, and the test waits for it
        // to close by itself.
        Dialog info = ShadowDialog.getShownDialogs().stream().filter(d -> find(d.getWindow().getDecorView(), "current_track") != null).findFirst().get();
        await(() -> !info.isShowing());
        assertEquals(View.GONE, a.overlayPanel.getVisibility());
        assertEquals(100, a.progressView.getProgress());
        // The field string checked next comes from the same lines. 130 bpm is the mean of 120 and
        // 140, and 85 rpm is the mean of 80 and 90. 5 m is the drop from 410 to 405 m, and -0.5
        // m/s is that drop over the last 10 s. The second course point lies nearest the last fix,
        // which leaves its last leg of about 0.16 km.
        assertEquals("0:00:20 h          222 m            10 m", a.progressText.getText().toString());
        // its lines count as live ones; the course's length and what is left from the nearest point; no home yet
        assertEquals("140 bpm 200 W 5 m 130 bpm 200 W 85 rpm 120 bpm -0.5 m/s 0.33 km 0.16 km --", java.util.stream.IntStream.of(11, 14, 7, 10, 13, 16, 31, 37, 35, 36, 34)
                .mapToObj(a::fieldValue).collect(java.util.stream.Collectors.joining(" ")));
        // the charts show it
        android.graphics.Canvas c = new android.graphics.Canvas();
        // Drawing the elevation chart onto a bare Canvas records its paths in the shadow, so a
        // count above zero shows that the restored points were drawn.
        a.elevationChart.draw(c);
        assertTrue(shadowOf(c).getPathPaintHistoryCount() > 0);
        // Page 3 is the map page. The map is not auto-centred and sits on the track's middle
        // latitude, 47.001.
        assertEquals(3, a.pageIndex(a.pager.getCurrentItem()));
        assertFalse(a.autoCenter);
        assertCentre(a.mapView, 47.001, 8.0);
        // Restoring a current track resumes recording, so the button offers Stop.
        assertTrue(a.isRecording);
        assertEquals("Stop", a.button1.getText().toString());

        // loaded anew, without fixes: the old track is gone and the course is what shows
        File empty = new File(dir, "Tracks/empty.gps");
        // An empty file under Tracks gives a restore with no fixes.
        empty.createNewFile();
        a.restoreTrack(empty, course, false);
        // The sleep gives background work time to run. The main looper is then run one task at a
        // time until the latest dialog has closed.
        Thread.sleep(3000);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (ShadowDialog.getLatestDialog().isShowing()) main.runOneTask();
        // With no fixes the distance is zero, and the map fits the course: the midpoint of
        // 46.0–46.002 and 9.0–9.002.
        assertEquals(0.0, a.distance, 0.0);
        assertCentre(a.mapView, 46.001, 9.001);
        // the bounds are set again after WorkTask's pause
        a.mapView.setCenter(0, 0);
        main.idle();
        assertCentre(a.mapView, 46.001, 9.001);
    }

    @Test
    public void replayDialogPlaysATrackIntoTheRecording() throws Exception {
        File ride = new File(app.getFilesDir(), "Tracks/ride.gps");
        sTracksActivity a = start();
        // the course button's pick is drawn and fitted
        Files.write(new File(app.getFilesDir(), "Courses/c.trk").toPath(), "0 46.0 9.0 500\n0 46.002 9.002 500\n".getBytes());
        a.courseMenuButton.performClick();
        list().performItemClick(null, 0, 0);
        assertCentre(a.mapView, 46.001, 9.001);
        // Three fixes, 1 s and 0.001° of latitude apart.
        Files.write(ride.toPath(), "1000 47.0 8.0 400\n2000 47.001 8.0 410\n3000 47.002 8.0 405\n".getBytes());
        shadowOf(app).clearStartedServices();
        // Start is clicked and its DataService built before the replay, so s is there to take the
        // fixes GpsService passes on.
        a.button1.performClick();
        DataService s = service(shadowOf(app).getNextStartedService());
        // A long click opens the replay list instead. Item 0 is the ride, and the dialog's first
        // edit field takes the speed 10.
        a.courseMenuButton.performLongClick();
        list().performItemClick(null, 0, 0);
        all(dialog(), EditText.class).get(0).setText("10");
        click("OK");
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(GpsService.class.getName(), play.getComponent().getClassName());
        // Each getter default differs from the expected value (speed 0, accuracy 0, start -1, skip
        // true), so a missing extra makes the string differ.
        assertEquals("play " + ride + " 10.0 5.0 0 false", play.getStringExtra("cmd") + " " + play.getStringExtra("file") + " "
                + play.getFloatExtra("speed", 0) + " " + play.getFloatExtra("accuracy", 0) + " " + play.getIntExtra("start", -1)
                + " " + play.getBooleanExtra("skip", true));
        // GpsService runs with that intent until it stops itself. Every intent it started
        // meanwhile is then handed, in order, to DataService s with start id 2.
        GpsService g = Robolectric.buildService(GpsService.class, play).create().startCommand(0, 1).get();
        await(() -> shadowOf(g).isStoppedBySelf());
        for (Intent fix; (fix = shadowOf(app).getNextStartedService()) != null; ) s.onStartCommand(fix, 0, 2);
        ShadowLooper.idleMainLooper();
        // Two legs of 0.001° give 222.4 m, and the file holds the three fixes.
        assertEquals(222.4, a.distance, 0.1);
        assertEquals(3, Files.readAllLines(a.currentTrackFile.toPath()).size());
    }

    @Test
    public void loggerRules() throws Exception {
        sTracksActivity a = start();
        Files.write(a.currentTrackFile.toPath(), new byte[2048]);
        // TrackLogger writes to the activity's own file and progress views, so its updates appear
        // in the activity's fields.
        TrackLogger logger = new TrackLogger(a, a.currentTrackFile, a.progressView, a.progressText);
        // no readings: heart rate 0 and temperature -100 keep the "no reading" values
        logger.logLocation(fix(1000, 47.0, 1000), 5, 0, 0, 0, 0, 0, -100);
        // pressure from altitude (barometric formula): 1013.25 hPa at sea level, 898.76 hPa at 1000 m
        assertEquals(898.76, a.pressure, 0.01);
        assertEquals(0, a.minHeartRate);
        assertEquals(-100f, a.minTemperature, 0f);
        assertEquals(-100f, a.maxTemperature, 0f);
        // 0.005° north gives 556 m, and 1000 to 1010 m gives 10 m of ascent.
        logger.logLocation(fix(2000, 47.005, 1010), 5, 0, 0, 140, 200, 80, 20);
        ShadowLooper.idleMainLooper();
        // under 1000 m the distance shows in metres
        assertEquals("0:00:01 h          556 m            10 m", a.progressText.getText().toString());
        // the bar shows the file's KiB
        assertEquals(2, a.progressView.getProgress());
        // 0.015° more gives 1668 m, 2224 m in all, shown as 2 km. The drop back to 1000 m adds no
        // ascent, so 10 m stays. A power of 0 leaves power at 200. -5 becomes the lowest
        // temperature while 20 stays the highest, and 120 becomes the lowest heart rate.
        logger.logLocation(fix(3000, 47.02, 1000), 5, 0, 0, 120, 0, 0, -5);
        ShadowLooper.idleMainLooper();
        // from 1000 m in whole km
        assertEquals("0:00:02 h            2 km            10 m", a.progressText.getText().toString());
        assertEquals(140, a.maxHeartRate);
        assertEquals(120, a.minHeartRate);
        assertEquals(200, a.power);
        assertEquals(200, a.maxPower);
        assertEquals(80, a.maxCadence);
        assertEquals(-5f, a.temperature, 0f);
        assertEquals(-5f, a.minTemperature, 0f);
        assertEquals(20f, a.maxTemperature, 0f);
        // a tick repeats the last fix only at a newer time, without speed, with the last readings
        logger.onTick(2, 2500);
        // A tick at 2500 is older than the last fix at 3000, so nothing repeats and elapsed time
        // stays 3000 − 1000 = 2000.
        assertEquals(2000, a.elapsedTime);
        // A tick at 5000 repeats the fix, so elapsed becomes 5000 − 1000 = 4000. Speed is 0, heart
        // rate keeps the last reading of 120, and distance stays at 2224 m.
        logger.onTick(4, 5000);
        assertEquals(4000, a.elapsedTime);
        assertEquals(0.0, a.speed, 0.0);
        assertEquals(120, a.heartRate);
        assertEquals(2224, a.distance, 1);
    }
}
