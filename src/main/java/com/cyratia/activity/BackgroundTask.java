package com.cyratia.activity;

import android.location.Location;

import java.util.Date;

import geo.Waypoint;
import util.StringUtil;

/**
 * Work of the activity screens on a thread of its own (start()); kind says which. Kind 0: the
 * export of the track list (x the option, y the format), shown by the shared progress dialog.
 * Kind 1: the rest of the Strava list after the first x activities. Kind 2: the long press at
 * x/y on the waypoint map moves the waypoint there and saves its file.
 */
final class BackgroundTask extends Thread
{

  @Override
  public final void run()
  {
    switch (this.kind)
    {
    case 0:
    {
      final ExportConfirmListener listener = (ExportConfirmListener) this.owner;
      final TrackTask task = new TrackTask(listener.activity, listener.activity.exportTrack);
      listener.folder.mkdirs();
      // option 9001 is FIT, format 9004 the course
      final String result = task.export(this.x == 9001 ? listener.fitFile : listener.gpxFile,
          this.x == 9001, this.y == 9004);
      listener.activity.handler.post(new UiTaskRunnable(task,
          this.x == 9001 ? "FIT Export" : "GPX Export", result, 1));
      break;
    }
    case 1:
    {
      final TrackListActivity activity = (TrackListActivity) this.owner;
      // a page at a time, until the list holds them all or a page brings none
      for (int count = this.x, page = 2, last = -1; count < activity.stravaCount && count != last; page++)
      {
        last = count;
        count = activity.loadStravaList(page);
      }
      activity.updateList(0, true);
      break;
    }
    case 2:
    {
      final WayPointMapActivity activity = ((MapZoomGestureListener) this.owner).view.activity;
      final Location location = activity.mapView.getLocation(this.x, this.y);
      activity.position.latitude = location.getLatitude();
      activity.position.longitude = location.getLongitude();
      activity.overlay.setLocation(location, false);
      final Date time = new Date();
      final Waypoint waypoint = new Waypoint(activity.waypoint.getName(),
          StringUtil.formatDate("yyyy-MM-dd", time), StringUtil.formatDate("HH:mm:ss", time),
          location.getLongitude(), location.getLatitude(),
          activity.waypoint.getLocation().getAltitude());
      // oks 1 when the file was written, 0 when not
      activity.mapView.showResult(activity.waypointText(),
          waypoint.write(activity.file) ? 1 : 0);
      break;
    }
    }
  }


  final Object owner;
  final int x;
  final int y;
  final int kind;

  BackgroundTask(final ExportConfirmListener listener, final int option, final int format,
      final int kind)
  {
    super();
    this.owner = listener;
    this.x = option;
    this.y = format;
    this.kind = kind;
  }

  BackgroundTask(final TrackListActivity activity, final int count)
  {
    super();
    this.owner = activity;
    this.x = count;
    this.y = 0;
    this.kind = 1;
  }

  BackgroundTask(final MapZoomGestureListener listener, final int x, final int y,
      final int kind)
  {
    super();
    this.owner = listener;
    this.x = x;
    this.y = y;
    this.kind = kind;
  }
}
