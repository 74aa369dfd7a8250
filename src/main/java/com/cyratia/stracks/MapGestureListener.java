/*
 * Turns touch gestures on the map into actions on the shared sTracksLayout. A pinch scales and
 * rotates the map while it runs and sets the final zoom level when it ends; a double tap starts a
 * DelayedZoomTask that zooms in at the tapped point. A single tap in SRTM mode works out the
 * elevation tile under the finger and fetches it, and otherwise posts an ActionRunnable of kind 11
 * that recentres the map. The gesture state is valid only between onScaleBegin and onScaleEnd.
 */
package com.cyratia.stracks;

import android.location.Location;

import map.GestureListener;

import java.io.File;

final class MapGestureListener extends GestureListener {

   // vars used for storing the combined scale (pinch) and rotate gesture
   int     startZoom = -1;
   float   scale     =  1;
   /**
    * The angles are in radians, as onScale converts them with toDegrees, while startRotation is
    * the map rotation in degrees taken at gesture start.
    */
   double  startRotation, startSpan, startAngle, lastAngle;

   final sTracksLayout layout;

   MapGestureListener(sTracksLayout layout) {
      this.layout = layout;
   }

   @Override
   public final void onMove( ) {
   }

   @Override
   public final void onScaleBegin(double angle, double span) {
      // Auto-centring is cancelled at the start of a gesture.
      layout.cancelAutoCenter( );

      startAngle    = angle;
      lastAngle     = angle;
      startSpan     = span;
      scale         = 1;
      startZoom     = layout.mapView.getZoom( );
      startRotation = layout.mapView.getRotation( );
      layout.gestureActive = true;
   }

   @Override
   public final void onScaleEnd( ) {
      layout.gestureActive = false;
      // Zoom moves by log2 of the final scale, plus 0.6 when zooming in and 0.4 otherwise, then is
      // truncated; from zoom 12, scale 2 gives 13.6 and zoom 13, while scale 0.5 gives 11.4 and
      // zoom 11.
      double z = startZoom + Math.log(scale) / Math.log(2);
      z += (scale > 1) ? 0.6 : 0.4;
      layout.mapView.setZoom( (int) z);
      // A startZoom of -1 means no pinch is in progress.
      startZoom  = -1;
   }

   @Override
   public final void onScale(double angle, double span) {
      // Rotation is measured from the gesture start, not from the last event, and added to the
      // start rotation, so repeated events do not pile up.
      double delta = Math.toDegrees(startAngle - angle);
      final double beta  = Math.toDegrees(lastAngle - angle);

      // Scale is the span relative to the span at gesture start and is shown as a preview; the
      // zoom level changes only in onScaleEnd.
      scale = (float) (span / startSpan);
      layout.mapView.setScale(scale);

      lastAngle = angle;
      delta += startRotation;   // starting rotation
      layout.mapView.setRotation( (float) delta);
   }

   @Override
   public final int getCurrentPage( ) {
      return layout.pager.getCurrentPage( );
   }

   @Override
   public final int getPageCount( ) {
      return layout.pager.pageCount;
   }

   @Override
   public final void onLongPress( ) {
   }

   @Override
   public final void onDoubleTap(int x, int y) {
      // The tap position is passed to the task, which zooms there after a short delay.
      new DelayedZoomTask(this, x, y).execute( );
   }

   @Override
   public final void onSingleTap(int x, int y) {
      if (layout.srtmMode) {
         Location pt = layout.mapView.getLocation(x, y);
         double latitude  = pt.getLatitude( );
         double longitude = pt.getLongitude( );

         // SRTM tile name from the south-west corner of the 1x1 degree cell
         int lat = (int) latitude;
         if (latitude < 0.0)
            lat--;
         int lon = (int) longitude;
         if (longitude < 0.0)
            lon--;
         String tile;
         // Hemisphere letters take absolute values, with two latitude digits and three longitude
         // digits; latitude -33.4 and longitude 151.2 give S34E151.
         if (lat >= 0) {
            if (lon >= 0)
               tile = layout.format("N%02dE%03d", lat, lon);
            else
               tile = layout.format("N%02dW%03d", lat, -lon);
         } else if (lon >= 0)
            tile = layout.format("S%02dE%03d", -lat, lon);
         else
            tile = layout.format("S%02dW%03d", -lat, -lon);

         File file = new File(layout.srtmDir, tile + ".hgt.zip");
         // The new tile name is stored and the old elevation data cleared, then the map is redrawn
         // before the fetch starts.
         layout.srtmTile = tile;
         layout.trackOverlay.resetElevation( );
         layout.mapView.postInvalidate( );

         String src = layout.srtmServer;
         // A server starting with xs: has a fixed data path appended.
         if (src.startsWith("xs:"))
            src = src + "/opt/data/SRTM3/all";
         SrtmLoader fetcher = new SrtmLoader(layout, layout.srtmDir,
                             layout.homeLocation, src);
         // The loader runs as an UploadTask of kind 3 that writes the tile into the SRTM
         // directory.
         UploadTask task = new UploadTask(layout, file, fetcher, 3);
         task.execute( );
      } else {
         // Outside SRTM mode a tap recentres the map on the current or last location through kind
         // 11.
         layout.handler.post(new ActionRunnable(this, 11));
      }
   }  // onSingleTap
}
