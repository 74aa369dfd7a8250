/*
 * Tests the main menu of sTracksActivity and the screens its rows open. start installs fake ANT+
 * plugin packages before launching through TestApp, then clears the services started during
 * launch. tap opens the main menu from the title when no popup is showing, then clicks a row by
 * its label. The tests check dialogs, saved preferences, started activities and service commands.
 * sTracksRoot.fullVersion is static, so it is set back after each test and one test's full version
 * does not carry into the next.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyratia.activity.BluetoothControlActivity;
import com.cyratia.service.DataService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActionTest {

    /**
     * The application whose package manager, popups and started services the shadows inspect.
     */
    final Application app = RuntimeEnvironment.getApplication();
    sTracksActivity a;

    @After
    public void reset() {
        sTracksRoot.fullVersion = false;
    }

    void start(String... antServices) {
        for (String name : antServices) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // This is the version shown next to the plugin's name in the ANT dialog.
            info.versionName = "3.8";
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        a = TestApp.start();
        // Services started during launch must not be taken for commands the test triggered.
        shadowOf(app).clearStartedServices();
    }

    PopupWindow menu() {
        // The most recent popup, which may be the Bluetooth submenu open over the main menu.
        return shadowOf(app).getLatestPopupWindow();
    }

    /** Taps a row of the menu open (the Bluetooth submenu), or else of the main menu opened from the title. */
    void tap(String row) {
        if (menu() == null || !menu().isShowing()) a.titleView.performClick();
        ((View) find(menu().getContentView(), row).getParent()).performClick();
        // Runs the work the click posted, such as opening dialogs or dismissing the menu.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuOpensFromTheTitleCappedAndATapHides() {
        start();
        a.titleView.performClick();
        // 12 rows of 45.7 dp exceed the 470 dp screen less 30
        assertEquals(a.dpToPx(a.displayHeightDp - 30f), menu().getHeight());
        a.lastLocation = new Location("gps");
        a.lastLocation.setLatitude(47.5);
        // Home takes lastLocation as the home location and closes the menu.
        tap("Home");
        assertFalse(menu().isShowing());
        assertEquals(47.5, a.homeLocation.getLatitude(), 1e-9);
    }

    @Test
    public void quickSettingsToggleSaveAndCloseFromTheTitle() {
        start();
        tap("Purchase");
        boolean before = a.keepAlive;
        // Row 0 toggles keep-alive, so the saved value is the opposite of the field read before.
        a.settingsDialog.getListView().performItemClick(null, 0, 0);
        assertEquals(!before, prefs().getBoolean("keep_alive", before));
        // the screen-on row also sets the window flag
        a.settingsDialog.getListView().performItemClick(null, 8, 8);
        assertTrue((a.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ((ViewGroup) find(a.settingsTitle).getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(a.settingsDialog);
    }

    @Test
    public void antOffersTheInstallationOrShowsServicesRowsAndButtons() {
        start();
        tap("ANT +");
        // Without the plugin the dialog offers the store page of the ANT+ plugins.
        click("Install");
        assertEquals("market://details?id=com.dsi.ant.plugins.antplus", shadowOf(a).getNextStartedActivity().getDataString());
        start("com.dsi.ant.plugins.antplus");
        tap("ANT +");
        View v = a.antDialogView;
        Dialog ant = dialog();
        // Shows the plugin's name and the installed version 3.8 from start, two spaces apart.
        assertEquals("ANT+ Plugins Service  3.8", text(v.findViewById(R.id.ant_plugins_view)));
        assertEquals(View.GONE, v.findViewById(R.id.ant_usb_view).getVisibility());
        click(ant, "Refresh");
        // Refresh sends ant_update with no sensor, which shows as null.
        assertEquals("ant_update  null", command());
        a.powerDevice = "77";
        v.findViewById(R.id.ant_power_calibrate).performClick();
        // Each command carries the action, the sensor and powerDevice.
        assertEquals("ant_calibrate power 77", command());
        v.findViewById(R.id.ant_power_offset).performClick();
        assertEquals("ant_offset power 77", command());
        // A calibration message shows its detail in the power status and enables the offset
        // button.
        a.onDeviceMessage(new Intent().putExtra("sensor", "ant_power").putExtra("state", "calibration").putExtra("detail", "OFFSET"));
        assertEquals("OFFSET true", text(v.findViewById(R.id.ant_power_status)) + " " + v.findViewById(R.id.ant_power_offset).isEnabled());
        click(ant, a.closeText);
        assertNull(a.antDialogView);
    }

    /** DataService's news about the heart rate sensor, as sendSensorUpdate broadcasts it. */
    void news(String state, String address, String detail) {
        // setPackage keeps the broadcast inside the app; the receiver runs once the looper idles.
        app.sendBroadcast(new Intent("STRACKS_UPDATE_DEVICE_MESSAGE").setPackage(app.getPackageName()).putExtra("sensor", "ant_hrate")
                .putExtra("address", address).putExtra("state", state).putExtra("detail", detail));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void antSearchButtonRunsItsStateMachineWithTheService() {
        start("com.dsi.ant.plugins.antplus");
        tap("ANT +");
        View v = a.antDialogView, search = v.findViewById(R.id.ant_hrate_search);
        // idle: search
        search.performClick();
        assertEquals("ant_start hrate null", command());
        // The button stays disabled until the service reports SEARCHING.
        assertFalse(search.isEnabled());
        news("state", "0", "SEARCHING");
        assertEquals("Stop", text(v.findViewById(R.id.ant_hrate_search)));
        // searching, nothing found: stop, tapped as a finger does
        search.dispatchTouchEvent(com.cyratia.share.activity.TestViews.touch(0, 1, 1));
        search.dispatchTouchEvent(com.cyratia.share.activity.TestViews.touch(1, 1, 1));
        ShadowLooper.idleMainLooper();
        assertEquals("ant_stop hrate null", command());
        news("stopped", "0", "USER_CANCELLED");
        assertEquals("Search", text(v.findViewById(R.id.ant_hrate_search)));
        // searching, a device found: pick it
        news("state", "0", "SEARCHING");
        news("device", "4711", "FOUND");
        // With a device found, the button opens the list of found devices; picking row 0 connects
        // 4711.
        search.performClick();
        list().performItemClick(null, 0, 0);
        assertEquals("ant_connect hrate 4711", command());
        news("connected", "4711", "");
        assertEquals("Disconnect", text(v.findViewById(R.id.ant_hrate_search)));
        assertEquals("4711", text(v.findViewById(R.id.ant_hrate_status)));
        // The connected device is stored as the heart rate sensor's id.
        assertEquals("4711", prefs().getString("ant_hrate_id", ""));
        // connected: disconnect, the stored device is cleared first
        search.performClick();
        assertEquals("ant_disconnect hrate 4711", command());
        assertEquals("", prefs().getString("ant_hrate_id", "?"));
        // without ANT+ nothing is sent
        a.antState = 0;
        search.performClick();
        // With antState 0 no service starts, and a message says ANT+ is missing.
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(find("ANT+ is not available on this device."));
    }

    @Test
    public void bluetoothSubmenuOnlyInTheFullVersion() throws Exception {
        // The BLE feature is set before start so the activity sees it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        start();
        // A created DataService, which receives the connect command later in the test.
        DataService s = Robolectric.buildService(DataService.class).create().get();
        tap("Bluetooth");
        // Without the full version the Bluetooth row shows the not-supported text instead of a
        // submenu.
        assertNotNull(find(a.notSupportedText));
        sTracksRoot.fullVersion = true;
        a.titleView.performClick();
        PopupWindow main = menu();
        TextView row = (TextView) find(main.getContentView(), "Bluetooth");
        ((View) row.getParent()).performClick();
        // the main menu stays open under the submenu, its row in bold
        assertTrue(main.isShowing() && menu() != main);
        // Style 1 is Typeface.BOLD.
        assertEquals(1, row.getTypeface().getStyle());
        tap(a.heartRateText);
        // the pick closes the main menu; the submenu, once closed, takes the bold from the row
        assertFalse(main.isShowing());
        menu().dismiss();
        assertTrue(row.getTypeface() == null || row.getTypeface().getStyle() == 0);
        // a scanned belt is picked, the control screen connects it
        BluetoothDevice belt = a.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:77");
        // The one running LE scan callback reports the belt at -60 dBm, which adds it to the list.
        shadowOf(a.bluetoothAdapter).getSingleLeScanCallback().onLeScan(belt, -60, null);
        list().performItemClick(null, 0, 0);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The pick asks for BluetoothControlActivity with a result; the test builds that activity
        // itself from the recorded intent.
        Activity control = Robolectric.buildActivity(BluetoothControlActivity.class, pick.intent).setup().get();
        find(control.getWindow().getDecorView(), "connect").performClick();
        // Status 0 is GATT_SUCCESS.
        shadowOf(belt).simulateGattConnectionChange(0, android.bluetooth.BluetoothProfile.STATE_CONNECTED);
        idle(0);
        control.finish();
        shadowOf(app).clearStartedServices();
        // Hands the control screen's result back to the main activity, which stores the belt's
        // address.
        shadowOf(a).receiveResult(pick.intent, shadowOf(control).getResultCode(), shadowOf(control).getResultIntent());
        assertEquals(belt.getAddress(), prefs().getString("bt_hrate_address", ""));
        // the running service connects it
        await(() -> ShadowLog.getLogsForTag("DataService").toString().contains("Connect BT"));
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The control screen opened the first GATT, so a second one means the service connected
        // the belt itself.
        await(() -> shadowOf(belt).getBluetoothGatts().size() > 1);
        shadowOf(app).clearStartedServices();
        tap("Bluetooth");
        tap(a.disconnectText);
        // Disconnect sends bt_disconnect for all sensors and clears the stored address.
        assertEquals("bt_disconnect all ", command());
        assertEquals("", prefs().getString("bt_hrate_address", "?"));
    }

    @Test
    public void accountsShowTheStateAndWireTheButtons() {
        start();
        tap("Accounts");
        Dialog d = dialog();
        // Logged out in the free version: the status text says so, the live tracking row is hidden
        // and login is disabled.
        assertEquals(a.notLoggedInText, text(d.findViewById(R.id.account_status_view)));
        assertEquals(View.GONE, d.findViewById(R.id.live_layout).getVisibility());
        assertFalse(d.findViewById(R.id.login_button).isEnabled());
        // the full version with a user: live tracking (login and logout: OnlineJobsTest)
        sTracksRoot.fullVersion = true;
        a.userName = "anna";
        tap("Accounts");
        // With the full version and a user name, a click on the live tracking box saves
        // live_tracking.
        dialog().findViewById(R.id.live_tracking_box).performClick();
        assertTrue(prefs().getBoolean("live_tracking", false));
    }

    @Test
    public void otherRowsOpenTheirScreens() {
        start();
        tap("sTracks");
        // The sTracks row sizes the overlay image to a height of 45% of the display width.
        assertEquals((int) (a.displayWidthPx * 0.45f), a.overlayImage.getLayoutParams().height);
        tap("Settings");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        tap("Tracks");
        assertEquals(a.serverUrl + "/help/" + a.helpPage, shadowOf(a).getNextStartedActivity().getDataString());
        tap("App Info");
        assertEquals("package:" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        tap("Monster Tracks");
        // pageIndex maps the pager's item to a page; Monster Tracks lands on page 3.
        assertEquals(3, a.pageIndex(a.pager.getCurrentItem()));
        // branches no row reaches: statistics, compass
        a.mainMenu.onItemClick(null, 0, 7);
        assertNotNull(find("Statistics"));
        a.mainMenu.onItemClick(null, 0, 8);
        assertNotNull(a.compassView);
    }

    @Test
    public void waypointListAndAppFolderResultsAreTaken() throws Exception {
        start();
        tap("Monster Map");
        IntentForResult list = shadowOf(a).getNextStartedActivityForResult();
        // Request code 9004 belongs to the waypoint list and 9009, below, to the folder picker;
        // results come back under these codes.
        assertEquals(9004, list.requestCode);
        assertEquals(a.waypointDir.getPath(), list.intent.getStringExtra("extra_file_path"));
        // the list may have removed waypoints: the map shows those of the folder, Home aside
        a.trackOverlay.addWaypoint(8.0, 47.0, true);
        new geo.Waypoint("Hill", "", "", 8.5, 47.25, 900).write(new File(a.waypointDir, "Hill.wpt"));
        new geo.Waypoint("Home", "", "", 8.1, 47.1, 400).write(new File(a.waypointDir, "Home.wpt"));
        shadowOf(a).receiveResult(list.intent, Activity.RESULT_OK, null);
        List<double[]> waypoints = ReflectionHelpers.getField(a.trackOverlay, "waypoints");
        // Only Hill remains, since Home is left out; its entry's first value is 47.25.
        assertEquals(47.25, waypoints.get(0)[0], 1e-6);
        assertEquals(1, waypoints.size());

        tap("App Folder");
        IntentForResult folder = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(9009, folder.requestCode);
        // the picker, in the tracks folder after Server and Trash, takes a track file; it shows as the track list's
        java.nio.file.Files.write(new File(a.tracksDir, "ride.gps").toPath(), "1000 47.0 8.0 400\n11000 47.001 8.0 410\n".getBytes());
        Activity p = org.robolectric.Robolectric.buildActivity(com.cyratia.activity.FilePickerActivity.class, folder.intent).setup().get();
        ((android.widget.ListView) p.findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        // Returning the picker's result to the activity loads the picked file as a track.
        shadowOf(a).receiveResult(folder.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        // The two points lie 0.001 degree of latitude apart, about 111 m, so the loaded track's
        // distance passes 100.
        await(() -> a.distance > 100);
    }
}
