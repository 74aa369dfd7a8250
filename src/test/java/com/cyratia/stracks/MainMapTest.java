/*
 * Tests the main map of sTracksActivity under native graphics, so drawing can be checked pixel by
 * pixel. centre draws the map into a bitmap and reads its middle pixel. redTile writes a solid red
 * tile where 47.5 / 8.5 falls at zoom 14, and touch and tap feed synthetic MotionEvents. The tests
 * cover tile folders and the location overlay; pinch, double tap and single tap; fetching SRTM
 * tiles from a local server; the map options dialog and its saved state; and MapGestureListener's
 * zoom rounding and SRTM tile names.
 */
package com.cyratia.stracks;

import static com.cyratia.stracks.TestApp.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import map.MapView;
import server.SrtmServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMapTest {

    /** The colour at the map's centre. */
    static int centre(MapView map) {
        // Needs a laid-out map: a zero width or height makes createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(screen));
        return screen.getPixel(map.getWidth() / 2, map.getHeight() / 2);
    }

    /** A red tile 14/x/y.png at 47.5 / 8.5 in dir. */
    static void redTile(File dir) throws Exception {
        // World pixel coordinates at zoom 14, divided by the 256-pixel tile size, give the tile
        // column and row.
        int x = (int) (MapView.worldX(8.5, 14) / 256), y = (int) (MapView.worldY(47.5, 14) / 256);
        File tile = new File(dir, "14/" + x + "/" + y + ".png");
        tile.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        red.compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(tile));
    }

    static void touch(View view, int action, float... xy) {
        view.dispatchTouchEvent(com.cyratia.share.activity.TestViews.touch(action, xy));
    }

    static void tap(View view, int x, int y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static Location fix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void mapShowsTilesOfTheMapsFolderUnderTheOverlay() throws Exception {
        sTracksActivity a = start();
        redTile(a.mapsDir);
        a.mapView.centerAt(47.5, 8.5, 14);
        // The tile's red fills the centre of the map.
        assertEquals(0xffff0000, centre(a.mapView));
        a.trackOverlay.setLocation(fix(47.5, 8.5), false);
        // The location mark drawn over the centre replaces the tile's red with its own colour.
        assertEquals(0xff2050f0, centre(a.mapView));
    }

    @Test
    public void pinchDoubleTapAndTapOnTheMap() throws Exception {
        sTracksActivity a = start();
        MapView map = a.mapView;
        map.centerAt(47.5, 8.5, 14);
        // fingers twice as far apart, turned by 90 degrees: one level in, the map turned with them
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        // (1 << 8) puts pointer index 1 into the action's index bits, so this is the second finger
        // going down.
        touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 100);
        touch(map, MotionEvent.ACTION_MOVE, 100, 100, 100, 300);
        touch(map, MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 100, 100, 300);
        touch(map, MotionEvent.ACTION_UP, 100, 100);
        // The finger distance grows from 100 to 200 px, a scale of 2, and log2 of 2 is one level,
        // so zoom 14 becomes 15. The line between the fingers turns from horizontal to vertical,
        // which is 90 degrees.
        assertEquals(15, map.getZoom());
        assertEquals(-90, map.getRotation(), 1e-3);
        // following off: the lock button dims
        assertEquals(0.5f, a.lockButton.getAlpha(), 0);
        // Resets the rotation so that screen points map to locations without a turn.
        map.setRotation(0);

        // The location under the tap is read before zooming; the double tap must centre on it.
        Location at = map.getLocation(50, 60);
        tap(map, 50, 60);
        tap(map, 50, 60);
        // The zoom is animated, so await waits until it leaves 15.
        await(() -> map.getZoom() != 15);
        assertEquals(16, map.getZoom());
        assertCentre(map, at.getLatitude(), at.getLongitude());

        // a single tap moves back to the current location, busy until there
        a.currentLocation = fix(47.4, 8.6);
        tap(map, 50, 60);
        // 310 ms after the tap the move has begun and the busy indicator shows; 1000 ms later the
        // move has arrived.
        idle(310);
        assertEquals(View.VISIBLE, a.busyIndicator.getVisibility());
        idle(1000);
        assertEquals(View.GONE, a.busyIndicator.getVisibility());
        assertCentre(map, 47.4, 8.6);
        assertEquals(16, map.getZoom());
    }

    @Test
    public void srtmTapFetchesTheTileUnderItFromTheServer() throws Exception {
        File held = Files.createTempDirectory("srtm").toFile();
        byte[] data = { 1, 2, 3, 4 };
        Files.write(new File(held, "N47E008.hgt.zip").toPath(), data);
        // The server serves the files in held on port 9667; the try block closes it when the test
        // ends.
        try (SrtmServer server = new SrtmServer(9667, held)) {
            sTracksActivity a = start();
            a.srtmMode = true;
            a.mapView.centerAt(47.5, 8.5, 14);
            // In SRTM mode a tap at the centre names the tile under 47.5 / 8.5 and fetches it.
            tap(a.mapView, a.mapView.getWidth() / 2, a.mapView.getHeight() / 2);
            idle(310);
            assertEquals("N47E008", a.srtmTile);
            assertNotNull(find(dialog().getWindow().getDecorView(), "N47E008"));
            // The download dialog closes once the fetch has ended.
            await(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertArrayEquals(data, Files.readAllBytes(new File(a.srtmDir, "N47E008.hgt.zip").toPath()));
            // The server logged exactly one request, for the tile's zip under that path.
            assertEquals("[/opt/data/SRTM3/all/N47E008.hgt.zip]", server.requests.toString());
        }
    }

    static void mapOptions(sTracksActivity a, String... boxes) {
        // A long click on the mode button opens the options dialog. Clicking a label flips its
        // box, and OK closes the dialog.
        a.modeButton.performLongClick();
        for (String box : boxes) click(box);
        click(a.okText);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mapOptionsFollowTheirBoxesAndAreSaved() {
        sTracksActivity a = start();
        // Waypoints ends up off and the other two on, so each click flipped its box.
        mapOptions(a, "Track Points", "Waypoints", "Grid");
        // saved, and applied to the overlay at the next start (compass and labels unchanged)
        Object o = start().trackOverlay;
        for (String f : new String[] { "showTrackPoints", "showGrid", "showCompass", "showLabels" })
            assertTrue(f, ReflectionHelpers.getField(o, f));
        assertFalse(ReflectionHelpers.getField(o, "showWaypoints"));
    }

    @Test
    public void offlineSwitchTakesTheCardsMapsFromNowAndAtTheNextStart() throws Exception {
        sTracksActivity a = start(sTracksActivityTest.CardActivity.class);
        redTile(a.externalMapsDir);
        a.mapView.centerAt(47.5, 8.5, 14);
        // Before the switch the card's red tile is not drawn.
        assertEquals(0xffe8e4d8, centre(a.mapView));
        mapOptions(a, "Offline Maps");
        assertEquals(0xffff0000, centre(a.mapView));
        // The switch is saved: a new start shows the card's tile at once.
        a = start(sTracksActivityTest.CardActivity.class);
        a.mapView.centerAt(47.5, 8.5, 14);
        assertEquals(0xffff0000, centre(a.mapView));
        mapOptions(a, "Offline Maps");
        // Switching off again stops drawing the card's tile.
        assertEquals(0xffe8e4d8, centre(a.mapView));
        // without a card offline maps are the internal ones
        a = start();
        redTile(a.mapsDir);
        a.mapView.centerAt(47.5, 8.5, 14);
        mapOptions(a, "Offline Maps");
        // Without a card the offline mode reads tiles from mapsDir.
        assertTrue(a.useOfflineMaps);
        assertEquals(0xffff0000, centre(a.mapView));
    }

    @Test
    public void pinchScaleGivesTheZoomAndSrtmTapsNameTheirTile() {
        sTracksActivity a = start();
        MapGestureListener g = new MapGestureListener(a);
        // log2 of the scale, up from .4 and down from .6 of a level
        float[] scales = { 2, 0.5F, 1.3F, 1.33F, 0.7F, 0.8F };
        int[] zooms = { 13, 11, 12, 13, 11, 12 };
        for (int i = 0; i < scales.length; i++) {
            a.mapView.setZoom(12);
            // Each pinch starts at zoom 12, and onScale's second value goes from 100 to 100 times
            // the scale. 1.3 gives 12.38, below the .4 step up, so 12; 1.33 gives 12.41, so 13.
            // 0.7 gives 11.49, whose fraction is below .6, so 11; 0.8 gives 11.68, so 12.
            g.onScaleBegin(0, 100);
            g.onScale(0, 100 * scales[i]);
            g.onScaleEnd();
            assertEquals("scale " + scales[i], zooms[i], a.mapView.getZoom());
        }
        a.srtmMode = true;
        // Only the tile name is checked here, not the download.
        a.srtmServer = "http://127.0.0.1:1";
        double[][] at = { { 47.3, -122.1 }, { 47.3, 8.5 }, { -33.4, 151.2 }, { -33.4, -70.6 }, { 0.5, 0.5 } };
        // Names use the floor of each coordinate, with two-digit latitudes and three-digit
        // longitudes. So -122.1 gives W123, -33.4 gives S34, -70.6 gives W071, and 0.5 / 0.5 gives
        // N00E000.
        String[] names = { "N47W123", "N47E008", "S34E151", "S34W071", "N00E000" };
        for (int i = 0; i < at.length; i++) {
            a.mapView.centerAt(at[i][0], at[i][1], 14);
            g.onSingleTap(a.mapView.getWidth() / 2, a.mapView.getHeight() / 2);
            assertEquals(names[i], a.srtmTile);
        }
    }

    @Test
    public void tapRecentresOnTheLastLocationWithoutACurrentOne() {
        sTracksActivity a = start();
        MapGestureListener g = new MapGestureListener(a);
        a.currentLocation = null;
        a.lastLocation = fix(46, 7);
        // With no currentLocation, the tap recentres the map on lastLocation wherever it lands.
        g.onSingleTap(1, 1);
        idle(1000);
        assertCentre(a.mapView, 46, 7);
        // with neither the map stays
        a.lastLocation = null;
        a.mapView.centerAt(10, 10, 14);
        g.onSingleTap(1, 1);
        idle(1000);
        // With no location at all, the centre stays at 10 / 10.
        assertCentre(a.mapView, 10, 10);
    }
}
