/*
 * Base for a client of one BLE sensor, chosen by a type code: "hrt", "pwr", "cad", "tmp", "fit" or
 * "any". The constructor picks the characteristic UUID prefixes for that type. connect() binds the
 * matching BluetoothLeService subclass through a SensorServiceConnection. read() and
 * writeControlPoint() act only once the service field is set. Broadcasts from the service reach
 * the SensorReceiver only between registerReceiver() and unregisterReceiver(). Subclasses receive
 * logs, errors, service lists and data through the four abstract callbacks.
 */
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;

public abstract class BleSensor {
    Context context;
    ServiceConnection serviceConnection;
    BroadcastReceiver receiver = null;
    BluetoothLeService service = null;
    String type;
    
    /**
     * UUID fields hold only the first 8 hex characters, the same form logCharacteristic prints. An
     * empty string means the type has no such characteristic.
     */
    String measurementUuid = "";
    String measurementName = "";
    BluetoothGattCharacteristic measurementCharacteristic = null;

    String batteryUuid = "";
    String batteryName = "";
    BluetoothGattCharacteristic batteryCharacteristic = null;

    String controlPointUuid = "";
    String controlPointName = "";
    BluetoothGattCharacteristic controlPointCharacteristic = null;
    
//state
    String message = "";
    String address = "";
    String deviceName = "";
    int connectId = 0;
    int count = 0;
    boolean enabled = false;

    public BleSensor(Context context, String type) {
        this.context = context;
        this.type = type;
        // The seed is the clock's millisecond part, 0–999. At a time ending in 567 ms the first
        // connect logs id 568.
        connectId = (int)(System.currentTimeMillis() % 1000);

        //battery
        batteryName = "Battery Level";
        // The battery characteristic is set for every type, including an unrecognised one.
        batteryUuid = "00002a19";

        // An unrecognised type leaves the measurement and control point fields empty.
        if (type.equals("hrt")) {
            measurementName = "Heart Rate Measurement";
            measurementUuid = "00002a37";
            controlPointName = "";
            controlPointUuid = "";
        }

        if (type.equals("pwr")) {
            measurementName = "Cycling Power Measurement";
            measurementUuid = "00002a63";
            controlPointName = "Cycling Power Control Point";
            controlPointUuid = "00002a66";
        }

        if (type.equals("cad")) {
            measurementName = "CSC Measurement";
            measurementUuid = "00002a5b";
            controlPointName = "";
            controlPointUuid = "";
        }

        if (type.equals("tmp")) {
            measurementName = "Temperature Measurement";
            measurementUuid = "0000fff3";
            controlPointName = "Thermo";
            controlPointUuid = "0000fff5";
        }

        if (type.equals("fit")) {
            measurementName = "Indoor Bike Data";
            measurementUuid = "00002ad2";
            controlPointName = "";
            controlPointUuid = "";
        }

        // "any" has no measurement or control point and binds the base BluetoothLeService instead
        // of a subclass.
        if (type.equals("any")) {
            measurementName = "";
            measurementUuid = "";

            controlPointName = ""; //n/a
            controlPointUuid = "";
        }

        // The receiver is only created here; it gets no broadcasts until registerReceiver().
        receiver = new SensorReceiver(this);
    }

    public abstract void log(String message);
    public abstract void showError(String error);
    public abstract void onServices(String[] services);
    public abstract void onData(String type, String addr, String status, String strValue);

