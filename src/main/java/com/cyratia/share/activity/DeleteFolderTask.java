package com.cyratia.share.activity;

import java.io.File;

import dialogs.ProgressDialog;
import tasks.BackgroundTask2;

final class DeleteFolderTask extends BackgroundTask2
{
    final FileExplorerActivity activity;
    final File file;
    final ProgressDialog dialog;

    @Override
    public void doInBackground()
    {
        // This runs off the UI thread. The sleep keeps the progress dialog up at least 1.5 s, even
        // for small folders.
        activity.deleteRecursive(file);
        try {
            Thread.sleep(1500L);
        } catch (InterruptedException e) {}
        dialog.dismiss();
        // The refresh is posted through the handler created in onCreate, so the list is changed on
        // that thread.
        activity.handler.post(new ScrollRunnable(this, 1));
    }

    DeleteFolderTask(FileExplorerActivity activity, File file, ProgressDialog dialog)
    {
        super();
        this.activity = activity;
        this.file = file;
        this.dialog = dialog;
    }
}
