package com.cyratia.stracks;

import android.location.Location;
import android.view.View;

import com.cyratia.share.chart.LineChartView;

/**
 * Clicks of the main screen. 0 to 2: cancel, save and reset of the data-field edit bar; 3: the
 * elevation chart's settings (developer mode), which show the next elevation source; 4 to 11:
 * zoom out and in of the elevation, speed, heart rate and power charts; 12: the second bar chart
 * of the data page; 13 to 15: buttons 1 to 3; 16 to 24: the map buttons weather, home, search,
 * lock, mode, course menu, zoom out, zoom in and zoom to the track.
 */
final class ActionClickListener implements View.OnClickListener
{
   final sTracksInit init;
   final int kind;

   @Override
   public final void onClick(View view)
   {
      switch (kind)
      {
         case 0: init.cancelEdit(); break;
         case 1: init.saveEdit(); break;
         case 2: init.resetEdit(); break;
         case 3:
         {
            // Cycles GPS, SRTM3 and barometer; the course series stays as it is.
            LineChartView chart = init.elevationChart;
            chart.setSeriesVisible(init.currentElevationGraph, false);
            init.currentElevationGraph = (init.currentElevationGraph + 1) % 3;
            chart.setSeriesVisible(init.currentElevationGraph, true);
            chart.setActiveSeries(init.currentElevationGraph);
            chart.invalidate();
            break;
         }
         case 4: case 5: zoom(init.elevationChart, kind == 5); break;
         case 6: case 7: zoom(init.speedChart, kind == 7); break;
         case 8: case 9: zoom(init.heartrateChart, kind == 9); break;
         case 10: case 11: zoom(init.powerChart, kind == 11); break;
         case 12: init.nextBarChartMode(); break;
         case 13: case 14: case 15: init.runButtonAction(kind - 13); break;
         case 16: init.toggleWeather(); break;
         case 17:
         {
            // The current position, else the last known one, else home.
            Location loc = (init.currentLocation != null) ? init.currentLocation : init.lastLocation;
            if (loc == null) loc = init.homeLocation;
            if (loc != null)
               init.mapView.centerAt(loc.getLatitude(), loc.getLongitude(), init.mapView.getZoom());
            break;
         }
         case 18: init.showSearch(); break;
         case 19: init.toggleMapLock(); break;
         case 20: init.nextMapMode(); break;
         case 21: init.showCourseMenu(); break;
         case 22: init.mapView.setZoom(init.mapView.getZoom() - 1); break;
         case 23: init.mapView.setZoom(init.mapView.getZoom() + 1); break;
         default:
            init.trackOverlay.updateBounds();
            init.mapView.postInvalidate();
            break;
      }
   }

   static void zoom(LineChartView chart, boolean in)
   {
      if (in) chart.zoomIn();
      else chart.zoomOut();
   }

   ActionClickListener(sTracksInit init, int kind)
   {
      this.init = init;
      this.kind = kind;
   }
}
