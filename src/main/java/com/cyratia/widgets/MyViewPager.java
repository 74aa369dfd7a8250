package com.cyratia.widgets;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

/** The main screen's pager; pages are counted by adapter position. */
public class MyViewPager extends ViewPager {

    /** How many different pages the pager shows (its owner sets it). */
    public int pageCount;

    public MyViewPager(Context context) {
        super(context);
    }

    public final int getCurrentPage() {
        return getCurrentItem();
    }

    public final void setCurrentPage(int position, boolean smoothScroll) {
        setCurrentItem(position, smoothScroll);
    }
}
