package com.cyratia.stracks;

import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dialogs.MessageDialog;

/**
 * Picks the data field of one cell of root's grid from a list. While the list shows, busy is
 * set; a pick (CellPickListener) or a cancel (DialogCancelListener) clears it a second later and
 * tells root through onCellPicked. mode 1 marks a pick made in edit mode.
 */
final class GridPicker
{
   final sTracksInit root;
   final Handler handler;
   int row, column, mode;
   boolean busy;

   GridPicker(sTracksInit root)
   {
      this.root = root;
      this.handler = root.handler;
   }

   /** Shows names; choosing entry i stores ids[i] in the cell (a negative id is ignored). */
   final void pick(int row, int column, String names[], int ids[])
   {
      mode = root.editMode ? 1 : 0;
      if (busy) return;
      busy = true;
      this.row = row;
      this.column = column;

      MessageDialog dialog = new MessageDialog(root, "Data Field");
      ListView list = dialog.createListView();
      list.setAdapter(new ArrayAdapter<String>(root, R.layout.my_spinner_item, names));
      list.setOnItemClickListener(new CellPickListener(this, ids, dialog));
      dialog.setContent(list);
      dialog.setCancelAction(new DialogCancelListener(this, dialog, 0));
      dialog.display();
   }
}
