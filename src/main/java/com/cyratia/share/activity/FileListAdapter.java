/*
 * Adapts a list of files for the explorer's list view and reuses the passed row as a TextView when
 * there is one. Resource id 0 is given to ArrayAdapter because getView builds its rows itself and
 * inflates no layout.
 */
package com.cyratia.share.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import dialogs.MessageDialog;

/**
 * One row per file: folders end with "/", files that can't be picked are grey.
 */
final class FileListAdapter extends ArrayAdapter<File>
{
    final FileExplorerActivity activity;

    public View getView(int i, View view, ViewGroup viewgroup)
    {
        TextView textview = (TextView)view;
        if (textview == null)
        {
            textview = new TextView(activity);
            textview.setTextSize(19F);
            // Padding is 8 dp in pixels, e.g. 16 at density 2; it is set only on new rows, and
            // reused rows keep it.
            int padding = 8 * activity.density;
            textview.setPadding(padding, padding, padding, padding);
        }
        File file = getItem(i);
        textview.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
        // Files that isVisibleFile accepts take the theme's text color from MessageDialog.colors
        // indexed by themeMode; all others get 0xff999999.
        textview.setTextColor(FileExplorerActivity.isVisibleFile(activity, file) ? MessageDialog.colors[activity.themeMode] : 0xff999999);
        return textview;
    }

    FileListAdapter(Context context, FileExplorerActivity activity, ArrayList list)
    {
        super(context, 0, list);
        this.activity = activity;
    }
}
