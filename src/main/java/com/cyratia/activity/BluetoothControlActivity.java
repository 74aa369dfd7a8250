/*
 * Builds its screen in code: a connect button, a state line, a data line and an expandable list of
 * GATT services. onCreate registers BleEventReceiver for four actions and binds
 * BluetoothLeService; onServiceConnected stores the service, and until then the button does
 * nothing. onDestroy unregisters, disconnects and unbinds. showServices turns services into a
 * two-level list of UUIDs, and hasHeartRateService calls it only when a service UUID has the
 * matching prefix.
 */
package com.cyratia.activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cyratia.share.bluetooth.BluetoothLeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Connects one heart rate monitor (extras "address" and "name") through BluetoothLeService and
 * shows its state, its last record and its GATT services. BleEventReceiver updates the views.
 */
public class BluetoothControlActivity extends FragmentActivity implements ServiceConnection, View.OnClickListener
{
  BluetoothLeService bleService = null;
  BleEventReceiver receiver;
  Button connectButton;
  TextView stateView;
  TextView dataView;
  ExpandableListView serviceListView;
  boolean connected = false;
  String address;
  String dialogTitle;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    this.address = intent.getStringExtra("address");
    // Without a "name" extra the title is "Bluetooth".
    this.dialogTitle = intent.hasExtra("name") ? intent.getStringExtra("name") : "Bluetooth";
    setTitle(this.dialogTitle);

    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    this.connectButton = new Button(this);
    this.connectButton.setText("connect");
    this.connectButton.setOnClickListener(this);
    layout.addView(this.connectButton);
    this.stateView = new TextView(this);
    this.stateView.setText("disconnected");
    layout.addView(this.stateView);
    this.dataView = new TextView(this);
    this.dataView.setText("No Data");
    layout.addView(this.dataView);
    this.serviceListView = new ExpandableListView(this);
    // Height 0 with weight 1 lets the list fill the space left below the button and text lines.
    layout.addView(this.serviceListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
    setContentView(layout);

    this.receiver = new BleEventReceiver(this);
    // The receiver only gets broadcasts whose action equals one of these four strings.
    final IntentFilter filter = new IntentFilter();
    filter.addAction("ACTION_CONNECTED");
    filter.addAction("ACTION_DISCONNECTED");
    filter.addAction("ACTION_SERVICES_DISCOVERED");
    filter.addAction("ACTION_DATA_AVAILABLE");
    // From API 33 the exported flag can be given; RECEIVER_NOT_EXPORTED keeps out broadcasts from
    // other apps.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(this.receiver, filter, RECEIVER_NOT_EXPORTED);
    else registerReceiver(this.receiver, filter);
    // Binding is asynchronous: BIND_AUTO_CREATE starts the service if needed, and bleService stays
    // null until onServiceConnected runs.
    bindService(new Intent(this, BluetoothLeService.class), this, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy()
  {
    // The receiver is removed first so no event reaches the views during teardown; unbinding comes
    // after disconnect, while bleService can still be used.
    unregisterReceiver(this.receiver);
    if (this.bleService != null) this.bleService.disconnect();
    unbindService(this);
    super.onDestroy();
  }

  @Override
  public final void onServiceConnected(final ComponentName name, final IBinder binder)
  {
    // The binder is cast to the service's LocalBinder, so the service must run in this process.
    this.bleService = ((BluetoothLeService.LocalBinder) binder).getService();
  }

  @Override
  public final void onServiceDisconnected(final ComponentName name)
  {
    // Back to null, so later clicks are ignored until the service binds again.
    this.bleService = null;
  }

  /** The connect button: connects, or disconnects when connected. */
  @Override
  public final void onClick(final View view)
  {
    // A click before the bind completes does nothing.
    if (this.bleService == null) return;
    if (this.connected) this.bleService.disconnect();
    else
    {
      // "connecting" shows at once; later state text comes from the receiver.
      this.stateView.setText("connecting");
      this.bleService.connect(this.address);
    }
  }

  /** Lists each service with its characteristics, by UUID. */
  final void showServices(final List<BluetoothGattService> services)
  {
    final List<Map<String, String>> groups = new ArrayList<>();
    final List<List<Map<String, String>>> children = new ArrayList<>();
    for (final BluetoothGattService service : services)
    {
      // Groups and children are index-aligned: children.get(i) holds the characteristics of
      // groups.get(i), and each map has the single key "uuid" that from names.
      groups.add(Collections.singletonMap("uuid", service.getUuid().toString()));
      final List<Map<String, String>> items = new ArrayList<>();
      for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics())
        items.add(Collections.singletonMap("uuid", characteristic.getUuid().toString()));
      children.add(items);
    }
    final String[] from = { "uuid" };
    final int[] to = { android.R.id.text1 };
    // Both levels bind "uuid" to android.R.id.text1, which each of the two built-in row layouts
    // contains.
    this.serviceListView.setAdapter(new SimpleExpandableListAdapter(this,
        groups, android.R.layout.simple_expandable_list_item_1, from, to,
        children, android.R.layout.simple_list_item_1, from, to));
  }

  /** Shows the services when one of them is the Heart Rate service (0x180D). */
  static boolean hasHeartRateService(final BluetoothControlActivity activity, final List<BluetoothGattService> services)
  {
    // A null list counts as no heart rate service.
    if (services == null) return false;
    for (final BluetoothGattService service : services)
    {
      // UUID.toString gives lowercase hex, so the lowercase prefix matches; the first match shows
      // all services, not only that one.
      if (service.getUuid().toString().startsWith("0000180d"))
      {
        activity.showServices(services);
        return true;
      }
    }
    return false;
  }
}
