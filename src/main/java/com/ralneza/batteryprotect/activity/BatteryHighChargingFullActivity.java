/*
 * Shows the high-temperature charge-full alert as a lock-screen dialog, wakes the screen briefly
 * and plays the default notification sound once. onCreate picks a theme and layout from the wear,
 * wear-style and OLED flags, sizes and positions the phone window, then broadcasts a CoolDown-off
 * request and restores airplane mode if this app had turned it on. On wear it also queues a
 * delayed event for the watch. The dialog ends through its close button, which records that the
 * user saw the alert, or an ACTION_ACTIVITY_FINISH broadcast, which does not; key and touch
 * overrides block other ways out.
 */
package com.ralneza.batteryprotect.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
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

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.BatteryProtectUtils;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectMode;
import com.ralneza.batteryprotect.utils.ProtectSettings;
import com.ralneza.batteryprotect.wear.WearNotifier;

public class BatteryHighChargingFullActivity extends Activity {

    private static String logTag = "[BatteryProtectApp]";
    /**
     * Static, so it holds the application context shared by the handler, listeners and settings
     * calls; it outlives any single instance.
     */
    private static Context appContext = null;

    private LayoutInflater inflater = null;

    /**
     * Released by handler message 3 (then nulled) or by onDestroy; reference counting is turned
     * off below.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Plays the alert sound; stopped and dropped in onDestroy.
     */
    private AsyncPlayer alertPlayer = null;

    private View rootView;
    private Button closeButton;
    private ImageButton closeImageButton;

    // receiver
    private IntentFilter filter = null;

    // message
    private final Handler handler = new HighChargingMessageHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The checks run in order, so wear with the style flag takes the first theme, plain wear
        // the second, and OLED only applies on non-wear builds; otherwise the manifest theme
        // stays. This must happen before super.onCreate.
        if (ProjectConfigLoader.isWear
                && ProjectConfigLoader.wearFihStyleOn) {
            super.setTheme(R.style.batteryprotect_fih_dialog_style);
        } else if (ProjectConfigLoader.isWear) {
            super.setTheme(R.style.batteryprotect_fih_fcc_style);
        } else if (ProjectConfigLoader.isOled) {
            super.setTheme(R.style.Oled_batteryprotect_style);
        }

        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        // setting receiver
        filter = new IntentFilter();
        filter.addAction("ACTION_ACTIVITY_FINISH");
        // This action string is shared with BatteryInstallErrorActivity, so one broadcast finishes
        // both dialogs if both are showing.
        registerReceiver(finishReceiver, filter);

        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Screen-on lock that also wakes the device and keeps the screen lit briefly after
            // release.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");

