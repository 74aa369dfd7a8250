/*
 * A worker thread that fills the TrackListActivity's remote lists according to its flags, then
 * marks the activity idle and refreshes the list. Bit 0x1 loads the server list when checkServer
 * allows it. Each returned line becomes a File under serverDir plus a display entry, and in detail
 * mode the files are sorted with their entries kept paired. Bit 0x2 loads the Strava totals and
 * list and updates the count view on the UI thread. It starts a BackgroundTask when the loaded
 * count differs from the reported activity count. The closing three steps run whichever bits are
 * set.
 */
package com.cyratia.activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

final class TrackListLoadTask extends Thread
{
  
  @Override
  public final void run()
  {
    if ((this.flags & 0x1) > 0 && this.activity.checkServer(false))
    {
      // Both lists are cleared before the query, so a failed query leaves them empty rather than
      // holding the previous results.
      this.activity.serverFiles.clear();
      this.activity.serverEntries.clear();
      String search = this.activity.serverQuery;
      search += " ";
      this.activity.showConnecting(search);
      this.activity.serverClient.query(new QueryListener(
          this.activity, search));
      // On a nonzero status only the error is shown and the lists stay empty.
      if (this.activity.serverClient.getStatus() != 0)
      {
        this.activity.showError(
            this.activity.serverClient.getError());
      }
      else
      {
        ArrayList<String> list;
        if (this.activity.showDetails)
        {
          list = this.activity.serverClient.getLines(1);
        }
        else
        {
          list = this.activity.serverClient.getLines(0);
        }
        for (int idx = 0; idx < list.size(); ++idx)
        {
          String item = list.get(idx);
          String fileName;
          if (this.activity.showDetails)
          {
            // In detail mode the name ends at the first space; "abcdefghijklmnopqr.fit 5km" gives
            // the file name "abcdefghijklmnopqr.fit" and the entry "abcdefghijklmnop 5km".
            final int cut = item.indexOf(" ");
            if (cut != -1)
            {
              fileName = item.substring(0, cut);
            }
            else
            {
              fileName = item;
            }
            // only the displayed entry is shortened, the file name stays whole
            item = (fileName.length() > 16 ? fileName.substring(0, 16) : fileName)
                + (cut != -1 ? item.substring(cut) : "");
          }
          else
          {
            // Without details, the entry is the first 16 characters with ':' and ' ' turned into
            // '-', e.g. "ab:cd ef" becomes "ab-cd-ef"; the file name stays whole.
            fileName = item;
            if (item.length() > 16)
            {
              item = item.substring(0, 16);
            }
            item = item.replaceAll(":", "-").replaceAll(" ", "-");
          }
          // The trim comes after the entry is built, so only the file name loses its surrounding
          // spaces.
          fileName = fileName.trim();
          // Skipped lines add neither a file nor an entry, so both lists stay the same length and
          // each File names a direct child of serverDir.
          if (!isPlainName(fileName))
          {
            continue;
          }
          this.activity.serverFiles.add(new File(this.activity.serverDir, fileName));
          this.activity.serverEntries.add(item);
        }
      }
      // The sort also runs after a failed query, where it just works on empty lists.
      if (this.activity.showDetails)
      {
        // sorted by file, each entry staying with its file
        final ArrayList<File> files = new ArrayList<>(this.activity.serverFiles);
        final ArrayList<String> entries = new ArrayList<>(this.activity.serverEntries);
        Collections.sort(this.activity.serverFiles);
        this.activity.serverEntries.clear();
        for (final File file : this.activity.serverFiles)
        {
          // For each sorted file, its index in the unsorted copy finds its entry. Files [b, a]
          // with entries [B, A] sort to [a, b]: a is at index 1 and takes A, the copies become [b]
          // and [B], then b takes B.
          this.activity.serverEntries.add(entries.remove(files.indexOf(file)));
          files.remove(file);
        }
      }
    }
    if ((this.flags & 0x2) > 0)
    {
      if (this.activity.checkStrava(false))
      {
        this.activity.showConnecting("www.strava.com");
        this.activity.strava.update();
        this.activity.stravaCount = this.activity.strava.getActivityCount();
        // The total distance is scaled by 0.001, so 42195 becomes 42.195.
        this.activity.stravaDistance = this.activity.strava.getTotalDistance() * 0.001f;
        this.activity.stravaTime = this.activity.strava.getTotalTime();
        this.activity.stravaFiles.clear();
        this.activity.stravaEntries.clear();
        final int count = this.activity.loadStravaList(1);
        // The count view is touched only while the Strava list is the one shown.
        if (this.activity.listMode == this.activity.stravaMode)
        {
          // the view is the UI thread's
          final String text = this.activity.format("%d", count);
          this.activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              TrackListLoadTask.this.activity.stravaCountView.setText(text);
            }
          });
        }
        // count is the number of list items just loaded, compared with the activity count reported
        // by the service.
        if (count != this.activity.stravaCount)
          new BackgroundTask(this.activity, count).start();
      }
    }
    // These run even when neither check passed, so the activity always leaves the busy state and
    // listLoaded becomes true.
    this.activity.setBusy(false);
    this.activity.updateList(0, true);
    this.activity.listLoaded = true;
  }
  
  /**
   * "a.fit" and "..a" pass; "x/a.fit", "." and ".." do not.
   */
  private static boolean isPlainName(final String name)
  {
    return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
        && !name.equals(".") && !name.equals("..");
  }
  
  final TrackListActivity activity;
  final int flags;
  
  TrackListLoadTask(final TrackListActivity _activity,
      final int _flags)
  {
    super();
    this.activity = _activity;
    this.flags = _flags;
  }
}
