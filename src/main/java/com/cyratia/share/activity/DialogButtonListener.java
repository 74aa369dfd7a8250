/*
 * Serves button clicks for two screens, chosen by mode. Modes 0 and 1 finish AboutActivity with a
 * result extra, and any other mode opens a dialog on ColorPickerActivity for typing the chosen
 * color as hex. The constructor accepts any FragmentActivity, so the caller must pass the activity
 * type that matches the mode, or the cast fails with a ClassCastException.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import dialogs.MessageDialog;

final class DialogButtonListener implements View.OnClickListener
{
    public final int mode;
    final FragmentActivity activity;

    public void onClick(View view)
    {
        switch(mode) 
        {
        default:
        {
            // ask for the color as hex value
            ColorPickerActivity activity = (ColorPickerActivity)this.activity;
            
            MessageDialog dialog = new MessageDialog(activity, "Color");
            EditText hexEditor = dialog.createEditText();
            // Masking with 0xffffff drops the alpha byte, and %06x pads to six hex digits: opaque
            // red 0xffff0000 shows as ff0000, and 0xff0000ff shows as 0000ff.
            hexEditor.setText(String.format("%06x", activity.chosenColor.getColor() & 0xffffff));
            hexEditor.setTextSize(20F);
            dialog.setView(hexEditor);
            dialog.setPositiveButton("OK", new ColorInputListener(activity, hexEditor));
            dialog.setNegativeButton("Cancel", new CancelListener(activity, 2));
            dialog.show();
            return;
        }

        case 0:
        {
            Intent intent = new Intent();
            // Mode 0 returns "update" and mode 1 returns "cancel", both with RESULT_OK.
            intent.putExtra("extra_about_result", "update");
            ((AboutActivity)activity).setResult(Activity.RESULT_OK, intent);
            ((AboutActivity)activity).finish();
            return;
        }

        case 1:
        {
            Intent intent = new Intent();
            intent.putExtra("extra_about_result", "cancel");
            ((AboutActivity)activity).setResult(Activity.RESULT_OK, intent);
            ((AboutActivity)activity).finish();
            return;
        }
        }
    }

    public DialogButtonListener(FragmentActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }
}
