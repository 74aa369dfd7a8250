/*
 * Looks up views in a tree by class and position or by exact text, clicks them, and keeps a test
 * in step with the main looper. find walks the tree depth first and checks each parent before its
 * children, so the first match in that order wins. waitFor alternates short sleeps with looper
 * runs, so that work on another thread can post its results back. touch builds MotionEvents with
 * several pointers for gesture tests.
 */
package com.cyratia.share.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Finds a view by class (the n-th) or by text, on a screen or in the latest dialog; touches, waits. */
public final class TestViews {

    /**
     * what is either a Class or a String. n holds how many class matches are still to be skipped;
     * it sits in an array so that every level of the recursion shares it. The count drops only on
     * a class match: for index 1 the first match turns n from 1 to 0, and the second match is
     * returned. Text searches pass a null n, which is never read.
     */
    static View find(View v, Object what, int[] n) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(v) && n[0]-- == 0
                : v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), what, n);
            if (found != null) return found;
        }
        return null;
    }

    public static <T extends View> T find(View root, Class<T> cls, int index) {
        // Returns null when nothing matches.
        return cls.cast(find(root, cls, new int[] {index}));
    }

    public static View find(View root, String text) {
        return find(root, text, null);
    }

    public static void click(View root, String text) {
        // If no view has this text, find returns null and this call throws a NullPointerException.
        find(root, text).performClick();
    }

    public static View dialog() {
        // Only the most recently shown dialog is searched.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the main looper runs while another thread works
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        idle();
        // Polls for at most 200 rounds of 50 ms, about ten seconds, before the assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // one pointer per x, y pair
    public static MotionEvent touch(int action, float... xy) {
        // With an odd number of values the last one is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now. Meta state, button state, precisions of 1,
        // device, edge flags, source and flags are fixed.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
