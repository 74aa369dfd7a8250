package com.cyratia.share.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Once the LE service is bound, hands it to the sensor and connects it to the address.
 */
final class SensorServiceConnection implements ServiceConnection {
    final BleSensor sensor;
    final String address;

    SensorServiceConnection(BleSensor sensor, String address) {
        this.sensor = sensor;
        this.address = address;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        BluetoothLeService service = ((BluetoothLeService.LocalBinder) binder).getService();
        sensor.log("service connected");
        sensor.service = service;
        sensor.address = address;
        // From now on the receiver takes only this service's broadcasts.
        ((SensorReceiver) sensor.receiver).serviceClass = service.getClass().getName();
        service.connect(address);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        sensor.log("service disconnected");
        sensor.service = null;
    }
}
