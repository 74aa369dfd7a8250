package com.cyratia.stracks;

import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import dialogs.MessageDialog;
import dialogs.WaitDialog;
import map.MapView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Offline tile choice for the map area north..south, west..east: one check box per zoom level 0
 * to 18 with the number of tiles that level needs, and the sum of the checked levels shown in
 * summaryView (ActionRunnable 7). The download that follows shows waitDialog; ActionRunnable 8
 * closes it and updates the tiles.
 */
final class TileGrid
{
   final sTracksInit activity;
   final CheckBox checkBoxes[] = new CheckBox[19];
   final long tileCounts[] = new long[19];
   TextView summaryView;
   WaitDialog waitDialog;

   final double north, south, west, east;

   TileGrid(sTracksInit activity, double north, double south, double west, double east)
   {
      this.activity = activity;
      this.north = north;
      this.south = south;
      this.west = west;
      this.east = east;
      for (int zoom = 0; zoom <= 18; zoom++)
      {
         long columns = tileX(east, zoom) - tileX(west, zoom) + 1;
         long rows = tileY(south, zoom) - tileY(north, zoom) + 1;
         tileCounts[zoom] = columns * rows;
      }
   }

   // Slippy map tile numbers, e.g. longitude 0 at zoom 1 is column 1.
   static long tileX(double lon, int zoom)
   {
      return (long) Math.floor((lon + 180.0) / 360.0 * (1 << zoom));
   }

   static long tileY(double lat, int zoom)
   {
      double r = Math.toRadians(lat);
      return (long) Math.floor((1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * (1 << zoom));
   }

   /** The tile dialog for the area the map shows. */
   static void show(sTracksInit activity)
   {
      MapView map = activity.mapView;
      Location nw = map.getLocation(0, 0), se = map.getLocation(map.getWidth(), map.getHeight());
      final TileGrid grid = new TileGrid(activity, nw.getLatitude(), se.getLatitude(), nw.getLongitude(), se.getLongitude());
      MessageDialog dialog = new MessageDialog(activity, "Offline Tiles");
      dialog.setPositiveButton("Download", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface d, int which)
         {
            grid.download();
         }
      });
      activity.show(dialog, grid.createView());
   }

   /** Fetches the missing tiles of the checked levels from the map server into the maps folder. */
   final void download()
   {
      waitDialog = new WaitDialog(activity, "Offline Tiles");
      waitDialog.show();
      new Thread()
      {
         @Override
         public void run()
         {
            for (int zoom = 0; zoom <= 18; zoom++)
            {
               if (!checkBoxes[zoom].isChecked()) continue;
               for (long x = tileX(west, zoom); x <= tileX(east, zoom); x++)
                  for (long y = tileY(north, zoom); y <= tileY(south, zoom); y++)
                     fetch(zoom + "/" + x + "/" + y + ".png");
            }
            activity.handler.post(new ActionRunnable(TileGrid.this, 8));
         }
      }.start();
   }

   final void fetch(String tile)
   {
      File file = new File(activity.mapsDir, tile);
      if (file.exists()) return;
      file.getParentFile().mkdirs();
      try
      {
         URLConnection connection = new URL(activity.mapServer + "/" + tile).openConnection();
         connection.setRequestProperty("User-Agent", activity.userAgent);
         try (InputStream in = connection.getInputStream())
         {
            Files.copy(in, file.toPath());
         }
      }
      catch (IOException e)
      {
         activity.log("tile " + tile + ": " + e.getMessage());
      }
   }

   /** The summary line and the 19 check boxes, for the tile dialog. */
   final View createView()
   {
      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      summaryView = new TextView(activity);
      summaryView.setText(String.format("Selected Tiles:  %d", 0));
      layout.addView(summaryView);
      TileHolder listener = new TileHolder(new TileGridHolder(this));
      for (int zoom = 0; zoom <= 18; zoom++)
      {
         checkBoxes[zoom] = new CheckBox(activity);
         checkBoxes[zoom].setText(String.format("Zoom %2d:  %d", zoom, tileCounts[zoom]));
         checkBoxes[zoom].setTextColor(MessageDialog.colors[MessageDialog.theme]);
         checkBoxes[zoom].setOnCheckedChangeListener(listener);
         layout.addView(checkBoxes[zoom]);
      }
      return layout;
   }
}
