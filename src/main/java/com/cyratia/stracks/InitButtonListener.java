/*
 * Serves the ANT+ dialog's buttons from the activity's ANT+ fields: a view click opens the options
 * dialog whatever kind is, and a dialog-button click branches on kind, so the same class covers
 * three buttons.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import dialogs.MessageDialog;

/**
 * Buttons of the ANT+ dialog. Kind 3 (settings, expert mode) opens the ANT+ record options, which
 * DialogClickListener kind 0 applies; kind 4 closes the dialog; kind 5 (Reset) asks whether the
 * stored sensors are cleared before the ANT+ restart (DialogActionListener 6).
 */
final class InitButtonListener implements View.OnClickListener, DialogInterface.OnClickListener
{
   final sTracksInit init;
   final int kind;

   @Override
   public final void onClick(View view)
   {
      MessageDialog dialog = new MessageDialog(init, "ANT+ Settings");
      LinearLayout layout = new LinearLayout(init);
      layout.setOrientation(LinearLayout.VERTICAL);
      // Record mode 1 or 2 checks the matching box; any other mode leaves both unchecked.
      CheckBox option = addBox(layout, "ANT+ Option", init.antOptionEnabled);
      CheckBox mode1 = addBox(layout, "Record Mode 1", init.antRecordMode == 1);
      CheckBox mode2 = addBox(layout, "Record Mode 2", init.antRecordMode == 2);
      // The bars keep the default range 0 to 100, so stored slider values outside it show clamped.
      SeekBar low = new SeekBar(init);
      low.setProgress(init.antSliderLow);
      layout.addView(low);
      SeekBar high = new SeekBar(init);
      high.setProgress(init.antSliderHigh);
      layout.addView(high);
      dialog.setView(layout);
      // The dialog itself changes no setting; DialogClickListener kind 0 reads the boxes and bars
      // only when OK is tapped.
      dialog.setPositiveButton(init.okText, new DialogClickListener(init, option, mode1, mode2, low, high, 0));
      dialog.setNegativeButton(init.cancelText, null);
      dialog.display();
   }

   @Override
   public final void onClick(DialogInterface dialog, int which)
   {
      if (kind == 5)
      {
         MessageDialog reset = new MessageDialog(init, "ANT+ Reset");
         LinearLayout layout = new LinearLayout(init);
         // Starts unchecked, so sensors are cleared only when chosen.
         CheckBox clear = addBox(layout, "Clear stored sensors", false);
         reset.setView(layout);
         reset.setPositiveButton(init.okText, new DialogActionListener(init, clear, 6));
         reset.setNegativeButton(init.cancelText, null);
         reset.display();
      }
      else
         dialog.dismiss();
   }

   final CheckBox addBox(LinearLayout layout, String text, boolean checked)
   {
      CheckBox box = new CheckBox(init);
      box.setText(text);
      // Each box takes the dialog theme's text color and is added in call order, which sets the
      // row order.
      box.setTextColor(MessageDialog.colors[MessageDialog.theme]);
      box.setChecked(checked);
      layout.addView(box);
      return box;
   }

   InitButtonListener(sTracksInit init, int kind)
   {
      this.init = init;
      this.kind = kind;
   }
}
