/*
 * Handles taps in the app's popup menus, keyed by mode. Mode 0 is the main menu, whose item ids
 * open waypoint, settings, statistics, ANT+, account and file screens; any other mode is the
 * device submenu built by item 14, whose ids connect or disconnect Bluetooth sensors. Nearly all
 * state lives on the shared sTracksInit, which owns the menus, views and sensor fields these
 * handlers read and write. Item 14 creates a mode-1 instance of this class for the submenu, and
 * that instance's onDismissed restores the row it bolded.
 */
package com.cyratia.stracks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.activity.FilePickerActivity;
import com.cyratia.activity.WayPointListActivity;

import java.util.ArrayList;
import java.util.Timer;

import widget.MenuPopup;
import dialogs.MessageDialog;

final class MainMenuAction extends MenuPopup
{
		/**
		 * Fixed at construction: 0 for the main menu and 1 for the device submenu. onItemClick
		 * treats every non-zero value as the submenu.
		 */
		public final int mode;
		final sTracksInit init;

        public MainMenuAction(final sTracksInit init, final Context context, int mode)
        {
			super(context);
			this.mode = mode;
			this.init = init;
        }

        @Override
        public void onDismissed()
        {
			// Only the device submenu undoes the bold row marked in item 14.
			switch (mode)
			{
				case 1:
				{
	                // Setting the shared field to null after the reset means a second dismissal
	                // finds nothing to restore.
	                TextView selected = init.selectedMenuText;
	                if (selected != null)
	                {
	                    selected.setTypeface(null, Typeface.NORMAL);
	                    init.selectedMenuText.setTextColor(Color.BLACK);
	                    init.selectedMenuText = null;
	                }
	                break;
				}

				default:
					break;
			}
        }

