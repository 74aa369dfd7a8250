package com.cyratia.activity;

import android.content.DialogInterface;

/**
 * Mode 0: cancelling the "No Heartrate Monitor" dialog drops the connection to the device.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener
{

  @Override
  public final void onCancel(final DialogInterface dialog)
  {
    switch (this.mode)
    {
      case 0:
      {
        this.receiver.activity.bleService.disconnect();
        break;
      }
    }
  }

  public final int mode;
  final BleEventReceiver receiver;

  DialogCancelListener(final BleEventReceiver _receiver, final int _mode)
  {
    super();
    this.receiver = _receiver;
    this.mode = _mode;
  }
}
