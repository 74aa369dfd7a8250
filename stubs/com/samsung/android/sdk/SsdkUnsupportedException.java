// Stands in for the Samsung accessory SDK (not served): SsdkUnsupportedException, thrown when the
// device does not support the SDK.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
