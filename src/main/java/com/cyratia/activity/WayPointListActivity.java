package com.cyratia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import client.ServerRequest;
import dialogs.MessageDialog;
import task.WorkerTask;

/**
 * The waypoint folder (extra_file_path) as a list. A tap opens the row's menu: a folder can be
 * opened or emptied of its files, a waypoint shown on the map or uploaded to the server, a file
 * deleted. Back leaves a subfolder, then returns to the main activity.
 */
public class WayPointListActivity extends FragmentActivity
{
  final Handler handler = new Handler(Looper.getMainLooper());
  final ArrayList<File> files = new ArrayList<>();
  String serverHost;
  int serverPort;
  String userName;
  String password;
  File rootDir;
  File imageDir;
  File selectedFile;
  ListView listView;
  WayPointListAdapter adapter;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    serverHost = intent.getStringExtra("extra_server_host");
    serverPort = intent.getIntExtra("extra_server_port", 9667);
    userName = intent.getStringExtra("extra_user_name");
    password = intent.getStringExtra("extra_password");
    MessageDialog.theme = intent.getIntExtra("extra_dialog_style", MessageDialog.theme);
    rootDir = new File(intent.getStringExtra("extra_file_path"));
    // the pictures of the waypoints lie beside them, in the folder shown
    imageDir = rootDir;

    listView = new ListView(this);
    // the rows are drawn in white (WayPointListAdapter)
    listView.setBackgroundColor(Color.BLACK);
    adapter = new WayPointListAdapter(this, this, files);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new ItemClickListener(this, 1));
    registerForContextMenu(listView);
    setContentView(listView);
    reloadList();
    // the main activity reads the waypoints again
    setResult(RESULT_OK);
  }

  final Activity getActivity()
  {
    return this;
  }

  final Context getContext()
  {
    return this;
  }

  final void reloadList()
  {
    files.clear();
    final File[] list = imageDir.listFiles();
    if (list != null)
    {
      Collections.addAll(files, list);
      Collections.sort(files);
    }
    adapter.notifyDataSetChanged();
  }

  /** Shows a message dialog; may be called from any thread. */
  final void showMessage(final String title, final String text)
  {
    handler.post(new UiTaskRunnable(this, title, text, 2));
  }

  /** Uploads the file to the user's folder on the server, as for new waypoints, on a thread. */
  final void upload(final File file)
  {
    new WorkerTask()
    {
      @Override
      public void doWork()
      {
        final ServerRequest request = new ServerRequest(WayPointListActivity.this,
            "/biking/upload.cgi");
        request.setHost(serverHost);
        request.setPort(serverPort);
        request.setPath("/biking");
        request.setUser(userName);
        request.setPassword(password);
        final int result = request.upload(file);
        request.close();
        showMessage("Upload", file.getName() + ((result == 0) ? " uploaded" : " not uploaded"));
      }
    }.execute();
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View view,
      final ContextMenu.ContextMenuInfo menuInfo)
  {
    selectedFile = files.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    menu.setHeaderTitle(selectedFile.getName());
    if (selectedFile.isDirectory())
    {
      menu.add(0, 0, 0, "Open");
      menu.add(0, 1, 0, "Delete files");
      return;
    }
    if (selectedFile.getName().endsWith(".wpt"))
    {
      menu.add(0, 2, 0, "Map");
      menu.add(0, 3, 0, "Upload");
    }
    menu.add(0, 4, 0, "Delete");
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    switch (item.getItemId())
    {
    case 0:
      imageDir = selectedFile;
      reloadList();
      break;
    case 1:
    {
      final MessageDialog dialog = new MessageDialog(this, "Delete files");
      dialog.setMessage("Delete all files in " + selectedFile.getName() + "?");
      dialog.setPositiveButton("Delete", new OptionClickListener(this, selectedFile, 0));
      dialog.setNegativeButton("Cancel", null);
      dialog.show();
      break;
    }
    case 2:
    {
      // the app folder holds WayPoints, maps and gps/current_track.gps (sTracksInit)
      final File appDir = rootDir.getParentFile();
      final Intent intent = new Intent(this, WayPointMapActivity.class);
      intent.putExtra("file_path", selectedFile.getPath());
      intent.putExtra("map_path", new File(appDir, "maps").getPath());
      intent.putExtra("track_path", new File(appDir, "gps/current_track.gps").getPath());
      startActivity(intent);
      break;
    }
    case 3:
      upload(selectedFile);
      break;
    default:
      selectedFile.delete();
      reloadList();
      break;
    }
    return true;
  }

  @Override
  public void onBackPressed()
  {
    if (imageDir.equals(rootDir))
    {
      finish();
      return;
    }
    imageDir = imageDir.getParentFile();
    reloadList();
  }
}
