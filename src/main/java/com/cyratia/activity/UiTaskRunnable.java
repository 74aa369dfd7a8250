package com.cyratia.activity;

import android.app.Activity;
import android.widget.Toast;

import dialogs.MessageDialog;
import dialogs.ProgressDialog;

/**
 * Runs UI work posted from other threads. The meaning of first, second and message depends on
 * mode.
 */
final class UiTaskRunnable implements Runnable
{
  
  @Override
  public final void run()
  {
    switch (this.mode)
    {
      // Mode 1: first is a TrackTask, message the title and second the text. Shows a cancelable
      // progress dialog.
      case 1:
      {
        final ProgressDialog dlg = ((TrackTask) this.first).activity
            .progressDialog;
        dlg.setProgressStyle(1);
        ((TrackTask) this.first).activity.progressDialog
            .setTitle(message);
        ((TrackTask) this.first).activity.progressDialog.setMessage(
            (String) this.second
            );
        ((TrackTask) this.first).activity.progressDialog.setCancelable(true);
        ((TrackTask) this.first).activity.progressDialog
            .setMax(((TrackTask) this.first).activity.progressMax);
        ((TrackTask) this.first).activity.progressDialog.show();
        break;
      }
      // Mode 2: first is a WayPointListActivity. Shows a message dialog with a single continue
      // button.
      case 2:
      {
        final MessageDialog dlg2 = new MessageDialog(
            ((WayPointListActivity) this.first).getActivity());
        dlg2.setTitle(message);
        dlg2.setMessage((String) this.second
            );
        dlg2.setPositiveButton("continue", null);
        dlg2.show();
        break;
      }
      // Other modes: second must be an Activity. Shows a toast, where duration 0 is LENGTH_SHORT.
      case 0:
        Toast.makeText((Activity) this.second,
            message, 0).show();
        break;
      default:
      {
        Toast.makeText((Activity) this.second,
            message, 0).show();
        break;
      }
    }
  }
  
  public final int mode;
  final Object first;
  final Object second;
  final String message;
  
  public UiTaskRunnable(
      final Activity activity1,
      final Activity activity2,
      final String message1, final int _mode) {
    super();
    this.mode = _mode;
    this.first = activity1;
    this.second = activity2;
    this.message = message1;
  }
  
  /**
   * Note the mapping: title is stored in message and text in second.
   */
  public UiTaskRunnable(final Object frag,
      final String title,
      final String text, final int _mode)
  {
    super();
    this.mode = _mode;
    this.first = frag;
    this.message = title; // title
    this.second = text;
  }
}
