// Stands in for the Samsung accessory SDK (not served): the helper its agent is given the
// notification colours through. The stand-in keeps the last colour given.
package d0;

import android.content.Context;

public final class m_2 {
    public static int color;

    public static void a(Context context, int color) {
        m_2.color = color;
    }
}
