/*
 * Shows the battery install-error alert as a lock-screen dialog, briefly forces the screen on and
 * plays the default notification sound once. onCreate registers a finish receiver, picks a wear or
 * phone layout, starts the 2-second wake-lock timeout and, on wear, queues a delayed event for the
 * watch. The close button records that the user saw the error and finishes; an
 * ACTION_ACTIVITY_FINISH broadcast finishes without recording it and cancels the pending wear
 * event. Key and touch overrides stop back, volume and outside taps from closing it.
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
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectMode;
import com.ralneza.batteryprotect.utils.ProtectSettings;
import com.ralneza.batteryprotect.wear.WearNotifier;

public class BatteryInstallErrorActivity extends Activity {

    private static String logTag = "[BatteryProtectApp]";
    /**
     * Application context kept statically for the handler and listeners, which may run after a
     * delay.
     */
    private static Context appContext = null;

    private LayoutInflater inflater = null;

    /**
     * Released by handler message 3 (which nulls it) or by onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Alert sound player, stopped in onDestroy.
     */
    private AsyncPlayer alertPlayer = null;

    private View rootView;
    private Button closeButton;
    private ImageButton closeImageButton;

    // receiver
    private IntentFilter filter = null;

    // message
    private final Handler handler = new InstallErrorMessageHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to take effect.
        if (ProjectConfigLoader.isWear) {
            super.setTheme(R.style.batteryprotect_fih_fcc_style);
        }

        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        // setting receiver
        filter = new IntentFilter();
        filter.addAction("ACTION_ACTIVITY_FINISH");
        // Registered here and removed in onDestroy; the two must stay paired.
        registerReceiver(finishReceiver, filter);

        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Wakes and holds the screen on; ON_AFTER_RELEASE keeps it lit briefly after release.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");

            // Non-reference-counted, so a second release after the lock is already released does
            // not throw.
            wakeLock.setReferenceCounted(false);
        }

        if (alertPlayer == null) {
            alertPlayer = new AsyncPlayer("BatteryInstallErrorActivity");
        }

        rootView = null;
        inflater = LayoutInflater.from(this);
        if (rootView == null) {
            if (ProjectConfigLoader.isWear) {
                rootView = inflater.inflate(R.layout.battery_install_error_wear, null);

                closeImageButton = (ImageButton) rootView
                        .findViewById(R.id.battery_install_error_close_button);
                closeImageButton.setOnClickListener(imageClickListener);
                rootView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Every key except power is consumed; power returns false so it keeps
                        // working.
                        boolean ret = true;

                        if (KeyEvent.KEYCODE_POWER != event.getKeyCode()) {
                            return ret;
                        }

                        ret = false;

                        return ret;
                    }
                });
            } else {
                rootView = inflater.inflate(R.layout.battery_install_error, null);
                closeButton = (Button) rootView
                        .findViewById(R.id.battery_install_error_close_button);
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

        // Screen-on for 2000 ms, after which message 3 releases the lock.
        wakeLock.acquire();
        // release the wake lock after 2 seconds
        handler.sendEmptyMessageDelayed(3, 2000);

        // Lets the dialog show over the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(rootView);

        // Lets playback keep the device awake on its own after the 2-second lock is released.
        alertPlayer.setUsesWakeLock(this);
        // One non-looping play of the default notification sound on the notification stream.
        alertPlayer.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false,
                AudioManager.STREAM_NOTIFICATION);

        if (!ProjectConfigLoader.isWear) {
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = getWindow().getAttributes();

            // Only phone windows are resized; 1.0 alpha below is fully opaque.
            lp = ProjectConfigLoader.sizeWindowParams(display, lp);
            lp.alpha = 1.0f; // set transparency
            getWindow().setAttributes(lp);
        }

        if (ProjectConfigLoader.isWear) {
            Intent i = getIntent();
            if (i != null) {
                // Defaults are BATTERY_STATUS_UNKNOWN and 0 when the extras are missing.
                int status = i.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                int plugged = i.getIntExtra("plugged", 0);

                // Sent after 3000 ms unless the finish broadcast removes it first.
                sendDelayedMessage(3000, status, plugged);

            }

        }
    }

    @Override
    protected void onDestroy() {
        // Must match the registration in onCreate.
        unregisterReceiver(finishReceiver);

        if (wakeLock != null) {
            wakeLock.release();
        }

        if (alertPlayer != null) {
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
        // Power goes to the superclass; every other key, back included, is consumed.
        switch (keyCode) {

            case KeyEvent.KEYCODE_POWER:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The listed D-pad and volume keys and the fallthrough all return true; only power is
        // passed on.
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
     * Without super, Activity's close-on-outside-touch handling never runs.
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
     * Code 3 releases the wake lock; code 3000 forwards ENTER_INSTALL_ERROR_MODE to the watch;
     * others are ignored.
     */
    private class InstallErrorMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // wake lock timeout
                case 3:
                    if (wakeLock != null) {
                        wakeLock.release();
                        // Cleared so onDestroy skips a second release.
                        wakeLock = null;
                    }
                    break;
                // forward the event to the wearable
                case 3000: {
                    int status = msg.arg1;
                    int plugged = msg.arg2;
                    WearNotifier.sendEvent(appContext, ProtectMode.ProtectEvent.ENTER_INSTALL_ERROR_MODE,
                            status, plugged);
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
            // Set only when the user taps close, not when a broadcast finishes the dialog.
            ProtectSettings.putBoolean(appContext, "BatteryInstallError", true);
            finish();
        }
    };

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProtectSettings.putBoolean(appContext, "BatteryInstallError", true);
            finish();
        }
    };

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_ACTIVITY_FINISH")) {
                // Drops the queued wear event so a dismissed alert is not forwarded.
                handler.removeMessages(3000);
                finish();
            }
        }

    };

    /**
     * At most one message per code is queued because older ones are removed first; the delay is
     * always 3000 ms.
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
