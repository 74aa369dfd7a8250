package com.cyratia.stracks;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.cyratia.widgets.MyViewPager;

final class LayoutPagerAdapter extends PagerAdapter  
{
   View   views[];
   final sTracksLayout layout;

   /**
    * With 3 pages the count is 300. With 2 or fewer pages the real count is returned and paging
    * does not wrap.
    */
   @Override
   public int getCount() 
   {
      // more than two pages: report a large count so that paging wraps around
      if (layout.pageCount() > 2) return 100 * layout.pages.length;
      else return layout.pageCount();
   }

   @Override
   public CharSequence getPageTitle(int position)
   {
      return "Page " + position;
   }

   @Override
   public Object instantiateItem(ViewGroup container, int position) 
   {
      MyViewPager viewPager = (MyViewPager) container;
      // pageIndex maps many positions onto one view. A View can have only one parent, so a view
      // still attached to the pager is removed before it is added again.
      View view = views[layout.pageIndex(position)];
      if (view.getParent() == viewPager) viewPager.removeView(view);
      viewPager.addView(view, 0);
      // The tag holds the adapter position, not the page index.
      view.setTag(position);
      return view;
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object objectValue)
   {
      // A view serves many positions: it is removed only while it still stands for this one.
      View view = (View) objectValue;
      if (Integer.valueOf(position).equals(view.getTag())) container.removeView(view);
   }

   @Override
   public boolean isViewFromObject(View view, Object objectValue) 
   {        
      return (view == (View) objectValue);
   }

   LayoutPagerAdapter(sTracksLayout layout, View[] views)
   {
      this.layout = layout;
      this.views = views;
   }
}