        @Override
        public void onItemClick(View view, int position, int itemId)
        {
			// Mode 0 dispatches on itemId through the main-menu cases; any other mode falls to the
			// device branch at the end.
			switch (mode)
			{
				case 0:
				{
	                // A null row is only logged. On API 30 and later, item 14 still casts this row
	                // to a layout.
	                if (view == null)
	                    init.logDebug("view = null");

	                // Item 14 leaves the main menu showing because it opens the device submenu
	                // over it. Every other item closes the menu first.
	                if (itemId != 14)
	                    init.mainMenu.hide();

	                switch (itemId)
	                {
	                case 1:
	                    // Names the waypoint from the running counter, so a wayPointNumber of 3
	                    // gives "Waypoint 3". Home passes false as the second argument instead of
	                    // true.
	                    init.addWayPoint("Waypoint " + init.wayPointNumber, true);
	                    break;

	                case 2:
	                    init.addWayPoint("Home", false);
	                    break;

	                case 3:
	                    // The page path embeds the current userName, so with nobody logged in that
	                    // path segment is empty.
	                    init.openUrl(init.serverUrl + "/biking/" + init.userName
	                                 + "/create_page.cgi?cmd=prof2&trk=live");
	                    break;

	                case 4:
	                    // Follow and track share applyCheckBox and differ only in the box and the
	                    // boolean passed.
	                    init.applyCheckBox(init.followCheckBox, false);
	                    break;

	                case 5:
	                    init.applyCheckBox(init.trackCheckBox, true);
	                    break;

	                case 6:
	                {
	                    MessageDialog dialog = new MessageDialog(init);
	                    dialog.setTitle(init.settingsTitle);
	                    // The title button uses DialogTitleListener code 1 here. The accounts
	                    // dialog uses the same button with code 0.
	                    dialog.setTitleButton(2131099715, new DialogTitleListener(dialog, 1));
	                    // Each quick setting carries its own code from 0 to 10. The display order
	                    // differs from the code order: the screen options coded 0 to 2 are listed
	                    // last.
	                    ArrayList<QuickSettingItem> items = new ArrayList<>();
	                    items.add(new QuickSettingItem(init, init.keepAliveLabel, 3));
	                    items.add(new QuickSettingItem(init, init.autoPauseLabel, 4));
	                    items.add(new QuickSettingItem(init, init.speechLabel, 5));
	                    items.add(new QuickSettingItem(init, init.notificationLabel, 6));
	                    items.add(new QuickSettingItem(init, init.vibrationLabel, 7));
	                    items.add(new QuickSettingItem(init, "Bluetooth", 8));
	                    items.add(new QuickSettingItem(init, init.networkLabel, 9));
	                    items.add(new QuickSettingItem(init, init.autoStartLabel, 10));
	                    items.add(new QuickSettingItem(init, init.screenOnLabel, 0));
	                    items.add(new QuickSettingItem(init, init.lockScreenLabel, 1));
	                    items.add(new QuickSettingItem(init, init.fullScreenLabel, 2));
	                    QuickSettingAdapter adapter = new QuickSettingAdapter(init, init, items);
	                    ListView listView = dialog.createListView();
	                    listView.setAdapter(adapter);
	                    listView.setOnItemClickListener(new QuickSettingClickListener());
	                    dialog.setContent(listView);
	                    // Kept on init while the dialog is shown. The close listener is attached
	                    // only after display() has run.
	                    init.settingsDialog = dialog;
	                    dialog.display();
	                    dialog.setOnCloseListener(new InitCloseListener(init, 1));
	                    break;
	                }

	                case 7:
	                    init.showStatistics();
	                    break;

	                case 8:
	                    init.showCompass();
	                    break;

	                case 9:
	                {
	                    // Switches the overlay from progress mode to info mode: the progress
	                    // widgets go and the title, text and button appear. The image is made
	                    // square at 45 percent of the display width, so a 1080 px display gives
	                    // 486 by 486.
	                    init.progressView.setVisibility(View.GONE);
	                    init.progressButton.setVisibility(View.GONE);
	                    init.progressText.setVisibility(View.GONE);
	                    init.overlayTitle.setVisibility(View.VISIBLE);
	                    init.overlayText.setVisibility(View.VISIBLE);
	                    init.overlayButton.setVisibility(View.VISIBLE);
	                    int size = (int) (init.displayWidthPx * 0.45F);
	                    init.overlayImage.getLayoutParams().width = size;
	                    init.overlayImage.getLayoutParams().height = size;
	                    init.overlayPanel.setVisibility(View.VISIBLE);
	                    break;
	                }

	                case 10:
	                    init.showLocationSettings();
	                    break;

	                case 11:
	                    init.showHelp();
	                    break;

	                case 12:
	                {
	                    init.logInfo("Start Waypoint List");
	                    // Passes the waypoint folder, account credentials, language and dialog
	                    // style to the list activity, with port 9667 fixed. The result returns
	                    // under request code 9004.
	                    Intent intent = new Intent(init.appContext, WayPointListActivity.class);
	                    String path = init.waypointDir.getPath();
	                    intent.putExtra("extra_server_host", init.serverHost);
	                    intent.putExtra("extra_server_port", 9667);
	                    intent.putExtra("extra_file_path", path);
	                    intent.putExtra("extra_user_name", init.userName);
	                    intent.putExtra("extra_password", init.password);
	                    intent.putExtra("extra_language", init.language);
	                    intent.putExtra("extra_dialog_style", init.dialogStyle);
	                    init.startActivityForResult(intent, 9004);
	                    break;
	                }

	                case 13:
	                {
	                    // An antState of 0 only offers installation. A stored antDialogView means
	                    // an ANT+ dialog is already built, so a repeated tap does nothing.
	                    if (init.antState == 0)
	                    {
	                        init.showAntInstallDialog();
	                        break;
	                    }

	                    if (init.antDialogView != null)
	                        break;

	                    MessageDialog dialog = new MessageDialog(init);
	                    dialog.setWide();
	                    dialog.setTitle("ANT+ " + init.antVersion);
	                    // Refresh uses StravaButtonListener's default action, which logs and asks
	                    // the service for an ANT+ status update.
	                    dialog.setRefreshListener(new StravaButtonListener(init, 2));
	                    // The settings title button appears only in expert mode.
	                    if (init.antExpertMode)
	                        dialog.setSettingsListener(new InitButtonListener(init, 3));

	                    View layout = dialog.inflateContent(2131296276);

	                    TextView pluginsView = (TextView) layout.findViewById(2131165548);
	                    pluginsView.setText("ANT+ Plugins Service  ");
	                    // Each service line shows its version when one is known and an install
	                    // hint otherwise. The plugins and radio lines stay visible either way.
	                    if (init.antPluginsVersion != null)
	                    {
	                        pluginsView.setTextColor(-15658735);
	                        pluginsView.append(init.antPluginsVersion);
	                    }
	                    else
	                    {
	                        pluginsView.setTextColor(-6291456);
	                        pluginsView.append("not installed.");
	                    }

	                    TextView radioView = (TextView) layout.findViewById(2131165549);
	                    radioView.setText("ANT+ Radio Service  ");
	                    if (init.antRadioVersion != null)
	                    {
	                        radioView.setTextColor(-15658735);
	                        radioView.append(init.antRadioVersion);
	                    }
	                    else
	                    {
	                        radioView.setTextColor(-6291456);
	                        radioView.append("not installed.");
	                    }

	                    TextView usbView = (TextView) layout.findViewById(2131165550);
	                    usbView.setText("ANT+ USB Service  ");
	                    usbView.setTextColor(-15658735);
	                    // The USB line says "not installed." only when antState is 0; otherwise a
	                    // missing version hides the line.
	                    String usbVersion = init.antUsbVersion;
	                    if (usbVersion != null)
	                        usbView.append(usbVersion);
	                    else if (init.antState == 0)
	                        usbView.append("not installed.");
	                    else
	                        usbView.setVisibility(View.GONE);

	                    TextView heartRateLabel  = (TextView) layout.findViewById(2131165528);
	                    TextView heartRateName   = (TextView) layout.findViewById(2131165529);
	                    TextView heartRateValue  = (TextView) layout.findViewById(2131165527);
	                    TextView heartRateStatus = (TextView) layout.findViewById(2131165525);
	                    Button   heartRateSearch = (Button) layout.findViewById(2131165526);
	                    TextView powerLabel  = (TextView) layout.findViewById(2131165535);
	                    TextView powerName   = (TextView) layout.findViewById(2131165536);
	                    TextView powerValue  = (TextView) layout.findViewById(2131165534);
	                    TextView powerStatus = (TextView) layout.findViewById(2131165530);
	                    Button   powerSearch = (Button) layout.findViewById(2131165531);
	                    Button   powerCalibrate = (Button) layout.findViewById(2131165532);
	                    Button   powerOffset    = (Button) layout.findViewById(2131165533);
	                    TextView cadenceLabel  = (TextView) layout.findViewById(2131165540);
	                    TextView cadenceName   = (TextView) layout.findViewById(2131165541);
	                    TextView cadenceValue  = (TextView) layout.findViewById(2131165539);
	                    TextView cadenceStatus = (TextView) layout.findViewById(2131165537);
	                    Button   cadenceSearch = (Button) layout.findViewById(2131165538);
	                    TextView temperatureLabel  = (TextView) layout.findViewById(2131165545);
	                    TextView temperatureName   = (TextView) layout.findViewById(2131165546);
	                    TextView temperatureValue  = (TextView) layout.findViewById(2131165544);
	                    TextView temperatureStatus = (TextView) layout.findViewById(2131165542);
	                    Button   temperatureSearch = (Button) layout.findViewById(2131165543);

	                    // One Timer is shared by all six sensor and calibration button listeners
	                    // below.
	                    Timer timer = new Timer();
	                    heartRateLabel.setText(init.heartRateText);
	                    heartRateName.setText(init.antHeartRateName);
	                    powerLabel.setText(init.powerText);
	                    powerName.setText(init.antPowerName);
	                    cadenceLabel.setText(init.cadenceText);
	                    cadenceName.setText(init.antCadenceName);
	                    temperatureLabel.setText(init.temperatureText);
	                    temperatureName.setText(init.antTemperatureName);

	                    // The last argument selects the sensor (0 heart rate, 1 power, 2 cadence,
	                    // 3 temperature), matching the value view passed with it.
	                    heartRateSearch.setOnClickListener(new AntToggleClickListener(init, timer, heartRateValue, 0));
	                    powerSearch.setOnClickListener(new AntToggleClickListener(init, timer, powerValue, 1));
	                    cadenceSearch.setOnClickListener(new AntToggleClickListener(init, timer, cadenceValue, 2));
	                    temperatureSearch.setOnClickListener(new AntToggleClickListener(init, timer, temperatureValue, 3));
	                    powerCalibrate.setOnClickListener(new AntTimerButtonListener(init, timer, 0));
	                    powerOffset.setOnClickListener(new AntTimerButtonListener(init, timer, 1));

	                    // Close and Reset both go to InitButtonListener, with codes 4 and 5. The
	                    // dismiss listener is registered before the dialog is displayed.
	                    dialog.setPositiveButton(init.closeText, new InitButtonListener(init, 4));
	                    dialog.setNeutralButton("Reset", new InitButtonListener(init, 5));
	                    dialog.setOnDismissListener(new AntDialogCloseListener(init));
	                    dialog.display();

	                    // The four update calls follow the assignment of antDialogView, so they
	                    // run with this dialog's layout already stored.
	                    init.antDialogView = layout;
	                    init.updateAntHeartRate();
	                    init.updateAntPower();
	                    init.updateAntCadence();
	                    init.updateAntTemperature();
	                    break;
	                }

	                case 14:
	                {
	                    // Without the full version the submenu is never built, and an info dialog
	                    // reports that Bluetooth is not supported.
	                    if (!sTracksRoot.fullVersion)
	                    {
	                        init.showInfoDialog("Bluetooth Support", init.notSupportedText);
	                        break;
	                    }

	                    (init.deviceMenu = new MainMenuAction(init, init, 1)).setup();
	                    // The submenu width is fixed at 175 dp, converted to pixels.
	                    init.deviceMenu.setMenuWidth(init.dpToPx(175.0F));
	                    init.deviceMenu.setStyle(0);
	                    // Item ids 1 to 4 here, and 5 to 7 below, are the codes handled by the
	                    // non-zero mode branch of onItemClick. The colored items appear only when
	                    // extraDevices is set.
	                    init.deviceMenu.addItem(init.heartRateText, 0, 1);
	                    init.deviceMenu.addItem(init.powerText, 0, 2);
	                    init.deviceMenu.addItem(init.cadenceText, 0, 3);
	                    init.deviceMenu.addItem(init.disconnectText, 0, 4);

	                    if (sTracksRoot.extraDevices)
	                    {
	                        init.deviceMenu.addColoredItem(init.temperatureText, Color.RED, 5);
	                        init.deviceMenu.addColoredItem("Fitness", Color.RED, 6);
	                        init.deviceMenu.addColoredItem("All Devices", Color.RED, 7);
	                    }

	                    // From API 30 the submenu anchors to the tapped row, and its text children
	                    // turn bold until onDismissed resets them.
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
	                    {
	                        init.deviceMenu.setAnchorView(view);
	                        // The cast needs a non-null LinearLayout row. Each TextView child is
	                        // bolded, and selectedMenuText keeps the last of them for onDismissed
	                        // to restore.
	                        ViewGroup group = (LinearLayout) view;
	                        for (int i = 0; i < group.getChildCount(); i++)
	                        {
	                            View child = group.getChildAt(i);
	                            if (child instanceof TextView)
	                                (init.selectedMenuText = (TextView) child).setTypeface(null, Typeface.BOLD);
	                        }

	                        int xOffset = init.dpToPx(15.0F);
	                        init.deviceMenu.showMenu(10, -xOffset, 2131558411);
	                        break;
	                    }

	                    View anchor = init.findViewById(2131165452);
	                    init.deviceMenu.setAnchorView(anchor);
	                    // Before API 30 the submenu hangs from a fixed view and is shifted by 50
	                    // dp per row position. For example, position 2 at a density where 50 dp is
	                    // 100 px gives an offset of 200.
	                    int xOffset = init.dpToPx(50.0F) * position;
	                    init.deviceMenu.showMenu(1, xOffset, 2131558411);
	                    break;
	                }

	                case 15:
	                {
	                    MessageDialog dialog = new MessageDialog(init);
	                    init.setHelpPage(dialog, "accounts.html");
	                    dialog.setTitle("Accounts");
	                    dialog.setTitleButton(2131099715, new DialogTitleListener(dialog, 0));
	                    View layout = dialog.inflateContent(2131296265);
	                    // The live tracking section is set to GONE in the free version.
	                    View liveLayout = (LinearLayout) layout.findViewById(2131165434);
	                    if (!sTracksRoot.fullVersion)
	                        liveLayout.setVisibility(8);

	                    TextView statusView = (TextView) layout.findViewById(2131165624);
	                    CheckBox liveBox = dialog.findCheckBox(2131165305);
	                    liveBox.setText("  Live Tracking");
	                    liveBox.setChecked(init.liveTracking);
	                    liveBox.setOnCheckedChangeListener(new ConfigSwitchListener(init, 0));
	                    // An empty userName means logged out: the status reads not-logged-in and
	                    // the live tracking box is hidden.
	                    if (init.userName.equals(""))
	                    {
	                        statusView.setText(init.notLoggedInText);
	                        liveBox.setVisibility(View.GONE);
	                    }
	                    else
	                    {
	                        statusView.setText(init.loggedInText);
	                        liveBox.setVisibility(View.VISIBLE);
	                    }

	                    // The Strava views and buttons are stored on init rather than kept local,
	                    // because StravaButtonListener later reads stravaUploadButton,
	                    // stravaUploadView and stravaStatusView from there.
	                    TextView userView = (TextView) layout.findViewById(2131165623);
	                    userView.setText(init.userName);
	                    (init.stravaStatusView = (TextView) layout.findViewById(2131165243)).setText(init.loggedInText);
	                    (init.stravaAthleteView = (TextView) layout.findViewById(2131165242)).setText(" ... ");
	                    (init.stravaUploadView = (TextView) layout.findViewById(2131165241)).setText("");
	                    init.stravaLoginButton = (Button) layout.findViewById(2131165272);
	                    init.stravaUploadButton = (Button) layout.findViewById(2131165273);
	                    if (init.stravaStatusView != null)
	                        new WorkTask(init, 4).start();

	                    Button loginButton = (Button) layout.findViewById(2131165271);
	                    // In the free version the login button is greyed and disabled. Otherwise
	                    // its label and color follow the login state, like the status line above.
	                    if (!sTracksRoot.fullVersion)
	                    {
	                        loginButton.setTextColor(-3355444);
	                        loginButton.setEnabled(false);
	                    }
	                    else if (init.userName.equals(""))
	                    {
	                        loginButton.setText(init.loginText);
	                        loginButton.setTextColor(-16744416);
	                    }
	                    else
	                    {
	                        loginButton.setText(init.logoutText);
	                        loginButton.setTextColor(-6291456);
	                    }

	                    dialog.display();
	                    // Click listeners are attached after display. SessionClickListener action
	                    // 0 receives this dialog so it can close it, plus the button and the two
	                    // views it rewrites on logout.
	                    loginButton.setOnClickListener(new SessionClickListener(init, dialog, loginButton, statusView, userView, 0));
	                    init.stravaLoginButton.setOnClickListener(new StravaButtonListener(init, 0));
	                    init.stravaUploadButton.setOnClickListener(new StravaButtonListener(init, 1));
	                    break;
	                }

	                case 16:
	                    init.showMap(null);
	                    break;

	                case 17:
	                {
	                    Uri uri = Uri.parse("package:" + init.appPackage);
	                    // Opens the system app-details page for this package, e.g. "package:" +
	                    // appPackage.
	                    init.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri));
	                    break;
	                }

	                case 18:
	                {
	                    // The picker opens in the tracks folder, and its choice returns under
	                    // request code 9009.
	                    Intent intent = new Intent(init, FilePickerActivity.class);
	                    intent.putExtra("file_path", init.tracksDir.getPath());
	                    // its track files can be picked
	                    intent.putStringArrayListExtra("file_extensions", new ArrayList<String>(java.util.Collections.singletonList(".gps")));
	                    init.startActivityForResult(intent, 9009);
	                    break;
	                }

	                default:
	                    break;
	                }
	                break;
	            }

