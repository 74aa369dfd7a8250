// Stands in for the Samsung accessory SDK (not served): SAAgent, the service a watch peer connects
// to. k() accepts a peer's request by making the agent's socket (its inner class that extends
// d0_2, as the SDK makes the socket class its service profile names). playWatch plays the watch.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class SAAgent extends Service {
    private d0_2 socket;

    /** onAuthenticationResponse */
    protected void C(int result) {
    }

    /** onError */
    protected void D(String errorString, int errorCode) {
    }

    /** onFindPeerAgentsResponse */
    protected void E(int result) {
    }

    /** onServiceConnectionRequested */
    protected void F(SAPeerAgent peerAgent) {
    }

    /** onServiceConnectionResponse */
    protected void G(SAPeerAgent peerAgent, d0_2 socket, int result) {
    }

    /** acceptServiceConnectionRequest */
    protected final void k(SAPeerAgent peerAgent) {
        for (Class<?> c : getClass().getDeclaredClasses()) {
            if (!d0_2.class.isAssignableFrom(c))
                continue;
            try {
                socket = (d0_2) c.getDeclaredConstructor(getClass()).newInstance(this);
            } catch (ReflectiveOperationException e) {
                D(e.toString(), 1033);
                G(peerAgent, null, 1033);
                return;
            }
            G(peerAgent, socket, 0);
            return;
        }
        G(peerAgent, null, 1033);
    }

    /**
     * Plays the watch: connects a peer (a Galaxy Watch SM-R800) if none is connected, sends the
     * command's bytes and returns what the agent sends back within waitMs (after the first reply,
     * up to 200 ms more).
     */
    public final List<String> playWatch(String command, long waitMs) throws InterruptedException {
        if (socket == null || !socket.open)
            F(new SAPeerAgent(new SAPeerAccessory("Samsung", "SM-R800")));
        List<String> replies = new ArrayList<>();
        if (socket == null)
            return replies;
        socket.n(command.getBytes());
        String reply = socket.sent.poll(waitMs, TimeUnit.MILLISECONDS);
        while (reply != null) {
            replies.add(reply);
            reply = socket.sent.poll(200, TimeUnit.MILLISECONDS);
        }
        return replies;
    }
}
