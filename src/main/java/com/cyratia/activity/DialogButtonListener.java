/*
 * Handles a dialog button by mode; only mode 0 acts. It reaches the activity through the receiver
 * and lists the GATT services the bound BLE service reports.
 */
package com.cyratia.activity;

import android.content.DialogInterface;

/**
 * Mode 0: "Continue" of the "No Heartrate Monitor" dialog shows the device's services anyway.
 */
final class DialogButtonListener implements DialogInterface.OnClickListener
{

  @Override
  public final void onClick(final DialogInterface dialog, final int which)
  {
    switch (this.mode)
    {
      case 0:
      {
        final BluetoothControlActivity activity = this.receiver.activity;
        // Needs bleService to be bound when the button is pressed.
        activity.showServices(activity.bleService.getGattServices());
        break;
      }
    }
  }

  public final int mode;
  final BleEventReceiver receiver;

  DialogButtonListener(final BleEventReceiver _receiver, final int _mode)
  {
    super();
    this.receiver = _receiver;
    this.mode = _mode;
  }
}
