package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;

/**
 * The map around a centre at a zoom level (Web Mercator, 256 px tiles), turned by a rotation and
 * stretched by a live scale. Tiles come from the tile folder as z/x/y.png (or .jpg); where there
 * is none, or in plain mode, the background shows. The content is turned by -rotation, so a
 * rotation equal to the heading puts the heading up. One finger drags the map and a quick release
 * lets it glide on; gestures of more fingers go to onGesture.
 */
public class MapView extends View {

    public static final int TILE = 256, MIN_ZOOM = 2, MAX_ZOOM = 19;

    boolean nightMode, plain;
    final Handler handler = new Handler(Looper.getMainLooper());
    final LruCache<String, Bitmap> tiles = new LruCache<>(32);
    final HashSet<String> missing = new HashSet<>();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    File tileDir;
    volatile double centerLat, centerLon;
    int zoom = 14, shownTiles = -1;
    float mapRotation, scale = 1, textSize;
    boolean developerMode, dragging;
    String userAgent = "";
    LocationOverlay overlay;
    Runnable onAnimationEnd, animation;
    float lastX, lastY, scrollSpeed, scrollX, scrollY;
    VelocityTracker velocity;

    /** name is the map's style; one with "night" in it draws dark. */
    public MapView(Context context, String name, File tileDir) {
        super(context);
        this.tileDir = tileDir;
        nightMode = name != null && name.toLowerCase(Locale.US).contains("night");
        setRenderSize(14);
    }

    /** The main map, in a mode (see setMode); activity is not stored. */
    public MapView(Context activity, Context context, int mode, File tileDir) {
        this(context, null, tileDir);
        setMode(mode);
    }

    /** 0 day, 1 night (dark, as for a "night" style), 2 plain: the background without tiles. */
    public final void setMode(int mode) {
        nightMode = mode == 1;
        plain = mode == 2;
        postInvalidate();
    }

    public static double worldX(double lon, int zoom) {
        return (lon + 180) / 360 * TILE * Math.pow(2, zoom);
    }

    public static double worldY(double lat, int zoom) {
        double r = Math.toRadians(Math.max(-85.05, Math.min(85.05, lat)));
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * TILE * Math.pow(2, zoom);
    }

    static double longitude(double x, int zoom) {
        return x / (TILE * Math.pow(2, zoom)) * 360 - 180;
    }

