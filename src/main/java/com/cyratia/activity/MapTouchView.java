/*
 * A MapView bound to a WayPointMapActivity that reports positions and track distances to the
 * activity's views. Each touch recomputes the distance from the activity's current position to its
 * track, stores it in the position object and refreshes the result text before the map handles the
 * event. Gestures go to a MapZoomGestureListener made in the constructor. Messages, results and
 * statuses are posted to the activity's handler, so they run on the handler's thread rather than
 * the caller's.
 */
package com.cyratia.activity;

import android.content.Context;
import android.view.MotionEvent;

import java.io.File;
import java.util.Locale;

import map.GestureListener;
import map.MapView;

final class MapTouchView extends MapView
{
  
  @Override
  public boolean onTouchEvent(final MotionEvent event)
  {
    double d = 0;
    final double lat = this.activity.position.latitude;
    final double lon = this.activity.position.longitude;
    if (this.activity.track != null)
    {
      d = this.activity.track.distance(lat, lon);
    }
    // With no track the distance stays 0, and any negative value from distance is clamped to 0
    // before it is stored.
    if (d < 0)
    {
      d = 0;
    }
    this.activity.position.distance = d;
    this.activity.resultView.setText(this.activity.waypointText());
    // The return value of super is ignored, and true is always returned so the view keeps
    // receiving the later events of the same gesture.
    super.onTouchEvent(event);
    return true;
  }
  
  @Override
  public boolean onGesture(final MotionEvent event)
  {
    return this.gestureListener.onTouch(null, event);
  }
  
  @Override
  public final void showMessage(final String msg)
  {
    this.activity.handler.post(new MessageRunnable(
      this.activity, msg, 9));
  }

  @Override
  public final void showResult(final String msg, final int oks) {
    // Results and statuses share StatusRunnable and differ only in its last argument: 1 for a
    // result and 0 for a status.
    this.activity.handler.post(new StatusRunnable(this, oks, msg, 1));
  }

  @Override
  public final void showStatus(final String msg, final int oks)
  {
    this.activity.handler.post(new StatusRunnable(this, oks, msg, 0));
  }

  @Override
  public final String getPositionText(final double lat, final double lon)
  {
    String position = "format error";
    try
    {
      // Locale.US keeps a dot as the decimal mark; latitude 48.1 and longitude 11.5 give "
      // 48.10000 / 11.50000".
      position = String.format(Locale.US, "    %.5f / %.5f", lat, lon);
    }
    catch (final Exception ex)
    {
    }
    // This sets a view while building text, so the method must be called on the UI thread.
    this.activity.positionView.setText(this.activity.positionPrefix + position);
    double d = 0;
    if (this.activity.track != null)
    {
      d = this.activity.track.distance(lat, lon);
    }
    // No track, or a distance of 0 or less, gives an empty string; otherwise whole metres are
    // shown, for example 1234.6 becomes "1235 m".
    if (d <= 0)
    {
      return "";
    }
    String s = "format error";
    try
    {
      s = String.format(Locale.US, "%.0f m", d);
    }
    catch (final Exception ex)
    {
    }
    return s;
  }
  
  
  final WayPointMapActivity activity;
  GestureListener gestureListener;
  
  MapTouchView(final WayPointMapActivity _mapActivity,
      final Context context, final File dir)
  {
    super(context, "OSM Road", dir);
    this.gestureListener = new MapZoomGestureListener(this);
    this.activity = _mapActivity;
  }
  
}
