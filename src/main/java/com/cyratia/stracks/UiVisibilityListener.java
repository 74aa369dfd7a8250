package com.cyratia.stracks;

import android.view.View;

/**
 * Registered on the root view; system UI visibility changes need no action.
 */
final class UiVisibilityListener implements View.OnSystemUiVisibilityChangeListener
{
   @Override
   public final void onSystemUiVisibilityChange(int visibility)
   {
   }
}
