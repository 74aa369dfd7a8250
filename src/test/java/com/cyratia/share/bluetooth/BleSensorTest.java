/*
 * Tests the Bluetooth LE client against Robolectric's shadow GATT. A Client subclass records every
 * callback as a string in events. connect opens a connection to one fixed address and gives the
 * shadow device the listed services. The tests then fire connection, change and read callbacks
 * through the captured BluetoothGattCallback. Order matters: services must be added before the
 * connected callback, because discovery runs then, and after a reconnect the callback must be
 * taken from the new GATT.
 */
package com.cyratia.share.bluetooth;

import static com.cyratia.share.activity.TestViews.*;
import static org.junit.Assert.*;
import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothGattCharacteristic.*;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BleSensorTest {
    static final String ADDR = "00:11:22:33:44:55";

    /**
     * Each callback becomes one line. Errors are prefixed with "error", data fields are joined by
     * commas or recorded as "null", and device updates give status, address and data separated by
     * spaces.
     */
    static final class Client extends BluetoothClient {
        final List<String> events = new ArrayList<>();
        Client(String type) { super(RuntimeEnvironment.getApplication(), type); }
        public void onError(String message) { events.add("error " + message); }
        public void onData(String[] fields) { events.add(fields == null ? "null" : String.join(",", fields)); }
        public void onDeviceUpdate(String name, String address, String status, String data) { events.add(status + " " + address + " " + data); }
        public void onLog(String message) {}
    }

    // The device's side: its services, and the GATT callbacks that the tests drive.
    BluetoothGatt gatt;
    ShadowBluetoothGatt device;
    BluetoothGattCallback callback;

    /**
     * Expands a 16-bit assigned number into the Bluetooth base UUID; for example "180d" becomes
     * 0000180d-0000-1000-8000-00805f9b34fb.
     */
    static UUID uuid(String n) { return UUID.fromString("0000" + n + "-0000-1000-8000-00805f9b34fb"); }

    static BluetoothGattService service(String n) { return new BluetoothGattService(uuid(n), 0); }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String n, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(n), properties, 0);
        // 2902 is the client characteristic configuration descriptor, the one written when
        // notifications are enabled.
        c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), 0));
        service.addCharacteristic(c);
        return c;
    }

    Client connect(String type, BluetoothGattService... services) {
        Client client = new Client(type);
        client.connect(ADDR);
        idle();
        // The device for an address keeps every GATT opened to it across connects, so the last
        // GATT in the list belongs to this connect.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        device = Shadow.extract(gatt);
        // These services must exist before the connected callback starts discovery.
        for (BluetoothGattService service : services) device.addDiscoverableService(service);
        callback = device.getGattCallback();
        return client;
    }

    @Test
    public void eachTypeBindsItsService() {
        // Paired by index with services: each type code must bind that service class, and "any"
        // must bind the generic base class.
        String[] types = { "hrt", "pwr", "cad", "tmp", "fit", "any" };
        Class<?>[] services = { Bluetooth.HrateLeService.class, Bluetooth.PowerLeService.class, Bluetooth.CadenceLeService.class,
                Bluetooth.TemperatureLeService.class, Bluetooth.FitnessLeService.class, BluetoothLeService.class };
        for (int i = 0; i < types.length; i++) {
            Client client = connect(types[i]);
            assertSame(services[i], client.service.getClass());
        }
    }

    @Test
    public void heartRateSensorConnectsNotifiesReadsAndDisconnects() throws Exception {
        BluetoothGattService hr = service("180d");
        BluetoothGattCharacteristic measurement = characteristic(hr, "2a37", PROPERTY_NOTIFY);
        BluetoothGattService bs = service("180f");
        BluetoothGattCharacteristic battery = characteristic(bs, "2a19", PROPERTY_READ);
        Client client = connect("hrt", hr, bs);
        // Without this the shadow does not allow notifications to be enabled on the measurement.
        device.allowCharacteristicNotification(measurement);

        callback.onConnectionStateChange(gatt, GATT_SUCCESS, STATE_CONNECTED);
        idle();
        assertSame(measurement, client.measurementCharacteristic);
        assertSame(battery, client.batteryCharacteristic);
        BluetoothLeService service = client.service;
        // The descriptor write completes off the main thread, so waitFor polls until the flag is
        // set.
        waitFor(() -> service.descriptorWritten);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, device.getLatestWrittenBytes());

        // 72 bpm with an RR interval of 1024/1024 s
        measurement.setValue(new byte[] { 0x10, 72, 0, 4 });
        callback.onCharacteristicChanged(gatt, measurement);
        client.read("battery");
        battery.setValue(new byte[] { 87 });
        // Delivers the value 87 to the read callback, which records it as the battery level.
        device.readIncomingCharacteristic(battery);
        idle();

        client.disconnect();
        // disconnect drops the service at once. The later callback still reports the
        // disconnection, followed by the null record.
        assertNull(client.service);
        callback.onConnectionStateChange(gatt, GATT_SUCCESS, STATE_DISCONNECTED);
        idle();
        assertEquals(Arrays.asList("connected " + ADDR + " ", "hrt,72,1000", "bat,87", "disconnected " + ADDR + " ", "null"), client.events);
        assertEquals(2, client.getCount());
    }

    static String record(String uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        return BluetoothLeService.record(uuid, value);
    }

    @Test
    public void recordsFollowTheGattFormats() {
        // heart rate: 8 bit; 16 bit with energy expended and two RR intervals, the last one kept
        assertEquals("hrt,60,0", record("00002a37", 0, 60));
        // Flags 0x19 mean a 16-bit rate of 0x012c = 300, then energy 16, which is skipped, then RR
        // intervals of 512 and 1024 in 1/1024 s. Only the last one is kept, giving 1000 ms.
        assertEquals("hrt,300,1000", record("00002a37", 0x19, 0x2c, 1, 0x10, 0, 0, 2, 0, 4));
        // power: balance, torque, wheel and crank data; crank data alone; negative power
        assertEquals("pwr,200,50,2,10000,1000,5,1000", record("00002a63", 0x35, 0, 200, 0, 100, 64, 0, 0x10, 0x27, 0, 0, 0, 8, 5, 0, 0, 4));
        // Flags 0x20 mean crank data only: 10 revolutions at 512/1024 s = 500 ms. The absent
        // fields are written as 0.
        assertEquals("pwr,150,0,0,0,0,10,500", record("00002a63", 0x20, 0, 150, 0, 10, 0, 0, 2));
        // Power is a signed value, so 0xfffe reads as -2.
        assertEquals("pwr,-2,0,0,0,0,0,0", record("00002a63", 0, 0, 0xfe, 0xff));
        // speed and cadence: wheel and crank; crank alone
        assertEquals("cad,7,1000,3,2000", record("00002a5b", 3, 7, 0, 0, 0, 0, 4, 3, 0, 0, 8));
        assertEquals("cad,0,0,65535,500", record("00002a5b", 2, 0xff, 0xff, 0, 2));
        // Read as signed little-endian 16-bit values: 0x0866 = 2150 and 0xff06 = -250.
        assertEquals("tmp,2150", record("0000fff3", 0x66, 0x08));
        assertEquals("tmp,-250", record("0000fff3", 0x06, 0xff));
    }

    @Test
    public void controlPointWriteWaitsForItsCallback() throws Exception {
        BluetoothGattService cp = service("1818");
        BluetoothGattCharacteristic point = characteristic(cp, "2a66", PROPERTY_WRITE);
        Client client = connect("pwr", cp);
        callback.onConnectionStateChange(gatt, GATT_SUCCESS, STATE_CONNECTED);
        idle();
        assertSame(point, client.controlPointCharacteristic);

        client.writeControlPoint(12);
        BluetoothLeService service = client.service;
        waitFor(() -> service.characteristicWritten);
        assertArrayEquals(new byte[] { 12 }, device.getLatestWrittenBytes());
        // The write counter is back at zero once the write callback has arrived.
        assertEquals(0, service.writeCount);

        Client heartRate = connect("hrt");
        heartRate.writeControlPoint(1);
        // A heart rate connection has no control point, so the write is reported as an error
        // instead.
        assertEquals(Arrays.asList("error Missing Control Point"), heartRate.events);
    }

    // drops the connection and waits for the reconnect's new GATT
    void drop(BluetoothLeService service) throws InterruptedException {
        BluetoothGatt dropped = service.bluetoothGatt;
        callback.onConnectionStateChange(dropped, GATT_SUCCESS, STATE_DISCONNECTED);
        // The reconnect opens a new GATT from another thread, so waitFor runs the looper until the
        // service holds a different, non-null GATT.
        waitFor(() -> service.bluetoothGatt != dropped && service.bluetoothGatt != null);
        // Later callbacks must go through the new GATT's callback, not the dropped one's.
        callback = ((ShadowBluetoothGatt) Shadow.extract(service.bluetoothGatt)).getGattCallback();
    }

    @Test
    public void unexpectedDropsReconnectFourTimes() throws Exception {
        Client client = connect("hrt");
        BluetoothLeService service = client.service;
        callback.onConnectionStateChange(gatt, GATT_SUCCESS, STATE_CONNECTED);
        // a reconnect that succeeds reports its count and starts counting anew
        drop(service);
        // A successful reconnect resets the count to 0 and reports the old count, 1, as the data
        // of the connected event.
        callback.onConnectionStateChange(service.bluetoothGatt, GATT_SUCCESS, STATE_CONNECTED);
        assertEquals(0, service.reconnectCount);
        for (int n = 1; n <= 4; n++) {
            drop(service);
            assertEquals(n, service.reconnectCount);
        }
        BluetoothGatt last = service.bluetoothGatt;
        callback.onConnectionStateChange(last, GATT_SUCCESS, STATE_DISCONNECTED);
        // The fifth drop takes the count past four reconnects, and no further attempt follows.
        assertEquals(5, service.reconnectCount);
        // Leaves time for a reconnect to happen; none does, so the service still holds the last
        // GATT.
        Thread.sleep(1500);
        idle();
        assertSame(last, service.bluetoothGatt);
        // the fifth drop is told and the GATT closed
        assertEquals(Arrays.asList("connected " + ADDR + " ", "connected " + ADDR + " 1", "disconnected " + ADDR + " ", "null"), client.events);
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(last)).isClosed());
    }
}
