/*
 * Wraps one TCP socket in a UTF-8 line reader and writer. connect opens it and uses the timeout
 * both for connecting and for each read. send and receive then trade newline-ended lines until
 * close.
 */
package client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A line-based TCP client: send writes one line, receive reads one ("" on failure). */
public class SocketClient {
    /**
     * Milliseconds. connect applies it, so a change through setTimeout takes effect only on the
     * next connect.
     */
    private int timeout = 10000;
    private Socket socket;
    private BufferedReader reader;
    private Writer writer;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean connect(String host, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            // On failure a half-opened socket is closed and left null. IllegalArgumentException
            // covers a port outside 0..65535 or a negative timeout.
            close();
            return false;
        }
    }

    public void send(String line) {
        try {
            // Write errors are swallowed, so a dropped connection shows up only when receive
            // returns "".
            writer.write(line + "\n");
            writer.flush();
        } catch (IOException e) {
        }
    }

    public String receive() {
        try {
            String line = reader.readLine();
            // readLine gives null at the end of the stream. This maps to "", like a timeout or
            // read error, so an empty line, a closed stream and a failure all read the same.
            return line == null ? "" : line;
        } catch (IOException e) {
            return "";
        }
    }

    public void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
        }
        socket = null;
    }
}
