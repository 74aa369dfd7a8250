/*
 * Receives broadcast Bluetooth LE events and reflects each one in the owning
 * BluetoothControlActivity's fields and views. onReceive branches on the action string. Connect
 * and disconnect events flip the connected flag, the state label, the button text and the activity
 * result. A service-discovery event checks the service list for a heart-rate service, and a data
 * event shows the delivered text. The receiver keeps no state of its own beyond the activity
 * reference set at construction.
 */
package com.cyratia.activity;

import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ExpandableListAdapter;

import java.util.List;

import dialogs.MessageDialog;

final class BleEventReceiver extends BroadcastReceiver
{

  @Override
public final void onReceive(final Context context, final Intent intent)
  {
    final String action = intent.getAction();
    Log.i("BLE Sample", "onReceive: action = " + action);
    // The first two branches call equals on the action itself, so they need an intent that carries
    // an action; the later two put the literal first.
    if (action.equals("ACTION_CONNECTED"))
    {
      this.activity.connected = true;
      this.activity.stateView.setText("connected");
      this.activity.connectButton.setText("disconnect");
      // The connected device is the screen's result (9005): its intent holds type, address and name.
      this.activity.setResult(BluetoothControlActivity.RESULT_OK, this.activity.getIntent());
    }
    else if (action.equals("ACTION_DISCONNECTED"))
    {
      this.activity.connected = false;
      this.activity.stateView.setText("disconnected");
      this.activity.connectButton.setText("connect");
      // The disconnect result replaces the OK result set on connect, and the service tree and the
      // data text are emptied so nothing from the old link stays on screen.
      this.activity.setResult(BluetoothControlActivity.RESULT_CANCELED);
      this.activity.serviceListView.setAdapter((ExpandableListAdapter) null);
      this.activity.dataView.setText("No Data");
    }
    else if ("ACTION_SERVICES_DISCOVERED".equals(action))
    {
      final List<BluetoothGattService> gattServices = this.activity.bleService.getGattServices();
      // The dialog appears only when no heart-rate service is found; when one is present this
      // event changes nothing on screen.
      if (!BluetoothControlActivity.hasHeartRateService(activity, gattServices))
      {
        final MessageDialog dialog = new MessageDialog(this.activity);
        dialog.setTitle(this.activity.dialogTitle);
        dialog.setMessage("No Heartrate Monitor");
        dialog.setPositiveButton("Continue", new DialogButtonListener(this, 0));
        dialog.setOnCancelListener(new DialogCancelListener(this, 0));
        dialog.show();
      }
    }
    else if ("ACTION_DATA_AVAILABLE".equals(action))
    {
      final String value = intent.getStringExtra("EXTRA_DATA");
      this.activity.dataView.setText(value);
    }
  }
  
  
  /**
   * The activity whose public fields and views every branch updates; it is set once at
   * construction.
   */
  final BluetoothControlActivity activity;
  
  BleEventReceiver(final BluetoothControlActivity _activity)
  {
    super();
    this.activity = _activity;
  }
}
