/*
 * Acts as the phone-side agent for a watch. It accepts watch connections, keeps the latest track
 * figures in fields, and answers text commands from the socket with HTML fragments sent back over
 * the same connection. onCreate loads preferences, initializes the accessory SDK, registers an
 * UpdateReceiver, creates two notification channels and goes foreground with notification 9661.
 * onServiceConnectionResponse then stores the socket in connection and records the watch's product
 * and vendor ids. ServiceConnection.onReceive dispatches GET, SCREEN ON/OFF, START and EXIT
 * commands, and the app learns of screen and connection state through sendStatusBroadcast intents.
 */
package com.cyratia.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyratia.stracks.R;
import com.cyratia.stracks.sTracksActivity;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Extends SAAgent, whose callbacks below drive the connection lifecycle; the track fields that
 * follow are read by onReceive each time a watch screen is built.
 */
public class ProviderService extends SAAgent {

    /**
     * Returned as-is from onBind; a plain Binder declares no methods of its own, so binding
     * clients receive only a handle.
     */
    final Binder binder = new Binder();
    /**
     * Null until a successful connection response and again after onServiceConnectionLost;
     * sendMessage returns without sending while it is null.
     */
    ServiceConnection connection = null;
    NotificationCompat.Builder notificationBuilder;
    NotificationManagerCompat notificationManager;
    /**
     * Gates numeric GET requests, which are ignored while false; also picks the notification color
     * (green when true, red when false). It is reset to true on create and on every new
     * connection.
     */
    boolean screenOn = true;
    /**
     * Sent as the third field of the "Provider:" reply.
     */
    int providerType = 3;
    String packageName;
    BroadcastReceiver receiver;
    int reconnectCount = 0;
    int maxBufferSize = 100;
    int errorCount = 0;
    int timeoutMs = 10000;
    /**
     * Only the value "Deutsch" switches the permission texts to German; any other value gives
     * English.
     */
    String language = "English";
    String userName = "";
    String manufacturer = "";
    String modelNumber = "";
    /**
     * Pending watch message set by START; while messageCount is above zero each numeric GET shows
     * it instead of the requested screen, so a count of 5 covers the next five requests.
     */
    String title = null;
    String message = null;
    int messageCount = 0;
    /**
     * "stopped" shows the start screen; otherwise the name is colored green for "moving", red for
     * "break" and grey for anything else.
     */
    String trackState = "stopped";
    String trackName = "No Track";
    float distance = 0f;
    int ascent = 0;
    /**
     * -1 means no sensor; the heart-rate screen then shows a hint, and the motion screen shows
     * moving time in place of the pulse for any negative value.
     */
    int heartRate = -1;
    int maxHeartRate = -1;
    float speed = 0f;
    /**
     * Both times are in milliseconds and are split into hours, minutes and seconds for display.
     */
    long totalTimeMs = 0l;
    long movingTimeMs = 0l;
    /**
     * -1.0 marks that no course is active; the course screen checks for exactly this value.
     */
    double courseLength = -1.0;
    double distanceToCourse = 0.0;
    boolean onCourse = true;
    /** The watch vibrates each time the ascent (m) or distance (m) passes the next step. */
    int ascentMark = 0;
    int ascentStep = 100;
    int distanceMark = 0;
    int distanceStep = 1000;

    @Override
    protected final void onError(String errorString, int errorCode) {
        log("onError");
        super.onError(errorString, errorCode);
    }

    @Override
    protected final void onFindPeerAgentsResponse(int errorCode) {
        log("onFindPeerAgentResponse : result =" + errorCode);
    }

