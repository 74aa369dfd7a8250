package com.cyratia.stracks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import dialogs.MessageDialog;

/**
 * Quick settings rows: the label with a check mark showing whether the setting is on. init is
 * not stored; each item carries it.
 */
final class QuickSettingAdapter extends ArrayAdapter<QuickSettingItem>
{
   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
      row.setTextColor(MessageDialog.colors[MessageDialog.theme]);
      row.setChecked(getItem(position).isOn());
      return row;
   }

   QuickSettingAdapter(sTracksInit init, Context context, ArrayList<QuickSettingItem> items)
   {
      super(context, android.R.layout.simple_list_item_checked, items);
   }
}
