/*
 * Checks what the main activity sets up and how it reacts, under Robolectric. On start it covers
 * the folder tree, the card root, the log, the broadcast receiver, sizes derived from screen
 * height, the pager and the service connect command. Other tests cover the rules for reading a
 * saved layout across versions, compass and GNSS handling, StrictMode logging, teardown on
 * destroy, and the buttons. Most tests get the activity from start() and read preferences through
 * prefs(). CardActivity replaces the external files dirs so that a removable card can be found.
 * Sensors are added to the shadow SensorManager before the activity starts.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.strictmode.DiskReadViolation;
import android.os.strictmode.LeakedClosableViolation;

import com.cyratia.service.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class sTracksActivityTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** A device with a removable card, which Robolectric does not offer. */
    public static class CardActivity extends sTracksActivity {
        @Override
        public File[] getExternalFilesDirs(String type) {
            // The card path sits beside the app's data dir and ends in the package's Android/data
            // files dir, like a real volume, so the activity can cut its root before /Android/.
            File card = new File(getFilesDir().getParentFile(), "sdcard1/Android/data/com.cyratia.stracks/files");
            card.mkdirs();
            // A null entry is what Android returns for a volume that is not available; the card at
            // index 2 must still be found past it.
            return new File[] { getExternalFilesDir(type), null, card };
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void startBuildsFoldersLogReceiversPagesAndStartsTheService() throws Exception {
        // The qualifier sets the 640 dp height that the size arithmetic below depends on.
        sTracksActivity a = start(CardActivity.class);
        // Each folder must exist as a directory after start, nested ones such as Tracks/Trash
        // included.
        for (String dir : new String[] { "Tracks/Trash", "Tracks/Server", "Courses/Trash", "Courses/Server",
                "WayPoints", "maps", "log", "gps", "srtm3", "Fotos", "tmp", "export" })
            assertTrue(dir, new File(a.getFilesDir(), dir).isDirectory());
        // the first files dir besides the primary one is the card; its root ends before "/Android/"
        File card = new File(a.getFilesDir().getParentFile(), "sdcard1");
        assertEquals(card.getPath(), a.externalSdRoot.getPath());
        // The maps folder is also created on the card.
        assertTrue(new File(card, "Android/data/com.cyratia.stracks/files/maps").isDirectory());
        String log = read(a.logFile);
        for (String line : new String[] { "ACTIVITY INIT", "FOLDER INIT", "com.cyratia.stracks", "MODEL", "load layout" })
            assertTrue(line, log.contains(line));
        // One registered wrapper must hold the activity's own trackReceiver with a filter carrying
        // STRACKS_UPDATE_TRACKPOINT.
        boolean trackReceiver = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            trackReceiver |= w.broadcastReceiver == a.trackReceiver && w.intentFilter.hasAction("STRACKS_UPDATE_TRACKPOINT");
        assertTrue(trackReceiver);
        // 640 dp: title 640 / 17 = 37, buttons 640 / 9 = 71 capped at 70 with text 70 / 2.5 = 28
        assertEquals(37, a.titleHeight);
        assertEquals(70, a.buttonHeight);
        assertEquals(28, a.buttonTextSize);
        // All nine page views exist, but only pages 0, 3, 4, 5 and 8 show by default, and the
        // pager starts on page 0.
        for (int i = 0; i < 9; i++) assertNotNull(a.pageViews[i]);
        assertArrayEquals(new int[] { 0, 3, 4, 5, 8 }, a.pages);
        assertEquals(0, a.pageIndex(a.pager.getCurrentItem()));
        // The first page's field count, 8, is written to preferences on start.
        assertEquals(8, prefs().getInt("data_fields_0", 0));
        // The first service started is DataService, with cmd connect.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DataService.class.getName(), service.getComponent().getClassName());
        assertEquals("connect", service.getStringExtra("cmd"));
        assertEquals(12, a.mainMenu.getItemCount());
    }

    @Test
    public void smallScreenKeepsTheFloors() {
        sTracksActivity a = start();
        // below 35 dp the title is 35; a text size below 23 is 23
        assertTrue(a.displayHeightDp < 595);
        assertEquals(35, a.titleHeight);
        assertEquals(23, a.buttonTextSize);
    }

    @Test
    public void savedLayoutFollowsTheVersionRules() {
        // Version 1600 is below all three thresholds, so every migration rule applies to this
        // saved layout.
        prefs().edit().putInt("version_code", 1600).putInt("data_fields_0", 3).putInt("field-0-0", 28)
                .putInt("button_action_0", 5).putBoolean("view_visible_1", true).commit();
        sTracksActivity a = start();
        // an update from below 1670 keeps the field counts, below 1690 the button actions, below
        // 1793 slot 10 becomes 12; field ids are read, and -1 keeps the default
        assertEquals(8, a.dataFieldCount[0]);
        assertEquals(28, a.dataFieldIds[0][0]);
        assertEquals(1, a.dataFieldIds[0][1]);
        assertEquals(0, a.buttonActions[0]);
        assertEquals(12, a.buttonActions[10]);
        assertTrue(a.pageVisible[1]);
        // the saved layout is now current: everything is read, actions only below 17
        prefs().edit().putInt("data_fields_0", 3).putInt("button_action_0", 5).putInt("button_action_1", 17).commit();
        // The first start made the saved layout current, so this start reads everything. Action 17
        // is not below 17, so slot 1 keeps its default 12.
        a = start();
        assertEquals(3, a.dataFieldCount[0]);
        assertEquals(5, a.buttonActions[0]);
        assertEquals(12, a.buttonActions[1]);
    }

    @Test
    public void pagesWrapAroundWithMoreThanTwo() {
        sTracksActivity a = start();
        // With five visible pages the adapter reports 500 items, so swiping wraps. One item back
        // from the start shows the last page, 8, and five items on from the start lands on page 0
        // again.
        assertEquals(500, a.pager.getAdapter().getCount());
        int item = a.pager.getCurrentItem();
        a.pager.setCurrentItem(item - 1, false);
        assertEquals(8, a.pageIndex(a.pager.getCurrentItem()));
        a.pager.setCurrentItem(item + 5, false);
        assertEquals(0, a.pageIndex(a.pager.getCurrentItem()));
        Arrays.fill(a.pageVisible, false);
        a.pageVisible[0] = a.pageVisible[3] = true;
        // With only pages 0 and 3 visible, updateLayout and then resetPages leave a plain two-item
        // adapter, with item 1 being page 3.
        a.updateLayout();
        a.resetPages();
        assertEquals(2, a.pager.getAdapter().getCount());
        a.pager.setCurrentItem(1, false);
        assertEquals(3, a.pageIndex(a.pager.getCurrentItem()));
        // the map page has its own buttons
        assertEquals("Zoom Out", a.button2.getText().toString());
        // a drag that reaches the map's edge turns the page
        MainMapTest.touch(a.mapView, 0, 50, 50);
        // The drag starts at x 50 and moves to the last pixel column. The pager then shows item 0.
        MainMapTest.touch(a.mapView, 2, a.mapView.getWidth() - 1, 50);
        assertEquals(0, a.pager.getCurrentItem());
    }

    @Test
    public void compassTurnsHeadingAndMainView() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        sTracksActivity a = start();
        // With rotation mode 2 the main view turns with the heading. The orientation sensor's
        // first value, 90°, is taken as that heading.
        a.rotationMode = 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90f, 0f, 0f }).build());
        assertEquals(90f, a.heading, 0.01f);
        assertEquals(90f, a.mainView.getRotation(), 0.01f);
    }

    @Test
    public void accelerometerAndMagneticFieldGiveHeadingAndGnssFillsSatellites() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        // A light sensor is added so that lightListener gets registered; the check after destroy
        // depends on it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // The controller is kept so the lifecycle can be ended at the end of the test.
        ActivityController<sTracksActivity> c = Robolectric.buildActivity(sTracksActivity.class).setup();
        sTracksActivity a = c.get();
        // Gravity along +z means the device lies flat, face up.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] { 0f, 0f, 9.81f }).build());
        // north along the device's x axis: its top points west
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 20f, 0f, -40f }).build());
        assertEquals(270f, a.heading, 1f);

        // Id 28 in page 0's first slot makes that field show the satellite count.
        a.dataFieldIds[0][0] = 28;
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Satellite 5 has a C/N0 of 30 dB-Hz, 40° elevation and 120° azimuth, and is used in the
        // fix. Satellite 7 has 1 dB-Hz and is not used.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30f, 40f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 1f, 0f, 0f, false, false, false, false, 0f, false, 0f).build();
        shadowOf(locations).simulateGnssStatus(status);
        ShadowLooper.idleMainLooper();
        // the weak satellite is left out; the Satellites field shows the count
        assertEquals("Satellites\n1 / 1", a.dataFields[0][0].getText().toString());
        // Only the kept satellite fills slot 0 of the id and azimuth arrays.
        assertEquals(5, a.satId[0]);
        assertEquals(120f, a.satAzimuth[0], 0.01f);

        // a dev build logs StrictMode violations and rethrows all but the listed kinds
        StrictModeViolationListener strict = new StrictModeViolationListener(a);
        // A leaked closable is only logged, by its class name.
        strict.onVmViolation(new LeakedClosableViolation("leak"));
        assertTrue(read(a.logFile).contains("android.os.strictmode.LeakedClosableViolation"));
        try {
            // A disk read comes back wrapped in a RuntimeException. Reaching the next line would
            // mean it was swallowed.
            strict.onVmViolation(new DiskReadViolation());
            throw new AssertionError("not rethrown");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof DiskReadViolation);
        }

        // once destroyed, the activity is no longer called: light sensor, satellites, service news
        c.pause().stop().destroy();
        // After destroy, the light listener is unregistered.
        assertFalse(shadowOf(sensors).hasListener(a.lightListener));
        // satellitesUsed is cleared first, so a status still reaching the activity would show up
        // as a count above zero.
        a.satellitesUsed = 0;
        shadowOf(locations).simulateGnssStatus(status);
        ShadowLooper.idleMainLooper();
        assertEquals(0, a.satellitesUsed);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == a.trackReceiver));
    }

    @Test
    public void buttonsMapButtonsTitleAndDeviceButton() {
        sTracksActivity a = start();
        shadowOf(app).clearStartedServices();
        // button1 toggles. The first click sends track_start and relabels the button Stop; the
        // second sends track_stop and relabels it Start.
        a.button1.performClick();
        assertEquals("track_start", shadowOf(app).getNextStartedService().getStringExtra("cmd"));
        assertEquals("Stop", a.button1.getText().toString());
        a.button1.performClick();
        assertEquals("track_stop", shadowOf(app).getNextStartedService().getStringExtra("cmd"));
        assertEquals("Start", a.button1.getText().toString());
        // button3 moves the pager to page 3, where each zoom button changes the map zoom by one
        // step.
        a.button3.performClick();
        assertEquals(3, a.pageIndex(a.pager.getCurrentItem()));
        int zoom = a.mapView.getZoom();
        a.zoomInButton.performClick();
        assertEquals(zoom + 1, a.mapView.getZoom());
        a.zoomOutButton.performClick();
        assertEquals(zoom, a.mapView.getZoom());
        // The lock button turns auto-centring off, and the mode button switches the map to night
        // mode.
        a.lockButton.performClick();
        assertFalse(a.autoCenter);
        a.modeButton.performClick();
        assertTrue(a.mapView.isNightMode());
        // a long click chooses the button's action, here Compass (11), kept in the saved layout
        a.button2.performLongClick();
        list().performItemClick(null, 11, 11);
        assertEquals("Compass", a.button2.getText().toString());
        assertEquals(11, prefs().getInt("button_action_7", -1));
        // With no device connected, the device button only shows a toast.
        a.deviceButton.performClick();
        assertEquals("No device", ShadowToast.getTextOfLatestToast());
        // A long click on the title shows the app name and versionName in a toast.
        a.titleView.performLongClick();
        assertEquals("sTracks " + a.versionName, ShadowToast.getTextOfLatestToast());
    }
}
