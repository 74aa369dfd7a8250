// Stands in for the Samsung accessory SDK (not served): the watch a peer agent runs on.
package com.samsung.android.sdk.accessory;

public class SAPeerAccessory {
    private final String vendor;
    private final String model;

    public SAPeerAccessory(String vendor, String model) {
        this.vendor = vendor;
        this.model = model;
    }

    public String getVendorId() {
        return vendor;
    }

    public String getProductId() {
        return model;
    }
}
