package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Background work of the service. Mode 1 turns on notifications of characteristic and waits for
 * onDescriptorWrite; mode 2 reconnects after an unexpected drop.
 */
final class ServiceTask extends task.WorkerTask {
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothLeService service;
    final int mode;
    BluetoothGattCharacteristic characteristic;

    ServiceTask(BluetoothLeService service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void doWork() {
        BluetoothGatt gatt = service.bluetoothGatt;
        switch (mode) {
        case 1: {
            service.log("ENABLE NOTIFICATION " + service.uuidString(characteristic));
            if (gatt == null) return;
            if (!gatt.setCharacteristicNotification(characteristic, true)) service.log("setCharacteristicNotification failed");
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor == null) {
                service.log("NO CLIENT CONFIGURATION");
                return;
            }
            // A characteristic that only indicates gets indications.
            boolean notify = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            service.descriptorWritten = false;
            service.descriptorCount = 0;
            if (!gatt.writeDescriptor(descriptor)) {
                service.log("writeDescriptor failed");
                return;
            }
            // Polls up to 40 times at 250 ms (about 10 s) until onDescriptorWrite sets the flag.
            while (!service.descriptorWritten && service.descriptorCount++ < 40) {
                try { Thread.sleep(250); } catch (InterruptedException e) {}
            }
            service.log(service.descriptorWritten ? "NOTIFICATION ENABLED" : "DESCRIPTOR WRITE TIMEOUT");
            return;
        }
        case 2:
            // Gives the stack a second to settle; a disconnect() meanwhile cancels the reconnect.
            try { Thread.sleep(1000); } catch (InterruptedException e) {}
            if (service.deviceAddress.equals("")) return;
            service.log("RECONNECT " + service.deviceAddress);
            service.connectGatt();
            return;
        }
    }
}
