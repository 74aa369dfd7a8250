/*
 * Handles the confirm button of an export dialog. It reads the checked ids of the format and
 * option radio groups and sets up the activity's shared progressDialog as a horizontal bar that
 * cannot be cancelled. It then starts a BackgroundTask in mode 0 with the option id and the format
 * id. When the option id equals 9001 the title and message are FIT and fitTitle, and otherwise GPX
 * and gpxTitle. The progress maximum is read from the activity's progressMax, so that value must
 * be set before the click.
 */
package com.cyratia.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.RadioGroup;

import java.io.File;

import dialogs.MessageDialog;

final class ExportConfirmListener implements
    android.content.DialogInterface.OnClickListener
{
  
  @Override
public final void onClick(
      final DialogInterface dialog,
      final int which)
  {
    // getCheckedRadioButtonId returns -1 when no button is checked, and -1 falls into the GPX
    // branch.
    final int format_id = this.formatGroup.getCheckedRadioButtonId();
    final int option_id = this.optionGroup.getCheckedRadioButtonId();
    this.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    if (option_id == 9001)
    {
      this.activity.progressDialog.setTitle("FIT Export");
      this.activity.progressDialog.setMessage(fitTitle);
    }
    else
    {
      this.activity.progressDialog.setTitle("GPX Export");
      this.activity.progressDialog.setMessage(gpxTitle);
    }
    this.activity.progressDialog.setCancelable(false);
    // The number format shows the current count over the maximum, for example "12 / 40".
    this.activity.progressDialog.setProgressNumberFormat("%d / %d");
    this.activity.progressDialog.setMax(this.activity.progressMax);
    this.activity.progressDialog.show();
    // The task gets this listener as its first argument, so the files, folder and dialog kept in
    // the fields travel with it; the dialog is already shown before the thread starts.
    final BackgroundTask task = new BackgroundTask(
        this,
        option_id, format_id, 0);
    task.start();
  }
  
  
  final TrackListActivity activity;
  final RadioGroup formatGroup;
  final RadioGroup optionGroup;
  final String fitTitle;
  final String gpxTitle;
  final File fitFile;
  final File gpxFile;
  final File folder;
  final MessageDialog dialog;
  
  ExportConfirmListener(final TrackListActivity _activity,
      final RadioGroup _formatGroup,
      final RadioGroup _optionGroup,
      final String _fitTitle,
      final String _gpxTitle, final File _fitFile, final File _gpxFile,
      final File _folder, final MessageDialog _dialog)
  {
    super();
    this.activity = _activity;
    this.formatGroup = _formatGroup;
    this.optionGroup = _optionGroup;
    this.fitTitle = _fitTitle;
    this.gpxTitle = _gpxTitle;
    this.fitFile = _fitFile;
    this.gpxFile = _gpxFile;
    this.folder = _folder;
    this.dialog = _dialog;
  }
}
