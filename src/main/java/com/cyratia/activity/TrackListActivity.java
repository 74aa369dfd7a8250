/*
 * Builds one screen of mode buttons, an info line and a list view, and switches it among three
 * sources by listMode: the tracks folder, the server list and the Strava list. Each source keeps
 * its own pair of File and text lists, and refreshList copies the pair for the current mode into
 * files and entries, the only lists the adapter reads. Server fetches and list loads are started
 * on other threads, which report back through handler posts in setBusy, showError and updateList
 * with post set. Select turns on multiple choice, and Export and Move then act on the marked rows
 * through dialogs whose listeners call back into this activity.
 */
package com.cyratia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import adapter.TextArrayAdapter;
import client.StravaClient;
import dialogs.MessageDialog;

/**
 * The tracks of the tracks folder (extra_file_path), the user's tracks on the server and the
 * Strava activities as a list. A tap hands the track back to the main activity (track_path); in
 * select mode a tap marks it for export or moving. The labels lists live in the main settings.
 */
public class TrackListActivity extends FragmentActivity implements View.OnClickListener
{
  /**
   * Bound to the main looper, so every Runnable posted here runs on the UI thread; the methods
   * that may be called from any thread go through it.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The list modes; 0 to 2 also match the indexes of the Tracks, Server and Strava buttons, which
   * onClick passes straight to showList.
   */
  final int localMode = 0;
  final int serverMode = 1;
  final int stravaMode = 2;
  /**
   * Starts as localMode (0), so onCreate first shows the tracks folder.
   */
  int listMode;
  boolean showDetails;
  /**
   * Cleared before each server or Strava load; volatile so a value written on one thread is seen
   * on the others.
   */
  volatile boolean listLoaded;
  /**
   * One pair of lists per mode, kept index for index: entry i describes file i.
   */
  final ArrayList<File> localFiles = new ArrayList<>();
  final ArrayList<String> localEntries = new ArrayList<>();
  final ArrayList<File> serverFiles = new ArrayList<>();
  final ArrayList<String> serverEntries = new ArrayList<>();
  final ArrayList<File> stravaFiles = new ArrayList<>();
  final ArrayList<String> stravaEntries = new ArrayList<>();
  // what the list view shows: a copy of the lists of listMode
  final ArrayList<File> files = new ArrayList<>();
  final ArrayList<String> entries = new ArrayList<>();
  final String yesText = "Yes";
  final String noText = "No";
  SharedPreferences prefs;
  String labels1;
  String labels2;
  String labels3;
  /**
   * 1 to 3, set from the Labels dialog's choice plus one, and used in the title of the label list.
   */
  int labelIndex;
  File tracksDir;
  File serverDir;
  File exportDir;
  /**
   * The first marked track of the last Export dialog.
   */
  File exportTrack;
  String userName;
  String serverQuery = "";
  ServerClient serverClient;
  StravaClient strava;
  String stravaToken;
  /**
   * Totals for the Strava info line; stravaTime is in seconds and stravaDistance is printed as km.
   */
  int stravaCount;
  float stravaDistance;
  long stravaTime;
  ProgressDialog progressDialog;
  /**
   * Set to the point count of exportTrack in showExport; the writers in TrackTask set progress to
   * i + 1 for point i, so the last point reaches this count.
   */
  int progressMax;
  MessageDialog busyDialog;
  ListView listView;
  BaseAdapter adapter;
  TextView stravaCountView;
  TextView infoView;
  Button[] buttons;
  /**
   * Made anew in each onResume, because a cancelled Timer takes no more tasks.
   */
  Timer timer;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    // The tracks folder; server copies go to its Server subfolder, while exports go to an export
    // folder beside it, not inside it.
    tracksDir = new File(intent.getStringExtra("extra_file_path"));
    serverDir = new File(tracksDir, "Server");
    exportDir = new File(tracksDir.getParentFile(), "export");
    userName = intent.getStringExtra("extra_user_name");
    // Port 9667 is used when the intent carries none.
    serverClient = new ServerClient(intent.getStringExtra("extra_server_host"),
        intent.getIntExtra("extra_server_port", 9667), userName,
        intent.getStringExtra("extra_password"));
    prefs = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
    labels1 = prefs.getString("track_labels1", "");
    labels2 = prefs.getString("track_labels2", "");
    labels3 = prefs.getString("track_labels3", "");
    stravaToken = prefs.getString("strava_access_token", "");
    // The API base URL can be set in the preferences; the token may be empty, which checkStrava
    // treats as not connected.
    strava = new StravaClient(prefs.getString("strava_api", "https://www.strava.com/api/v3"),
        stravaToken);
    progressDialog = new ProgressDialog(this);
    busyDialog = new MessageDialog(this, "Tracks");

    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    final String[] names = { "Tracks", "Server", "Strava", "Labels", "Select", "Export", "Move" };
    buttons = new Button[names.length];
    LinearLayout row = null;
    // Buttons 0 to 3 fill the first row and 4 to 6 the second; width 0 with weight 1 gives each
    // button of a row the same share.
    for (int i = 0; i < names.length; i++)
    {
      if (i == 0 || i == 4)
      {
        row = new LinearLayout(this);
        layout.addView(row);
      }
      buttons[i] = new Button(this);
      buttons[i].setText(names[i]);
      buttons[i].setOnClickListener(this);
      row.addView(buttons[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }
    final CheckBox details = new CheckBox(this);
    details.setText("Details");
    details.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(final CompoundButton view, final boolean checked)
      {
        showDetails = checked;
        showList(listMode);
      }
    });
    // row still holds the second button row here, so Details sits after Move.
    row.addView(details);
    // A third row for the Strava count and the info text.
    row = new LinearLayout(this);
    stravaCountView = new TextView(this);
    stravaCountView.setPadding(10, 0, 20, 0);
    infoView = new TextView(this);
    row.addView(stravaCountView);
    row.addView(infoView);
    layout.addView(row);
    listView = new ListView(this);
    adapter = new BaseAdapter()
    {
      public int getCount()
      {
        return files.size();
      }

      public Object getItem(final int position)
      {
        return files.get(position);
      }

      public long getItemId(final int position)
      {
        return position;
      }

      public View getView(final int position, final View convertView, final ViewGroup parent)
      {
        // The row layout follows the choice mode, so after Select toggles it, notifyDataSetChanged
        // redraws every row with or without a check box; a new view is inflated on each call.
        final TextView view = (TextView) getLayoutInflater().inflate(
            listView.getChoiceMode() == ListView.CHOICE_MODE_NONE
                ? android.R.layout.simple_list_item_1
                : android.R.layout.simple_list_item_multiple_choice, parent, false);
        view.setText(entries.get(position));
        return view;
      }
    };
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new ItemClickListener(this, 0));
    listView.setOnItemLongClickListener(new ItemLongClickListener(this, 0));
    // Height 0 with weight 1: the list takes all the height the rows above leave.
    layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    setContentView(layout);
    // listMode is still localMode here, so this reads the tracks folder.
    updateList(0, false);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    timer = new Timer();
    // TrackListRefreshTask runs every second, first after one second, and only between onResume
    // and onPause.
    timer.schedule(new TrackListRefreshTask(this), 1000, 1000);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    timer.cancel();
  }

  @Override
  public void onClick(final View view)
  {
    // The index of the tapped button in buttons picks the action; 0 to 2 equal the mode constants,
    // and 6 (Move) falls to default.
    switch (Arrays.asList(buttons).indexOf(view))
    {
    case 0:
    case 1:
    case 2:
      showList(Arrays.asList(buttons).indexOf(view));
      break;
    case 3:
    {
      final MessageDialog dialog = new MessageDialog(this, "Labels");
      dialog.setAdapter(new TextArrayAdapter(this, new String[] { "Label-List1", "Label-List2",
          "Label-List3" }), new android.content.DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(final android.content.DialogInterface d, final int which)
        {
          // which is 0 to 2 for the three label lists; labelIndex counts from 1.
          labelIndex = which + 1;
          updateLabels(which == 0 ? labels1 : which == 1 ? labels2 : labels3);
        }
      });
      dialog.show();
      break;
    }
    case 4:
      // Toggles between no choice and multiple choice; old marks are cleared and the rows redrawn
      // with the matching layout.
      listView.setChoiceMode(listView.getChoiceMode() == ListView.CHOICE_MODE_NONE
          ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
      listView.clearChoices();
      adapter.notifyDataSetChanged();
      break;
    case 5:
      showExport();
      break;
    default:
      showMove();
      break;
    }
  }

  /** Shows the local list, or loads the server or Strava list (TrackListLoadTask flags 1, 2). */
  final void showList(final int mode)
  {
    listMode = mode;
    // The list held for the new mode shows at once, before any load finishes.
    updateList(0, false);
    // For localMode this is false without any check, so the tracks folder is only listed again;
    // server and Strava load only after their account check, which posts the error itself.
    if (mode == serverMode ? checkServer(true) : mode == stravaMode && checkStrava(true))
    {
      listLoaded = false;
      setBusy(true);
      new TrackListLoadTask(this, mode).start();
    }
  }

  /** The list of listMode from its first entry at position; post: called off the UI thread. */
  final void updateList(final int position, final boolean post)
  {
    // From another thread the call is handed to the UI thread, since it touches views.
    if (post)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          updateList(position, false);
        }
      });
      return;
    }
    if (listMode == localMode)
    {
      // listFiles gives null for a missing or unreadable folder, which leaves the list empty;
      // subfolders are skipped.
      final File[] list = tracksDir.listFiles();
      localFiles.clear();
      localEntries.clear();
      for (int i = 0; list != null && i < list.length; i++)
      {
        if (list[i].isFile())
          localFiles.add(list[i]);
      }
      // newest first: the names are the tracks' start times
      Collections.sort(localFiles, Collections.reverseOrder());
      for (final File file : localFiles)
        localEntries.add(getTrackInfo(file, showDetails));
      infoView.setText(format("%d tracks", localFiles.size()));
    }
    else if (listMode == serverMode)
    {
      // The server list is not reread here; this only counts what the last load put in
      // serverFiles.
      infoView.setText(format("%d tracks on the server", serverFiles.size()));
    }
    else
    {
      // stravaTime is in seconds: 5400 gives 5400 / 3600 = 1 and 5400 / 60 % 60 = 30, so 1:30 h.
      infoView.setText(String.format(Locale.US, "%d activities  %.1f km  %d:%02d h", stravaCount,
          stravaDistance, stravaTime / 3600, stravaTime / 60 % 60));
    }
    stravaCountView.setVisibility(listMode == stravaMode ? View.VISIBLE : View.GONE);
    listView.clearChoices();
    refreshList();
    // position counts from the top of the list just filled by refreshList.
    listView.setSelection(position);
  }

  /** Shows the entries of listMode again. */
  final void refreshList()
  {
    // The adapter reads only files and entries, so loadStravaList can append to the Strava lists
    // without the view seeing it before the next call here.
    files.clear();
    entries.clear();
    files.addAll(listMode == localMode ? localFiles : listMode == serverMode ? serverFiles : stravaFiles);
    entries.addAll(listMode == localMode ? localEntries : listMode == serverMode ? serverEntries : stravaEntries);
    adapter.notifyDataSetChanged();
  }

  /** Name, size and date of a track file; with details its points, distance and time. */
  final String getTrackInfo(final File file, final boolean details)
  {
    // file.length() / 1024f: a file of 2048 bytes shows as 2.0 kB; the date is the file's
    // modification time.
    String info = file.getName() + "\n"
        + String.format(Locale.US, "%.1f kB  ", file.length() / 1024f)
        + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(file.lastModified()));
    if (details)
    {
      // Details read and parse every file, so with many tracks this slows each updateList.
      final ArrayList<double[]> points = new TrackTask(this, file).read();
      // The span between first and last point in seconds: times of 1000 ms and 3726000 ms give
      // 3725 s, shown as 1:02:05; an empty file gives 0, and its distance is 0 since distance
      // loops from 1 to -1.
      final long time = points.isEmpty() ? 0
          : (long) (points.get(points.size() - 1)[0] - points.get(0)[0]) / 1000;
      info += String.format(Locale.US, "\n%d points  %.2f km  %d:%02d:%02d", points.size(),
          TrackTask.distance(points, 0, points.size() - 1) / 1000, time / 3600, time / 60 % 60, time % 60);
    }
    return info;
  }

  /** A tap on a track: hands it to the main activity; a server track is fetched first. */
  final void onTrackClick(final File file, final int index)
  {
    // in select mode the tap only marks the track
    if (listView.getChoiceMode() != ListView.CHOICE_MODE_NONE)
      return;
    // A file already on the device is handed back at once and this screen closes.
    if (file.exists())
    {
      setResult(RESULT_OK, new Intent().putExtra("track_path", file.getPath()));
      finish();
      return;
    }
    if (listMode != serverMode)
    {
      showError(file.getName() + " is not on this device");
      return;
    }
    // Shows the busy dialog; the fetch itself runs off the UI thread.
    showConnecting(serverClient.host);
    new Thread()
    {
      @Override
      public void run()
      {
        final boolean loaded = serverClient.get(file);
        // The busy dialog closes whether or not the fetch worked.
        setBusy(false);
        if (!loaded)
        {
          showError(serverClient.getError());
          return;
        }
        // The tap is repeated on the UI thread; if the fetched file now exists, the branch above
        // hands it back.
        handler.post(new Runnable()
        {
          public void run()
          {
            onTrackClick(file, index);
          }
        });
      }
    }.start();
  }

  /** The marked tracks, in list order. */
  final ArrayList<File> chosenFiles()
  {
    final ArrayList<File> chosen = new ArrayList<>();
    // Outside multiple choice this is null, so the result stays empty and the error is posted.
    final SparseBooleanArray checked = listView.getCheckedItemPositions();
    for (int i = 0; checked != null && i < files.size(); i++)
    {
      if (checked.get(i))
        chosen.add(files.get(i));
    }
    // Callers only need to return on an empty list; the message is already posted here.
    if (chosen.isEmpty())
      showError("Select a track first.");
    return chosen;
  }

  /** Asks for the format of the first marked track (ExportConfirmListener). */
  final void showExport()
  {
    final ArrayList<File> chosen = chosenFiles();
    if (chosen.isEmpty())
      return;
    exportTrack = chosen.get(0);
    // Reads the whole track once to count its points for the export's progress.
    progressMax = new TrackTask(this, exportTrack).read().size();
    String name = exportTrack.getName();
    // Cuts the extension: ride.txt gives ride; a name whose only dot is its first character stays
    // whole.
    if (name.lastIndexOf('.') > 0)
      name = name.substring(0, name.lastIndexOf('.'));
    final File fitFile = new File(exportDir, name + ".fit");
    final File gpxFile = new File(exportDir, name + ".gpx");
    final MessageDialog dialog = new MessageDialog(this, "Export " + exportTrack.getName());
    final LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    // optionGroup picks FIT or GPX and formatGroup Track or Course, each starting on its first
    // button; both output paths are built up front and handed to the listener.
    final RadioGroup optionGroup = radioGroup(box, 9001, "FIT", 9002, "GPX");
    final RadioGroup formatGroup = radioGroup(box, 9003, "Track", 9004, "Course");
    dialog.setView(box);
    dialog.setPositiveButton("Export", new ExportConfirmListener(this, formatGroup, optionGroup,
        fitFile.getPath(), gpxFile.getPath(), fitFile, gpxFile, exportDir, dialog));
    dialog.setNegativeButton("Cancel", null);
    dialog.show();
  }

  /**
   * Builds a horizontal group of two radio buttons with the given ids, checks the first, adds it
   * to box and returns it so the caller can read the choice; the text colour follows the dialog
   * theme.
   */
  final RadioGroup radioGroup(final LinearLayout box, final int id1, final String text1,
      final int id2, final String text2)
  {
    final RadioGroup group = new RadioGroup(this);
    group.setOrientation(LinearLayout.HORIZONTAL);
    for (int i = 0; i < 2; i++)
    {
      final RadioButton button = new RadioButton(this);
      button.setId(i == 0 ? id1 : id2);
      button.setText(i == 0 ? text1 : text2);
      button.setTextColor(MessageDialog.colors[MessageDialog.theme]);
      group.addView(button);
    }
    group.check(id1);
    box.addView(group);
    return group;
  }

  /** Asks where the marked tracks go: a folder of the tracks folder, or deleted (FileMoveListener). */
  final void showMove()
  {
    final ArrayList<File> chosen = chosenFiles();
    if (chosen.isEmpty())
      return;
    // Only folders directly in the tracks folder are targets, sorted by path and so by name;
    // Delete is always the last row.
    final ArrayList<File> folders = new ArrayList<>();
    final ArrayList<String> names = new ArrayList<>();
    final File[] list = tracksDir.listFiles();
    for (int i = 0; list != null && i < list.length; i++)
    {
      if (list[i].isDirectory())
        folders.add(list[i]);
    }
    Collections.sort(folders);
    for (final File folder : folders)
      names.add(folder.getName());
    names.add("Delete");
    final MessageDialog dialog = new MessageDialog(this, "Move");
    dialog.setAdapter(new TextArrayAdapter(this, names.toArray(new String[0])),
        new android.content.DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(final android.content.DialogInterface d, final int which)
          {
            // A row past the folders is Delete, marked by a null destination: with two folders,
            // which 2 gives null.
            final File destination = which < folders.size() ? folders.get(which) : null;
            final MessageDialog confirm = new MessageDialog(TrackListActivity.this,
                destination == null ? "Delete" : "Move to " + destination.getName());
            confirm.setMessage(format("%d tracks", chosen.size()));
            confirm.setPositiveButton(yesText,
                new FileMoveListener(TrackListActivity.this, chosen.size(), chosen, destination));
            confirm.setNegativeButton(noText, null);
            confirm.show();
          }
        });
    dialog.show();
  }

  final void moveFile(final File file, final File folder)
  {
    // renameTo returns false when the move fails, which posts the file's name in an error.
    if (!file.renameTo(new File(folder, file.getName())))
      showError("Not moved: " + file.getName());
  }

  /** Shows the label list of labelIndex ('@'-joined); a long press offers to remove a label. */
  final void updateLabels(final String labels)
  {
    // Labels are joined by '@': "a@b" gives two rows; an empty string gives no rows instead of one
    // empty row.
    final String[] list = labels.isEmpty() ? new String[0] : labels.split("@");
    final MessageDialog dialog = new MessageDialog(this, "Label-List" + labelIndex);
    dialog.setAdapter(new TextArrayAdapter(this, list), null);
    dialog.setOnShowListener(new LabelListDialogListener(this, dialog, list, labelIndex));
    dialog.show();
  }

  final boolean checkServer(final boolean show)
  {
    // A null or empty user name counts as not logged in; show decides whether the error is posted.
    if (userName != null && userName.length() > 0)
      return true;
    if (show)
      showError("Log in to the server first (Accounts).");
    return false;
  }

  final boolean checkStrava(final boolean show)
  {
    // An empty token, the preference default, means no Strava connection.
    if (stravaToken.length() > 0)
      return true;
    if (show)
      showError("Connect to Strava first (Accounts).");
    return false;
  }

  /**
   * Adds page (from 1) of the athlete's Strava activities to the Strava list; the number of
   * activities in the list.
   */
  final int loadStravaList(final int page)
  {
    // page counts from 1; each activity gets a File in serverDir named strava_ plus its id, only a
    // path, as nothing is created on disk here.
    final JSONArray list = strava.getActivities(page);
    for (int i = 0; i < list.length(); i++)
    {
      final JSONObject activity = list.optJSONObject(i);
      // moving_time is in seconds and distance in metres: 12345 m and 3900 s show as 12.35 km
      // 1:05 h.
      final long time = activity.optLong("moving_time");
      stravaFiles.add(new File(serverDir, "strava_" + activity.optLong("id")));
      stravaEntries.add(activity.optString("name") + "\n" + activity.optString("start_date")
          + String.format(Locale.US, "  %.2f km  %d:%02d h",
              activity.optDouble("distance", 0) / 1000, time / 3600, time / 60 % 60));
    }
    // The count covers every page added so far, since the lists are not cleared here.
    return stravaFiles.size();
  }

  /** Busy: the dialog of the screen shows; may be called from any thread. */
  final void setBusy(final boolean busy)
  {
    // Posted to the main looper, so workers may call it; busy passes 1, otherwise 0.
    handler.post(new DialogRunnable(this, busyDialog, busy ? 1 : 0));
  }

  final void showConnecting(final String name)
  {
    handler.post(new Runnable()
    {
      public void run()
      {
        // Posted before setBusy's own post, and the looper runs posts in order, so the message is
        // set before the dialog shows.
        busyDialog.setMessage("Connecting to " + name);
      }
    });
    setBusy(true);
  }

  /** A short message; may be called from any thread. */
  final void showError(final String message)
  {
    handler.post(new UiTaskRunnable(this, this, message, 0));
  }

  final String format(final String format, final int value)
  {
    // Locale.US keeps digits and separators fixed whatever the device locale.
    return String.format(Locale.US, format, value);
  }
}
