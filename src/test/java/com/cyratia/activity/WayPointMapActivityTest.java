/*
 * Robolectric tests of the single-waypoint map screen. start writes a waypoint file at 48 N 11 E
 * and a track file, then launches the activity with those paths and an empty maps folder. touch
 * feeds synthetic touch events into its map view. The tests check the waypoint line and its
 * distance to the track, moving and saving the waypoint with a long press, one-finger drag,
 * two-finger rotation and zoom, and the status and message output.
 */
package com.cyratia.activity;

import static android.view.MotionEvent.*;
import static com.cyratia.share.activity.TestViews.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.location.Location;
import android.os.Looper;
import com.cyratia.share.activity.TestViews;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WayPointMapActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File wpt;

    // the waypoint at 48/11; the track a fix 1 km north of it, or none
    WayPointMapActivity start(String track) throws Exception {
        // The file holds key=value lines. The long-press test reads it back to find the new
        // latitude.
        wpt = tmp.newFile("Home.wpt");
        Files.write(wpt.toPath(), "name=Home\nlat=48.0\nlon=11.0\nalt=500.0\n".getBytes());
        File gps = tmp.newFile("current_track.gps");
        // An empty string gives a track with no fixes, which the pinch test relies on.
        Files.write(gps.toPath(), track.getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WayPointMapActivity.class)
                .putExtra("file_path", wpt.getPath()).putExtra("map_path", tmp.newFolder("maps").getPath())
                .putExtra("track_path", gps.getPath());
        return Robolectric.buildActivity(WayPointMapActivity.class, intent).setup().get();
    }

    static void touch(WayPointMapActivity a, int action, float... xy) {
        // The call is qualified with TestViews because this method's name hides the statically
        // imported touch. Dispatching to mapView runs the map's own touch handling.
        a.mapView.dispatchTouchEvent(TestViews.touch(action, xy));
    }

    @Test
    public void longPressMovesTheWaypoint() throws Exception {
        // 0.00899 degrees of latitude is about 1000 m, so this fix lies 1000 m north of the
        // waypoint.
        WayPointMapActivity a = start("1000 48.00899 11.0 500\n");
        String before = "Home  48.00000 / 11.00000";
        // the distance to the track shows from the start
        assertEquals(before + "  1000 m", a.resultView.getText().toString());
        // The location under the finger is taken before the press, so it can be compared with what
        // gets saved.
        Location to = a.mapView.getLocation(10, 20);
        touch(a, ACTION_DOWN, 10, 20);
        // Holding the finger down while the main looper advances 700 ms counts as a long press.
        // The test then polls until the waypoint line changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        waitFor(() -> !a.resultView.getText().toString().startsWith(before));
        // The line turns green, 0xff00c000, once the move is saved.
        assertEquals(0xff00c000, a.resultView.getCurrentTextColor());
        String saved = new String(Files.readAllBytes(wpt.toPath()));
        // Latitude is saved with seven decimals. It is formatted with Locale.US so the decimal
        // mark is a dot.
        assertTrue(saved, saved.contains(String.format(Locale.US, "lat=%.7f", to.getLatitude())));
        // the next touch measures the moved waypoint's distance to the track, and its line shows it
        touch(a, ACTION_UP, 10, 20);
        assertEquals(String.format(Locale.US, "Home  %.5f / %.5f  %.0f m", to.getLatitude(), to.getLongitude(),
                a.track.distance(to.getLatitude(), to.getLongitude())), a.resultView.getText().toString());
    }

    @Test
    public void pinchZoomsAndRotates() throws Exception {
        WayPointMapActivity a = start("");
        // A nonzero distance is set first, so the reset on touch down can be seen.
        a.position.distance = 5;
        touch(a, ACTION_DOWN, 100, 100);
        assertEquals(0, a.position.distance, 0); // a track without fixes: -1, clamped
        // one finger drags the map: the point under it follows
        Location under = a.mapView.getLocation(100, 100);
        touch(a, ACTION_MOVE, 100, 300);
        assertEquals(under.getLatitude(), a.mapView.getLocation(100, 300).getLatitude(), 1e-6);
        touch(a, ACTION_UP, 100, 300);
        touch(a, ACTION_DOWN, 100, 100);
        // The second finger lands 100 px right of the first. Moving it to 200 px below the first
        // turns the line between the fingers by 90 degrees and doubles their spacing from 100 to
        // 200 px, which is where the log2(2) in the zoom comment comes from.
        touch(a, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        touch(a, ACTION_MOVE, 100, 100, 100, 300);
        assertEquals(-90, a.mapView.getRotation(), 0.01);
        touch(a, ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, 100, 100, 100, 300);
        assertEquals(15, a.mapView.getZoom()); // 14 + log2(2) + 0.6
    }

    @Test
    public void positionDistanceAndLines() throws Exception {
        WayPointMapActivity a = start("1000 48.00899 11.0 500\n");
        // getPositionText gives a point's distance to the track and an empty string for a point on
        // it.
        assertEquals("1000 m", a.mapView.getPositionText(48.0, 11.0));
        assertEquals("Position    48.00000 / 11.00000", a.positionView.getText().toString());
        assertEquals("", a.mapView.getPositionText(48.00899, 11.0)); // on the track
        // After drawing with no tiles in the maps folder, the status line names the folder and 0
        // tiles. The text passed to showMessage appears as a toast once the looper has run.
        a.mapView.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        a.mapView.showMessage("Tile 14/1/2 can't be read");
        idle();
        assertEquals("maps  0 tiles", a.statusView.getText().toString());
        assertEquals("Tile 14/1/2 can't be read", ShadowToast.getTextOfLatestToast());
    }
}
