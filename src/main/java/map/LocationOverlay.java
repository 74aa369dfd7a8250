/*
 * Keeps the overlay's data (location, track, course, waypoints, home and elevation) and paints it
 * in a single draw() pass. That pass runs in a fixed order: grid, course, track, track points,
 * waypoints, home, location, compass, scale, elevation, so each later item lies on top of the
 * earlier ones. The methods that change the track, course, waypoints or kept path are synchronized
 * with draw(), so a point added from another thread cannot change the arrays partway through a
 * draw. Every change posts an invalidate so the map repaints. Most items are placed with the map's
 * toScreen. The track instead is built in world pixels relative to its first point, and the canvas
 * transform puts it into place.
 */
package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * What the map draws over its tiles, as the setters choose: the location with its accuracy (and,
 * when it has a bearing, an arrow and the heading line), the track and its points, the course,
 * home, the waypoints, a grid of degree lines, the compass, the scale bar, the elevation and the
 * labels. With a cache size above 0 the track's path is kept between draws and grows point by
 * point; it is rebuilt when the zoom changes or updatePoints asks. Sizes are in dp.
 */
public class LocationOverlay {

    /**
     * Candidate grid spacings in degrees, from coarse to fine.
     */
    static final double[] GRID_STEPS = { 10, 5, 1, 0.5, 0.1, 0.05, 0.01, 0.005, 0.001 };

    final MapView map;
    final float density;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch buffer that toScreen writes into. All drawing methods share it, so it holds only the
     * most recent result.
     */
    final float[] xy = new float[2];
    /**
     * Each entry is {lat, lon}.
     */
    final ArrayList<double[]> waypoints = new ArrayList<>();
    Location location, home;
    /**
     * The track arrays start at 256 slots and double whenever they are full, and only the first
     * trackCount entries are valid. The course arrays grow by one slot per point.
     */
    double[] trackLat = new double[256], trackLon = new double[256], courseLat = new double[0], courseLon = new double[0];
    /**
     * A selected value of -1 means no waypoint is selected. A cacheSize of 0 makes drawTrack
     * rebuild the path on every draw.
     */
    int trackCount, courseCount, selected = -1, cacheSize;
    int trackColor = 0xffff0000, courseColor = 0xff0000ff;
    float trackWidth = 4, courseWidth = 4, pointSize = 4, arrowSize = 20;
    boolean showAccuracy = true, showTrack = true, showCourse = true, showWaypoints = true;
    boolean showTrackPoints, showGrid, showCompass, showScale, showHeading, showLabels;
    Bitmap polyPoint, selectedPoint;
    /**
     * NaN hides the elevation text.
     */
    double elevation = Double.NaN;
    /**
     * The path is in world pixels at zoom pathZoom, offset by originX and originY, which are the
     * first track point's world position. pathCount is how many track points the path already
     * holds.
     */
    Path path;
    int pathZoom, pathCount;
    double originX, originY;

    public LocationOverlay(Context context, MapView map) {
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
    }

    /** The current location; with center the map moves there. */
    public final void setLocation(Location location, boolean center) {
        this.location = location;
        // A null location leaves the map where it is, and draw then skips the location marker.
        if (center && location != null) map.setCenter(location.getLatitude(), location.getLongitude());
        map.postInvalidate();
    }

    /** Adds a fix to the track. */
    public final synchronized void addPoint(Location fix) {
        // Doubling the arrays makes growth rare: 256 slots become 512, then 1024.
        if (trackCount == trackLat.length) {
            trackLat = Arrays.copyOf(trackLat, 2 * trackCount);
            trackLon = Arrays.copyOf(trackLon, 2 * trackCount);
        }
        trackLat[trackCount] = fix.getLatitude();
        trackLon[trackCount++] = fix.getLongitude();
        map.postInvalidate();
    }

    /** Drops the track, before another one is recorded or loaded. */
    public final synchronized void clearTrack() {
        trackCount = 0;
        // Dropping the path makes the next draw rebuild it from the new first point, instead of
        // appending to the old origin.
        path = null;
        map.postInvalidate();
    }

