/*
 * On a click, walks the first count entries of the files list. Each file is deleted when
 * destination is null; otherwise it is passed to the activity's moveFile with the destination. The
 * list is then refreshed once through updateList(0, false).
 */
package com.cyratia.activity;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;

final class FileMoveListener implements
    android.content.DialogInterface.OnClickListener
{
  
  @Override
public final void onClick(final DialogInterface dialog, final int which)
  {
    // count is fixed at construction rather than taken from files.size(), so the list must hold at
    // least count File objects.
    for (int idx = 0; idx < count; idx++)
    {
      final File file = (File) this.files.get(idx);
      if (destination == null)
      {
        file.delete();
      }
      else
      {
        this.activity.moveFile(file, destination);
      }
    }
    this.activity.updateList(0, false);
  }
  
  
  final TrackListActivity activity;
  final int count;
  final ArrayList files;
  final File destination;
  
  FileMoveListener(final TrackListActivity _activity, final int _count,
      final ArrayList _files,
      final File _destination)
  {
    super();
    this.activity = _activity;
    this.count = _count;
    this.files = _files;
    this.destination = _destination;
  }
}
