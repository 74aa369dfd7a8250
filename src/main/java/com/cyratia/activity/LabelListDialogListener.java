/*
 * Once its dialog is shown, attaches an ItemLongClickListener in mode 1 to the dialog's list view.
 * It passes itself as the owner, so the long-press handler can read the activity, the dialog, the
 * label array and the label list number stored here.
 */
package com.cyratia.activity;

import android.content.DialogInterface;

import dialogs.MessageDialog;

final class LabelListDialogListener implements
    android.content.DialogInterface.OnShowListener
{
  
  @Override
public final void onShow(final DialogInterface dialog)
  {
    this.dialog.getListView().setOnItemLongClickListener(
        new ItemLongClickListener(this, 1));
  }
  
  
  final TrackListActivity activity;
  final MessageDialog dialog;
  final String[] labels;
  final int index;
  
  LabelListDialogListener(final TrackListActivity _activity,
      final MessageDialog _dialog,
      final String[] _labels, final int _index)
  {
    super();
    this.activity = _activity;
    this.dialog = _dialog;
    this.labels = _labels;
    this.index = _index;
  }
}
