// Stands in for the Samsung accessory SDK (not served): SA, whose initialize(Context) readies the
// SDK. The stand-in always supports the device.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null)
            throw new SsdkUnsupportedException("no context");
    }
}
