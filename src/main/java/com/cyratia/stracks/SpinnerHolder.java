package com.cyratia.stracks;

/**
 * Carries a spinner to ActionRunnable kind 6, which selects its current row again.
 */
final class SpinnerHolder
{
   Object spinner;
}
