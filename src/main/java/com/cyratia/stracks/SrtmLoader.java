package com.cyratia.stracks;

import android.location.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches SRTM3 tile files from source into srtmDir. A source "xs:host/path" (or "xs:/path" for
 * the app's own server host) is the app's server on port 9667 (request format in
 * CrashReportUploader); any other source is an http(s) folder that holds the files by name.
 */
final class SrtmLoader
{
   final sTracksLayout layout;
   final File srtmDir;
   final String source;

   /** homeLocation is not stored. */
   SrtmLoader(sTracksLayout layout, File srtmDir, Location homeLocation, String source)
   {
      this.layout = layout;
      this.srtmDir = srtmDir;
      this.source = source;
   }

   /** Writes the tile to file; false, with the reason logged, when it could not be had. */
   final boolean load(File file)
   {
      srtmDir.mkdirs();
      String name = file.getName();
      try
      {
         byte data[];
         if (source.startsWith("xs:"))
         {
            String rest = source.substring(3);
            int slash = rest.indexOf('/');
            if (slash < 0) slash = rest.length();
            String host = (slash == 0) ? layout.serverHost : rest.substring(0, slash);
            byte reply[] = CrashReportUploader.exchange(host, 9667, "cmd=srtm&path="
                           + CrashReportUploader.encode(rest.substring(slash) + "/" + name), null);
            String status = CrashReportUploader.statusLine(reply);
            if (!status.startsWith("OK")) throw new IOException(status);
            // The file's bytes follow the status line.
            int start = 0;
            while (start < reply.length && reply[start] != '\n') start++;
            data = Arrays.copyOfRange(reply, Math.min(start + 1, reply.length), reply.length);
         }
         else
         {
            HttpURLConnection http = (HttpURLConnection) new URL(source + "/" + name).openConnection();
            http.setConnectTimeout(10000);
            http.setReadTimeout(20000);
            if (http.getResponseCode() != 200) throw new IOException("HTTP " + http.getResponseCode());
            try (InputStream in = http.getInputStream())
            {
               data = CrashReportUploader.readAll(in);
            }
         }
         try (FileOutputStream out = new FileOutputStream(file))
         {
            out.write(data);
         }
         layout.log("srtm: " + name + " " + data.length + " bytes");
         return true;
      }
      catch (IOException e)
      {
         layout.log("srtm: " + name + " " + e.getMessage());
         return false;
      }
   }
}
