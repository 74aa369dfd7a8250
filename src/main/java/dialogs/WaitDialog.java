package dialogs;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A spinner with a line of text, shown while a job runs; the job closes it with close(). */
public class WaitDialog extends MessageDialog {

    public WaitDialog(Context context, String message) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(textColor);
        text.setPadding(dp(12), 0, 0, 0);
        row.addView(text);
        setView(row);
        cancelable = false;
    }
}
