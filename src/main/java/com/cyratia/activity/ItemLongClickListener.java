/*
 * Handles long presses in two lists; mode decides what owner is. In mode 0 owner is a
 * TrackListActivity, and the press acts like a tap, passing the File at that position to
 * onTrackClick. In any other mode owner is a LabelListDialogListener: the pressed position indexes
 * its labels array, and a confirmation dialog offers to remove that label, with a
 * RemoveLabelListener on its positive button. Every path returns true, which marks the long press
 * as consumed.
 */
package com.cyratia.activity;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import dialogs.MessageDialog;

final class ItemLongClickListener implements
    android.widget.AdapterView.OnItemLongClickListener
{

  @Override
public final boolean onItemLongClick(final AdapterView parent,
      final View view,
      final int index, final long id)
  {
    switch (this.mode)
    {
    default:
    {
      // ask whether the label should be removed from its label list
      final LabelListDialogListener listener = (LabelListDialogListener) this.owner;
      final TrackListActivity activity = listener.activity;
      // The row position is used directly as an array index, so the dialog's rows must be in the
      // same order as labels.
      final String label = listener.labels[index];
      final int labelIndex = listener.index;
      final MessageDialog dialog = new MessageDialog(activity);
      dialog.setTitle("Label:  " + label);
      dialog.setMessage("Remove from Label-List" + labelIndex + " ?");
      dialog.setPositiveButton(activity.yesText,
          new RemoveLabelListener(activity, labelIndex, label));
      dialog.setNegativeButton(activity.noText, null);
      dialog.show();
      // The label list is dismissed after the confirmation is shown, so only the confirmation
      // stays on screen.
      listener.dialog.dismiss();
      break;
    }
    case 0:
    {
      final File file = (File) ((TrackListActivity) this.owner).listView
          .getItemAtPosition(index);
      ((TrackListActivity) this.owner).onTrackClick(file, index);
    }
    }
    return true;
  }
  
  
  public final int mode;
  final Object owner;
  
  public ItemLongClickListener(final Object _owner, final int _mode)
  {
    super();
    this.mode = _mode;
    this.owner = _owner;
  }
}
