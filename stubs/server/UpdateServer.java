// Stands in for the app's update server (not to be had): http on loopback, a free port.
// GET /<channel>/version.txt?version=..&name=..[&ant=..]&msg=.. answers two lines, the version and
// the build time it serves; GET /<channel>/<channel>.apk answers the package. Every query is kept
// (update.UpdateDownloader).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateServer {
    private final HttpServer http;
    public volatile String version = "1.0", buildTime = "2020/01/01 00:00:00";
    public volatile byte[] apk = "PK package".getBytes();
    /** Path and query of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public UpdateServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    /** host:port, as the app's update server setting takes it. */
    public String getHost() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        String[] parts = path.split("/");
        byte[] body = null;
        if (parts.length == 3 && parts[2].equals("version.txt")) body = (version + "\n" + buildTime + "\n").getBytes("UTF-8");
        else if (parts.length == 3 && parts[2].equals(parts[1] + ".apk")) body = apk;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public void close() {
        http.stop(0);
    }
}
