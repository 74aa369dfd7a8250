package com.cyratia.stracks;

import android.content.Context;

import java.io.IOException;

import client.ServerRequest;

/**
 * Asks the app's server for a new password for an account's e-mail address (request format in
 * CrashReportUploader). The first send only asks where the password would go; getReply gives that
 * address. Each later send has the server send the new password.
 */
final class PasswordRequest extends ServerRequest
{
   final double version;
   String server = "", deviceId = "", email = "", option = "", reply = "";
   int port;
   boolean checked;

   /** account and kind are not stored. */
   PasswordRequest(sTracksAccount account, Context context, double version, int kind)
   {
      super(context, "");
      this.version = version;
   }

   public void setServer(String server) { this.server = server; }
   public void setPort(int port) { this.port = port; }
   public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
   public void setEmail(String email) { this.email = email; }
   public void setOption(String option) { this.option = option; }
   public String getReply() { return reply; }

   /** 0 when the server answered OK; reply then holds the rest of its line. */
   public int send()
   {
      try
      {
         String status = CrashReportUploader.statusLine(CrashReportUploader.exchange(server, port,
                         "cmd=password&step=" + (checked ? "send" : "check")
                         + "&email=" + CrashReportUploader.encode(email)
                         + "&device=" + CrashReportUploader.encode(deviceId)
                         + "&option=" + CrashReportUploader.encode(option)
                         + "&version=" + version, null));
         if (!status.startsWith("OK")) return 1;
         reply = status.substring(2).trim();
         checked = true;
         return 0;
      }
      catch (IOException e)
      {
         return -1;
      }
   }
}
