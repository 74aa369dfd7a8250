/*
 * Acts on the item picked in a long-press options dialog for one file. Open and Delete go to a
 * FileActionListener built with mode 1 and mode 0. Share sends the file as a FileProvider content
 * URI, and Rename opens a dialog prefilled with the current name.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;

import dialogs.MessageDialog;

// the options of a long press, in the order Open, Share, Delete, Rename
final class FileOptionsListener implements DialogInterface.OnClickListener
{
    final FileExplorerActivity activity;
    final File file;
    final String name;

    public void onClick(DialogInterface dialoginterface, int i)
    {
        switch(i)
        {
        // Any index other than 1 to 3 is treated as Open, so index 0 lands here.
        default:
            new FileActionListener(activity, file, 1).onClick(dialoginterface, i);
            return;

        case 1:
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            // The authority is the package name plus ".files", which has to match a FileProvider
            // declared for the app; the read grant lets the receiving app open the URI.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.packageName + ".files", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Share"));
            return;
        }

        case 2:
            new FileActionListener(activity, file, 0).onClick(dialoginterface, i);
            return;

        case 3:
        {
            MessageDialog dialog = new MessageDialog(activity, "Rename");
            EditText nameField = dialog.createEditText();
            nameField.setText(name);
            dialog.setView(nameField);
            // With mode 0 the listener gets the name field and the file itself rather than a
            // second text field; Cancel only closes the dialog.
            dialog.setPositiveButton("OK", new RenameOrSaveListener(activity, nameField, file, 0));
            dialog.setNegativeButton("Cancel", null);
            dialog.show();
            return;
        }
        }
    }

    FileOptionsListener(FileExplorerActivity activity, File file, String name, int position, MessageDialog dialog)
    {
        this.activity = activity;
        this.file = file;
        this.name = name;
    }
}
