package com.cyratia.stracks;

/**
 * Posted by TrackLogger for each fix: shows the KiB of the track file on its progress bar and the
 * time/distance/ascent line in its status view. kind is not stored or used.
 */
final class ProgressRunnable implements Runnable
{
   final TrackLogger logger;
   final int progress;
   final String status;

   @Override
   public final void run()
   {
      logger.progressBar.setProgress(progress);
      logger.statusView.setText(status);
   }

   ProgressRunnable(TrackLogger logger, int progress, String status, int kind)
   {
      this.logger = logger;
      this.progress = progress;
      this.status = status;
   }
}
