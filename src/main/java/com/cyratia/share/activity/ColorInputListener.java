/*
 * Parses the typed text as hexadecimal and forces full alpha into it, so "ff8800" sets the chosen
 * drawable to 0xffff8800.
 */
package com.cyratia.share.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

// applies the hex value typed in the color dialog, as an opaque color
final class ColorInputListener implements DialogInterface.OnClickListener
{
    final ColorPickerActivity activity;
    final EditText hexEditor;

    public void onClick(DialogInterface dialoginterface, int i)
    {
        try
        {
            // Typed alpha is overwritten: "7fff0000" gives 0xffff0000. Eight digits from 80000000
            // up exceed int range, and text like "#ff0000" is not hex; both throw, so only the
            // toast shows and the color stays as it was.
            activity.chosenColor.setColor(0xff000000 | Integer.parseInt(hexEditor.getText().toString().trim(), 16));
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(activity, "Invalid color", Toast.LENGTH_SHORT).show();
        }
    }

    ColorInputListener(ColorPickerActivity activity, EditText hexEditor)
    {
        this.activity = activity;
        this.hexEditor = hexEditor;
    }
}
