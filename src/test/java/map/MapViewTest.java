package map;

import static com.cyratia.share.activity.TestViews.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
        Location centre = map.getLocation(200, 150);
        assertEquals(47.5, centre.getLatitude(), 1e-9);
        assertEquals(8.5, centre.getLongitude(), 1e-9);
        Location corner = map.getLocation(10, 20);
        float[] xy = new float[2];
        map.toScreen(corner.getLatitude(), corner.getLongitude(), xy);
        assertEquals(10, xy[0], 1e-3);
        assertEquals(20, xy[1], 1e-3);
        // north of the centre at rotation 0 is up
        map.setRotation(0);
        assertTrue(map.getLocation(200, 0).getLatitude() > 47.5);
    }

    /** Tiles come from the folder; where there is none the background shows. */
    @Test
    public void drawsTilesFromTheFolder() throws Exception {
        File dir = folder.newFolder("maps");
        int x = (int) (MapView.worldX(8.5, 14) / 256), y = (int) (MapView.worldY(47.5, 14) / 256);
        File tile = new File(dir, "14/" + x + "/" + y + ".png");
        tile.getParentFile().mkdirs();
        BufferedImage red = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256 * 256; i++) red.setRGB(i % 256, i / 256, 0xff0000);
        ImageIO.write(red, "png", tile);
        MapView map = layout(new MapView(RuntimeEnvironment.getApplication(), "OSM Road", dir));
        map.centerAt(47.5, 8.5, 14);
        Bitmap screen = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(screen));
        assertEquals(0xffff0000, screen.getPixel(200, 150));
        map.setTileDir(folder.newFolder("empty"));
        map.draw(new Canvas(screen));
        assertEquals(0xffe8e4d8, screen.getPixel(200, 150));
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
        assertEquals(0xff0000ff, screen.getPixel(230, 150));
    }

    static final class Recorder extends GestureListener {
        final StringBuilder calls = new StringBuilder();

        @Override
        public void onScaleBegin(double x, double y) {
            calls.append(String.format("begin %.2f %.0f;", x, y));
        }

        @Override
        public void onScale(double x, double y) {
            calls.append(String.format("scale %.2f %.0f;", x, y));
        }

        @Override
        public void onScaleEnd() {
            calls.append("end;");
        }

        @Override
        public void onSingleTap(int x, int y) {
            calls.append("tap " + x + " " + y + ";");
        }

        @Override
        public void onDoubleTap(int x, int y) {
            calls.append("double " + x + " " + y + ";");
        }
    }

    /** Two fingers give angle and span; taps wait to see whether a second one follows. */
    @Test
    public void pinchAndTaps() {
        Recorder g = new Recorder();
        g.onTouch(null, touch(MotionEvent.ACTION_DOWN, 100, 100));
        assertTrue(g.onTouch(null, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 100)));
        g.onTouch(null, touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        g.onTouch(null, touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 100, 100, 300));
        assertTrue(g.onTouch(null, touch(MotionEvent.ACTION_UP, 100, 100)));
        assertEquals("begin 0.00 100;scale 1.57 200;end;", g.calls.toString());

        g.calls.setLength(0);
        g.onTouch(null, touch(MotionEvent.ACTION_DOWN, 50, 60));
        g.onTouch(null, touch(MotionEvent.ACTION_UP, 50, 60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        g.onTouch(null, touch(MotionEvent.ACTION_DOWN, 50, 60));
        g.onTouch(null, touch(MotionEvent.ACTION_UP, 50, 60));
        g.onTouch(null, touch(MotionEvent.ACTION_DOWN, 52, 61));
        g.onTouch(null, touch(MotionEvent.ACTION_UP, 52, 61));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("tap 50 60;double 52 61;", g.calls.toString());
    }
}
