/*
 * Colours each row of a list to suit the config's colour scheme and marks in red the row whose
 * name matches the selected name. The list must hold NamedItem objects, since getView casts each
 * item.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dialogs.MessageDialog;

final class ColoredListAdapter extends ArrayAdapter
{
   final sTracksConfig config;
   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      TextView textview = (TextView)super.getView(position, convertView, parent);
      int[] colors = MessageDialog.colors;

      // Scheme 0 sets light text on an explicit black background. Schemes 2 and 4 get darker
      // greys, and every other scheme a light grey, with the background left as the layout sets
      // it.
      if (config.colorScheme == 0)
      {
         textview.setBackgroundColor(0xff000000);
         textview.setTextColor(0xffdddddd);
      }
      else if (config.colorScheme == 2) textview.setTextColor(0xff333333);
      else if (config.colorScheme == 4) textview.setTextColor(0xff555555);
      else textview.setTextColor(0xffcccccc);

      // highlight the currently selected entry
      if (((NamedItem) getItem(position)).name.equals(config.selectedName))
         textview.setTextColor(0xffc00000);
      return textview;
   }

   ColoredListAdapter(sTracksConfig config, Context context, List list)
   {
      super(context, R.layout.my_spinner_item, list);
      this.config = config;
   }
}
