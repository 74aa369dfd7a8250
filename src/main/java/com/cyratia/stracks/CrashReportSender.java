package com.cyratia.stracks;

/**
 * Sends the pending crash report off the UI thread. Once the server has it, the report moves to
 * the log folder, so it is not sent again. kind is not stored or used.
 */
final class CrashReportSender extends Thread
{
   final sTracksInit init;
   final CrashReportUploader uploader;

   @Override
   public final void run()
   {
      if (uploader.send(init.crashReportFile) == 0)
      {
         init.crashReportLogFile.delete();
         init.crashReportFile.renameTo(init.crashReportLogFile);
         init.log("crash report sent");
      }
      else
         init.log("crash report not sent: " + uploader.error);
   }

   CrashReportSender(sTracksInit init, CrashReportUploader uploader, int kind)
   {
      this.init = init;
      this.uploader = uploader;
   }
}
