// Stands in for the Samsung accessory SDK (not served): SAAgent, the service a watch peer connects
// to. acceptServiceConnectionRequest accepts a peer's request by making the agent's socket (its inner class that extends
// SASocket, as the SDK makes the socket class its service profile names). playWatch plays the watch.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class SAAgent extends Service {
    private SASocket socket;

    protected void onAuthenticationResponse(int result) {
    }

    protected void onError(String errorString, int errorCode) {
    }

    protected void onFindPeerAgentsResponse(int result) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    protected final void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        for (Class<?> c : getClass().getDeclaredClasses()) {
            if (!SASocket.class.isAssignableFrom(c))
                continue;
            try {
                socket = (SASocket) c.getDeclaredConstructor(getClass()).newInstance(this);
            } catch (ReflectiveOperationException e) {
                onError(e.toString(), 1033);
                onServiceConnectionResponse(peerAgent, null, 1033);
                return;
            }
            onServiceConnectionResponse(peerAgent, socket, 0);
            return;
        }
        onServiceConnectionResponse(peerAgent, null, 1033);
    }

    /**
     * Plays the watch: connects a peer (a Galaxy Watch SM-R800) if none is connected, sends the
     * command's bytes and returns what the agent sends back within waitMs (after the first reply,
     * up to 200 ms more).
     */
    public final List<String> playWatch(String command, long waitMs) throws InterruptedException {
        if (socket == null || !socket.open)
            onServiceConnectionRequested(new SAPeerAgent(new SAPeerAccessory("Samsung", "SM-R800")));
        List<String> replies = new ArrayList<>();
        if (socket == null)
            return replies;
        socket.onReceive(command.getBytes());
        String reply = socket.sent.poll(waitMs, TimeUnit.MILLISECONDS);
        while (reply != null) {
            replies.add(reply);
            reply = socket.sent.poll(200, TimeUnit.MILLISECONDS);
        }
        return replies;
    }
}
