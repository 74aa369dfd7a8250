package com.cyratia.share.bluetooth;

import android.content.Context;

/**
 * A sensor of one type ("hrt", "pwr", "cad", "tmp", "fit" or "any") that listens from the start.
 * Records arrive as onData(fields), fields[0] being the tag ("hrt", "pwr", "cad", "tmp", "bat").
 * Connection changes arrive as onDeviceUpdate with status "connected" (data: the reconnect count,
 * empty on a first connect) or "disconnected", which is followed by onData(null).
 */
public abstract class BluetoothClient extends BleSensor {

    public BluetoothClient(Context context, String type) {
        super(context, type);
        registerReceiver();
    }

    public abstract void onError(String message);
    public abstract void onData(String[] fields);
    public abstract void onDeviceUpdate(String name, String address, String status, String data);
    public abstract void onLog(String message);

    @Override
    public final void log(String message) { onLog(message); }

    @Override
    public final void showError(String error) { onError(error); }

    @Override
    public final void onServices(String[] services) {
        if (services != null) for (String service : services) onLog("service " + service);
    }

    @Override
    public final void onData(String type, String addr, String status, String strValue) {
        if (type.equals("data")) {
            onData(strValue.split(","));
            return;
        }
        onDeviceUpdate(deviceName, addr, status, strValue);
        if (status.equals("disconnected")) onData((String[]) null);
    }
}
