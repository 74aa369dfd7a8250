/*
 * Supplies the rows of the long-press options dialog: one TextView per label in the given array,
 * with the position as the item id. A recycled view is reused as it is, so the size, padding and
 * color are set only on a fresh view, and only the text changes per position.
 */
package com.cyratia.share.activity;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dialogs.MessageDialog;

final class OptionsAdapter extends BaseAdapter
{
    final FileExplorerActivity activity;
    final String items[];

    public int getCount()
    {
        return items.length;
    }

    public Object getItem(int i)
    {
        return items[i];
    }

    public long getItemId(int i)
    {
        return (long)i;
    }

    public View getView(int i, View view, ViewGroup viewgroup)
    {
        TextView textview = (TextView)view;
        if (textview == null)
        {
            textview = new TextView(activity);
            textview.setTextSize(20F);
            // The padding is 7 times the rounded density, for example 14 px at density 2.
            int padding = 7 * activity.density;
            textview.setPadding(padding, padding, padding, padding);
            int[] themes = MessageDialog.themes;
            // themes 2 and 4 get dark text
            if (activity.themeMode == 2 || activity.themeMode == 4)
                textview.setTextColor(0xff555555);
            else
                textview.setTextColor(Color.LTGRAY);
        }
        textview.setText(items[i]);
        return textview;
    }

    OptionsAdapter(FileExplorerActivity activity, String items[])
    {
        super();
        this.activity = activity;
        this.items = items;
    }
}
