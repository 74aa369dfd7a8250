package com.cyratia.share.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Holds one GATT connection. Its events go out as broadcasts ("ACTION_CONNECTED", ...) that carry
 * the sending service's class, so each typed service of Bluetooth serves one sensor. Readings are
 * sent as records: a tag and decimal fields, joined by commas.
 */
public class BluetoothLeService extends Service {
    // onCharacteristicChanged logs only this characteristic: the power control point answers.
    static final String traceUuid = "00002a66-0000-1000-8000-00805f9b34fb";

    volatile BluetoothGatt bluetoothGatt = null;
    // The address to keep connected; empty after disconnect(), so a drop then is expected.
    volatile String deviceAddress = "";
    String connectedAddress = "";
    int reconnectCount = 0;
    volatile boolean characteristicWritten = false;
    volatile int writeCount = 0;
    volatile boolean descriptorWritten = false;
    volatile int descriptorCount = 0;

    public final class LocalBinder extends Binder {
        public BluetoothLeService getService() { return BluetoothLeService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        if (bluetoothGatt != null) bluetoothGatt.close();
        bluetoothGatt = null;
        super.onDestroy();
    }

    public final void connect(String address) {
        log("connect " + address);
        deviceAddress = address;
        reconnectCount = 0;
        connectGatt();
    }

    /** Opens a new GATT to deviceAddress; the reconnect of ServiceTask comes here too. */
    final void connectGatt() {
        if (bluetoothGatt != null) bluetoothGatt.close();
        bluetoothGatt = null;
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            broadcastAction("ACTION_ERROR", "Bluetooth not available");
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
        bluetoothGatt = device.connectGatt(this, false, new BleGattCallback(this));
    }

    public final void disconnect() {
        log("disconnect " + deviceAddress);
        deviceAddress = "";
        if (bluetoothGatt != null) bluetoothGatt.disconnect();
    }

    public final List<BluetoothGattService> getGattServices() {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    /** Turns on notifications (or indications) of the characteristic in the background. */
    final void enableNotification(BluetoothGattCharacteristic characteristic) {
        ServiceTask task = new ServiceTask(this, 1);
        task.characteristic = characteristic;
        task.execute();
    }

    final void log(String message) {
        Log.i(getClass().getSimpleName(), message);
    }

    final String uuidString(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString().substring(0, 8);
    }

    final void broadcastAction(String action, String data) {
        broadcastUpdate(action, null, data);
    }

    final void broadcastUpdate(String action, BluetoothDevice device, String data) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("service", getClass().getName());
        intent.putExtra("EXTRA_DATA", data);
        if (device != null) {
            intent.putExtra("address", device.getAddress());
            intent.putExtra("name", device.getName());
        }
        sendBroadcast(intent);
    }

    final void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        broadcastAction("ACTION_DATA_AVAILABLE", record(uuidString(characteristic), characteristic.getValue()));
    }

    /**
     * Decodes a value by its GATT format. Times become milliseconds: the power meter's wheel
     * time (1/2048 s) wraps at 32000, crank times (1/1024 s) at 64000, RR intervals (1/1024 s)
     * too; accumulated torque (1/32 Nm) becomes Nm and wraps at 2048. Fields that the flags leave
     * out are 0.
     */
    static String record(String uuid, byte[] v) {
        if (uuid.equals("00002a37")) {
            // Heart Rate Measurement: flags bit 0 16-bit rate, bit 3 energy, bit 4 RR intervals
            int flags = v[0];
            int bpm = (flags & 1) != 0 ? u16(v, 1) : v[1] & 0xff;
            int i = (flags & 1) != 0 ? 3 : 2;
            if ((flags & 8) != 0) i += 2;
            int rr = 0;
            // the last RR interval is the newest
            if ((flags & 0x10) != 0) for (; i + 1 < v.length; i += 2) rr = u16(v, i) * 1000 / 1024;
            return "hrt," + bpm + "," + rr;
        }
        if (uuid.equals("00002a63")) {
            // Cycling Power Measurement: power, pedal balance (%), torque, wheel and crank data
            int flags = u16(v, 0);
            int power = (short) u16(v, 2);
            int i = 4, balance = 0, torque = 0, wheelTime = 0, crankRevs = 0, crankTime = 0;
            long wheelRevs = 0;
            if ((flags & 1) != 0) balance = (v[i++] & 0xff) / 2;
            if ((flags & 4) != 0) { torque = u16(v, i) / 32; i += 2; }
            if ((flags & 0x10) != 0) {
                wheelRevs = u16(v, i) | (long) u16(v, i + 2) << 16;
                wheelTime = u16(v, i + 4) * 1000 / 2048;
                i += 6;
            }
            if ((flags & 0x20) != 0) {
                crankRevs = u16(v, i);
                crankTime = u16(v, i + 2) * 1000 / 1024;
            }
            return "pwr," + power + "," + balance + "," + torque + "," + wheelRevs + "," + wheelTime + "," + crankRevs + "," + crankTime;
        }
        if (uuid.equals("00002a5b")) {
            // CSC Measurement: bit 0 wheel revolutions and time, bit 1 crank revolutions and time
            int i = 1, wheelTime = 0, crankRevs = 0, crankTime = 0;
            long wheelRevs = 0;
            if ((v[0] & 1) != 0) {
                wheelRevs = u16(v, 1) | (long) u16(v, 3) << 16;
                wheelTime = u16(v, 5) * 1000 / 1024;
                i = 7;
            }
            if ((v[0] & 2) != 0) {
                crankRevs = u16(v, i);
                crankTime = u16(v, i + 2) * 1000 / 1024;
            }
            return "cad," + wheelRevs + "," + wheelTime + "," + crankRevs + "," + crankTime;
        }
        // the thermometer sends a signed 16-bit value in hundredths of a degree
        if (uuid.equals("0000fff3")) return "tmp," + (short) u16(v, 0);
        if (uuid.equals("00002a19")) return "bat," + (v[0] & 0xff);
        // any other characteristic: its bytes
        StringBuilder s = new StringBuilder(uuid);
        for (byte b : v) s.append(',').append(b & 0xff);
        return s.toString();
    }

    static int u16(byte[] v, int i) {
        return (v[i] & 0xff) | (v[i + 1] & 0xff) << 8;
    }
}
