// Stands in for the app's own server (not to be had): accounts, their uploaded files and track
// list, password resets and crash reports, on loopback (the app's port 9667, or 0 for a free one).
// A request is one line of url-encoded key=value pairs joined by '&', then "length" bytes; the
// answer is a line "OK ..." or "ERROR ...", then any data (client.ServerRequest,
// CrashReportUploader, PasswordRequest). Commands:
//   request                     checks user and password: "OK <user>"
//   upload   name, length       stores the bytes as the user's file name: "OK <name> <length>"
//   list     query              the user's files whose name holds query: "OK <count>", then a line
//                               "<name> <length>" each, sorted by name
//   get      name               the user's file: "OK <length>", then its bytes
//   password email, step        check: the account's address; send: a new password is mailed
//   crash_report account, version, length   the report is kept
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppServer implements Runnable {
    static final class Account {
        String password;
        final String email;
        final Map<String, byte[]> files = new TreeMap<>();

        Account(String password, String email) {
            this.password = password;
            this.email = email;
        }
    }

    private final ServerSocket socket;
    final Map<String, Account> accounts = new HashMap<>();
    /** Each crash report's fields as sent, its text under "text". */
    public final List<Map<String, String>> crashReports = new ArrayList<>();
    /** Mails sent: address -> the new password. */
    public final Map<String, String> mails = new HashMap<>();

    public AppServer(int port) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this, "AppServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public synchronized void addAccount(String user, String password, String email) {
        accounts.put(user, new Account(password, email));
    }

    public synchronized String password(String user) {
        return accounts.get(user).password;
    }

    /** The user's stored file, null when there is none. */
    public synchronized byte[] file(String user, String name) {
        return accounts.get(user).files.get(name);
    }

    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                InputStream in = client.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int c; (c = in.read()) >= 0 && c != '\n'; ) line.write(c);
                Map<String, String> q = new HashMap<>();
                for (String pair : line.toString("UTF-8").trim().split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                byte[] data = q.containsKey("length") ? in.readNBytes(Integer.parseInt(q.get("length"))) : new byte[0];
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                OutputStream out = client.getOutputStream();
                out.write((answer(q, data, body) + "\n").getBytes("UTF-8"));
                body.writeTo(out);
                out.flush();
            } catch (IOException | RuntimeException e) {
            }
        }
    }

    /** The status line; data that follows it goes to body, written after the line. */
    synchronized String answer(Map<String, String> q, byte[] data, ByteArrayOutputStream body) throws IOException {
        String cmd = String.valueOf(q.get("cmd"));
        if (cmd.equals("crash_report")) {
            Map<String, String> report = new HashMap<>(q);
            report.put("text", new String(data, "UTF-8"));
            crashReports.add(report);
            notifyAll();
            return "OK " + crashReports.size();
        }
        if (cmd.equals("password")) {
            for (Account a : accounts.values()) {
                if (!a.email.equals(q.get("email"))) continue;
                if ("send".equals(q.get("step"))) {
                    a.password = Integer.toHexString((a.email + mails.size() + a.password).hashCode());
                    mails.put(a.email, a.password);
                    notifyAll();
                }
                return "OK " + a.email;
            }
            return "ERROR unknown address";
        }
        Account a = accounts.get(q.get("user"));
        if (a == null) return "ERROR unknown user";
        if (!a.password.equals(q.get("password"))) return "ERROR wrong password";
        switch (cmd) {
            case "request":
                return "OK " + q.get("user");
            case "upload":
                a.files.put(q.get("name"), data);
                notifyAll();
                return "OK " + q.get("name") + " " + data.length;
            case "list":
                int count = 0;
                String query = q.containsKey("query") ? q.get("query").trim() : "";
                for (Map.Entry<String, byte[]> file : a.files.entrySet()) {
                    if (!file.getKey().contains(query)) continue;
                    body.write((file.getKey() + " " + file.getValue().length + "\n").getBytes("UTF-8"));
                    count++;
                }
                return "OK " + count;
            case "get":
                byte[] file = a.files.get(q.get("name"));
                if (file == null) return "ERROR no file " + q.get("name");
                body.write(file);
                return "OK " + file.length;
        }
        return "ERROR unknown command " + cmd;
    }

    public void close() throws IOException {
        socket.close();
    }
}
