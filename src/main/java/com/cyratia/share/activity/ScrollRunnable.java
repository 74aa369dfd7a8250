/*
 * Runs a small UI-thread action posted by another class, picked by type, with the target cast to
 * the matching class. The actions are scrolling the color row toward the selected cell, refreshing
 * the explorer after a folder delete, and scrolling a viewer to its end. Types outside 0 to 3 do
 * nothing.
 */
package com.cyratia.share.activity;

import android.view.View;

// type selects the target: 0 color picker, 1 delete task, 2 viewer, 3 viewer button listener
final class ScrollRunnable implements Runnable
{
    public final int type;
    final Object target;

    public void run()
    {
        switch(type)
        {
        default:
            return;

        case 0:
            // Scrolls so the selected cell sits one and a half cells from the left edge: a cell at
            // left 300 with cellSize 80 gives 300 - 120 = 180. Near the start the result is
            // clamped to 0.
            int x = (int)((float)((ColorPickerActivity)target).selectedView.getLeft() - (float)((ColorPickerActivity)target).cellSize * 1.5F);
            if (x < 0) x = 0;
            ((ColorPickerActivity)target).scrollView.smoothScrollTo(x, 0);
            return;

        case 1:
            ((DeleteFolderTask)target).activity.refreshList();
            return;

        case 2:
        case 3:
            break;
        }
        if (type == 3)
            ((ViewerButtonListener)target).activity.scrollView.fullScroll(View.FOCUS_DOWN);
        else
            ((FileViewerActivity)target).scrollView.fullScroll(View.FOCUS_DOWN);
    }

    public ScrollRunnable(Object target, int type)
    {
        this.type = type;
        this.target = target;
    }
}
