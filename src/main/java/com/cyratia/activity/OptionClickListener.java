/*
 * Handles a choice in an options dialog in one of two ways, fixed by mode. Mode 0 treats target as
 * a folder and deletes each regular file directly inside it, leaving subfolders alone. It then
 * reloads the WayPointListActivity's list. Any other mode opens the URL at the chosen index of the
 * WebViewActivity's urls.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.content.DialogInterface;

import java.io.File;

final class OptionClickListener implements
    android.content.DialogInterface.OnClickListener
{
  public final int mode;
  
  @Override
public final void onClick(final DialogInterface dialog, final int index)
  {
    switch (this.mode)
    {
    default:
    {
      ((WebViewActivity) activity).openUrl(((WebViewActivity) activity).urls[index]);
      break;
    }
    case 0:
    {
      // delete all plain files of the folder, then reload the list
      final File[] files = ((File) target).listFiles();
      for (final File file : files)
      {
        if (file.isFile())
        {
          file.delete();
        }
      }
      ((WayPointListActivity) activity).reloadList();
      break;
    }
    }
  }
  
  
  final Activity activity;
  final Object target;
  
  OptionClickListener(final Activity _activity, final Object _target,
      final int _mode)
  {
    super();
    mode = _mode;
    this.activity = _activity;
    this.target = _target;
  }
}
