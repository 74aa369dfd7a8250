/*
 * A button whose click action is fixed by the mode given at construction: 0 opens a dialog asking
 * for a file name and text, 1 jumps to the explorer's home folder, and any other value finishes
 * the activity. It registers itself as its own click listener, so nothing else has to attach one.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import dialogs.MessageDialog;

// mode: 0 new file, 1 home, 2 exit
final class ActionButton extends Button implements View.OnClickListener
{
    public final int mode;
    final FileExplorerActivity activity;

    public void onClick(View view)
    {
        switch(mode)
        {
        default:
            activity.finish();
            return;

        case 0:
        {
            // ask for a name and a text, then write the text into that file
            MessageDialog dialog = new MessageDialog(activity, "New File");
            EditText nameField = dialog.createEditText();
            nameField.setHint("Name");
            EditText textField = dialog.createEditText();
            textField.setHint("Text");
            textField.setSingleLine(false);
            LinearLayout fields = new LinearLayout(activity);
            fields.setOrientation(LinearLayout.VERTICAL);
            fields.addView(nameField);
            fields.addView(textField);
            dialog.setView(fields);
            // RenameOrSaveListener gets both fields with mode 1, while Cancel has no listener and
            // only closes the dialog.
            dialog.setPositiveButton("Save", new RenameOrSaveListener(activity, nameField, textField, 1));
            dialog.setNegativeButton("Cancel", null);
            dialog.show();
            return;
        }

        case 1:
            activity.currentDir = activity.homeDir;
            // Home is pushed onto pathStack without clearing it, so the earlier folders stay
            // beneath it; refreshList then redraws the list for currentDir.
            activity.pathStack.push(activity.currentDir);
            activity.refreshList();
            return;
        }
    }

    ActionButton(Context context, FileExplorerActivity activity, String text, int mode)
    {
        super(context);
        this.mode = mode;
        this.activity = activity;
        setText(text);
        setOnClickListener(this);
    }
}
