// Stands in for the SRTM3 elevation tile server (not to be had), on loopback. It serves the
// files of its folder by name to both forms SrtmLoader asks in: the app server's request line
// "cmd=srtm&path=/opt/data/SRTM3/all/N47E008.hgt.zip" (answer "OK <length>", a newline, the
// bytes; or "ERROR <reason>") and an http GET of <folder url>/N47E008.hgt.zip (200 or 404).
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SrtmServer implements Runnable, AutoCloseable {
    private final ServerSocket socket;
    private final File folder;
    /** The paths asked for, in order. */
    public final List<String> requests = new ArrayList<>();

    /** Serves the files of folder on port (the app server's is 9667; 0 takes a free one). */
    public SrtmServer(int port, File folder) throws IOException {
        this.folder = folder;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this, "SrtmServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                InputStream in = client.getInputStream();
                String line = readLine(in);
                boolean http = line.startsWith("GET "), srtm = http || line.startsWith("cmd=srtm&");
                String path = http ? line.split(" ")[1] : "";
                // an http request's header lines are read before the answer
                while (http && !readLine(in).isEmpty()) ;
                for (String pair : line.split("&"))
                    if (pair.startsWith("path=")) path = URLDecoder.decode(pair.substring(5), "UTF-8");
                synchronized (requests) {
                    requests.add(path);
                }
                File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
                byte[] data = srtm && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                String head = http ? (data != null ? "HTTP/1.0 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n"
                        : "HTTP/1.0 404 Not Found\r\n\r\n")
                        : data != null ? "OK " + data.length + "\n"
                        : srtm ? "ERROR no tile " + file.getName() + "\n" : "ERROR unknown command\n";
                OutputStream out = client.getOutputStream();
                out.write(head.getBytes("UTF-8"));
                if (data != null) out.write(data);
                out.flush();
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) line.write(c);
        return line.toString("UTF-8").trim();
    }

    public void close() throws IOException {
        socket.close();
    }
}
