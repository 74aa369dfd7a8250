package com.cyratia.activity;

import static com.cyratia.share.activity.TestViews.*;
import static org.junit.Assert.*;
import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.*;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControlActivityTest {
    static final String ADDR = "00:11:22:33:44:66";

    static UUID uuid(String n) { return UUID.fromString("0000" + n + "-0000-1000-8000-00805f9b34fb"); }

    @Test
    public void connectsAndAsksWhenNoHeartRateService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothControlActivity.class)
                .putExtra("address", ADDR).putExtra("name", "Sensor");
        BluetoothControlActivity activity = Robolectric.buildActivity(BluetoothControlActivity.class, intent).setup().get();
        idle();
        activity.connectButton.performClick();
        assertEquals("connecting", activity.stateView.getText().toString());

        // the device: a speed and cadence sensor
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt device = Shadow.extract(gatt);
        BluetoothGattService csc = new BluetoothGattService(uuid("1816"), 0);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid("2a5b"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        csc.addCharacteristic(measurement);
        device.addDiscoverableService(csc);
        BluetoothGattCallback callback = device.getGattCallback();
        callback.onConnectionStateChange(gatt, GATT_SUCCESS, STATE_CONNECTED);
        idle();
        assertEquals("connected", activity.stateView.getText().toString());
        assertEquals("disconnect", activity.connectButton.getText().toString());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getWindow().getDecorView(), "Continue");
        idle();
        assertEquals(1, activity.serviceListView.getExpandableListAdapter().getGroupCount());

        measurement.setValue(new byte[] { 2, 3, 0, 0, 8 });
        callback.onCharacteristicChanged(gatt, measurement);
        idle();
        assertEquals("cad,0,0,3,2000", activity.dataView.getText().toString());

        // with a heart rate service there is no question; cancelling the question disconnects
        BluetoothGattService hr = new BluetoothGattService(uuid("180d"), 0);
        device.addDiscoverableService(hr);
        gatt.discoverServices();
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(2, activity.serviceListView.getExpandableListAdapter().getGroupCount());
        device.removeDiscoverableService(hr);
        gatt.discoverServices();
        idle();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().cancel();
        idle();
        callback.onConnectionStateChange(gatt, GATT_SUCCESS, STATE_DISCONNECTED);
        idle();
        assertEquals("disconnected", activity.stateView.getText().toString());
        assertEquals("No Data", activity.dataView.getText().toString());
        assertNull(activity.serviceListView.getExpandableListAdapter());
    }
}
