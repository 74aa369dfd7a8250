/*
 * An ArrayAdapter over a list of File objects that builds each row itself: a horizontal layout
 * with a 75 by 75 icon and one line of text. getView either reuses a given row by reading its two
 * children or builds a new one. It then fills the row from the file at that position: the name
 * without ".wpt", and an icon chosen by the kind of file. Waypoint files show a matching picture
 * from the activity's imageDir when one exists. JPEG files show themselves, other files a file
 * icon, and anything that is not a regular file a folder icon.
 */
package com.cyratia.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

final class WayPointListAdapter extends ArrayAdapter
{
  
  @Override
  public final View getView(final int position, final View convertView,
      final ViewGroup parent) {
    final ImageView iv;
    final TextView tv;
    final LinearLayout ll;
    if (convertView != null)
    {
      // A reused row must be one built below, with the image at child 0 and the text at child 1.
      ll = (LinearLayout) convertView;
      iv = (ImageView) ll.getChildAt(0);
      tv = (TextView) ll.getChildAt(1);
      // the row may have shown a greyed file
      tv.setTextColor(Color.WHITE);
    }
    else
    {
      ll = new LinearLayout(this.activity.getContext());
      ll.setPadding(0, 5, 0, 5);
      iv = new ImageView(this.activity.getContext());
      iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
      iv.setPadding(5, 5, 5, 5);
      tv = new TextView(this.activity.getContext());
      tv.setSingleLine(true);
      tv.setTextSize(19.0f);
      tv.setTextColor(Color.WHITE);
      tv.setPadding(20, 5, 5, 5);
      ll.addView(iv, new LinearLayout.LayoutParams(75, 75));
      // Width 0 with weight 1 gives the text all the width left beside the icon.
      final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
      param.weight = 1.0f;
      ll.addView(tv, param);
    }
    final File file = (File) this.files.get(position);
    final String filename = file.getName();
    // Every ".wpt" in the name is removed, so "home.wpt" shows "home".
    tv.setText(filename.replace(".wpt", ""));
    if (file.isFile())
    {
      if (filename.endsWith(".wpt"))
      {
        // For "home.wpt" the picture looked for is "home.jpg" in imageDir; without it the default
        // waypoint icon is used.
        final File pic = new File(this.activity.imageDir,
            filename.replace(".wpt", ".jpg"));
        if (pic.isFile())
        {
          iv.setImageBitmap(BitmapFactory.decodeFile(pic.getPath()));
        }
        else
        {
          iv.setImageResource(R.drawable.waypoint);
        }
      }
      else if (filename.endsWith(".jpg"))
      {
        // The grey text marks files that are not waypoints; waypoints and folders keep white text.
        tv.setTextColor(Color.rgb(140, 140, 140));
        iv.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
      }
      else
      {
        tv.setTextColor(Color.rgb(140, 140, 140));
        iv.setImageResource(R.drawable.file);
      }
    }
    else
    {
      // This covers folders and any path that is not a regular file, including one that no longer
      // exists.
      iv.setImageResource(R.drawable.folder);
    }
    return ll;
  }
  
  final WayPointListActivity activity;
  private List files;
  
  public WayPointListAdapter(final WayPointListActivity _activity,
      final Context context,
      final List list)
  {
    super(context, android.R.layout.simple_list_item_1, list);
    this.activity = _activity;
    this.files = list;
  }
}
