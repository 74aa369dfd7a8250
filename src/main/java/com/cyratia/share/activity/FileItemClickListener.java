/*
 * Decides what a tap on a list entry does. A folder is entered, a file matching the activity's
 * extensions is returned to the caller as the result, and any other file opens in
 * FileViewerActivity.
 */
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class FileItemClickListener implements AdapterView.OnItemClickListener
{
    final FileExplorerActivity activity;

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        File file = (File)activity.fileListView.getItemAtPosition(i);
        if (file.isDirectory())
        {
            // Entering a folder takes the same steps as Back: set currentDir, push it, then
            // refresh.
            activity.currentDir = file;
            activity.pathStack.push(file);
            activity.refreshList();
        } else
        if (FileExplorerActivity.isVisibleFile(activity, file))
        {
            Intent intent = new Intent();
            intent.putExtra("dir_path", activity.currentDir.getPath());
            intent.putExtra("file_path", file.getAbsolutePath());
            // dir_path holds the folder as shown, and file_path holds the
            // absolute path.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            return;
        } else
        {
            // The explorer stays open underneath the viewer.
            activity.openViewer(file);
            return;
        }
    }

    FileItemClickListener(FileExplorerActivity activity)
    {
        super();
        this.activity = activity;
    }
}
