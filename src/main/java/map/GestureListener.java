package map;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.viewpager.widget.ViewPager;

/**
 * Turns the touches of a map into gestures. Two fingers make a pinch: its start and each move
 * report the angle of the line through the fingers (radians) and their distance (px); its end
 * is reported too. A touch that does not move is a tap; two taps in quick succession a double tap; one
 * held still a long press. onTouch returns true for the touches of a pinch (up to the last finger
 * lifting), so a single finger still drags the map. The scale and single-tap callbacks are the
 * pinch and tap callbacks under other names: a subclass overrides either.
 */
public abstract class GestureListener implements View.OnTouchListener {

    static final long TAP_TIME = 300, LONG_PRESS_TIME = 600;

    final Handler handler = new Handler(Looper.getMainLooper());
    float downX, downY, slop = 20;
    long lastTapTime;
    boolean pinching, pinched, moved, pressed, turned;
    Runnable pendingTap;

    final Runnable longPress = new Runnable() {
        public void run() {
            pressed = true;
            onLongPress((int) downX, (int) downY);
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() >= 2) {
            handler.removeCallbacks(longPress);
            moved = pinched = true;
            double dx = event.getX(1) - event.getX(0), dy = event.getY(1) - event.getY(0);
            double angle = Math.atan2(dy, dx), span = Math.hypot(dx, dy);
            if (!pinching) {
                pinching = true;
                onPinchStart(angle, span);
            } else if (action == MotionEvent.ACTION_MOVE) {
                onPinch(angle, span);
            } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
                pinching = false;
                onPinchEnd();
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = pinched = pressed = turned = false;
                handler.postDelayed(longPress, LONG_PRESS_TIME);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    moved = true;
                    handler.removeCallbacks(longPress);
                }
                if (moved && !pinched) {
                    onMove();
                    // a map outside a pager (no view) only moves
                    if (view != null) turnPage(view, event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (!moved && !pressed) tapped((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                break;
        }
        return pinched;
    }

    final void tapped(final int x, final int y) {
        long now = SystemClock.uptimeMillis();
        if (pendingTap != null && now - lastTapTime < TAP_TIME) {
            handler.removeCallbacks(pendingTap);
            pendingTap = null;
            onDoubleTap(x, y);
            return;
        }
        lastTapTime = now;
        pendingTap = new Runnable() {
            public void run() {
                pendingTap = null;
                onTap(x, y);
            }
        };
        handler.postDelayed(pendingTap, TAP_TIME);
    }

    /** A drag that reaches the left (right) edge turns the pager around the view to the next (previous) page, once. */
    final void turnPage(View view, float x) {
        int step = x < slop && x < downX ? 1 : x > view.getWidth() - slop && x > downX ? -1 : 0, page = getCurrentPage() + step;
        ViewParent pager = view.getParent();
        while (pager != null && !(pager instanceof ViewPager)) pager = pager.getParent();
        // more than two pages wrap around
        if (turned || step == 0 || pager == null || getPageCount() <= 2 && (page < 0 || page >= getPageCount())) return;
        turned = true;
        ((ViewPager) pager).setCurrentItem(page, true);
    }

    public void onPinchStart(double angle, double distance) {
        onScaleBegin(angle, distance);
    }

    public void onPinch(double angle, double distance) {
        onScale(angle, distance);
    }

    public void onPinchEnd() {
        onScaleEnd();
    }

    public void onTap(int x, int y) {
        onSingleTap(x, y);
    }

    public void onLongPress(int x, int y) {
        onLongPress();
    }

    public void onScaleBegin(double angle, double distance) {
    }

    public void onScale(double angle, double distance) {
    }

    public void onScaleEnd() {
    }

    public void onSingleTap(int x, int y) {
    }

    public void onDoubleTap(int x, int y) {
    }

    public void onLongPress() {
    }

    /** A finger drags the map. */
    public void onMove() {
    }

    /** The page of the pager the map sits in, and how many pages it has. */
    public int getCurrentPage() {
        return 0;
    }

    public int getPageCount() {
        return 1;
    }
}
