package com.cyratia.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Removes one label from label list 1, 2 or 3, whose entries are joined by '@', and stores the
 * result in prefs.
 */
final class RemoveLabelListener implements
    android.content.DialogInterface.OnClickListener
{
  
  @Override
public final void onClick(final DialogInterface dialog,
      final int which)
  {
    final SharedPreferences.Editor ed = this.activity
        .prefs.edit();
    switch (this.labelIndex)
    {
    case 3:
    {
      // Example: removing b from "a@b@c" matches "@b@" in "@a@b@c@", which gives "a@c". Only
      // whole labels match, so removing a from "a@ab" gives "ab".
      this.activity.labels3 = ("@" + this.activity.labels3 + "@").replace(
          "@" + this.label + "@", "@");
      this.activity.labels3 = this.activity.labels3.substring(1,
          Math.max(1, this.activity.labels3.length() - 1));
      ed.putString("track_labels3", this.activity.labels3);
      this.activity.updateLabels(this.activity.labels3);
      break;
    }
    case 2:
    {
      this.activity.labels2 = ("@" + this.activity.labels2 + "@").replace(
          "@" + this.label + "@", "@");
      this.activity.labels2 = this.activity.labels2.substring(1,
          Math.max(1, this.activity.labels2.length() - 1));
      ed.putString("track_labels2", this.activity.labels2);
      this.activity.updateLabels(this.activity.labels2);
      break;
    }
    case 1:
    {
      this.activity.labels1 = ("@" + this.activity.labels1 + "@").replace(
          "@" + this.label + "@", "@");
      this.activity.labels1 = this.activity.labels1.substring(1,
          Math.max(1, this.activity.labels1.length() - 1));
      ed.putString("track_labels1", this.activity.labels1);
      this.activity.updateLabels(this.activity.labels1);
      break;
    }
    }
    // Any index other than 1 to 3 commits an unchanged editor. commit writes synchronously.
    ed.commit();
  }
  
  
  final TrackListActivity activity;
  final int labelIndex;
  final String label;
  
  RemoveLabelListener(final TrackListActivity _activity,
      final int index, final String _label)
  {
    super();
    this.activity = _activity;
    this.labelIndex = index;
    this.label = _label;
  }
}
