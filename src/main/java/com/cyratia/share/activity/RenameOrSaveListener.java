/*
 * Handles OK in two name dialogs of the explorer, chosen by mode. Mode 0 renames the File passed
 * as other to the typed name inside currentDir. Any other mode writes the text of the EditText
 * passed as other into a new file with the typed name. The type of other must match the mode, or
 * the cast fails, and both paths end by refreshing the list.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class RenameOrSaveListener implements DialogInterface.OnClickListener
{
    public final int mode;
    final FileExplorerActivity activity;
    final EditText nameField;
    final Object other;

    public void onClick(DialogInterface dialoginterface, int i)
    {
        switch(mode)
        {
        default:
        {
            // write the text of the second field into a new file
            String name = nameField.getText().toString();
            String text = ((EditText)other).getText().toString();
            // An existing file of that name is overwritten, because FileOutputStream opens it
            // without append.
            File file = new File(activity.currentDir, name);
            try
            {
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    byte[] bytes = text.getBytes();
                    stream.write(bytes, 0, bytes.length);
                }
            }
            catch (IOException e)
            {
                activity.handler.post(new ErrorToastRunnable(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG));
            }
            // The list is refreshed whether or not the write succeeded; a failed one is told.
            activity.refreshList();
            return;
        }

        case 0:
        {
            String name = nameField.getText().toString();
            File file = new File(activity.currentDir, name);
            ((File)other).renameTo(file);
            activity.refreshList();
            return;
        }
        }
    }

    public RenameOrSaveListener(FileExplorerActivity activity, EditText nameField, Object other, int mode)
    {
        this.mode = mode;
        this.activity = activity;
        this.nameField = nameField;
        this.other = other;
    }
}