    public final synchronized void clearCourse() {
        courseCount = 0;
        map.postInvalidate();
    }

    public final synchronized void addCoursePoint(double lat, double lon) {
        // Each added point copies the whole course array. After clearCourse the copy also shortens
        // the arrays back to courseCount + 1.
        courseLat = Arrays.copyOf(courseLat, courseCount + 1);
        courseLon = Arrays.copyOf(courseLon, courseCount + 1);
        courseLat[courseCount] = lat;
        courseLon[courseCount++] = lon;
        map.postInvalidate();
    }

    /** Adds a waypoint; a selected one is drawn with the selected-point bitmap. */
    public final synchronized void addWaypoint(double lon, double lat, boolean select) {
        // The arguments arrive in lon, lat order but are stored as lat, lon.
        waypoints.add(new double[] { lat, lon });
        // Only the newest waypoint can be selected by this call. Adding a waypoint without select
        // leaves the earlier selection in place.
        if (select) selected = waypoints.size() - 1;
        map.postInvalidate();
    }

    public final synchronized void clearWaypoints() {
        waypoints.clear();
        selected = -1;
        map.postInvalidate();
    }

    public final void setHomeLocation(Location home) {
        this.home = home;
        map.postInvalidate();
    }

    public final void setHome(Location home) {
        setHomeLocation(home);
    }

    public final void setElevation(double metres) {
        elevation = metres;
        map.postInvalidate();
    }

    public final void resetElevation() {
        setElevation(Double.NaN);
    }

    public final void setCacheSize(int size) {
        cacheSize = size;
    }

    public final void setTrackColor(int color) {
        trackColor = color;
    }

    public final void setTrackWidth(float width) {
        trackWidth = width;
    }

    public final void setCourseColor(int color) {
        courseColor = color;
    }

    public final void setCourseWidth(float width) {
        courseWidth = width;
    }

    public final void setPointSize(float size) {
        pointSize = size;
    }

    public final void setArrowSize(float size) {
        arrowSize = size;
    }

    public final void setPolyPointBitmap(Bitmap bitmap) {
        polyPoint = bitmap;
    }

    public final void setSelectedPointBitmap(Bitmap bitmap) {
        selectedPoint = bitmap;
    }

    public final void setShowAccuracy(boolean show) {
        showAccuracy = show;
    }

    public final void setShowTrack(boolean show) {
        showTrack = show;
    }

    public final void setShowCourse(boolean show) {
        showCourse = show;
    }

    public final void setShowTrackPoints(boolean show) {
        showTrackPoints = show;
    }

    public final void setShowWaypoints(boolean show) {
        showWaypoints = show;
    }

    public final void setShowGrid(boolean show) {
        showGrid = show;
    }

    public final void setShowCompass(boolean show) {
        showCompass = show;
    }

    public final void setShowScale(boolean show) {
        showScale = show;
    }

    public final void setShowHeading(boolean show) {
        showHeading = show;
    }

    public final void setShowLabels(boolean show) {
        showLabels = show;
    }

    /** Drops the selection and the kept track path. */
    public final synchronized void reset() {
        selected = -1;
        path = null;
        map.postInvalidate();
    }

    public final void clear() {
        reset();
    }

