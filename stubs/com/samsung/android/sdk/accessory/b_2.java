// Stands in for the Samsung accessory SDK (not served): SA, whose initialize(Context) readies the
// SDK. The stand-in always supports the device.
package com.samsung.android.sdk.accessory;

import android.content.Context;

public class b_2 {
    public void b(Context context) throws v0.a_2 {
        if (context == null)
            throw new v0.a_2("no context");
    }
}