            // With reference counting off, the second release (onDestroy, then the delayed
            // message, or the reverse) does not throw.
            wakeLock.setReferenceCounted(false);
        }

        if (alertPlayer == null) {
            alertPlayer = new AsyncPlayer("BatteryHighChargingFullActivity");
        }

        rootView = null;
        inflater = LayoutInflater.from(this);
        if (rootView == null) {
            if (ProjectConfigLoader.isWear) {
                // Wear layouts use an ImageButton close control; the ID
                // battery_high_charging_close_button must exist in each layout variant.
                if (ProjectConfigLoader.wearFihStyleOn) {

                    rootView = inflater.inflate(R.layout.battery_high_charging_full_graph, null);
                } else {
                    rootView = inflater.inflate(R.layout.battery_high_charging_full_fih, null);
                }
                closeImageButton = (ImageButton) rootView
                        .findViewById(R.id.battery_high_charging_close_button);
                closeImageButton.setOnClickListener(imageClickListener);
                rootView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Swallows every key except power, which returns false so it keeps its
                        // normal behaviour.
                        boolean ret = true;

                        if (KeyEvent.KEYCODE_POWER != event.getKeyCode()) {
                            return ret;
                        }

                        ret = false;

                        return ret;
                    }
                });
            } else {
                if (ProjectConfigLoader.isOled) {
                    rootView = inflater.inflate(R.layout.oled_battery_high_charging_full, null);
                } else {
                    rootView = inflater.inflate(R.layout.battery_high_charging_full, null);
                }
                closeButton = (Button) rootView
                        .findViewById(R.id.battery_high_charging_close_button);
                closeButton.setOnClickListener(buttonClickListener);
                rootView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean ret = true;

                        if (KeyEvent.KEYCODE_POWER != event.getKeyCode()) {
                            return ret;
                        }

                        ret = false;

                        return ret;
                    }
                });
            }
        }

        // Screen is forced on now and message 3 releases it 2000 ms later.
        wakeLock.acquire();
        // release the wake lock after 2 seconds
        handler.sendEmptyMessageDelayed(3, 2000);

        // Allows the dialog over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(rootView);

        // Makes the player hold a wake lock while it plays, so playback is not cut short when the
        // 2-second lock is released.
        alertPlayer.setUsesWakeLock(this);
        // Plays the default notification sound once (looping false) on the notification stream, on
        // the player's own thread.
        alertPlayer.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false,
                AudioManager.STREAM_NOTIFICATION);

        if (!ProjectConfigLoader.isWear) {
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = getWindow().getAttributes();

            if (ProjectConfigLoader.isOled) {
                float s = getResources().getDisplayMetrics().density;
                // Example: a 1080-pixel-wide display gives a width of (int)(1026.0) = 1026 pixels.
                lp.width = (int) (display.getWidth() * 0.95);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setBackgroundDrawableResource(
                        android.R.color.transparent);
                // Immersive flags hide the status and navigation bars while the OLED dialog is
                // shown.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
                // Converts 24 dp to pixels with rounding; at density 3.0 that is (int)(72.5) = 72.
                int margin = (int) (24 * s + 0.5f);
                // place the dialog according to the configured position
                switch (ProtectSettings.nextDialogPosition(appContext)) {
                    case 0:
                        getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        lp.y = margin;
                        break;
                    case 2:
                        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        lp.y = margin;
                        break;
                    default:
                        getWindow().setGravity(Gravity.CENTER);
                        break;
                }
            } else {
                // Non-OLED phones take their size from sizeWindowParams, fed the current window
                // attributes.
                lp = ProjectConfigLoader.sizeWindowParams(display, getWindow().getAttributes());
            }
            // Fully opaque.
            lp.alpha = 1.0f; // set transparency
            getWindow().setAttributes(lp);
        }

        // If charge full, turn off CoolDown Mode
        Intent intent = new Intent("com.fihtdc.action.BatteryProtect_CoolDown_Mode");
        intent.putExtra("CoolDown_Mode", "OFF");
        // Sent to the currently active user.
        sendBroadcastAsUser(intent, UserHandle.CURRENT);

        // Turn off airplane mode if it was turned on by this app
        if (ProtectSettings.getAirplaneModeSource(appContext) == ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP) {
            // The stored source becomes SET_OFF before the mode is switched, so a later
            // charge-full alert does not try to turn it off again.
            ProtectSettings.putInt(appContext, "AirPlaneModestatus",
                    ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_OFF));
            BatteryProtectUtils.setAirplaneMode(appContext, false);
        }

        if (ProjectConfigLoader.isWear) {
            Intent i = getIntent();
            if (i != null) {
                // Absent extras default to BATTERY_STATUS_UNKNOWN and 0.
                int status = i.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                int plugged = i.getIntExtra("plugged", 0);

                // Queued for 3000 ms; dropped if the finish broadcast arrives first.
                sendDelayedMessage(3000, status, plugged);

            }

        }
    }

    @Override
    protected void onDestroy() {
        Log.i(logTag, "BatteryHighChargingFullActivity: onDestroy()");

        unregisterReceiver(finishReceiver);

        if (wakeLock != null) {
            wakeLock.release();
        }

        if (alertPlayer != null) {
            // Stops the sound if it is still playing when the dialog closes.
            alertPlayer.stop();
            alertPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All keys but power are consumed here, so back cannot close the dialog.
        switch (keyCode) {

            case KeyEvent.KEYCODE_POWER:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The D-pad and volume cases return true just as the default path does; only power reaches
        // the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_POWER:
                return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    /**
     * Consumes unhandled touches and skips Activity's default close-on-outside-touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles 3 (wake-lock timeout) and 3000 (wear event); other codes are ignored.
     */
    private class HighChargingMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // wake lock timeout
                case 3:
                    if (wakeLock != null) {
                        wakeLock.release();
                        // Cleared so onDestroy does not release it again.
                        wakeLock = null;
                    }
                    break;
                // forward the event to the wearable
                case 3000: {
                    int status = msg.arg1;
                    int plugged = msg.arg2;
                    // arg1 and arg2 carry status and plugged from the launch intent.
                    WearNotifier.sendEvent(appContext,
                            ProtectMode.ProtectEvent.ENTER_HIGH_TEMP_CHARGING_MODE_FULL, status, plugged);
                }
                    break;
                default:
                    break;
            }
        }
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Recorded only on a user tap; a finish broadcast closes the dialog without setting
            // this flag.
            ProtectSettings.putBoolean(appContext,
                    "UserKnowHighTempChargeFull", true);
            finish();
        }
    };

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProtectSettings.putBoolean(appContext,
                    "UserKnowHighTempChargeFull", true);
            finish();
        }
    };

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_ACTIVITY_FINISH")) {
                // Cancels the pending wear event so a dismissed alert is not forwarded; message 3
                // stays queued.
                handler.removeMessages(3000);
                finish();
            }
        }
    };

    /**
     * Replaces any queued message with the same code, then posts the new one with a fixed 3000 ms
     * delay regardless of the code passed in.
     */
    private void sendDelayedMessage(int message, int status, int plugged) {

        handler.removeMessages(message);
        Message m = Message.obtain(handler);
        m.what = message;
        m.arg1 = status;
        m.arg2 = plugged;

        handler.sendMessageDelayed(m, 3000);
    }

}
