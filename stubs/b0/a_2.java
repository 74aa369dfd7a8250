// Stands in for the Samsung accessory SDK (not served): the binder its agent hands out on bind.
package b0;

import android.os.Binder;

public class a_2 extends Binder {
}