				default:
				{
	                // Device submenu: hides the main menu that item 14 left open, then maps ids to
	                // sensor type codes, with 4 meaning disconnect all.
	                init.mainMenu.hide();
	                switch (itemId)
	                {
	                	case 1: init.connectBluetoothDevice("hrt"); break;
	                	case 2: init.connectBluetoothDevice("pwr"); break;
	                	case 3: init.connectBluetoothDevice("cad"); break;
	                	case 5: init.connectBluetoothDevice("tmp"); break;
	                	case 6: init.connectBluetoothDevice("fit"); break;
	                	case 7: init.connectBluetoothDevice("all"); break;
	                	case 4:
	                	{
	                		// Tells the service to drop all Bluetooth sensors, then blanks the
	                		// stored sensor fields and saves the config so the cleared pairings
	                		// persist.
	                		init.sendServiceCommand("bt_disconnect", "all", "");

	        				init.btHeartRateName = "";
	        				init.btHeartRateAddress = "";
	        				init.btHeartRateDevice = "";
	        				init.btHeartRateState = 0;
	        				init.btHeartRateInfo = "";
	        				init.btPowerName = "";
	        				init.btPowerAddress = "";
	        				init.btPowerDevice = "";
	        				init.btPowerState = 0;
	        				init.btPowerInfo = "";
	        				init.btCadenceName = "";
	        				init.btCadenceAddress = "";
	        				init.btCadenceState = 0;
	        				init.btCadenceInfo = "";
	        				init.btTemperatureName = "";
	        				init.btTemperatureAddress = "";
	        				init.btTemperatureState = 0;
	        				init.btTemperatureInfo = "";
	        				init.btFitnessName = "";
	        				init.btFitnessAddress = "";
	        				init.btFitnessState = 0;
	        				init.btFitnessInfo = "";
	        				init.saveConfig(true);
	        				break;
	        			}
	                	default:
	                		break;
	                }
	                break;
	            }
			}
        }
}
