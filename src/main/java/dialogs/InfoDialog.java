package dialogs;

import android.content.Context;

/** A dialog that stays open while a job runs; the job (or its OK listener) closes it with close(). */
public class InfoDialog extends MessageDialog {

    public InfoDialog(Context context, String title) {
        super(context, title);
        keepOpen = true;
    }
}
