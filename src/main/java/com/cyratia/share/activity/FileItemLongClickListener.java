package com.cyratia.share.activity;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import dialogs.MessageDialog;

final class FileItemLongClickListener implements AdapterView.OnItemLongClickListener
{
    final FileExplorerActivity activity;

    public boolean onItemLongClick(AdapterView adapterview, View view, int i, long l)
    {
        File file = (File)activity.fileListView.getItemAtPosition(i);
        String s = file.getPath();
        // no options dialog for folders unless devMode (except for maps)
        if (!activity.devMode && file.isDirectory() && s.indexOf("/maps/") == -1)
        {
            activity.handler.post(new ErrorToastRunnable(activity, "Folder", 0));
        } else
        {
            FileExplorerActivity activity1 = activity;
            File file1 = file;
            String s1 = file.getName();
            MessageDialog dialog = new MessageDialog(activity1, s1);
            String as[] = new String[4];
            as[0] = "Open";
            as[1] = "Share";
            as[2] = "Delete";
            as[3] = "Rename";
            // The labels appear in this order. The clicked list position i and the dialog go to
            // the options listener.
            dialog.setAdapter(new OptionsAdapter(activity1, as), new FileOptionsListener(activity1, file1, s1, i, dialog));
            dialog.show();
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    FileItemLongClickListener(FileExplorerActivity activity)
    {
        super();
        this.activity = activity;
    }
}
