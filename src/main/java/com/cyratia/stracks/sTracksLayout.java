package com.cyratia.stracks;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.cyratia.widgets.MyViewPager;

import java.io.File;

/**
 * The pages of the main screen and the pager that shows the visible ones.
 */
public abstract class sTracksLayout extends sTracksConfig {

	public View busyIndicator;
	public Location currentLocation, lastLocation;
	public boolean gestureActive;
	// the map follows the position until a gesture moves it
	public boolean autoCenter = true;
	public MyViewPager pager;
	// the visible pages, as indices into pageViews
	public int[] pages = new int[0];
	public final View[] pageViews = new View[9];
	// the page shown, counted among the visible pages
	public int currentPage;
	public String prevWorkout = "", srtmTile = "";
	public File tracksDir, srtmDir, workoutDir;

	public void cancelAutoCenter() {
		autoCenter = false;
		updateMapButtons();
	}

	public int pageCount() {
		return pages.length;
	}

	public int pageIndex(int position) {
		return pages[position % pages.length];
	}

	/** Sets the buttons for the page and recording state. */
	public abstract void updateButtons();

	/** The lock, weather and mode buttons show their state. */
	public abstract void updateMapButtons();

	/** The visible pages, in order, make up the pager; with more than two it wraps around. */
	@Override
	public void updateLayout() {
		int n = 0;
		for (boolean visible : pageVisible) if (visible) n++;
		pages = new int[n];
		n = 0;
		for (int i = 0; i < pageVisible.length; i++) if (pageVisible[i]) pages[n++] = i;
		if (pager == null) {
			pager = new MyViewPager(this);
			pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					currentPage = position % pages.length;
					updateButtons();
				}
			});
			((ViewGroup) findViewById(R.id.main_view)).addView(pager, 0);
		}
		pager.pageCount = n;
		if (currentPage >= n) currentPage = 0;
		pager.setAdapter(new LayoutPagerAdapter(this, pageViews));
	}

	@Override
	public void resetPages() {
		currentPage = 0;
		showPage();
	}

	/** Shows currentPage; a wrapping pager starts in the middle of its range. */
	public void showPage() {
		if (pager == null) updateLayout();
		int n = pages.length;
		pager.setCurrentItem(n > 2 ? 50 * n + currentPage : currentPage, false);
		updateButtons();
	}
}
