// Stands in for the live tracking server (not to be had): on loopback, one line per connection.
// "<track> <distance> start <user>" opens a track, "data <user> <track> ..." and
// "stop <user> <track>" need it open. Answers "ok" or "error <reason>"; every line is kept.
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer implements Runnable {
    private final ServerSocket socket;
    public final List<String> lines = new ArrayList<>();
    /** user -> open track */
    public final Map<String, String> tracks = new HashMap<>();

    /** Port 0 takes a free one. */
    public TrackingServer(int port) throws IOException {
        socket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "TrackingServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                String line = in.readLine();
                if (line == null) continue;
                String reply = answer(line);
                new PrintWriter(client.getOutputStream(), true).println(reply);
            } catch (IOException e) {
            }
        }
    }

    synchronized String answer(String line) {
        lines.add(line);
        notifyAll();
        String[] f = line.split(" ");
        if (f.length >= 4 && f[2].equals("start")) {
            tracks.put(f[3], f[0]);
            return "ok";
        }
        if (f.length >= 3 && (f[0].equals("data") || f[0].equals("stop"))) {
            if (!f[2].equals(tracks.get(f[1]))) return "error no open track " + f[2];
            if (f[0].equals("stop")) tracks.remove(f[1]);
            return "ok";
        }
        return "error unknown message";
    }

    /** Waits until count lines have come. */
    public synchronized boolean await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (lines.size() < count && System.currentTimeMillis() < end) wait(100);
        return lines.size() >= count;
    }

    public void close() throws IOException {
        socket.close();
    }
}
