package com.cyratia.activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The user's tracks on the app's server (as client.ServerRequest speaks to it: a line of
 * url-encoded key=value pairs; the answer is a line "OK ..." or "ERROR ...", then its data).
 * query runs the listener's query: the list "name size" a line.
 */
final class ServerClient
{
  final String host;
  final int port;
  final String user;
  final String password;
  final ArrayList<String> lines = new ArrayList<>();
  int status;
  String error = "";

  ServerClient(final String _host, final int _port, final String _user, final String _password)
  {
    super();
    this.host = _host;
    this.port = _port;
    this.user = _user;
    this.password = _password;
  }

  /** Asks for the tracks whose name holds the listener's search; each line goes to the listener. */
  final void query(final QueryListener listener)
  {
    lines.clear();
    try (Socket socket = new Socket())
    {
      final BufferedReader reader = new BufferedReader(new InputStreamReader(
          request(socket, "list&query=" + URLEncoder.encode(listener.search.trim(), "UTF-8")), "UTF-8"));
      for (String line; status == 0 && (line = reader.readLine()) != null; )
      {
        lines.add(line);
        listener.onLine(line);
      }
    }
    catch (final IOException ex)
    {
      status = -1;
      error = "ERROR " + ex.getMessage();
    }
  }

  final int getStatus()
  {
    return status;
  }

  final String getError()
  {
    return error;
  }

  /** With details (1) the lines as sent, else (0) the names: each line without its size. */
  final ArrayList<String> getLines(final int details)
  {
    final ArrayList<String> list = new ArrayList<>();
    for (final String line : lines)
      list.add(details == 1 || line.lastIndexOf(' ') < 0 ? line : line.substring(0, line.lastIndexOf(' ')));
    return list;
  }

  /** Fetches the server's track of the file's name into the file; true when it came. */
  final boolean get(final File file)
  {
    try (Socket socket = new Socket())
    {
      final InputStream in = request(socket, "get&name=" + URLEncoder.encode(file.getName(), "UTF-8"));
      if (status != 0)
        return false;
      file.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(file))
      {
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
          out.write(buffer, 0, n);
      }
      return true;
    }
    catch (final IOException ex)
    {
      error = "ERROR " + ex.getMessage();
      return false;
    }
  }

  /** Sends the command with the account and reads the answer's first line into error and status. */
  final InputStream request(final Socket socket, final String command) throws IOException
  {
    socket.connect(new InetSocketAddress(host, port), 10000);
    socket.setSoTimeout(20000);
    socket.getOutputStream().write(("cmd=" + command + "&path=%2Fbiking&user="
        + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
        + "\n").getBytes("UTF-8"));
    final InputStream in = socket.getInputStream();
    final StringBuilder reply = new StringBuilder();
    for (int c; (c = in.read()) >= 0 && c != '\n'; )
      reply.append((char) c);
    error = reply.toString().trim();
    status = error.startsWith("OK") ? 0 : 1;
    return in;
  }
}
