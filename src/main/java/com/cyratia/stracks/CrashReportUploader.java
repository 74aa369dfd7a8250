package com.cyratia.stracks;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;

/**
 * Sends a crash report to the app's server. A request to that server is one line of url-encoded
 * key=value pairs joined by '&' and, when the line has a length, that many bytes; the server
 * answers with a line "OK ..." or "ERROR ...", then any data, and closes.
 */
final class CrashReportUploader
{
   final double version;
   String host = "", user = "", account = "", checkMode = "", error = "";
   int port;

   /** init, context and kind are not stored. */
   CrashReportUploader(sTracksInit init, Context context, double version, int kind)
   {
      this.version = version;
   }

   final void setHost(String host) { this.host = host; }
   final void setPort(int port) { this.port = port; }
   final void setUser(String user) { this.user = user; }
   final void setAccount(String account) { this.account = account; }
   final void setCheckMode(String checkMode) { this.checkMode = checkMode; }

   /** Sends the file; 0 when the server stored it, otherwise error tells why. */
   final int send(File file)
   {
      try
      {
         byte data[] = new byte[(int) file.length()];
         try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
         {
            in.readFully(data);
         }
         String status = statusLine(exchange(host, port, "cmd=crash_report&user=" + encode(user)
                         + "&account=" + encode(account) + "&check=" + encode(checkMode)
                         + "&version=" + version + "&length=" + data.length, data));
         if (status.startsWith("OK")) return 0;
         error = status;
      }
      catch (IOException e)
      {
         error = String.valueOf(e.getMessage());
      }
      return -1;
   }

   static String encode(String value) throws IOException
   {
      return URLEncoder.encode(value == null ? "" : value, "UTF-8");
   }

   /** One request to the server at host:port; returns all it answers. */
   static byte[] exchange(String host, int port, String line, byte body[]) throws IOException
   {
      try (Socket socket = new Socket())
      {
         socket.connect(new InetSocketAddress(host, port), 10000);
         socket.setSoTimeout(20000);
         OutputStream out = socket.getOutputStream();
         out.write((line + "\n").getBytes("UTF-8"));
         if (body != null) out.write(body);
         out.flush();
         socket.shutdownOutput();
         return readAll(socket.getInputStream());
      }
   }

   static byte[] readAll(InputStream in) throws IOException
   {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte buffer[] = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
      return data.toByteArray();
   }

   /** The answer's first line, e.g. "OK" or "ERROR unknown user". */
   static String statusLine(byte reply[]) throws IOException
   {
      int end = 0;
      while (end < reply.length && reply[end] != '\n') end++;
      return new String(reply, 0, end, "UTF-8").trim();
   }
}