    static double latitude(double y, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / (TILE * Math.pow(2, zoom))))));
    }

    public final void setTileDir(File dir) {
        tileDir = dir;
        tiles.evictAll();
        synchronized (missing) {
            missing.clear();
        }
        postInvalidate();
    }

    public final void setOverlay(LocationOverlay overlay) {
        this.overlay = overlay;
    }

    public final boolean isNightMode() {
        return nightMode;
    }

    /** Draws tile borders and the zoom level. */
    public final void setDeveloperMode(boolean on) {
        developerMode = on;
    }

    public final void setUserAgent(String agent) {
        userAgent = agent;
    }

    /** The size (sp) of the map's texts. */
    public final void setRenderSize(int sp) {
        textSize = sp * getResources().getDisplayMetrics().scaledDensity;
    }

    public final void setCenter(double lat, double lon) {
        centerLat = Math.max(-85, Math.min(85, lat));
        centerLon = lon;
        postInvalidate();
    }

    public final void centerAt(double lat, double lon, int zoom) {
        setZoom(zoom);
        setCenter(lat, lon);
    }

    public final int getZoom() {
        return zoom;
    }

    /** Also ends a live scale. */
    public final void setZoom(int zoom) {
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        scale = 1;
        postInvalidate();
    }

    /** The live scale of a pinch, drawn until the next setZoom. */
    public final void setScale(float scale) {
        this.scale = scale;
        postInvalidate();
    }

    @Override
    public final void setRotation(float degrees) {
        mapRotation = degrees;
        postInvalidate();
    }

    @Override
    public final float getRotation() {
        return mapRotation;
    }

    public final void setOnAnimationEnd(Runnable action) {
        onAnimationEnd = action;
    }

    /**
     * Moves the centre to lat/lon within seconds (half a second for 0 or less), then sets zoom
     * (unless it is negative) and runs the end action set by setOnAnimationEnd.
     */
    public final void animateTo(final double lat, final double lon, final int zoom, float seconds) {
        handler.removeCallbacks(animation);
        final double lat0 = centerLat, lon0 = centerLon;
        final long start = SystemClock.uptimeMillis(), millis = seconds > 0 ? (long) (seconds * 1000) : 500;
        animation = new Runnable() {
            public void run() {
                float f = Math.min(1F, (SystemClock.uptimeMillis() - start) / (float) millis);
                setCenter(lat0 + (lat - lat0) * f, lon0 + (lon - lon0) * f);
                if (f < 1) {
                    handler.postDelayed(this, 16);
                    return;
                }
                if (zoom >= 0) setZoom(zoom);
                if (onAnimationEnd != null) onAnimationEnd.run();
            }
        };
        handler.post(animation);
    }

    /** The speed (px/s) at which the map glides on after a drag; 0 stops it. */
    public final void setScrollSpeed(float speed) {
        boolean idle = scrollSpeed < 50;
        scrollSpeed = speed;
        if (idle && speed >= 50) handler.post(new Runnable() {
            public void run() {
                if (scrollSpeed < 50) return;
                moveBy(scrollX * scrollSpeed * 0.016F, scrollY * scrollSpeed * 0.016F);
                scrollSpeed *= 0.92F;
                handler.postDelayed(this, 16);
            }
        });
    }

    /** Moves the map content by dx/dy screen pixels. */
    final void moveBy(float dx, float dy) {
        double r = Math.toRadians(mapRotation);
        double wx = (dx * Math.cos(r) - dy * Math.sin(r)) / scale;
        double wy = (dx * Math.sin(r) + dy * Math.cos(r)) / scale;
        setCenter(latitude(worldY(centerLat, zoom) - wy, zoom), longitude(worldX(centerLon, zoom) - wx, zoom));
    }

    /** The geographic point under the screen point x/y. */
    public final Location getLocation(int x, int y) {
        double sx = x - getWidth() / 2.0, sy = y - getHeight() / 2.0, r = Math.toRadians(mapRotation);
        double wx = (sx * Math.cos(r) - sy * Math.sin(r)) / scale;
        double wy = (sx * Math.sin(r) + sy * Math.cos(r)) / scale;
        Location location = new Location("map");
        location.setLatitude(latitude(worldY(centerLat, zoom) + wy, zoom));
        location.setLongitude(longitude(worldX(centerLon, zoom) + wx, zoom));
        return location;
    }

    /** The screen point of lat/lon, into xy. */
    public final void toScreen(double lat, double lon, float[] xy) {
        double dx = (worldX(lon, zoom) - worldX(centerLon, zoom)) * scale;
        double dy = (worldY(lat, zoom) - worldY(centerLat, zoom)) * scale;
        double r = Math.toRadians(-mapRotation);
        xy[0] = (float) (getWidth() / 2.0 + dx * Math.cos(r) - dy * Math.sin(r));
        xy[1] = (float) (getHeight() / 2.0 + dx * Math.sin(r) + dy * Math.cos(r));
    }

    /** Metres per screen pixel at the centre. */
    public final double metersPerPixel() {
        return 156543.034 * Math.cos(Math.toRadians(centerLat)) / Math.pow(2, zoom) / scale;
    }

    /** Gestures of the touch; true when they used it. */
    public boolean onGesture(MotionEvent event) {
        return false;
    }

    public void showMessage(String message) {
    }

    /** The outcome of a job on the map; oks counts what went well. */
    public void showResult(String message, int oks) {
    }

    /** The state of the map; oks counts the tiles shown. */
    public void showStatus(String message, int oks) {
    }

    /** The text shown at the bottom for the centre; "" shows none. */
    public String getPositionText(double lat, double lon) {
        return "";
    }

    /** Keeps drags on the map from turning the pages of a pager around it. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onGesture(event)) {
            dragging = false;
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            setScrollSpeed(0);
            if (velocity != null) velocity.recycle();
            velocity = VelocityTracker.obtain();
            dragging = true;
        }
        if (velocity != null) velocity.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (dragging && event.getPointerCount() == 1) moveBy(event.getX() - lastX, event.getY() - lastY);
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && velocity != null) {
                    velocity.computeCurrentVelocity(1000);
                    float vx = velocity.getXVelocity(), vy = velocity.getYVelocity(), v = (float) Math.hypot(vx, vy);
                    if (v > 0) {
                        scrollX = vx / v;
                        scrollY = vy / v;
                        setScrollSpeed(v);
                    }
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(nightMode ? 0xff202028 : 0xffe8e4d8);
        int w = getWidth(), h = getHeight();
        if (tileDir != null && !plain) drawTiles(canvas, w, h);
        if (overlay != null) overlay.draw(canvas);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(nightMode ? 0xffdddddd : 0xff202020);
        String text = getPositionText(centerLat, centerLon);
        if (text != null && !text.equals("")) canvas.drawText(text, w / 2F, h - textSize, paint);
        if (developerMode) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.format(Locale.US, "z %d  %.5f / %.5f", zoom, centerLat, centerLon), 4, textSize, paint);
        }
    }

    final void drawTiles(Canvas canvas, int w, int h) {
        int n = 1 << zoom, shown = 0;
        double cx = worldX(centerLon, zoom), cy = worldY(centerLat, zoom), r = Math.hypot(w, h) / 2 / scale;
        canvas.save();
        canvas.translate(w / 2F, h / 2F);
        canvas.rotate(-mapRotation);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffff0000);
        for (int ty = (int) Math.max(0, Math.floor((cy - r) / TILE)); ty <= Math.min(n - 1, (cy + r) / TILE); ty++) {
            for (int tx = (int) Math.floor((cx - r) / TILE); tx <= (cx + r) / TILE; tx++) {
                RectF rect = new RectF((float) (tx * TILE - cx), (float) (ty * TILE - cy), 0, 0);
                rect.right = rect.left + TILE;
                rect.bottom = rect.top + TILE;
                Bitmap tile = tile(zoom, ((tx % n) + n) % n, ty);
                if (tile != null) {
                    canvas.drawBitmap(tile, null, rect, null);
                    shown++;
                }
                if (developerMode) canvas.drawRect(rect, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.restore();
        if (shown != shownTiles) {
            shownTiles = shown;
            showStatus(tileDir.getName(), shown);
        }
    }

    final Bitmap tile(int z, int x, int y) {
        String key = z + "/" + x + "/" + y;
        Bitmap bitmap = tiles.get(key);
        if (bitmap != null) return bitmap;
        synchronized (missing) {
            if (missing.contains(key)) return null;
        }
        File file = new File(tileDir, key + ".png");
        if (!file.exists()) file = new File(tileDir, key + ".jpg");
        if (file.exists()) {
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IOException e) {
            }
        }
        if (bitmap == null) {
            if (file.exists()) showMessage("Tile " + key + " can't be read");
            synchronized (missing) {
                missing.add(key);
            }
            return null;
        }
        tiles.put(key, bitmap);
        return bitmap;
    }
}
