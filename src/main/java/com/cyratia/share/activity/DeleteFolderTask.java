/*
 * Deletes one folder tree on a WorkerTask, then dismisses the spinner that FileActionListener
 * showed and asks the activity's handler to refresh the file list.
 */
package com.cyratia.share.activity;

import android.app.ProgressDialog;

import java.io.File;

import task.WorkerTask;

final class DeleteFolderTask extends WorkerTask
{
    final FileExplorerActivity activity;
    final File file;
    final ProgressDialog dialog;

    @Override
    public void doWork()
    {
        activity.deleteRecursive(file);
        try {
            // Keeps the spinner up for at least 1.5 s, even when the folder was empty.
            Thread.sleep(1500L);
        } catch (InterruptedException e) {}
        dialog.dismiss();
        // Type 1 makes ScrollRunnable call refreshList on this task's activity. The handler was
        // created in onCreate, so the refresh runs on the UI thread and not on the worker.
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
