/*
 * Until SensorServiceConnection sets serviceClass to the bound service's class name, every
 * broadcast whose "service" extra differs from it is ignored. Matching broadcasts are dispatched
 * by action to the BleSensor given at construction, which they also update: message, deviceName
 * and count. On service discovery the receiver rescans all GATT services for the sensor's three
 * configured UUIDs and logs what it found. It then asks the service to enable notifications on the
 * measurement characteristic, if found, and passes short service names on. State is shared only
 * through the sensor's fields.
 */
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Hands the broadcasts of the sensor's LE service to the sensor: errors to showError, connection
 * changes and records to onData (type "device" with the status, or "data" with the record), the
 * discovered services to onServices after it has found the sensor's characteristics.
 */
final class SensorReceiver extends BroadcastReceiver {
    final BleSensor sensor;
    String serviceClass = "";

    SensorReceiver(BleSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra gives null, which never equals serviceClass, so such broadcasts are
        // dropped.
        if (!serviceClass.equals(intent.getStringExtra("service"))) return;
        String action = intent.getAction();
        String data = intent.getStringExtra("EXTRA_DATA");

        if (action.equals("ACTION_ERROR")) {
            sensor.message = data;
            sensor.showError(data);
        } else if (action.equals("ACTION_CONNECTED")) {
            String name = intent.getStringExtra("name");
            if (name != null) sensor.deviceName = name;
            // A null extra is passed as an empty string, so onData always gets a non-null detail
            // here.
            sensor.onData("device", sensor.address, "connected", data == null ? "" : data);
        } else if (action.equals("ACTION_DISCONNECTED")) {
            sensor.onData("device", sensor.address, "disconnected", "");
        } else if (action.equals("ACTION_SERVICES_DISCOVERED")) {
            // Discovery before the service is bound is ignored, because onServices needs
            // sensor.service for uuidString and enableNotification.
            if (sensor.service != null) onServices(sensor.service.getGattServices());
        } else if (action.equals("ACTION_DATA_AVAILABLE")) {
            sensor.count++;
            sensor.onData("data", sensor.address, "", data);
        }
    }

    final void onServices(List<BluetoothGattService> services) {
        // Cleared first so no characteristic from an earlier discovery survives; any UUID not
        // found leaves its field null.
        sensor.measurementCharacteristic = null;
        sensor.batteryCharacteristic = null;
        sensor.controlPointCharacteristic = null;
        String[] names = new String[services.size()];
        for (int i = 0; i < names.length; i++) {
            BluetoothGattService service = services.get(i);
            // Keeps the first eight characters of each service UUID string, e.g. 12345678-...
            // gives 12345678.
            names[i] = service.getUuid().toString().substring(0, 8);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String uuid = sensor.service.uuidString(characteristic);
                // Separate ifs, not else-if, so one UUID configured for two roles fills both; when
                // several characteristics match, the last one wins.
                if (uuid.equals(sensor.measurementUuid)) sensor.measurementCharacteristic = characteristic;
                if (uuid.equals(sensor.batteryUuid)) sensor.batteryCharacteristic = characteristic;
                if (uuid.equals(sensor.controlPointUuid)) sensor.controlPointCharacteristic = characteristic;
            }
        }
        // Measurement and control point are logged only when their UUID is set, battery always,
        // even when not found.
        if (!sensor.measurementUuid.equals("")) sensor.logCharacteristic(sensor.measurementName, sensor.measurementCharacteristic);
        sensor.logCharacteristic(sensor.batteryName, sensor.batteryCharacteristic);
        if (!sensor.controlPointUuid.equals("")) sensor.logCharacteristic(sensor.controlPointName, sensor.controlPointCharacteristic);

        if (sensor.measurementCharacteristic != null) sensor.service.enableNotification(sensor.measurementCharacteristic);
        sensor.onServices(names);
    }
}
