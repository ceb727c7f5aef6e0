/*
 * Shows a cool-down alert when the battery is too hot and puts the device into a quieter state. It
 * wakes the screen for two seconds and plays the notification sound once. It broadcasts that
 * cool-down mode is on and turns Wi-Fi off. If airplane mode was off, it turns it on and records
 * that battery protection did so. Layout, theme and window placement depend on whether the device
 * is a watch or an OLED phone, and the buttons open the emergency dialer or request shutdown. On
 * watches, an on-screen clock follows time broadcasts, and a delayed message reports the cool-down
 * event to the wear side. A finish broadcast closes the alert.
 */
package com.ralneza.batteryprotect.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.BatteryProtectUtils;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectMode;
import com.ralneza.batteryprotect.utils.ProtectSettings;
import com.ralneza.batteryprotect.wear.WearNotifier;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BatteryCoolDownActivity extends Activity {

    private static String logTag = "[BatteryProtectApp]";

    /**
     * Static and reassigned on each onCreate; the settings, wear and airplane-mode calls use it
     * instead of the activity.
     */
    private static Context appContext = null;

    private WakeLock wakeLock = null;
    private AsyncPlayer player = null;

    private View rootView;

    private LayoutInflater inflater;

    private Button dialButton;
    private Button shutdownButton;
    private ImageButton shutdownImageButton;
    private ImageButton dialImageButton;

    private IntentFilter intentFilter = null;


    /**
     * Handles two message kinds on the UI thread: 3 releases the timed wake lock, and 3000 sends
     * the cool-down event to the wear side.
     */
    private final Handler handler = new CoolDownMessageHandler();

    private WifiManager wifiManager = null;

    private TextView watchDateView;
    private TextView watchTimeView;

    private class CoolDownMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case 3: // release the wake lock taken in onCreate
                if (wakeLock != null) {
                    wakeLock.release();
                    // Clearing the field lets onDestroy skip a second release.
                    wakeLock = null;

                }
                break;
            case 3000: // tell the wear side that cool-down mode started
                // arg1 and arg2 carry the battery status and plug type filled in by
                // scheduleStatusMessage.
                int status = msg.arg1;
                int plugged = msg.arg2;

                WearNotifier.sendEvent(appContext, ProtectMode.ProtectEvent.ENTER_COOLDOWN_MODE, status, plugged);
                break;
            }
        }
    }

    /**
     * Removes any pending message with the same what before posting. Repeated calls therefore
     * leave one message, delivered 3000 ms after the latest call.
     */
    private void scheduleStatusMessage(int message, int status, int plugged) {
        handler.removeMessages(message);
        // obtain(handler) sets the target, so the message reaches CoolDownMessageHandler.
        Message msg = Message.obtain(handler);
        msg.what = message;
        msg.arg1 = status;
        msg.arg2 = plugged;
        handler.sendMessageDelayed(msg, 3000);
    }

    /**
     * Called only from the watch branch of onCreate; phone layouts never bind these views.
     */
    private void initClockViews() {

        watchDateView = (TextView) rootView
                .findViewById(R.id.textView_NaviWatchDate);
        watchTimeView = (TextView) rootView
                .findViewById(R.id.textView_NaviWatchTime);
        updateClock();
    }

    /**
     * Formats the current time as two-digit month/day and 24-hour hours:minutes, and looks the
     * views up again if they were never bound. It runs once at creation and again on each tick,
     * time change or time-zone change broadcast.
     */
    private void updateClock() {
        String mDate = new SimpleDateFormat("MM/dd").format(new Date());

        if (watchDateView == null)
            watchDateView = (TextView) rootView
                    .findViewById(R.id.textView_NaviWatchDate);
        if (watchDateView == null) {
            Log.i(logTag, "textView_NaviWatchDate == null");
        }
        watchDateView.setText(mDate);

        String mTime = new SimpleDateFormat("HH:mm").format(new Date());

        if (watchTimeView == null)
            watchTimeView = (TextView) rootView
                    .findViewById(R.id.textView_NaviWatchTime);
        watchTimeView.setText(mTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so it applies when the window is built. Watches
        // pick one of two watch themes, OLED phones get the OLED theme, and other phones keep the
        // manifest theme.
        if(ProjectConfigLoader.isWear){
            if(ProjectConfigLoader.wearFihStyleOn){
                super.setTheme(R.style.FihVrTheme);
            }else{
                super.setTheme(R.style.EvgWatchTheme);
            }
        }else if(ProjectConfigLoader.isOled){
            // Apply dialog style to batteryprotect alert dialog
            super.setTheme(R.style.BatteryProtectThemeOLED);
        }

        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        intentFilter = new IntentFilter();
        // No battery broadcasts are registered here. Unlike the backlight alert, this one does not
        // close by itself when the battery cools; only the finish broadcast closes it.
        intentFilter.addAction("ACTION_ACTIVITY_FINISH");

        // Add Date/Time Update Only for Wear Solution
        if (ProjectConfigLoader.isWear) {
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            // ACTION_TIME_TICK arrives every minute and only reaches receivers registered in code,
            // as this one is.
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        }

        registerReceiver(receiver, intentFilter);

        if (wakeLock == null) {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = power.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "batteryorotectdiag");
            // Not reference counted, so one release frees it.
            wakeLock.setReferenceCounted(false);
        }

        if (player == null) {
            player = new AsyncPlayer("BatteryCoolDownActivity");
        }

        if (wifiManager == null) {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }

        rootView = null;
        this.inflater = LayoutInflater.from(this);
        if (rootView == null) {

            // Watch layouts wire image buttons to the Alt listeners, and only the second watch
            // layout has a dial button. Phone layouts wire plain Buttons to dialListener and
            // shutdownListener.
            if (ProjectConfigLoader.isWear) {

                if(ProjectConfigLoader.wearFihStyleOn){
                    rootView = inflater.inflate(
                            R.layout.battery_cooldown_fih_watch, null);
                }else{
                    rootView = inflater.inflate(
                            R.layout.battery_cooldown_alt_watch, null);
                    dialImageButton = (ImageButton) rootView
                            .findViewById(R.id.dailButton);
                    dialImageButton.setOnClickListener(dialAltListener);
                }

                shutdownImageButton = (ImageButton) rootView
                        .findViewById(R.id.shutdownButton);

                shutdownImageButton.setOnClickListener(shutdownAltListener);

                // Consumes every key reaching the view except power.
                rootView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
                            return false;
                        }
                        return true;
                    }

                });

                initClockViews();

            } else {

                if(ProjectConfigLoader.isOled){
                    rootView = inflater.inflate(R.layout.battery_cooldown_alt, null);
                }else{
                    rootView = inflater.inflate(R.layout.battery_cooldown, null);
                }

                dialButton = (Button) rootView.findViewById(R.id.dailButton);

                dialButton.setOnClickListener(dialListener);

                shutdownButton = (Button) rootView.findViewById(R.id.shutdownButton);

                shutdownButton.setOnClickListener(shutdownListener);

                rootView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
                            return false;
                        }
                        return true;
                    }
                });
            }
        }

        wakeLock.acquire();
        // The screen stays forced on for 2000 ms, until message 3 releases the lock.
        handler.sendEmptyMessageDelayed(3,
                2000);

        // Lets the alert show over the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(rootView);

        player.setUsesWakeLock(this);
        player.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false,
                AudioManager.STREAM_NOTIFICATION);

        // Watches keep the window size given by theme and layout; only phones adjust the window.
        if( !ProjectConfigLoader.isWear){

            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

            if(ProjectConfigLoader.isOled){

                float scale = getResources().getDisplayMetrics().density;
                // 95 percent of the display width, truncated: a 1080-pixel-wide display gives
                // 1026.
                layoutParams.width = (int)(display.getWidth() * 0.95);
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

                // The transparent background leaves only the dialog content visible, and the
                // immersive flags hide the status and navigation bars.
                getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);

                // 0 places the dialog at the top, 2 at the bottom, and any other value in the
                // centre.
                int mPosition = ProtectSettings.nextDialogPosition(appContext);

                int mMarginSpaceDP = 24;
                // Convert the dps to pixels, based on density scale
                int mMarginSpacePX =  (int) (mMarginSpaceDP * scale + 0.5f);

                switch(mPosition){

                    case 0: //Display position UP
                        getWindow().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
                        // With top gravity, y moves the window down from the top edge by the
                        // margin; with bottom gravity, it moves it up from the bottom edge.
                        layoutParams.y = mMarginSpacePX;
                        break;
                    case 2: //Display position DOWN
                        getWindow().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
                        layoutParams.y = mMarginSpacePX;
                        break;
                    default: //Display on CENTER
                        // Centred dialogs get no margin; y keeps whatever value the window already
                        // had.
                        getWindow().setGravity(Gravity.CENTER);
                        break;

                }

            }else{
                // Non-OLED phones take the parameters returned by sizeWindowParams in place of the
                // ones fetched above.
                layoutParams = ProjectConfigLoader.sizeWindowParams(display, getWindow().getAttributes());
            }
            layoutParams.alpha = 1.0f;
            getWindow().setAttributes(layoutParams);
        }

        Intent i = new Intent("com.fihtdc.action.BatteryProtect_CoolDown_Mode");

        i.putExtra("CoolDown_Mode", "ON");
        // Announces to the current user that cool-down mode is on, with the extra "CoolDown_Mode"
        // set to "ON".
        BatteryCoolDownActivity.this.sendBroadcastAsUser(i, android.os.UserHandle.CURRENT);

        // Wi-Fi is switched off every time the alert is created.
        wifiManager.setWifiEnabled(false);
        // Airplane mode is changed only when the stored source says it is off. The source is saved
        // as set by battery protection before the mode is turned on.
        if (ProtectSettings.getAirplaneModeSource(appContext) == ProtectMode.AirplaneModeSource.SET_OFF) {
            ProtectSettings.putInt(appContext, "AirPlaneModestatus", ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP));
            BatteryProtectUtils.setAirplaneMode(appContext, true);

        }
        if (ProjectConfigLoader.isWear) {
            Intent intent = getIntent();
            if (intent != null) {
                // Status and plug type come from the intent that launched this activity; they
                // default to BATTERY_STATUS_UNKNOWN and 0 when absent.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // The wear event is delayed 3000 ms; a finish broadcast inside that window cancels
                // it.
                scheduleStatusMessage(3000, status, plugged);
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (player != null) {
            player.stop();
            player = null;

        }
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("ACTION_ACTIVITY_FINISH")) {
                // Drops the pending wear event so it is not sent for an alert that is already
                // closing.
                handler.removeMessages(3000);
                BatteryCoolDownActivity.this.finish();
            } else if ((Intent.ACTION_TIME_CHANGED.equals(action))
                    || (Intent.ACTION_TIMEZONE_CHANGED.equals(action))
                    || (Intent.ACTION_TIME_TICK.equals(action))) {

                // Add Date/Time Update Only for Wear Solution
                if(ProjectConfigLoader.isWear){
                    // Phones never register the time actions, so this refresh only happens on
                    // watches.
                    updateClock();
                }
            }
        }
    };

    private View.OnClickListener dialListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the emergency dialer for the current user as a new task that stays out of
            // recents.
            Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            );
            startActivityAsUser(intent, UserHandle.CURRENT);
        }
    };

    private View.OnClickListener shutdownListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Read on each click; it defaults to "N/A" when the property is unset.
            String productName = android.os.SystemProperties.get(
                    "ro.build.product", "N/A");

            if (productName != null
                    && productName.equals("HGO")) {
                Log.i(logTag, "BatteryMaxTempActivity: "
                        + productName + " prepare ShutDown");

                // The power service is called on a separate thread so the binder call does not run
                // on the UI thread. A RemoteException is dropped and nothing further happens.
                Thread thr = new Thread("ShutdownActivity") {
                    public void run() {

                        IPowerManager pm = IPowerManager.Stub
                                .asInterface(ServiceManager
                                        .getService(Context.POWER_SERVICE));
                        try {
                            pm.shutdown(false, "", false);
                        } catch (RemoteException e) {
                            // ignore it
                        }
                    }
                };
                thr.start();
            } else {
                Intent intent = new Intent(
                        "com.android.internal.intent.action.REQUEST_SHUTDOWN");
                // EXTRA_KEY_CONFIRM false requests shutdown without a confirmation dialog.
                intent.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAsUser(intent, UserHandle.CURRENT);
            }
        }
    };

    /**
     * Same as dialListener, bound to the image dial button of the watch layout.
     */
    private View.OnClickListener dialAltListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            );
            startActivityAsUser(intent, UserHandle.CURRENT);
        }
    };

    /**
     * Watch shutdown always goes through the shutdown request intent, with no product check.
     */
    private View.OnClickListener shutdownAltListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(
                    "com.android.internal.intent.action.REQUEST_SHUTDOWN");
            intent.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAsUser(intent, UserHandle.CURRENT);
        }
    };

    // Handle the hardware buttons
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Keys other than power are consumed, so back cannot close the alert.
        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
                return super.onKeyDown(keyCode, event);
            default:
                return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the buttons are consumed and do nothing.
        return true;
    }

    // Handle the hardware buttons
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The listed cases fall into default and are consumed like any other key that is not
        // power.
        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            default:
                return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // The message is chosen on every resume, so a change to
        // "ShowBatteryUnInstallMsgInCoolDown" made since creation shows when the alert returns.
        // Layouts without the warning text view are left untouched.
        if (rootView != null) {
            TextView warningMsg = (TextView) rootView
                    .findViewById(R.id.textView_BatteryCoolDownWarn);
            if (warningMsg != null) {

                boolean isShowUnInstallMsg = ProtectSettings.getBoolean(appContext, "ShowBatteryUnInstallMsgInCoolDown");
                // The phone message, kept when the uninstall flag is off on a phone.
                int resId = R.string.battery_protect_cooldown_msg;

                if (ProjectConfigLoader.isWear) {
                    if (isShowUnInstallMsg) {
                        resId = R.string.battery_protect_cooldown_watch_msg_with_uninstall;
                    } else {
                        // Product "INW" gets its own watch message, but only when the uninstall
                        // message is not requested.
                        if (ProjectConfigLoader.productName.equals("INW")) {
                            resId = R.string.battery_protect_cooldown_inw_watch_msg;
                        } else {
                            resId = R.string.battery_protect_cooldown_watch_msg;
                        }
                    }

                } else {

                    if (isShowUnInstallMsg) {
                        resId = R.string.battery_protect_cooldown_msg_with_uninstall;
                    }
                }
                warningMsg.setText(resId);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
