/*
 * Handles the confirm button of two configuration dialogs and writes the chosen values into an
 * sTracksConfig. Kind 0 reads four RadioGroups and maps each checked button id, minus a fixed
 * offset, to an entry of a server array in sTracksRoot. Any other kind reads four CheckBoxes for
 * the map display options, pushes all display flags to the track overlay, and dismisses the
 * dialog. Both paths save the settings before refreshing the view, so what is shown matches what
 * is stored.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

final class ConfigClickListener implements DialogInterface.OnClickListener {

   /**
    * Kind 0 sets servers; every other value sets display options.
    */
   public final int kind;

   final sTracksConfig config;

   /**
    * The four views are cast according to kind: as RadioGroups for kind 0 and as CheckBoxes
    * otherwise.
    */
   final View firstView;
   final View secondView;
   final View thirdView;
   final View fourthView;

   public ConfigClickListener(sTracksConfig config,
                       View firstView, View secondView,
                       View thirdView, View fourthView,
                       int kind) {
      this.kind        = kind;
      this.config      = config;
      this.firstView   = firstView;
      this.secondView  = secondView;
      this.thirdView   = thirdView;
      this.fourthView  = fourthView;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch (kind) {
         case 0:
            // The checked id minus 1000 indexes both SERVER_HOSTS and SERVER_NAMES, which keeps
            // host and name paired; id 1001 picks index 1 in both. When no button is checked the
            // id is -1, and the negative index throws ArrayIndexOutOfBoundsException.
            ConfigClickListener.this.config.serverHost =
                sTracksRoot.SERVER_HOSTS
                [((RadioGroup) ConfigClickListener.this.firstView).
                  getCheckedRadioButtonId() - 1000];
            ConfigClickListener.this.config.serverName =
                sTracksRoot.SERVER_NAMES
                [((RadioGroup) ConfigClickListener.this.firstView).
                  getCheckedRadioButtonId() - 1000];

            // Map server buttons use ids from 2000, so id 2002 selects MAP_SERVERS[2].
            int i = ((RadioGroup) ConfigClickListener.this.secondView).
                    getCheckedRadioButtonId() - 2000;
            ConfigClickListener.this.config.mapServer = sTracksRoot.MAP_SERVERS[i];
            // Route server buttons use ids from 3000.
            i = ((RadioGroup) ConfigClickListener.this.thirdView).
                getCheckedRadioButtonId() - 3000;
            ConfigClickListener.this.config.routeServer = sTracksRoot.ROUTE_SERVERS[i];

            // The SRTM group is read with the same 3000 offset as the route group.
            i = ((RadioGroup) ConfigClickListener.this.fourthView).
                getCheckedRadioButtonId() - 3000;
            ConfigClickListener.this.config.srtmServer = sTracksRoot.SRTM_SERVERS[i];

            // Saved before updateView so the refreshed view reads the new servers.
            ConfigClickListener.this.config.saveSettings( );
            ConfigClickListener.this.config.updateView(true);
            break;
                
         default:
            // The tile directory is reset only when the offline flag actually changes. If offline
            // is chosen but no externalMapsDir is set, it falls back to mapsDir.
            if (  ConfigClickListener.this.config.useOfflineMaps
              != ((CheckBox) ConfigClickListener.this.firstView).isChecked( )) {
               ConfigClickListener.this.config.useOfflineMaps
               = ((CheckBox) ConfigClickListener.this.firstView).isChecked( );

               if (ConfigClickListener.this.config.useOfflineMaps
               &&         ConfigClickListener.this.config.externalMapsDir != null)
                  ConfigClickListener.this.config.mapView.
                  setTileDir(ConfigClickListener.this.config.externalMapsDir);
               else
                  ConfigClickListener.this.config.mapView.
                  setTileDir(ConfigClickListener.this.config.mapsDir);
            }
            // The three remaining display flags are read from the boxes every time, unlike the
            // offline flag.
            ConfigClickListener.this.config.showTrackPoints
            = ((CheckBox) ConfigClickListener.this.secondView).isChecked( );

            ConfigClickListener.this.config.showWaypoints
            = ((CheckBox) ConfigClickListener.this.thirdView).isChecked( );

            ConfigClickListener.this.config.showGrid
            = ((CheckBox) ConfigClickListener.this.fourthView).isChecked( );

            // All seven overlay flags are pushed, including compass, scale, heading and labels,
            // which this dialog does not change, so the overlay matches the stored config in full.
            ConfigClickListener.this.config.trackOverlay.setShowTrackPoints
           (ConfigClickListener.this.config.showTrackPoints);
            ConfigClickListener.this.config.trackOverlay.setShowWaypoints
           (ConfigClickListener.this.config.showWaypoints);
            ConfigClickListener.this.config.trackOverlay.setShowGrid
           (ConfigClickListener.this.config.showGrid);
            ConfigClickListener.this.config.trackOverlay.setShowCompass
           (ConfigClickListener.this.config.showCompass);
            ConfigClickListener.this.config.trackOverlay.setShowScale
           (ConfigClickListener.this.config.showScale);
            ConfigClickListener.this.config.trackOverlay.setShowHeading
           (ConfigClickListener.this.config.showHeading);
            ConfigClickListener.this.config.trackOverlay.setShowLabels
           (ConfigClickListener.this.config.showLabels);
            // The current map style is applied again, and the map is invalidated so it redraws
            // with the new overlay flags.
            ConfigClickListener.this.config
            .setMapStyle(ConfigClickListener.this.config.mapStyle);
            ConfigClickListener.this.config.mapView.invalidate( );

            // Only this branch dismisses the dialog itself, after saving and refreshing the
            // overlays and the view.
            ConfigClickListener.this.config.saveSettings( );
            ConfigClickListener.this.config.updateOverlays( );
            ConfigClickListener.this.config.updateView(true);
            dialog.dismiss( );
            break;
      }
   }
}  // class ConfigClickListener
