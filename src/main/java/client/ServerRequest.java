package client;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * A request to the app's server at host:port. It sends one line of url-encoded key=value pairs
 * joined by '&' and, when the line has a length, that many bytes; the server answers with a line
 * "OK ..." or "ERROR ...", then any data, and closes.
 */
public class ServerRequest {

    final Context context;
    final String url;
    String host = "", path = "", user = "", password = "", status = "";
    int port;
    Socket socket;

    /** url is the server's script that takes the request, e.g. "/biking/upload.cgi". */
    public ServerRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The server's answer, e.g. "OK" or "ERROR wrong password". */
    public String getStatus() {
        return status;
    }

    /** Sends the request without data; 0 when the server answers OK. */
    public int send() {
        return request(null, null);
    }

    /** Sends the file to the user's folder on the server; 0 when the server stored it. */
    public int upload(File file) {
        try {
            return request(file.getName(), Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            status = "ERROR " + e.getMessage();
            return -1;
        }
    }

    int request(String name, byte[] data) {
        close();
        try {
            StringBuilder line = new StringBuilder("cmd=").append(data == null ? "request" : "upload");
            line.append("&url=").append(encode(url)).append("&path=").append(encode(path))
                    .append("&user=").append(encode(user)).append("&password=").append(encode(password));
            if (data != null) line.append("&name=").append(encode(name)).append("&length=").append(data.length);
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(line.append('\n').toString().getBytes("UTF-8"));
            if (data != null) out.write(data);
            out.flush();
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int c; (c = in.read()) >= 0 && c != '\n'; ) reply.write(c);
            status = reply.toString("UTF-8").trim();
        } catch (IOException e) {
            status = "ERROR " + e.getMessage();
            close();
            return -1;
        }
        return status.startsWith("OK") ? 0 : 1;
    }

    static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
        socket = null;
    }
}
