package com.cyratia.stracks;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import dialogs.InfoDialog;

/**
 * Loads a track file into the display off the UI thread. Each line goes to the track
 * (loadTrackLine); progress is the share of the file read, in percent. Every 100 lines the
 * progress and status line are shown (StatusUpdateRunnable 1), every 1000 the track is redrawn
 * (0), and at the end the status line shows, the load is finished (2), the map page shows the track
 * and the info dialog closes (ActionRunnable 13), and after a pause the bounds are set again
 * (WorkTask's default mode).
 */
final class TrackLoader extends Thread
{
   final sTracksTrack track;
   final sTracksConfig settings;
   final File file;
   final ProgressBar progressBar;
   final TextView statusText;
   final InfoDialog info;
   int progress;

   @Override
   public final void run()
   {
      long total = Math.max(1, file.length()), read = 0;
      int lines = 0;
      try (BufferedReader reader = new BufferedReader(new FileReader(file)))
      {
         String line;
         while ((line = reader.readLine()) != null)
         {
            read += line.length() + 1;
            track.loadTrackLine(line);
            if (++lines % 100 == 0)
            {
               progress = (int) (100 * Math.min(read, total) / total);
               track.handler.post(new StatusUpdateRunnable(this, 1));
            }
            if (lines % 1000 == 0)
               track.handler.post(new StatusUpdateRunnable(this, 0));
         }
      }
      catch (IOException e)
      {
         track.log("load track: " + e.getMessage());
      }
      progress = 100;
      track.handler.post(new StatusUpdateRunnable(this, 1));
      track.handler.post(new StatusUpdateRunnable(this, 0));
      track.handler.post(new StatusUpdateRunnable(this, 2));
      track.handler.post(new ActionRunnable(new AccountDialogHost(track, info), 13));
      new WorkTask(track, 14).start();
   }

   TrackLoader(sTracksTrack track, sTracksConfig settings, File file, ProgressBar progressBar,
               TextView statusText, InfoDialog info)
   {
      this.info = info;
      this.track = track;
      this.settings = settings;
      this.file = file;
      this.progressBar = progressBar;
      this.statusText = statusText;
   }
}
