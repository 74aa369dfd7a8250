package com.cyratia.share.activity;

import android.content.DialogInterface;

// closes the color dialog and keeps the color
final class CancelListener implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
    }

    CancelListener(ColorPickerActivity activity, int i)
    {
    }
}