    public final String getMessage() { return message; }
    public final String getAddress() { return address; }
    public final int getCount() { return count; }
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    public final void connect(String addr) {
        // Each connect gets a new id, so log lines from successive connections can be told apart.
        connectId++;
        log("");
        log("connect " + type);
        log("connect id = " + connectId);
        log("address = " + addr);
        log("");

        // disconnect runs only when a service is bound or its binding pending.
        if (serviceConnection != null) disconnect();
        message = "";
        // onServices(null) clears any service list shown for the previous connection.
        onServices(null);

        // The new connection carries the address the bound service should connect to.
        serviceConnection = new SensorServiceConnection(this, addr);

        log("bind LE Services");
        Intent gattServiceIntent = null;
        if (type.equals("hrt")) gattServiceIntent = new Intent(context, Bluetooth.HrateLeService.class);
        else if (type.equals("pwr")) gattServiceIntent = new Intent(context, Bluetooth.PowerLeService.class);
        else if (type.equals("cad")) gattServiceIntent = new Intent(context, Bluetooth.CadenceLeService.class);
        else if (type.equals("tmp")) gattServiceIntent = new Intent(context, Bluetooth.TemperatureLeService.class);
        else if (type.equals("fit")) gattServiceIntent = new Intent(context, Bluetooth.FitnessLeService.class);
        else if (type.equals("any")) gattServiceIntent = new Intent(context, BluetoothLeService.class);

        // BIND_AUTO_CREATE starts the service if it is not running.
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public final void read(String type) {
        // Only "battery" is handled. A read is issued only when the characteristic exists, the
        // gatt is open and the read property is present.
        if (service == null) return;

        if (type.equals("battery")) {
            if (batteryCharacteristic != null) {
                service.log("");
                service.log("readCharacteristic");
                service.log("uuid = " + service.uuidString(batteryCharacteristic));
                if (service.bluetoothGatt == null) service.log("bluetoothGatt = null");
                else if ((batteryCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) service.log("NO READ PROPERTY");
                else service.bluetoothGatt.readCharacteristic(batteryCharacteristic);
            }
        }
    }

    public final void writeControlPoint(int constant) {
        if (controlPointCharacteristic == null) {
            showError("Missing Control Point");
            return;
        }

        // The constant is stored as one unsigned byte at offset 0. It is stored even when no
        // service is bound, but written only when one is.
        controlPointCharacteristic.setValue(constant, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (service != null) {
            service.log("");
            service.log("writeCharacteristic");
            service.log("uuid = " + service.uuidString(controlPointCharacteristic));
            controlPointCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // The write is handed to WriteCharacteristicTask, which retries the write and then
            // waits for onCharacteristicWrite.
            new WriteCharacteristicTask(service, controlPointCharacteristic).execute();
        }
    }

    public final void registerReceiver() {
        // These action names match the ones the GATT callback and service broadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_ERROR");
        filter.addAction("ACTION_CONNECTED");
        filter.addAction("ACTION_DISCONNECTED");
        filter.addAction("ACTION_SERVICES_DISCOVERED");
        filter.addAction("ACTION_DATA_AVAILABLE");
        context.registerReceiver(receiver, filter);
    }

    public final void unregisterReceiver() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Does nothing without a bound or pending service. Errors are logged so the unbind still runs,
     * and the fields are cleared so a second call returns early.
     */
    public final void disconnect() {
        if (serviceConnection == null) return;

        log("btLeService.disconnect");
        if (service != null) try { service.disconnect(); } catch (Exception e) { log(e.toString()); }
        service = null;

        log("unbind btServiceConnection");
        try { context.unbindService(serviceConnection); } catch (Exception e) { log(e.toString()); }
        serviceConnection = null;

        // Clearing the service list tells the subclass no services are available.
        onServices(null);
    }

    final void logCharacteristic(String text, BluetoothGattCharacteristic characteristic) {
        log("");
        log(text);

        // A missing characteristic is logged instead of its properties.
        if (characteristic == null) {
            log("CHARACTERISTIC NOT FOUND");
            return;
        }

        int prop = characteristic.getProperties();
        // Only the first 8 characters of the UUID are logged, the same prefix form as the UUID
        // fields.
        log(characteristic.getUuid().toString().substring(0,8));
        if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) log("PROPERTY_NOTIFY");
        if ((prop & BluetoothGattCharacteristic.PROPERTY_READ) != 0) log("PROPERTY_READ");
        if ((prop & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) log("PROPERTY_WRITE");
        if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) log("PROPERTY_INDICATE");
    }
}
