package com.cyratia.activity;

import android.location.Location;

import java.util.Date;

import geo.Waypoint;
import util.StringUtil;

/**
 * Work of the activity screens on a thread of its own (start()); kind says which. Kind 2: the
 * long press at x/y on the waypoint map moves the waypoint there and saves its file.
 */
final class BackgroundTask extends Thread
{

  @Override
  public final void run()
  {
    switch (this.kind)
    {
    case 2:
    {
      final WayPointMapActivity activity = ((MapZoomGestureListener) this.owner).mapActivity.activity;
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

  BackgroundTask(final MapZoomGestureListener listener, final int _x, final int _y,
      final int _kind)
  {
    super();
    this.owner = listener;
    this.x = _x;
    this.y = _y;
    this.kind = _kind;
  }
}
