/*
 * Relays GATT events from the Android Bluetooth stack to the owning BluetoothLeService, whose
 * fields it reads and writes directly. Characteristic notifications and successful reads go to
 * handleCharacteristic. Connection changes become ACTION_CONNECTED, ACTION_DISCONNECTED or
 * ACTION_ERROR broadcasts. A successful connect starts service discovery, and its success is
 * broadcast as ACTION_SERVICES_DISCOVERED. Write and descriptor completions only set the
 * characteristicWritten and descriptorWritten flags, which polling code such as
 * WriteCharacteristicTask waits on.
 */
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

final class BleGattCallback extends BluetoothGattCallback {
    final BluetoothLeService service;

    BleGattCallback(BluetoothLeService service) {this.service=service; }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        // Only the trace characteristic is logged, but every notification reaches
        // handleCharacteristic.
        if (uuid.equals(BluetoothLeService.traceUuid)) {
            service.log("onCharacteristicChanged");
            service.log("uuid = " + service.uuidString(characteristic));
        }

        service.handleCharacteristic(characteristic);
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        service.log("onCharacteristicRead");
        service.log("status = "+status);
        // A failed read is only logged and never reaches handleCharacteristic.
        if (status == BluetoothGatt.GATT_SUCCESS) service.handleCharacteristic(characteristic);
        else service.log("failed");
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        service.log("onCharacteristicWrite");
        service.log("uuid = " + service.uuidString(characteristic));
        byte[] data = characteristic.getValue();
        String strData = "";
        if (data != null) {
            // Each byte becomes two hex digits and a space, so {0x01, 0xAB} gives "01 AB ".
            for (byte b : data) strData = strData + String.format("%02X ", b);
        }
        service.log("status = "+status);
        // The flag is set whatever the status, so a failed write also ends the
        // WriteCharacteristicTask wait.
        service.characteristicWritten = true;
        service.log("count = " + service.writeCount);
        service.log("value = " + strData);
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BluetoothDevice device = gatt.getDevice();
        service.log("onConnectionStateChange");
        service.log("status = "+status);
        service.log("newState = "+newState);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                service.log("STATE_CONNECTED");
                service.connectedAddress = device.getAddress();
                String reconnect = "";
                // The extra is non-empty only when this connect follows drops, e.g. "2" after two.
                // Resetting the count afterwards makes the next drop count from 1.
                if (service.reconnectCount > 0) reconnect = "" + service.reconnectCount;
                service.broadcastUpdate("ACTION_CONNECTED", device, reconnect);
                service.reconnectCount = 0;

                // Discovery runs on the service's stored gatt. If it cannot start, the handle is
                // closed and nothing beyond ACTION_CONNECTED is broadcast.
                if (!service.bluetoothGatt.discoverServices()) {
                    service.log("discoverServices failed");
                    gatt.close();
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                service.log("STATE_DISCONNECTED");
                service.log("addr = " + service.deviceAddress);

                // With an empty deviceAddress the drop is not counted and falls straight through
                // to the disconnect broadcast and close.
                if (!service.deviceAddress.equals("")) {
                    service.log("UNEXPECTED DISCONNECT");
                    service.reconnectCount++;
                    // Drops 1–4 trigger a reconnect. From the fifth on there is no retry: the
                    // disconnect is broadcast and the GATT closed.
                    if (service.reconnectCount < 5) {
                        service.log("RECONNECT (" + service.reconnectCount + ")  " + service.deviceAddress);
                        service.bluetoothGatt.disconnect();

                        new ServiceTask(service,2).execute();
                        // Returning here skips the disconnect broadcast and close while a retry is
                        // pending.
                        return;
                    }
                }

                service.log("broadcastUpdate");
                service.connectedAddress = "";
                service.broadcastUpdate("ACTION_DISCONNECTED", device, null);
                gatt.close();
            }
        }
        else {
            // Any non-success status, whatever newState is, is reported as ACTION_ERROR without
            // closing the gatt.
            String error = "Connect Failed ("+status+")";
            service.log(error);
            service.broadcastAction("ACTION_ERROR", error);
        }
    }

    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        service.log("onDescriptorRead");
        service.log("status = "+status);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        service.log("onDescriptorWrite");
        service.log("status = "+status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.log("count = " + service.descriptorCount);
            // Unlike characteristicWritten, this flag is set only on success.
            service.descriptorWritten = true;
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        service.log("onServicesDiscovered");
        service.log("status = "+status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The broadcast carries no extra; a failed discovery is only logged.
            service.broadcastAction("ACTION_SERVICES_DISCOVERED", null);
        } else {
            service.log("ERROR: status = " + status);
        }
    }

    @Override
    public final void onServiceChanged(BluetoothGatt gatt) {
        service.log("onServiceChanged");
    }
}
