// Stands in for the Samsung accessory SDK (not served): SASocket, the connection between the agent
// and a watch peer. What the agent sends is kept for the watch side to read.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class SASocket {
    final LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<>();
    boolean open = true;

    /** Data received from the peer. */
    public abstract void onReceive(byte[] data);

    /** The connection to the peer is lost. */
    protected abstract void onServiceConnectionLost();

    /** Sends data to the peer on a channel. */
    public void send(int channelId, byte[] data) throws IOException {
        if (!open)
            throw new IOException("socket closed");
        sent.add(new String(data));
    }

    /** Closes the connection; the agent is told it is lost. */
    public void close() {
        if (!open)
            return;
        open = false;
        onServiceConnectionLost();
    }
}
