package com.cyratia.stracks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import client.ServerRequest;
import dialogs.WaitDialog;

/**
 * Moves one file off the UI thread while a wait dialog shows: kind 1 uploads it through a
 * ServerRequest, kind 3 fetches an SRTM tile into it and redraws the map. At the end
 * ActionRunnable 4 closes the wait dialog.
 */
final class UploadTask implements Runnable
{
   final Object owner;
   final ServerRequest request;
   final SrtmLoader fetcher;
   final File file;
   final int kind;
   Object dialog;

   final void execute()
   {
      WaitDialog wait = new WaitDialog((Context) owner, file.getName());
      wait.show();
      dialog = wait;
      new Thread(this).start();
   }

   @Override
   public final void run()
   {
      if (kind == 3)
      {
         if (fetcher.load(file))
            ((sTracksLayout) owner).mapView.postInvalidate();
      }
      else
      {
         request.upload(file);
         request.close();
      }
      new Handler(Looper.getMainLooper()).post(new ActionRunnable(this, 4));
   }

   UploadTask(sTracksDialog owner, ServerRequest request, File file, int kind)
   {
      this.owner = owner;
      this.request = request;
      this.fetcher = null;
      this.file = file;
      this.kind = kind;
   }

   UploadTask(sTracksLayout owner, File file, SrtmLoader fetcher, int kind)
   {
      this.owner = owner;
      this.request = null;
      this.fetcher = fetcher;
      this.file = file;
      this.kind = kind;
   }
}
