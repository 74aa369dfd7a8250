/*
 * Exercises the settings and editing dialogs of the main activity through their views. Each test
 * starts the activity, opens a dialog from a button, the main menu or a list entry, sets fields,
 * and checks what reaches preferences, activity fields, service commands or files. setting()
 * reaches a Settings entry by first binding button 3 to the Settings action, so every call goes
 * that whole way again. Background jobs are waited for with await, timed ones by advancing the
 * main looper.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.hardware.*;
import android.view.*;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** Entry n of the Settings list, which button 3 opens once its action is Settings (14). */
    static Dialog setting(sTracksActivity a, int n) {
        // A long click opens button 3's action list, where item 14 binds Settings; the plain click
        // then opens the Settings list itself.
        a.button3.performLongClick();
        list().performItemClick(null, 14, 14);
        a.button3.performClick();
        list().performItemClick(null, n, n);
        return dialog();
    }

    @Test
    public void serverChoiceSettingsListAndChoiceHandlers() {
        sTracksActivity a = start();
        Dialog d = setting(a, 0);
        // radio ids: hosts from 1000, map from 2000, route and SRTM from 3000
        int[] ids = { 1000, 2000, 3000, 3000 };
        for (int i = 0; i < 4; i++) assertEquals(ids[i], all(d, RadioButton.class).get(i).getId());
        // With both fields blank, OK stores the first of SERVER_NAMES as host and sets an SRTM
        // server preference.
        a.serverName = a.srtmServer = "";
        click(d, "OK");
        assertEquals(sTracksRoot.SERVER_NAMES[0] + " xs:", a.serverName + " " + prefs().getString("srtm_server", null));
        // the list marks the entry opened last; closed and cancelled dialogs are cleared
        setting(a, 0).cancel();
        // Idling lets the cancel handling clear both dialog fields.
        ShadowLooper.idleMainLooper();
        assertNull(a.pendingDialog);
        assertNull(a.activeDialog);
        a.button3.performClick();
        ListView list = list();
        for (int i = 0; i < 2; i++)
            assertEquals(i == 0, ((TextView) list.getAdapter().getView(i, null, list)).getCurrentTextColor() == 0xffc00000);
        click("Cancel");
        assertFalse(dialog().isShowing());
    }

    @Test
    public void viewSelectionNeedsOneViewAndIsKept() {
        sTracksActivity a = start();
        Dialog d = setting(a, 2);
        List<CheckBox> boxes = all(d, CheckBox.class);
        // With no box checked, OK shows a toast and keeps the dialog open.
        for (CheckBox b : boxes) b.setChecked(false);
        click(d, "OK");
        assertEquals("At least one View must be checked", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        boxes.get(1).setChecked(true);
        boxes.get(3).setChecked(true);
        click(d, "OK");
        assertFalse(d.isShowing());
        // pages holds the indices of the checked boxes, and the next start reads the same array
        // back.
        assertArrayEquals(new int[] { 1, 3 }, a.pages);
        assertArrayEquals(new int[] { 1, 3 }, start().pages);
    }

    @Test
    public void locationSourceFiltersAndSrtmServer() {
        sTracksActivity a = start();
        shadowOf(app).clearStartedServices();
        Dialog d = setting(a, 1);
        for (CheckBox b : all(d, CheckBox.class)) b.setChecked(true);
        // The comma decimal is read as 12.5; the unparseable "x" leaves the minimum accuracy at
        // 30.
        all(d, EditText.class).get(0).setText("12,5");
        all(d, EditText.class).get(1).setText("x");
        click(d, "OK");
        // external GPS needs a known device, so the network is the source; unparsed input keeps the value
        assertEquals("location_source 1 null", command());
        assertEquals(12.5f, prefs().getFloat("min_distance", 0), 0);
        assertEquals(30f, a.minAccuracy, 0);
        // SRTM on: the elevation chart takes the SRTM series from the next start
        assertEquals(1, start().elevationGraphType);
        // Once a device address is set, the same dialog gives location source 2.
        a.externalGps = "00:11";
        click(setting(a, 1), "OK");
        assertEquals(2, a.locationSource);
    }

    @Test
    public void antRecordOptionsAndRestart() {
        sTracksActivity a = start();
        a.antState = a.antResetHrv = 1;
        a.antExpertMode = true;
        a.antHeartRateName = "HR 1";
        a.hrateDevice = "7";
        a.mainMenu.onItemClick(null, 4, 13);
        Dialog ant = dialog();
        // record mode 2 wins over mode 1
        for (int mode = 0; mode < 3; mode++) {
            click(ant, "Settings");
            List<CheckBox> boxes = all(dialog(), CheckBox.class);
            // Box 1 alone gives mode 1, both boxes mode 2, neither mode 0; each OK also sends
            // ant_reset_hrv with the 1 set above.
            boxes.get(1).setChecked(mode > 0);
            boxes.get(2).setChecked(mode == 2);
            shadowOf(app).clearStartedServices();
            click("OK");
            assertEquals(mode, prefs().getInt("ant_record_mode", -1));
            assertEquals("ant_reset_hrv 1 null", command());
        }
        for (boolean clear : new boolean[] { false, true }) {
            click(ant, "Reset");
            // Reset closes the ANT dialog and asks whether the stored sensors go too
            assertNull(a.antDialogView);
            // Checked, the confirmation's first box adds "disconnect" to the restart and clears
            // the heart-rate name and device; unchecked they stay "HR 1" and "7".
            all(dialog(), CheckBox.class).get(0).setChecked(clear);
            shadowOf(app).clearStartedServices();
            click("OK");
            assertEquals("ant_restart " + (clear ? "disconnect" : "") + " null", command());
            assertEquals(clear ? "" : "HR 17", a.antHeartRateName + a.hrateDevice);
            // Lets the closed dialogs finish before the ANT dialog is reopened for the next round.
            ShadowLooper.idleMainLooper();
            a.mainMenu.onItemClick(null, 4, 13);
            ant = dialog();
        }
    }

    @Test
    public void waypointNeedsAltitudeIsWrittenAndHomeMoves() throws Exception {
        sTracksActivity a = start();
        a.button2.performClick();
        Dialog d = dialog();
        List<EditText> e = all(d, EditText.class);
        assertEquals("Altitude", e.get(3).getHint().toString());
        e.get(2).setText("47.25");
        File file = new File(a.waypointDir, "Waypoint 1.wpt");
        // Altitude is required: blank and 0 both keep the dialog open without a file, and only 410
        // writes it.
        for (String alt : new String[] { "", "0", "410" }) {
            e.get(3).setText(alt);
            click(d, "OK");
            assertEquals(!alt.equals("410"), d.isShowing() && !file.exists());
        }
        // The unfilled longitude is written as 0, coordinates with seven decimals.
        assertTrue(read(file).contains("lat=47.2500000\nlon=0.0000000\nalt=410.0"));
        // the upload while logged in: OnlineJobsTest
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(a.trackOverlay, "waypoints")).size());
        a.button2.performClick();
        e = all(dialog(), EditText.class);
        // A waypoint named Home also moves the home location.
        e.get(0).setText("Home");
        e.get(2).setText("47.5");
        e.get(3).setText("500");
        click("OK");
        assertEquals(47.5, a.homeLocation.getLatitude(), 1e-6);
    }

    @Test
    public void cellPickerStoresCellsAsksCustomNameAndCancels() throws Exception {
        sTracksActivity a = start();
        a.dataFields[0][0].performLongClick();
        Dialog d = dialog();
        // Picking entry 43 closes the list, stores it for cell 0/0, and opens a name dialog, which
        // the log lists as Custom.
        list().performItemClick(null, 43, 43);
        assertFalse(d.isShowing());
        assertEquals(43, prefs().getInt("field-0-0", -1));
        all(dialog(), EditText.class).get(0).setText("  Lap 2 ");
        click("OK");
        assertEquals("Lap 2", prefs().getString("custom_name", null));
        // The picker finishes in the background; busy drops once it has logged the new field.
        await(() -> !a.picker.busy);
        assertTrue(read(a.logFile).contains("field 0/0 = Custom"));
        a.dataFields[0][1].performLongClick();
        dialog().cancel();
        await(() -> !a.picker.busy);
        // Cancelling keeps the cell's previous id 1, and edit mode stays on until the save view is
        // clicked.
        assertEquals(1, a.dataFieldIds[0][1]);
        assertTrue(a.editMode);
        a.saveView.performClick();
        assertFalse(a.editMode);
    }

    @Test
    public void firstStartCountsDownAndClosesTheApp() {
        serviceRunning();
        sTracksActivity a = start();
        ShadowLooper.idleMainLooper();
        // The countdown starts at 15 s and may already have ticked once, hence 14 or 15.
        assertTrue(text(all(dialog(), TextView.class).get(1)).matches("Die App schließt in 1[45] sec.\n\nWelcome to sTracks."));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
        assertEquals("exit  null", command());
        // an answer stops the countdown; pending info keeps the service
        sTracksActivity b = start();
        b.showStartDialog();
        click("OK");
        // Answering records a cancel time, which stops the countdown.
        assertTrue(b.cancelTime > 0);
        b.firstStart = b.infoPending = true;
        b.showStartDialog();
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertTrue(b.isFinishing());
        // With info pending the finished activity sends no command to the service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tilesOfCheckedLevelsAreSummedAndDownloaded() throws Exception {
        sTracksActivity a = start();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each tile request is answered with its own path, so a tile file's content shows which
        // URL fetched it.
        server.createContext("/", x -> {
            byte[] b = x.getRequestURI().getPath().getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        a.mapServer = "http://127.0.0.1:" + server.getAddress().getPort();
        Dialog d = setting(a, 4);
        long sum = 0;
        for (int zoom : new int[] { 3, 5 }) {
            // The box index equals the zoom level here; each label ends with that level's tile
            // count, which the loop sums.
            CheckBox box = all(d, CheckBox.class).get(zoom);
            box.setChecked(true);
            sum += Long.parseLong(text(box).substring(text(box).lastIndexOf(' ') + 1));
        }
        assertEquals("Selected Tiles:  " + sum, text(all(d, TextView.class).get(1)));
        click(d, "Download");
        Dialog wait = dialog();
        await(() -> !wait.isShowing());
        server.stop(0);
        // Level 3 tiles land in mapsDir/3/x/y, matching the request path stored as each file's
        // content.
        File x = new File(a.mapsDir, "3").listFiles()[0], y = x.listFiles()[0];
        assertEquals("/3/" + x.getName() + "/" + y.getName(), read(y));
    }

    @Test
    public void sampleRatesAppliedWithSensorsOff() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // The orientation sensor's minimum delay of 20000 µs is what the box label shows after
        // applying.
        shadowOf(orientation).setMinDelay(20000);
        shadowOf(sensors).addSensor(orientation);
        sTracksActivity a = start();
        Dialog d = setting(a, 3);
        CheckBox box = all(d, CheckBox.class).get(0);
        box.setChecked(true);
        click(d, "OK");
        // While the rates are applied the box is disabled and the sensor listener unregistered;
        // the listener returns afterwards.
        await(() -> !box.isEnabled());
        assertTrue(text(box).endsWith("(20000)"));
        assertFalse(shadowOf(sensors).hasListener(a.sensorListener));
        await(() -> shadowOf(sensors).hasListener(a.sensorListener));
        // saved, and read back at the next start
        assertEquals(20000, start().mainView.values[Sensor.TYPE_ORIENTATION - 1]);
    }

    @Test
    public void workoutFolderScanKeepsTheNewestOrShowsTheError() throws Exception {
        sTracksActivity a = start();
        File old = new File(a.workoutDir, "old.gps");
        old.createNewFile();
        new File(a.workoutDir, "last.gps").createNewFile();
        // Setting old.gps to the epoch makes last.gps the newest file, which the scan keeps.
        old.setLastModified(0);
        setting(a, 5);
        await(() -> a.prevWorkout.equals("last.gps"));
        // A folder that cannot be read clears the previous workout and shows a toast.
        a.workoutDir = new File(a.workoutDir, "none");
        setting(a, 5);
        await(() -> a.prevWorkout.equals("") && ShadowToast.getTextOfLatestToast().startsWith("Cannot read folder"));
    }
}
