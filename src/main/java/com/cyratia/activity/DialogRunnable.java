/*
 * A runnable that shows or dismisses a MessageDialog on whichever thread runs it. Mode 0 dismisses
 * the dialog, and any other mode shows it. If dismiss fails, the exception text goes to the
 * activity's showError instead of being thrown.
 */
package com.cyratia.activity;

import dialogs.MessageDialog;

final class DialogRunnable implements Runnable
{
  
  @Override
  public final void run()
  {
    switch (this.mode)
    {
      default:
      {
        this.dialog.show();
        break;
      }
      case 0:
      {
        // The isShowing guard makes a dismiss of an already closed dialog do nothing.
        if (this.dialog.isShowing())
        {
          try
          {
            this.dialog.dismiss();
          }
          catch (final Exception ex)
          {
            this.activity.showError("dismiss: " + ex.toString());
          }
        }
        break;
      }
    }
  }
  
  public final int mode;
  final TrackListActivity activity;
  final MessageDialog dialog;
  
  public DialogRunnable(final TrackListActivity _activity,
      final MessageDialog dlg, final int _mode) {
    super();
    this.mode = _mode;
    this.activity = _activity;
    this.dialog = dlg;
  }
}
