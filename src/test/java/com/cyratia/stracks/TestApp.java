package com.cyratia.stracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.service.DataService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import map.MapView;

/** What the tests of the main activity share: starting it, running its looper, finding its views. */
final class TestApp {

    static sTracksActivity start() {
        return start(sTracksActivity.class);
    }

    static sTracksActivity start(Class<? extends sTracksActivity> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sTracksPrefsFile", 0);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** The next command to a service: cmd, param1 and param2. */
    static String command() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return i.getStringExtra("cmd") + " " + i.getStringExtra("param1") + " " + i.getStringExtra("param2");
    }

    /** DataService is listed as running. */
    static void serviceRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), DataService.class);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The list of the latest dialog. */
    static ListView list() {
        return all(dialog(), ListView.class).get(0);
    }

    /** The views under root, depth first. */
    static List<View> views(View root) {
        List<View> all = new ArrayList<>(Collections.singleton(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    /** The views of the type in the dialog. */
    static <T> List<T> all(Dialog d, Class<T> type) {
        List<T> all = new ArrayList<>();
        for (View v : views(d.getWindow().getDecorView())) if (type.isInstance(v)) all.add(type.cast(v));
        return all;
    }

    /** The first view under root whose text starts with text, or null. */
    static View find(View root, String text) {
        for (View v : views(root)) if (v instanceof TextView && text(v).startsWith(text)) return v;
        return null;
    }

    /** The same in the latest dialog while it shows. */
    static View find(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), text);
    }

    static void click(Dialog d, String text) {
        find(d.getWindow().getDecorView(), text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view of the text in the latest dialog. */
    static void click(String text) {
        click(ShadowDialog.getLatestDialog(), text);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The map's centre is lat/lon, within a pixel (the centre of an odd width lies between two). */
    static void assertCentre(MapView map, double lat, double lon) {
        Location centre = map.getLocation(map.getWidth() / 2, map.getHeight() / 2);
        assertEquals(lat, centre.getLatitude(), 1e-4);
        assertEquals(lon, centre.getLongitude(), 1e-4);
    }
}
