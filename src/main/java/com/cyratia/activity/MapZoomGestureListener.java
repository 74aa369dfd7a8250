package com.cyratia.activity;

import map.GestureListener;

/**
 * Turns map gestures into zoom, live scale and rotation on the map view.
 */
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
    // Example: start zoom 12 and scale 2 give 12 + 1 + 0.6 = 13.6, which becomes 13. Scale 0.5
    // gives 11.4, which becomes 11. Scale 1 adds 0.4 and keeps 12.
    mapActivity.activity.mapView.setZoom(total);
    // -1 marks that no pinch is in progress.
    startZoom = -1;
  }
  
  @Override
  public final void onPinchStart(final double x1, final double y1)
  {
    startAngleX = x1;
    lastAngleX = x1;
    startDistance = y1;
    startZoom = mapActivity.activity.mapView.getZoom();
    startRotation = mapActivity.activity.mapView.getRotation();
  }
  
  @Override
  public final void onPinch(final double x2, final double y2)
  {
    final double dRotate = Math.toDegrees(startAngleX - x2);
    final double dAngle = Math.toDegrees(lastAngleX - x2);
    // Scale is relative to the starting value, e.g. 100 growing to 200 gives 2.
    this.scale = (float) (y2 / startDistance);
    mapActivity.activity.mapView.setScale(this.scale);
    this.lastAngleX = x2;
    // Rotation is applied from the start value each time, so repeated calls do not add up.
    mapActivity.activity.mapView.setRotation((float) (startRotation + dRotate));
  }
  
  @Override
  public final void onTap(final int x, final int y)
  {
    mapActivity.activity.mapView.setScrollSpeed(0.0f);
  }
  
  
  double startRotation;
  final MapTouchView mapActivity;
  double startAngleX;
  double lastAngleX;
  double startDistance;
  int startZoom = -1;
  float scale = 1.0f;
  
  MapZoomGestureListener(final MapTouchView _mapActivity)
  {
    super();
    this.mapActivity = _mapActivity;
  }
}
