/*
 * A timer task that refreshes the first entry of the local list while that list is shown and not
 * empty. It recomputes the info text for the first local file, stores it as the first entry and
 * posts a ListUpdateRunnable in mode 2 to the activity's handler.
 */
package com.cyratia.activity;

import java.io.File;
import java.util.TimerTask;

final class TrackListRefreshTask extends TimerTask
{
  
  @Override
  public final void run()
  {
    if (this.activity.listMode == this.activity.localMode)
    {
      if (this.activity.localFiles.size() > 0)
      {
        final File item = this.activity.localFiles.get(0);
        final String info = this.activity.getTrackInfo(item, false);
        // The entry is replaced on the timer thread before the post, so localEntries must have an
        // item at index 0 whenever localFiles does.
        this.activity.localEntries.set(0, info);
        this.activity.handler.post(new ListUpdateRunnable(this, 2));
      }
    }
  }
  
  
  final TrackListActivity activity;
  
  TrackListRefreshTask(final TrackListActivity _activity)
  {
    super();
    this.activity = _activity;
  }
}
