/*
 * Applies a pick from the data-field grid dialog: the chosen id goes into the owner's current row
 * and column, the cells are saved and redrawn, and the dialog closes.
 */
package com.cyratia.stracks;

import android.view.View;
import android.widget.AdapterView;

import dialogs.MessageDialog;

final class CellPickListener implements AdapterView.OnItemClickListener
{
   final GridPicker owner;
   final int          ids[];
   final MessageDialog dialog;

   public void onItemClick(AdapterView parent, View view, int position, long id)
   {
      int newCell = ids[position];
      // A negative id means the click is ignored and nothing is changed.
      if (newCell < 0) return;

      owner.root.dataFieldIds[owner.row][owner.column] = newCell;
      owner.root.saveCells();
      owner.root.updateCells();
      dialog.close();
      // Id 43 additionally triggers the root's special-cell handling.
      if (newCell == 43) owner.root.onSpecialCell();
      // Mode 0 waits one second off the UI thread, then posts ActionRunnable 0 to the owner's
      // handler.
      new WorkTask(this, 0).start();
   }

   CellPickListener(GridPicker owner, int ids[], MessageDialog dialog)
   {
      this.owner = owner;
      this.ids = ids;
      this.dialog = dialog;
   }
}
