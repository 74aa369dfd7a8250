package com.cyratia.activity;

import android.widget.Toast;

/**
 * Shows a message of the waypoint map as a long toast on the activity's thread. Mode 9 is the
 * map's messages, the one kind there is.
 */
final class MessageRunnable implements Runnable
{

  @Override
  public final void run()
  {
    Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show();
  }


  final WayPointMapActivity activity;
  final String message;

  MessageRunnable(final WayPointMapActivity _activity, final String _message, final int mode)
  {
    super();
    this.activity = _activity;
    this.message = _message;
  }
}
