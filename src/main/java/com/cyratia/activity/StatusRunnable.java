package com.cyratia.activity;

import java.util.Locale;

/**
 * Writes a line of the waypoint map. Mode 1 is the result line (green when oks is above 0, red
 * otherwise), mode 0 the status line, where oks counts the tiles shown.
 */
final class StatusRunnable implements Runnable
{

  @Override
  public final void run()
  {
    switch (this.mode)
    {
    case 1:
      this.view.activity.resultView.setText(this.message);
      this.view.activity.resultView.setTextColor((this.oks > 0) ? 0xff00c000 : 0xffff4040);
      break;
    default:
      this.view.activity.statusView.setText(String.format(Locale.US, "%s  %d tiles",
          this.message, this.oks));
      break;
    }
  }


  final MapTouchView view;
  final int oks;
  final String message;
  final int mode;

  StatusRunnable(final MapTouchView _view, final int _oks, final String _message,
      final int _mode)
  {
    super();
    this.view = _view;
    this.oks = _oks;
    this.message = _message;
    this.mode = _mode;
  }
}
