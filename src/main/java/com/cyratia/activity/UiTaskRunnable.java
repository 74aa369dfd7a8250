/*
 * A runnable posted to a handler that performs one UI action, chosen by mode, on the thread that
 * runs it. Mode 1 takes first as a TrackTask and sets up its activity's progress dialog with
 * message as the title and second as the text, then shows it. Mode 2 takes first as a
 * WayPointListActivity and shows a message dialog with a continue button. Modes 0 and above 2 show
 * a short toast of message on second.
 */
package com.cyratia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import dialogs.MessageDialog;

final class UiTaskRunnable implements Runnable
{
  
  @Override
  public final void run()
  {
    switch (this.mode)
    {
      case 1:
      {
        // Unlike the export dialog, this progress dialog can be cancelled, and its maximum is read
        // from the activity's progressMax when the runnable runs.
        final ProgressDialog dialog = ((TrackTask) this.first).activity
            .progressDialog;
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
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
      case 2:
      {
        final MessageDialog dialog = new MessageDialog(
            ((WayPointListActivity) this.first).getActivity());
        dialog.setTitle(message);
        dialog.setMessage((String) this.second
            );
        dialog.setPositiveButton("continue", null);
        dialog.show();
        break;
      }
      // Other modes: second must be an Activity. Shows a short toast.
      case 0:
        Toast.makeText((Activity) this.second,
            message, Toast.LENGTH_SHORT).show();
        break;
      default:
      {
        Toast.makeText((Activity) this.second,
            message, Toast.LENGTH_SHORT).show();
        break;
      }
    }
  }
  
  public final int mode;
  final Object first;
  final Object second;
  final String message;
  
  /**
   * The toast constructor: second is the Activity used for the toast and message is the text.
   */
  public UiTaskRunnable(
      final Activity first,
      final Activity second,
      final String message, final int mode) {
    super();
    this.mode = mode;
    this.first = first;
    this.second = second;
    this.message = message;
  }
  
  /**
   * Here message holds the title and second the body text, so only modes 1 and 2 fit this
   * constructor, since the toast modes cast second to Activity.
   */
  public UiTaskRunnable(final Object first,
      final String title,
      final String text, final int mode)
  {
    super();
    this.mode = mode;
    this.first = first;
    this.message = title; // title
    this.second = text;
  }
}
