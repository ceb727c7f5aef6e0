/*
 * Shows the FCC alert as a full-screen, lock-screen-capable dialog and keeps it up until the close
 * button or an ACTION_FCC_ACTIVITY_FINISH broadcast finishes it. onCreate registers the finish
 * receiver, wakes the screen with a wake lock that a handler message releases after 2 seconds,
 * inflates a wear or phone layout, and on wear queues a delayed event to the watch. onResume fills
 * in the message text from the configured locale value. The key and touch overrides swallow every
 * input except the power key, so the dialog cannot be dismissed by back, volume or taps outside
 * it.
 */
package com.ralneza.batteryprotect.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectMode;
import com.ralneza.batteryprotect.wear.WearNotifier;

public class BatteryFCCActivity extends Activity {
    private static String logTag = "[BatteryProtectApp]";

    // Context
    private static Context appContext = null;
    /**
     * Created once per instance; released either by handler message 3 (which also nulls it) or by
     * onDestroy, whichever comes first.
     */
    private PowerManager.WakeLock wakeLock = null;

    private LayoutInflater inflater = null;
    private View rootView;
    private Button closeButton;
    private ImageButton closeImageButton;

    // receiver
    private IntentFilter filter = null;

    // message
    private final Handler handler = new FccMessageHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so the window is built with the wear
        // style.
        if (ProjectConfigLoader.isWear) {
            super.setTheme(R.style.batteryprotect_fih_fcc_style);
        }

        super.onCreate(savedInstanceState);
        // Static, so it holds the application, not this instance; the handler and onResume use it
        // as their context.
        appContext = getApplicationContext();

        // setting receiver
        filter = new IntentFilter();
        // Registered here and unregistered in onDestroy; the two calls must stay paired or
        // unregisterReceiver throws.
        filter.addAction("ACTION_FCC_ACTIVITY_FINISH");
        registerReceiver(finishReceiver, filter);

        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen on, ACQUIRE_CAUSES_WAKEUP turns it on at acquire
            // time, and ON_AFTER_RELEASE resets the user-activity timer on release so the screen
            // does not go dark the moment the lock drops.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");

            // Not reference counted, so a single release undoes the acquire and a release on an
            // unheld lock does not throw; this matters because onDestroy can release before the
            // pending 2-second message releases it again.
            wakeLock.setReferenceCounted(false);
        }

        rootView = null;
        inflater = LayoutInflater.from(this);
        if (rootView == null) {
            if (ProjectConfigLoader.isWear) {
                rootView = inflater.inflate(R.layout.fcc_dialog_small, null);
                closeImageButton = (ImageButton) rootView.findViewById(R.id.fcc_closeButton);
                closeImageButton.setOnClickListener(imageClickListener);

                rootView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Consumes every key except power (returns true); for power it returns
                        // false so the event continues to the activity and system, letting the
                        // user still turn the screen off. The listener sees both down and up
                        // events.
                        boolean ret = true;

                        if (KeyEvent.KEYCODE_POWER != event.getKeyCode()) {
                            return ret;
                        }

                        ret = false;

                        // Only the wear listener logs the power key; the phone listener returns
                        // the same values silently.
                        Log.i(logTag, "BatteryFCCActivity: KEYCODE_POWER ");

                        return ret;
                    }
                });
            } else {
                rootView = inflater.inflate(R.layout.battery_protect_fccdialog, null);
                closeButton = (Button) rootView.findViewById(R.id.fcc_closeButton);
                closeButton.setOnClickListener(finishClickListener);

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

        // Paired with message 3 below: the screen is forced on, then the lock is dropped after
        // 2000 ms so normal screen timeout resumes.
        wakeLock.acquire();
        // release the wake lock after 2 seconds
        handler.sendEmptyMessageDelayed(3, 2000);

        // Lets the dialog appear above the keyguard without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(rootView);

        // Only phone windows are resized; wear keeps the size its theme gives it.
        if (!ProjectConfigLoader.isWear) {
            Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = getWindow().getAttributes();

            lp = ProjectConfigLoader.sizeWindowParams(display, lp);
            // 1.0 means fully opaque.
            lp.alpha = 1.0f; // set transparency
            getWindow().setAttributes(lp);
        }

        if (ProjectConfigLoader.isWear) {
            Intent intent = getIntent();
            if (intent != null) {
                // Missing extras fall back to BATTERY_STATUS_UNKNOWN and 0, so the event is still
                // sent with those defaults.
                int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                int plugged = intent.getIntExtra("plugged", 0);

                // The wear event fires 3000 ms later and is dropped if the finish broadcast
                // arrives first, since the receiver removes message 3000.
                sendDelayedMessage(3000, status, plugged);

            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(logTag, "BatteryFCCActivity: onDestroy()");

        unregisterReceiver(finishReceiver);

        if (wakeLock != null) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key other than power returns true without reaching the superclass, so back and
        // other keys never reach Activity's default handling.
        switch (keyCode) {

            case KeyEvent.KEYCODE_POWER:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The listed D-pad and volume keys return true just as the fallthrough does; only power is
        // passed to the superclass.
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
     * Not calling super keeps Activity's close-on-touch-outside handling from finishing the
     * dialog; all unhandled touches are consumed.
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

        // Re-read on each resume; a null value selects the default string with no placeholder.
        String language = ProjectConfigLoader.getLocaleValue(appContext);
        String txtMsg = "";

        if (rootView != null) {
            TextView contenTextView = (TextView) rootView.findViewById(R.id.fcc_content);
            if (ProjectConfigLoader.isWear) {
                if (null != language) {
                    // The language value is substituted into the string resource's format
                    // argument.
                    txtMsg = getResources().getString(R.string.fcc_dialog_content_small, language);

                } else {
                    txtMsg = getResources().getString(R.string.fcc_dialog_content_default_small);

                }
            } else {
                if (null != language) {
                    txtMsg = getResources().getString(R.string.fcc_dialog_content, language);

                } else {
                    txtMsg = getResources().getString(R.string.fcc_dialog_content_default);

                }
            }
            // fcc_content must exist in both the wear and phone layouts or this throws.
            contenTextView.setText(txtMsg);
        }
    }

    private OnClickListener finishClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private OnClickListener imageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Lets another component dismiss the dialog; the action check is redundant with the filter but
     * harmless.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_FCC_ACTIVITY_FINISH")) {
                // Cancels a pending wear notification so a dialog closed within 3 seconds is not
                // reported to the watch; message 3 is left queued.
                handler.removeMessages(3000);
                finish();
            }
        }

    };

    /**
     * Message codes: 3 is the wake-lock timeout posted in onCreate, 3000 is the wear event posted
     * by sendDelayedMessage; any other code is ignored.
     */
    private class FccMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // wake lock timeout
                case 3:
                    if (wakeLock != null) {
                        wakeLock.release();
                        // Nulling stops onDestroy from releasing the same lock again.
                        wakeLock = null;
                    }
                    break;
                // forward the event to the wearable
                case 3000: {
                    int status = msg.arg1;
                    int plugged = msg.arg2;
                    // arg1 and arg2 carry the status and plugged values copied from the launch
                    // intent.
                    WearNotifier.sendEvent(appContext, ProtectMode.ProtectEvent.ENTER_ALARM_MODE,
                            status, plugged);
                }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Removes any queued message with the same code first, so at most one is pending; the delay is
     * fixed at 3000 ms whatever the code. Example: (3000, 2, 1) queues what=3000, arg1=2, arg2=1
     * to be handled 3 s later.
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
