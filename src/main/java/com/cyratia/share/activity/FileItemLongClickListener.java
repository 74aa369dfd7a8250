/*
 * Opens a four-entry options dialog for a long-pressed entry. FileOptionsListener handles the
 * choice and is given the file, its name, its list position and the dialog. In a normal build a
 * folder only gets a short Folder toast, unless its path contains /maps/.
 */
package com.cyratia.share.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;

import dialogs.MessageDialog;

final class FileItemLongClickListener implements AdapterView.OnItemLongClickListener
{
    final FileExplorerActivity activity;

    public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
    {
        File file = (File)activity.fileListView.getItemAtPosition(i);
        String path = file.getPath();
        // no options dialog for folders unless devMode (except for maps)
        if (!activity.devMode && file.isDirectory() && path.indexOf("/maps/") == -1)
        {
            activity.handler.post(new ErrorToastRunnable(activity, "Folder", Toast.LENGTH_SHORT));
        } else
        {
            String name = file.getName();
            MessageDialog dialog = new MessageDialog(activity, name);
            // The order of this array fixes the position each label has in the dialog's list.
            String labels[] = new String[4];
            labels[0] = "Open";
            labels[1] = "Share";
            labels[2] = "Delete";
            labels[3] = "Rename";
            dialog.setAdapter(new OptionsAdapter(activity, labels), new FileOptionsListener(activity, file, name, i, dialog));
            dialog.show();
        }
        // Returning true consumes the long press, so the ordinary item click does not also fire.
        return true;
    }

    FileItemLongClickListener(FileExplorerActivity activity)
    {
        super();
        this.activity = activity;
    }
}
