package com.cyratia.share.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Finds a view by class (the n-th) or by text, on a screen or in the latest dialog. */
final class TestViews {

    static View find(View v, Object what, int[] n) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(v) && n[0]-- == 0
                : v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), what, n);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T find(View root, Class<T> cls, int index) {
        return cls.cast(find(root, cls, new int[] {index}));
    }

    static void click(View root, String text) {
        find(root, text, null).performClick();
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
