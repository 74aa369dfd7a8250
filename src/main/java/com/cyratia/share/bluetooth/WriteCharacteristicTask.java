package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Issues one characteristic write, then waits for its callback.
 */
final class WriteCharacteristicTask extends task.WorkerTask {
    final BluetoothLeService service;
    final BluetoothGattCharacteristic characteristic;

    WriteCharacteristicTask(BluetoothLeService service, BluetoothGattCharacteristic characteristic) {
        this.service = service;
        this.characteristic = characteristic;
    }

    @Override
    public final void doWork() {
        service.log("WRITE CHARACTERISTIC");

        // The flag is cleared before the write, so a callback that comes at once is not lost.
        service.characteristicWritten = false;
        service.writeCount = 0;

        // retry up to 10 times
        int cnt = 0;
        // A false return means the write was not started. There are up to 10 retries 250 ms apart
        // (11 attempts), and the callback wait follows either way.
        while (!service.bluetoothGatt.writeCharacteristic(characteristic)) {
            if (cnt >= 10) break;
            cnt++;
            service.log("FAILED " + cnt);
            try { Thread.sleep(250); } catch (InterruptedException e) {};
        }

        // wait for onCharacteristicWrite
        // Polls up to 100 times at 250 ms (about 25 s) until onCharacteristicWrite sets the flag.
        while (!service.characteristicWritten && service.writeCount++ < 100) {
            service.log("charact count = " + service.writeCount);
            try { Thread.sleep(250); } catch (InterruptedException e) {};
        }
    }
}
