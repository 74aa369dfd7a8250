package com.cyratia.stracks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

/**
 * A tap on a quick settings row toggles that setting, which is saved, and redraws the rows.
 */
final class QuickSettingClickListener implements AdapterView.OnItemClickListener
{
   @Override
   public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      ((QuickSettingItem) parent.getItemAtPosition(position)).toggle();
      ((ArrayAdapter<?>) parent.getAdapter()).notifyDataSetChanged();
   }
}
