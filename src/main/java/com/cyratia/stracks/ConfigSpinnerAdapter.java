/*
 * Adapts a string array for a spinner tied to a shared sTracksConfig. The closed view takes the
 * configured text size, a text color chosen by dialog style, and an optional replacement label on
 * the last entry. The dropdown rows can show each item with its subtitle in parentheses on a
 * second line.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adapter.TextArrayAdapter;

final class ConfigSpinnerAdapter extends TextArrayAdapter
{
	String[] items;
	/**
	 * Parallel to items: when set, subtitles[i] is shown under items[i], so it must be at least as
	 * long as items.
	 */
	String[] subtitles      = null;
	int            textSize = 19;
	final sTracksConfig config;
	public int selectedIndex = 0;
        String overrideText = null;

        public ConfigSpinnerAdapter (sTracksConfig config, final Context context,
                                     String[] objects)
        {
			super(context, objects);
			       this.config = config;
			subtitles = null;
			this.items = objects;
        }

        public ConfigSpinnerAdapter (sTracksConfig config, final Context context,
                                     String[] objects, String[] descr)
         {
			super(context, objects);
                       this.config = config;
			this.items      = objects;
			this.subtitles  = descr;
         }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        TextView tv = (TextView) super.createDropDownView(position, convertView, parent);
        tv.setTextSize(18);
        if (subtitles != null)
           tv.setText(items[position] + "\n(" + subtitles[position] + ")");
        return tv;
    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
                TextView tv = (TextView) super.createView(position, convertView, parent);
                tv.setTextSize(textSize);

                if (config.dialogStyle == 1 ||
                    config.dialogStyle == 3)
                   tv.setTextColor(-2236963);

                // The override replaces only the row whose position is the last index of
                // config.spinnerEntries, not of this adapter's own items. It is drawn light grey
                // after the style color is applied, so it stands apart from real choices.
                if (this.overrideText != null && position == (config.spinnerEntries.length - 1))
                   {
 		    tv.setText(overrideText);
 		    tv.setTextColor(Color.LTGRAY);
 		   }

        return tv;
        }
}
