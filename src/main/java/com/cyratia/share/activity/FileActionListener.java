/*
 * Carries out a choice from a file dialog: mode 0 deletes the file, and any other mode opens it in
 * the viewer and refreshes the list. A folder is deleted by DeleteFolderTask off the UI thread
 * behind a spinner, and that task dismisses the spinner and refreshes the list itself. A plain
 * file is deleted at once and the list is refreshed here.
 */
package com.cyratia.share.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.File;

final class FileActionListener implements DialogInterface.OnClickListener
{
    public final int mode;
    final FileExplorerActivity activity;
    final File file;

    public void onClick(DialogInterface dialoginterface, int i)
    {
        switch(mode)
        {
        default:
            activity.openViewer(file);
            activity.refreshList();
            return;

        case 0:
            break;
        }
        if (file.isDirectory())
        {
            // delete folder contents in background
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Deleting Folder");
            progressDialog.show();
            (new DeleteFolderTask(activity, file, progressDialog)).execute();
            return;
        } else
        {
            file.delete();
            activity.refreshList();
            return;
        }
    }

    public FileActionListener(FileExplorerActivity activity, File file, int mode)
    {
        this.mode = mode;
        this.activity = activity;
        this.file = file;
    }
}
