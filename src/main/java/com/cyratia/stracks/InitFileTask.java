/*
 * Downloads an update file through UpdateDownloader and reports its progress to an sTracksInit,
 * sending plain messages to its log and errors to writeLog prefixed with "Update Error: ".
 */
package com.cyratia.stracks;

import androidx.fragment.app.FragmentActivity;

import update.UpdateDownloader;

import java.io.File;

final class InitFileTask extends UpdateDownloader {

   final sTracksInit init;

   InitFileTask (sTracksInit init, FragmentActivity activity, File outfile,
                 float version) {
      super(activity, outfile, version);
      this.init = init;
   }

   @Override
   public final void onMessage(final String m) {
      init.log(m);
   }

   @Override
   public final void onError(final String m) {
      init.writeLog(new StringBuilder("Update Error: ").append(m).toString( ));
   }
}