    /** Moves and zooms the map so the whole track (or, without one, the course) shows. */
    public final synchronized void updateBounds() {
        // The track takes precedence, and the course is used only when there are no track points.
        double[] lats = trackCount > 0 ? trackLat : courseLat, lons = trackCount > 0 ? trackLon : courseLon;
        int n = trackCount > 0 ? trackCount : courseCount;
        if (n == 0) return;
        // Starting each bound at the opposite extreme lets the first point set all four.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (int i = 0; i < n; i++) {
            minLat = Math.min(minLat, lats[i]);
            maxLat = Math.max(maxLat, lats[i]);
            minLon = Math.min(minLon, lons[i]);
            maxLon = Math.max(maxLon, lons[i]);
        }
        // Before layout the view reports a size of 0, so one tile is used for each side instead.
        int w = map.getWidth() > 0 ? map.getWidth() : MapView.TILE, h = map.getHeight() > 0 ? map.getHeight() : MapView.TILE;
        int z = MapView.MAX_ZOOM;
        // Zooms out one level at a time from MAX_ZOOM until both spans fit within 90% of the view.
        // At MIN_ZOOM it stops even if the spans still do not fit.
        while (z > MapView.MIN_ZOOM && (MapView.worldX(maxLon, z) - MapView.worldX(minLon, z) > 0.9 * w
                || MapView.worldY(minLat, z) - MapView.worldY(maxLat, z) > 0.9 * h)) z--;
        map.centerAt((minLat + maxLat) / 2, (minLon + maxLon) / 2, z);
    }

    public final void computeBounds() {
        updateBounds();
    }

    /** Rebuilds the track path at the next draw. */
    public final synchronized void updatePoints() {
        path = null;
        map.postInvalidate();
    }

    public final void refresh() {
        updatePoints();
    }

    final synchronized void draw(Canvas canvas) {
        int w = map.getWidth(), h = map.getHeight();
        // The paint is shared by every part of the drawing, so the text settings are reset at the
        // start of each draw.
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.LEFT);
        if (showGrid) drawGrid(canvas, w, h);
        // A line needs at least two points. The course path is rebuilt in screen coordinates on
        // every draw.
        if (showCourse && courseCount > 1) {
            Path course = new Path();
            for (int i = 0; i < courseCount; i++) {
                map.toScreen(courseLat[i], courseLon[i], xy);
                if (i == 0) course.moveTo(xy[0], xy[1]);
                else course.lineTo(xy[0], xy[1]);
            }
            stroke(courseColor, courseWidth * density);
            canvas.drawPath(course, paint);
        }
        if (showTrack && trackCount > 1) drawTrack(canvas, w, h);
        if (showTrackPoints) {
            // Each track point is drawn with polyPoint when it is set, and otherwise as a circle
            // in trackColor.
            for (int i = 0; i < trackCount; i++) drawPoint(canvas, trackLat[i], trackLon[i], polyPoint, trackColor, null);
        }
        if (showWaypoints) {
            for (int i = 0; i < waypoints.size(); i++) {
                double[] p = waypoints.get(i);
                // Labels number the waypoints from 1 in the order they were added.
                drawPoint(canvas, p[0], p[1], i == selected ? selectedPoint : polyPoint, 0xffff8000,
                        showLabels ? String.valueOf(i + 1) : null);
            }
        }
        if (home != null) drawPoint(canvas, home.getLatitude(), home.getLongitude(), null, 0xff00a000, showLabels ? "Home" : null);
        if (location != null) drawLocation(canvas);
        if (showCompass) drawCompass(canvas, w - 40 * density, 40 * density);
        if (showScale) drawScale(canvas, w, h);
        if (!Double.isNaN(elevation)) {
            fill(map.nightMode ? 0xffdddddd : 0xff202020);
            canvas.drawText(String.format(Locale.US, "%.0f m", elevation), 8 * density, 20 * density, paint);
        }
    }

    final void drawTrack(Canvas canvas, int w, int h) {
        int z = map.zoom;
        // The path is rebuilt when there is none, when caching is off, or when the zoom has
        // changed, because world pixels depend on the zoom.
        if (path == null || cacheSize == 0 || pathZoom != z) {
            path = new Path();
            pathZoom = z;
            // Point 0 is the origin, placed by moveTo(0, 0), so appending starts at index 1.
            pathCount = 1;
            originX = MapView.worldX(trackLon[0], z);
            originY = MapView.worldY(trackLat[0], z);
            path.moveTo(0, 0);
        }
        // Appends only the points added since the last draw. For example, with pathCount 5 and
        // trackCount 6, one lineTo is added.
        for (; pathCount < trackCount; pathCount++) {
            path.lineTo((float) (MapView.worldX(trackLon[pathCount], z) - originX),
                    (float) (MapView.worldY(trackLat[pathCount], z) - originY));
        }
        // The transforms apply in reverse order: shift the path so the map centre sits at 0,
        // scale, turn against the map's rotation, then move 0 to the middle of the view.
        canvas.save();
        canvas.translate(w / 2F, h / 2F);
        canvas.rotate(-map.mapRotation);
        canvas.scale(map.scale, map.scale);
        canvas.translate((float) (originX - MapView.worldX(map.centerLon, z)), (float) (originY - MapView.worldY(map.centerLat, z)));
        // Dividing by the scale cancels the canvas scaling, so the line stays trackWidth dp wide.
        stroke(trackColor, trackWidth * density / map.scale);
        canvas.drawPath(path, paint);
        // Restoring the canvas keeps the transform away from the items drawn after the track.
        canvas.restore();
    }

    final void drawPoint(Canvas canvas, double lat, double lon, Bitmap bitmap, int color, String label) {
        map.toScreen(lat, lon, xy);
        float x = xy[0], y = xy[1], r = pointSize * density;
        // A bitmap is centred on the point. Without one, a circle of pointSize dp is drawn.
        if (bitmap != null) canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2F, y - bitmap.getHeight() / 2F, null);
        else {
            fill(color);
            canvas.drawCircle(x, y, r, paint);
        }
        if (label != null) {
            fill(map.nightMode ? 0xffdddddd : 0xff202020);
            // The label sits to the right of the point and level with its top.
            canvas.drawText(label, x + r + 2 * density, y - r, paint);
        }
    }

    final void drawLocation(Canvas canvas) {
        map.toScreen(location.getLatitude(), location.getLongitude(), xy);
        float x = xy[0], y = xy[1], a = arrowSize * density;
        if (showAccuracy && location.hasAccuracy()) {
            fill(0x302060ff);
            // The accuracy in metres divided by metres per pixel gives the radius. For example, 20
            // m at 2 m/px gives 10 px.
            canvas.drawCircle(x, y, (float) (location.getAccuracy() / map.metersPerPixel()), paint);
        }
        fill(0xff2050f0);
        // Without a bearing, only a dot a third of the arrow size is drawn.
        if (!location.hasBearing()) {
            canvas.drawCircle(x, y, a / 3, paint);
            return;
        }
        canvas.save();
        // Rotating by the bearing minus the map's rotation keeps the arrow on the course when the
        // map is turned.
        canvas.rotate(location.getBearing() - map.mapRotation, x, y);
        Path arrow = new Path();
        // The tip is a above the point and the base a/2 below it, so the point lies inside the
        // arrow.
        arrow.moveTo(x, y - a);
        arrow.lineTo(x - a / 2, y + a / 2);
        arrow.lineTo(x + a / 2, y + a / 2);
        arrow.close();
        canvas.drawPath(arrow, paint);
        if (showHeading) {
            stroke(0xff2050f0, 2 * density);
            // The heading line runs four arrow sizes ahead of the point.
            canvas.drawLine(x, y, x, y - 4 * a, paint);
        }
        canvas.restore();
    }

    final void drawGrid(Canvas canvas, int w, int h) {
        double step = GRID_STEPS[0], pxPerDegree = 111320 / map.metersPerPixel();
        // Spacings shrink through the list, so the last one that keeps lines at least 80 px apart
        // is the finest such spacing. With 1000 px per degree, 0.1 gives 100 px and 0.05 gives 50
        // px, so 0.1 is chosen. If none reaches 80, step stays 10.
        for (double s : GRID_STEPS) if (s * pxPerDegree >= 80) step = s;
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        // The four corners are all checked because on a rotated map the extremes can lie at any of
        // them.
        for (int[] c : new int[][] { { 0, 0 }, { w, 0 }, { 0, h }, { w, h } }) {
            Location l = map.getLocation(c[0], c[1]);
            minLat = Math.min(minLat, l.getLatitude());
            maxLat = Math.max(maxLat, l.getLatitude());
            minLon = Math.min(minLon, l.getLongitude());
            maxLon = Math.max(maxLon, l.getLongitude());
        }
        float[] end = new float[2];
        for (int axis = 0; axis < 2; axis++) {
            double from = axis == 0 ? minLat : minLon, to = axis == 0 ? maxLat : maxLon;
            // Starts at the first multiple of step not below from, so 47.23 with step 0.1 gives
            // 47.3. Each axis draws at most 200 lines.
            for (double v = Math.ceil(from / step) * step; v <= to && (v - from) / step < 200; v += step) {
                if (axis == 0) {
                    // Axis 0 draws latitude lines across the longitude range; axis 1 draws
                    // longitude lines across the latitude range.
                    map.toScreen(v, minLon, xy);
                    map.toScreen(v, maxLon, end);
                } else {
                    map.toScreen(minLat, v, xy);
                    map.toScreen(maxLat, v, end);
                }
                stroke(0x80606060, density);
                canvas.drawLine(xy[0], xy[1], end[0], end[1], paint);
                if (showLabels) {
                    fill(0xff606060);
                    // Trailing zeros and a bare point are trimmed, so 47.300 becomes 47.3 and
                    // 8.000 becomes 8. The position is clamped to stay on screen near the left and
                    // top edges.
                    canvas.drawText(String.format(Locale.US, "%.3f", v).replaceAll("\\.?0+$", ""),
                            Math.max(2, Math.min(xy[0], end[0])) + 2, Math.max(14 * density, Math.min(xy[1], end[1]) - 2), paint);
                }
            }
        }
    }

    final void drawCompass(Canvas canvas, float x, float y) {
        float r = 24 * density;
        fill(0xa0ffffff);
        canvas.drawCircle(x, y, r, paint);
        canvas.save();
        // Both halves turn against the map's rotation. With no rotation, the red half points up.
        canvas.rotate(-map.mapRotation, x, y);
        Path needle = new Path();
        needle.moveTo(x, y - r * 0.9F);
        needle.lineTo(x - r / 4, y);
        needle.lineTo(x + r / 4, y);
        needle.close();
        fill(0xffd02020);
        canvas.drawPath(needle, paint);
        needle.reset();
        needle.moveTo(x, y + r * 0.9F);
        needle.lineTo(x - r / 4, y);
        needle.lineTo(x + r / 4, y);
        needle.close();
        fill(0xff606060);
        canvas.drawPath(needle, paint);
        canvas.restore();
    }

    final void drawScale(Canvas canvas, int w, int h) {
        // max is a quarter of the width in metres. metres ends as the largest 1, 2 or 5 times a
        // power of ten not above max. For example, 2 m/px and a width of 1080 give max 540, so
        // metres becomes 500 and the bar is 250 px long.
        double mpp = map.metersPerPixel(), max = mpp * w / 4, metres = 1;
        while (metres * 10 <= max) metres *= 10;
        if (metres * 5 <= max) metres *= 5;
        else if (metres * 2 <= max) metres *= 2;
        float x = 10 * density, y = h - 30 * density, len = (float) (metres / mpp);
        stroke(0xff202020, 2 * density);
        canvas.drawLine(x, y, x + len, y, paint);
        canvas.drawLine(x, y - 5 * density, x, y, paint);
        canvas.drawLine(x + len, y - 5 * density, x + len, y, paint);
        fill(0xff202020);
        // Lengths of 1000 m or more are shown in km.
        canvas.drawText(metres >= 1000 ? String.format(Locale.US, "%.0f km", metres / 1000) : String.format(Locale.US, "%.0f m", metres),
                x, y - 8 * density, paint);
    }

    /**
     * Every part sets its own style and colour on the shared paint before drawing.
     */
    final void stroke(int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
    }

    final void fill(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }
}
