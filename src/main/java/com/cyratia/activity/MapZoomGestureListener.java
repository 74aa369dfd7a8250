/*
 * Turns gestures on a MapTouchView into changes to the activity's mapView. A pinch start records
 * the angle, distance, zoom and rotation. Each pinch step sets the scale to the current distance
 * over the start distance and rotates by the angle turned since the start. The pinch end converts
 * the scale into a whole zoom level. A tap stops scrolling, and a long press starts a
 * BackgroundTask in mode 2 with the pressed coordinates.
 */
package com.cyratia.activity;

import map.GestureListener;

final class MapZoomGestureListener extends GestureListener
{
  
  @Override
  public final void onLongPress(final int x, final int y)
  {
    final BackgroundTask task = new BackgroundTask(this,
        x, y, 2);
    task.start();
  }
  
  @Override
  public final void onPinchEnd()
  {
    // round the zoom change up or down depending on the pinch direction
    final int total = (int) (startZoom
        + (Math.log(scale) / Math.log(2)) + ((this.scale > 1.0f) ?
        0.6 : 0.4));
    // With a start zoom of 12, a scale of 2.0 gives 12 + 1 + 0.6 = 13.6, cut to 13, and 0.5 gives
    // 12 - 1 + 0.4 = 11.4, cut to 11; a scale of 1.3 stays at 12.
    view.activity.mapView.setZoom(total);
    // -1 marks that no pinch is in progress, the same value the field starts with.
    startZoom = -1;
  }
  
  @Override
  public final void onPinchStart(final double angle, final double distance)
  {
    startAngle = angle;
    lastAngle = angle;
    startDistance = distance;
    startZoom = view.activity.mapView.getZoom();
    startRotation = view.activity.mapView.getRotation();
  }
  
  @Override
  public final void onPinch(final double angle, final double distance)
  {
    // Angles arrive in radians; a turn that lowers the angle by 0.5 rad adds about 28.6 degrees to
    // the start rotation.
    final double dRotate = Math.toDegrees(startAngle - angle);
    final double dAngle = Math.toDegrees(lastAngle - angle);
    // The scale is relative to the pinch start, so 1.0 means the fingers are as far apart as when
    // they touched down.
    this.scale = (float) (distance / startDistance);
    view.activity.mapView.setScale(this.scale);
    this.lastAngle = angle;
    view.activity.mapView.setRotation((float) (startRotation + dRotate));
  }
  
  @Override
  public final void onTap(final int x, final int y)
  {
    view.activity.mapView.setScrollSpeed(0.0f);
  }
  
  
  double startRotation;
  final MapTouchView view;
  double startAngle;
  double lastAngle;
  double startDistance;
  int startZoom = -1;
  float scale = 1.0f;
  
  MapZoomGestureListener(final MapTouchView _view)
  {
    super();
    this.view = _view;
  }
}
