package com.cyratia.activity;

import com.cyratia.share.activity.FileExplorerActivity;

/**
 * The file explorer as the main menu starts it (extra file_path, request 9009): a picked file
 * returns as the explorer's result (file_path, dir_path). Its theme and header are the
 * explorer's, so getThemeResId and getHeaderResId stay as they are.
 */
public class FilePickerActivity extends FileExplorerActivity
{
}
