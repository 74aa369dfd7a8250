package com.cyratia.activity;

/** Shows the refreshed entries of the track list on the activity's thread (mode 2: the timer's). */
final class ListUpdateRunnable implements Runnable
{
  @Override
  public final void run()
  {
    this.task.activity.refreshList();
  }

  final TrackListRefreshTask task;

  ListUpdateRunnable(final TrackListRefreshTask _task, final int mode)
  {
    super();
    this.task = _task;
  }
}
