// Stands in for the app's update server (not to be had): http on loopback, a free port. It serves
// a folder that holds a folder per channel, set up by the caller: GET
// /<channel>/version.txt?version=..&name=..[&ant=..]&msg=.. answers that folder's version.txt (two
// lines, the version and the build time it serves); GET /<channel>/<channel>.apk answers its
// package. Every query is kept (update.UpdateDownloader).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateServer {
    private final HttpServer http;
    private final File root;
    /** Path and query of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** root holds a folder per channel. */
    public UpdateServer(File root) throws IOException {
        this.root = root;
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
        File file = null;
        if (parts.length == 3 && (parts[2].equals("version.txt") || parts[2].equals(parts[1] + ".apk")))
            file = new File(new File(root, parts[1]), parts[2]);
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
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
