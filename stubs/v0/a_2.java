// Stands in for the Samsung accessory SDK (not served): SsdkUnsupportedException, thrown when the
// device does not support the SDK.
package v0;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
