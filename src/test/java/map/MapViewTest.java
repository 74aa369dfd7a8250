/*
 * Checks MapView's conversion between screen points and locations, and LocationOverlay's drawing.
 * Both tests use a map that layout gives an exact 400 × 300 px size. The first maps a screen point
 * to a location and back under rotation and scale. The second adds a track along one latitude, a
 * position, a waypoint and every display option, then draws into a bitmap in native graphics mode
 * and reads one pixel.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

    /**
     * Measures and lays out at exactly 400 × 300 px, so the view's centre is the point 200, 150.
     */
    MapView layout(MapView map) {
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 300);
        return map;
    }

    /** A screen point and its location map onto each other, turned and scaled. */
    @Test
    public void screenPointsAndLocations() {
        MapView map = layout(new MapView(RuntimeEnvironment.getApplication(), "OSM Road", null));
        map.centerAt(47.5, 8.5, 14);
        map.setRotation(30);
        map.setScale(1.5F);
        // The centre point maps to the centre location whatever the rotation of 30° and scale of
        // 1.5.
        Location centre = map.getLocation(200, 150);
        assertEquals(47.5, centre.getLatitude(), 1e-9);
        assertEquals(8.5, centre.getLongitude(), 1e-9);
        // The point 10, 20 is turned into a location and back, and must land within 0.001 px of
        // where it started.
        Location corner = map.getLocation(10, 20);
        float[] xy = new float[2];
        map.toScreen(corner.getLatitude(), corner.getLongitude(), xy);
        assertEquals(10, xy[0], 1e-3);
        assertEquals(20, xy[1], 1e-3);
        // north of the centre at rotation 0 is up
        map.setRotation(0);
        // y 0 is the top edge, so with no rotation its latitude lies north of 47.5.
        assertTrue(map.getLocation(200, 0).getLatitude() > 47.5);
    }

    /** The overlay draws the track over the map, whatever else it shows. */
    @Test
    public void overlayDrawsTheTrack() {
        MapView map = layout(new MapView(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication(), 0, null));
        LocationOverlay overlay = new LocationOverlay(RuntimeEnvironment.getApplication(), map);
        map.setOverlay(overlay);
        map.centerAt(47.5, 8.5, 14);
        overlay.setTrackColor(0xff0000ff);
        overlay.setCacheSize(100);
        overlay.setShowGrid(true);
        overlay.setShowCompass(true);
        overlay.setShowScale(true);
        overlay.setShowLabels(true);
        overlay.setShowHeading(true);
        overlay.setShowTrackPoints(true);
        // Fixes every 0.005° of longitude from 8.49 eastward along latitude 47.5 form a line
        // through the centre at y 150.
        for (double lon = 8.49; lon < 8.52; lon += 0.005) {
            Location fix = new Location("gps");
            fix.setLatitude(47.5);
            fix.setLongitude(lon);
            overlay.addPoint(fix);
        }
        Location here = new Location("gps");
        here.setLatitude(47.49);
        here.setLongitude(8.5);
        here.setBearing(45);
        here.setAccuracy(20);
        overlay.setLocation(here, false);
        overlay.addWaypoint(8.49, 47.51, true);
        Bitmap screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(screen));
        // The point 230, 150 lies 30 px east of the centre, on that line. It must have the track
        // colour even with the grid, labels and everything else drawn.
        assertEquals(0xff0000ff, screen.getPixel(230, 150));
    }
}
