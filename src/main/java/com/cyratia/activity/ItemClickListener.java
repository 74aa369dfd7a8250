/*
 * Dispatches list taps by mode. Mode 0 treats the activity as a TrackListActivity, fetches the
 * tapped File from its listView and passes it with the position to onTrackClick. Any other mode
 * treats the activity as a WayPointListActivity and opens the context menu for the tapped row.
 */
package com.cyratia.activity;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

final class ItemClickListener implements
    android.widget.AdapterView.OnItemClickListener
{
  
  @Override
public final void onItemClick(final AdapterView parent,
      final View view, final int index, final long id)
  {
    // The cast depends on mode, so the activity passed in must be of the type its mode expects.
    switch (this.mode)
    {
    default:
    {
      ((WayPointListActivity) this.activity).listView.showContextMenuForChild(view);
      break;
    }
    case 0:
    {
      final File file = (File) ((TrackListActivity) activity).listView
          .getItemAtPosition(index);
      ((TrackListActivity) activity).onTrackClick(file, index);
      break;
    }
    }
  }
  
  
  public final int mode;
  final FragmentActivity activity;
  
  public ItemClickListener(final FragmentActivity _activity, final int _mode)
  {
    super();
    this.mode = _mode;
    this.activity = _activity;
  }
}
