// Stands in for the Samsung accessory SDK (not served): the agent on the watch side.
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {
    private final SAPeerAccessory accessory;

    public SAPeerAgent(SAPeerAccessory accessory) {
        this.accessory = accessory;
    }

    /** The accessory (watch) this peer runs on. */
    public SAPeerAccessory getAccessory() {
        return accessory;
    }
}
