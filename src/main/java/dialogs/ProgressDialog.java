package dialogs;

import android.content.Context;

/** The app's progress dialog: the platform's, under the app's dialog package. */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}
