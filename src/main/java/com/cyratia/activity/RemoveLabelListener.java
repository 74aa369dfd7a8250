/*
 * Removes one label from one of three label lists that TrackListActivity keeps as '@'-separated
 * strings. labelIndex picks labels1, labels2 or labels3. The shortened string replaces the field,
 * is stored in the preferences under the matching key and is passed to updateLabels. Any other
 * index leaves the labels unchanged and commits an empty edit.
 */
package com.cyratia.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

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
      this.activity.labels3 = withoutLabel(this.activity.labels3);
      ed.putString("track_labels3", this.activity.labels3);
      this.activity.updateLabels(this.activity.labels3);
      break;
    }
    case 2:
    {
      this.activity.labels2 = withoutLabel(this.activity.labels2);
      ed.putString("track_labels2", this.activity.labels2);
      this.activity.updateLabels(this.activity.labels2);
      break;
    }
    case 1:
    {
      this.activity.labels1 = withoutLabel(this.activity.labels1);
      ed.putString("track_labels1", this.activity.labels1);
      this.activity.updateLabels(this.activity.labels1);
      break;
    }
    }
    // commit writes the preferences at once and blocks until the write is done.
    ed.commit();
  }

  /**
   * The list without this label. Example: removing b from "a@b@c" matches "@b@" in "@a@b@c@",
   * which gives "a@c". Only whole labels match, so removing a from "a@ab" gives "ab".
   */
  private String withoutLabel(final String labels)
  {
    // A label that is not in the list leaves it unchanged; removing x from "a@c" still gives
    // "a@c".
    final String rest = ("@" + labels + "@").replace("@" + this.label + "@", "@");
    // Removing the only label turns "@a@" into "@", and the max keeps the end at 1, so the result
    // is an empty string.
    return rest.substring(1, Math.max(1, rest.length() - 1));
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