    @Override
    protected final void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        log("onServiceConnectionRequested");
        acceptServiceConnectionRequest(peerAgent);
    }

    /**
     * Result codes are mapped to names only for the log line; an unlisted code logs an empty name.
     */
    @Override
    protected final void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        String resultName;
        switch (result)
        {
            case 0:
                resultName = "CONNECTION_SUCCESS";
                break;
            case 1029:
                resultName = "CONNECTION_ALREADY_EXIST";
                break;
            case 1040:
                resultName = "CONNECTION_DUPLICATE_REQUEST";
                break;
            case 1028:
                resultName = "CONNECTION_FAILURE_DEVICE_UNREACHABLE";
                break;
            case 1033:
                resultName = "CONNECTION_FAILURE_INVALID_PEERAGENT";
                break;
            case 1280:
                resultName = "CONNECTION_FAILURE_NETWORK";
                break;
            case 1030:
                resultName = "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
                break;
            case 1031:
                resultName = "CONNECTION_FAILURE_PEERAGENT_REJECTED";
                break;
            case 1037:
                resultName = "CONNECTION_FAILURE_SERVICE_LIMIT_REACHED";
                break;
            default:
                resultName = "";
        }
        log("onServiceConnectionResponse: " + resultName);
        // Nothing is stored unless the result is 0 and a socket was supplied, so a failed attempt
        // leaves any earlier connection unchanged.
        if (result != 0)
            return;
        if (socket == null) {
            return;   
        }
        // A new session starts with the screen treated as on, and the app is told so with value
        // "1".
        screenOn = true;
        sendStatusBroadcast("sTracks_Provider_Screen_State", "1");
        // The cast expects the framework to have created the socket as this class's
        // ServiceConnection.
        connection = (ServiceConnection) socket;
        SAPeerAccessory peerAccessory = peerAgent.getAccessory();
        // The product id is matched against known model numbers in updateNotification; the vendor
        // id is shown only for unknown models.
        modelNumber = peerAccessory.getProductId();
        manufacturer = peerAccessory.getVendorId();
        updateNotification();
    }

    /**
     * The prefix becomes the intent action and the value travels in the "value" extra, e.g. action
     * "sTracks_Provider_Screen_State" with value "0" or "1".
     */
    final void sendStatusBroadcast(String prefix, String value) {
        Intent intent = new Intent(prefix);
        intent.putExtra("value", value);
        this.sendBroadcast(intent);
    }

    /**
     * Splits on ':' and rejoins the parts with a raised colon span. "01:02:03" becomes "01", span,
     * "02", span, "03"; text without a colon comes back unchanged. String.split drops trailing
     * empty parts, so "a:" yields just "a".
     */
    final String toHtmlLabel(String s) {
        String label = "";
        String[] parts = s.split(":");
        label = parts[0];
        for (int i = 1; i < parts.length; i++)
            label += "<span style='position:relative;top:-5px;'>:</span>" + parts[i];
        return label;
    }

    /**
     * Wraps the title above the message in styled divs and sends the result; the assignment
     * replaces only the parameter, which hides the field of the same name, so the pending message
     * field is untouched.
     */
    final void formatMessage(String title, String message) {
        message =
                "<div style='padding:10vh;'>" +
                "<div style='color:#ffffff;line-height:16vh;font-size:13vh;'>" + title + "</div>" +
                "<div style='margin-top:3vh;color:#ffff80;font-size:11vh;'>" + message + "</div>" +
                "</div>";
        sendMessage(message);
    }

    /**
     * Returns at once below Android O. Otherwise it posts ID 9662 on the max-importance channel,
     * separate from the ongoing 9661, so both can show together. Its single action opens
     * sTracksActivity with a "permission" extra naming background location access.
     */
    final void showPermissionNotification(String title, String message, String action) {
    	
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;

        int icon = R.drawable.screen_on;
        Intent intent = new Intent(this, sTracksActivity.class);
        intent.putExtra("permission", Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start an
        // activity from here; CLEAR_TASK replaces any existing task of the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; UPDATE_CURRENT
        // refreshes the extras of an existing intent with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "sTracks_Provider_Channel2_ID");
		builder.setSmallIcon(icon);
		builder.setContentTitle(title);
		builder.setContentText(message);
        builder.setColor(0xffa00000);
        // The action has no icon (0) and uses the given label as its button text.
        builder.mActions.add(new NotificationCompat.Action(0, action, contentIntent));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
		builder.setStyle(bigTextStyle);
		notificationManager.notify(9662, builder.build());
    }

    /**
     * Builds a header row in the given color and then one row per value, split on ':' into a large
     * right cell and an optional small left-aligned cell. "72:bpm" gives "72" and "bpm"; a value
     * with no colon gets only the first cell.
     */
    final void sendTable(String title, String[] values, String color) {
        String message =
                "<table cellpadding='4' style='width:100%;margin-top:5vh;color:#ffffff'><tr style='line-height:17.0vh;color:" + color + ";'>" +
                "<td colspan='2' align='center' " +
                "style='width:100%;font-size:13vh;'>" + title + "</td>" +
                "</tr>";
        for (String value : values) {
            String[] m = value.split(":");
            message +=
                    "<tr style='color:#dddddd;line-height:22.5vh;" + "border:1px solid #777777;'>" +
                    "<td align='right' " +
                    "style='width:65%;padding:0px 16px;font-size:18vh;'>" + m[0] + "</td>";
            if (m.length > 1)
                message +=
                            "<td align='left'  " +
                            "style='width:35%;font-size:11vh;'>" + m[1] + "</td>";
            message +=
                    "</tr>";
        }
        message += "</table>";
        sendMessage(message);
    }

    /**
     * All watch output passes through here, so every screen is dropped silently while no
     * connection is held.
     */
    final void sendMessage(String message) {
        if (connection == null) {
            return;
        }
        log("sendMessage: " + message);
        // the message is sent to the watch on a background thread
        new Thread(new MessageSender(this, message)).start();
    }

    /**
     * Posts to the main looper so it can be called from any thread; Toast needs a thread with a
     * Looper.
     */
    final void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ProviderService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends cmd and, when not null, param1 as extras to DataService. From Android O on it must be
     * started with startForegroundService, and any exception is shown as a toast instead of being
     * thrown.
     */
    final void startDataService(String cmd, String param1) {
        Context context = getBaseContext();
        Intent startIntent = new Intent(context, DataService.class);
        startIntent.putExtra("cmd", cmd);
        if (param1 != null)
            startIntent.putExtra("param1", param1);
        
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			startService(startIntent);
		else {
            try {
				startForegroundService(startIntent);
			} catch (Exception e) {
				showToast("Exception " + e.toString());
			}
		}
    }

    /**
     * Known product ids get display names and any other id shows "vendor   product". Reposting ID
     * 9661 replaces the foreground notification, so this needs notificationBuilder and
     * notificationManager from onCreate.
     */
    final void updateNotification() {
        String modelString = manufacturer + "   " + modelNumber;
        if (modelNumber.equals("SM-R600"))
            modelString = "Gear Sport";
        if (modelNumber.equals("SM-R760"))
            modelString = "Gear S3 frontier";
        if (modelNumber.equals("SM-R770"))
            modelString = "Gear S3 classic";
        if (modelNumber.equals("SM-R800"))
            modelString = "Galaxy Watch 46 mm ";
        if (modelNumber.equals("SM-R805"))
            modelString = "Galaxy Watch LTE 46 mm ";
        if (modelNumber.equals("SM-R810"))
            modelString = "Galaxy Watch 42 mm";
        if (modelNumber.equals("SM-R815"))
            modelString = "Galaxy Watch LTE 42 mm";
        String packageNameString = packageName;
        int themeColor = 0xFF111111;
        int uiMode = getResources().getConfiguration().uiMode;
        // Any UI mode other than NIGHT_NO, including undefined, is treated as dark: the text turns
        // light grey and gains a leading space.
        if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO) {
            themeColor = 0xFFcccccc;
            modelString = " " + modelString;
            packageNameString = " " + packageNameString;
        }
        RemoteViews notificationView = new RemoteViews(packageName, R.layout.notification_item);
        notificationView.setTextColor(R.id.notificationPackageName, themeColor);
        notificationView.setTextColor(R.id.notificationModelNumber, themeColor);
        notificationView.setTextViewText(R.id.notificationPackageName, modelString);
        notificationView.setTextViewText(R.id.notificationModelNumber, packageNameString);
        notificationBuilder.setCustomContentView(notificationView);
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
		// Green means the watch screen is on and updates are served; red means they are
		// suppressed.
		if (screenOn)
            notificationBuilder.setColor(0xFF00A000);
		else
            notificationBuilder.setColor(0xffa00000);
		notificationManager.notify(9661, notificationBuilder.build());
    }

    @Override
    public final IBinder onBind(Intent intent) {
        log("onBind");
        return binder;
    }

    @Override
    public final void onCreate() {
        // Set first because updateNotification and the watch start screen both read it.
        packageName = this.getPackageName();
        log("onCreate");
        super.onCreate();

        screenOn = true;

        d0.m_2.a(this, 0xff00a000);
        d0.m_2.a(this, 0xffa00000);

        // Only "user" and "language" are read, with defaults "" and "English", and only once here,
        // so later changes apply after the service restarts.
        SharedPreferences settings = getSharedPreferences("sTracksPrefsFile", MODE_PRIVATE);
        userName = settings.getString("user", "");
        language = settings.getString("language", "English");
        log("user_name = " + userName);

        SA accessory = new SA();
        // An unsupported SDK is only logged and the service keeps running; any other exception
        // stops the service.
        try {
            accessory.initialize(this);
        } catch (SsdkUnsupportedException e1) {
            log("SsdkUnsupportedException: " + e1.toString());
        } catch (Exception e1) {
            log("Exception " + e1.toString());
            e1.printStackTrace();
            stopSelf();
        }

        // Register UpdateReceiver to trigger updates from App
        receiver = new UpdateReceiver(this, 2);
        IntentFilter filter = new IntentFilter();
        filter.addAction("STRACKS_UPDATE_PROVIDER");
        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws.
        this.registerReceiver(receiver, filter);

        log("");
        log("start notification");

        // Create channel for notification
        notificationManager = NotificationManagerCompat.from(this);
        // Channel 1 (low importance) carries the ongoing status notification and channel 2 (max
        // importance) the permission prompt. Channels exist only from Android O, and older
        // versions ignore the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("sTracks_Provider_Channel_ID", "sTracks Accessory Provider Channel1", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationChannel channel2 = new NotificationChannel("sTracks_Provider_Channel2_ID", "sTracks Accessory Provider Channel2", NotificationManager.IMPORTANCE_MAX);
            notificationManager.createNotificationChannel(channel2);
        }
        notificationBuilder = new NotificationCompat.Builder(this, "sTracks_Provider_Channel_ID");

        // Update notification
        notificationBuilder.setSmallIcon(R.drawable.screen_on);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        try {
            // Uses the same ID 9661 that updateNotification later reposts; a failure here is
            // reported as a toast and the service carries on.
            startForeground(9661, notificationBuilder.build());
        } catch (Exception e1) {
            showToast("Exception " + e1.toString());
        }
        // Paired with the "0" sent in onDestroy so the app can track whether the provider is
        // alive.
        sendStatusBroadcast("sTracks_Provider_Connection_State", "1");
    }

    @Override
    public final void onDestroy() {
        log("onDestroy");
        sendStatusBroadcast("sTracks_Provider_Connection_State", "0");
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        log("onLowMemory");
        super.onLowMemory();
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        log("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    protected final void onAuthenticationResponse(int result) {
        log("onAuthenticationResponse");
    }

    /**
     * One instance serves each watch connection; the framework calls onReceive with each command
     * the watch sends.
     */
    public class ServiceConnection extends SASocket {
        final ProviderService service = ProviderService.this;

        public ServiceConnection() {
            log("ServiceConnection " + ServiceConnection.class.getName());
        }
        
        @Override
        public final void onReceive(byte[] data) {
            // Decodes with the platform default charset; commands are plain ASCII words such as
            // "GET 0", "SCREEN OFF", "START" or "EXIT".
            String value = new String(data);
            log("onReceive: cmd = " + value);

            // 'Update'
            if (value.startsWith("GET")) {
                // Expects "GET <arg>"; a request with fewer than two space-separated tokens is
                // ignored. "GET PROVIDER" is answered even with the screen off, e.g.
                // "Provider:<user>:<model>:3".
                String[] parts = value.split(" ");
                if (parts.length < 2)
                    return;
                if (parts[1].equals("PROVIDER")) {
                    sendMessage(format("Provider:%s:%s:%d", userName, Build.MODEL, providerType));
                    return;
                }
                int cmd = Integer.parseInt(parts[1]);
                // Numeric requests are dropped while the watch reported its screen off.
                if (!screenOn)
                    return;
                // 'Show message'
                if (message != null && messageCount > 0) {
                    formatMessage(title, message);
                    messageCount--;
                }
                // 'Update info'
                else if (cmd == -1)
                    formatMessage(title, message);
                else
                    switch (cmd) {
                        // 'Update motion info'
                        case 0: {
                            String color = trackState.equals("moving") ? "#88cc88" : trackState.equals("break") ? "#ee4050" : "#cccccc";
                            // The idle screen names the app ("sTracks-D" when the package name
                            // ends in "devel") and the phone model, and offers a START button that
                            // calls startTrack() in the watch page.
                            if (trackState.equals("stopped"))
                                sendMessage(
                                        "<div style='margin-top:5px;color:#ffffff;font-weight:bold;font-size:13vh;'>" +
                                                (packageName.endsWith("devel") ? "sTracks-D" : "sTracks") + "</div>" +
                                                "<div style='margin-top:-4px;color:#dddddd;font-size:10vh;'>" + Build.MODEL + "</div>" +
                                                "<div style='margin-top:14px;' >" +
                                                "<center>" +
                                                "<button style='font-size:11vh;font-weight:bold;padding:5px 15px;background-color:#aaaaaa;color:#000000;' onclick='startTrack()'>START</button>" +
                                                "</center>" +
                                                "</div>"
                                );
                            else {
                                // Example: 3725000 ms gives 3725 s, then 1 h, (3725 - 3600) / 60 =
                                // 2 min and 5 s, shown as "01:02:05".
                                int totalTime = (int) (totalTimeMs / 1000);
                                int hours = totalTime / 3600;
                                int minutes = (totalTime - hours * 3600) / 60;
                                int seconds = totalTime - hours * 3600 - minutes * 60;
                                String timeStr = toHtmlLabel(format("%02d:%02d:%02d", hours, minutes, seconds));
                                int movingTime = (int) (movingTimeMs / 1000);
                                hours = movingTime / 3600;
                                minutes = (movingTime - hours * 3600) / 60;
                                seconds = movingTime - hours * 3600 - minutes * 60;
                                String movingTimeStr = null;
                                // Under an hour the moving time drops the hours and gains a "+ "
                                // prefix, e.g. 125 s becomes "+ 2:05".
                                if (hours == 0)
                                    movingTimeStr = toHtmlLabel(format("+ %d:%02d", minutes, seconds));
                                else
                                    movingTimeStr = toHtmlLabel(format("%d:%02d:%02d", hours, minutes, seconds));
                                String distanceStr = null;
                                String unitStr = null;
                                // Three ranges: 850 m shows "850" m, 2500 m shows "2.50" km, and
                                // 12345 m shows "12.3" km, so the value keeps about three to four
                                // characters.
                                if (distance < 1000.0f) {
                                    distanceStr = format("%.0f", distance);
                                    unitStr = "m";
                                } else if (distance < 10000.0f) {
                                    distanceStr = format("%.2f", distance / 1000.0f);
                                    unitStr = "km";
                                } else {
                                    distanceStr = format("%.1f", distance / 1000.0f);
                                    unitStr = "km";
                                }
                                // The track name also passes through toHtmlLabel, so any colons in
                                // it are raised like those in the times.
                                String msg = "<div style='margin-top:4px;white-space:nowrap;font-size:13.00vh;' >" +
                                        "<div style='color:" + color + ";'>" + toHtmlLabel(trackName) + "</div>" +
                                        "<table style='width:100%;margin-top:-2px;'><tr>" +
                                        "<td align='right'" +
                                        " style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>" + timeStr + "</td>" +
                                        "<td align='right' " +
                                        "style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" + distanceStr +
                                        "</td><td align='center' " +
                                        "style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" +
                                        unitStr + "</td></tr>";
                                // The left cell of the second row shows the pulse behind a heart
                                // symbol when a rate is known, otherwise the moving time.
                                if (heartRate >= 0) {
                                    msg += "<tr>" +
                                            "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>" +
                                            "&#9825" + "<span style='display:inline-block;width:25vw;text-align:right;'>" + heartRate + "</span>" +
                                            "</td>";
                                } else {
                                    msg += "<tr>" +
                                            "<td align='right' style='width:50%;padding:2px 12px 0px 0px;border:1px solid #aaaaaa;'>" +
                                            movingTimeStr +
                                            "</td>";
                                }

                                msg += "<td align='right' style='width:31.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>" + ascent + "</td>" +
                                        "<td align='center' style='width:19.0%;padding:2px 4px 0px 4px;border:1px #aaaaaa;border-style:solid none'>&uarr;&nbsp;</td></tr>";
                                msg += "<tr>";
                                // Speeds below 10 get two leading non-breaking spaces so one-digit
                                // values line up with two-digit ones.
                                if (speed < 10f)
                                    msg += "<td colspan='3' style='width:100%;padding:2px 0px 0px 0px'>" + format("&nbsp;&nbsp;%.1f km/h", speed) +
                                            "</td>";
                                else
                                    msg += "<td colspan='3' style='width:100%;padding:2px 0px 0px 0px'>" + format("%.1f km/h", speed) +
                                            "</td>";
                                msg +=
                                        "</tr></table></div>";
                                sendMessage(msg);
                            }
                            break;
                        }
                        // 'Update Heartrate Info'
                        case 1: {
                            // Example: heartRate 72 and maxHeartRate 150 give the rows "72 bpm"
                            // and "150 max".
                            if (heartRate == -1)
                                formatMessage("Heartrate", "No ANT+ Sensor connected to phone." + "<br>");
                            else {
                                sendTable("Heartrate", new String[] {
                                                format("%d:bpm", heartRate),
                                                format("%d:max", maxHeartRate)},
                                        "#ffffff");
                            }
                            break;
                        }
                        // 'Update course info'
                        case 2: {
                            // The distance is rounded to whole metres; the header turns red while
                            // onCourse is false. Values of cmd other than 0, 1 and 2 send nothing.
                            if (courseLength == -1.0)
                                formatMessage("Course", "No active course." + "<br><br>");
                            else
                                sendTable("Distance to Course", new String[] {
                                                format("%.0f:m", distanceToCourse)},
                                        onCourse ? "#ffffff" : "#aa0000");
                            break;
                        }
                    }
            }

            // 'Screen off'
            else if (value.equals("SCREEN OFF")) {
                // Acts only on a real change, so repeated commands do not re-broadcast or repost
                // the notification.
                if (!screenOn)
                    return;
                screenOn = false;
                sendStatusBroadcast("sTracks_Provider_Screen_State", "0");
                updateNotification();
            }
            // 'Screen on'
            else if (value.equals("SCREEN ON")) {
                if (screenOn)
                    return;
                screenOn = true;
                sendStatusBroadcast("sTracks_Provider_Screen_State", "1");
                updateNotification();
            }

            // 'Start'
            else if (value.equals("START")) {
                // From Android Q, background location is granted separately. The start proceeds
                // when DataService is already running or that permission is held; otherwise the
                // watch gets a hint for five requests, the phone gets an action notification, and
                // no session starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ActivityManager manager = (ActivityManager) ProviderService.this.getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
                    boolean serviceRunning = false;
                    // Since Android O this list holds only the caller's own services, which is
                    // enough to find DataService.
                    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                        if (service.service.getClassName().equals(DataService.class.getName())) {
                            serviceRunning = true;
                            break;
                        }
                    }
                    if (serviceRunning || ProviderService.this.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    } else {
                        title = "Missing Permmission";
                        message = "See the<br>Notification<br>on your phone.<br><br><br><br>";
                        if (language.equals("Deutsch")) {
                            title = "Fehlende Berechtigung";
                            message = "Siehe aktuelle<br>Benachrichtigung<br>auf deinem Phone.<br><br><br><br>";
                        }
                        messageCount = 5;
                        if (language.equals("Deutsch"))
                            showPermissionNotification("START von der Uhr (Galaxy Watch)", "Standortzugriff 'Immer zulassen'", "Berechtigung erteilen");
                        else
                            showPermissionNotification("START from Watch (Galaxy Watch)", "Location Access 'Always allow'", "Grant Permission");
                        return;
                    }
                }
                // The session name has minute resolution, so two STARTs within the same minute
                // produce the same name.
                String name = DateFormat.format("yyyy-MM-dd-HH-mm", new GregorianCalendar().getTime()).toString();
                showToast("START " + name);
                new StartSessionTask(this, name).execute();
            }

            // 'Exit'
            else if (value.equals("EXIT")) {
                new ExitTask(this).execute();
            }

            else
                showToast("unknown cmd: " + value);
        }

        @Override
        protected final void onServiceConnectionLost() {
            log("onServiceConnection lost.");
            connection = null;
            stopSelf();
        }
    }

    /**
     * Every line uses the tag "ProviderService", so a logcat filter on that tag shows the whole
     * command traffic.
     */
    final void log(String s) {
        Log.d("ProviderService", s);
    }

    /**
     * Locale.US keeps '.' as the decimal separator on every device, e.g. 2.5 always becomes "2.50"
     * and never "2,50", which the colon-split replies and HTML figures rely on.
     */
    final String format(String string, Object... arguments) {
        return String.format(Locale.US, string, arguments);
    }
}
