/*
 * Shows a full-screen alert when the battery temperature is too high, wakes the screen, plays the
 * default notification sound, and shuts the device down when the user taps the button or when
 * ProjectConfigLoader.maxtempShutdownDelay expires. onCreate picks the theme and layout from the
 * ProjectConfigLoader flags, acquires a wake lock and posts delayed messages to MaxTempHandler.
 * Message 3 releases the wake lock after 2 s, message 4 runs the timed shutdown, and on wear
 * message 3000 forwards the battery status to WearNotifier after 3 s. The two click listeners and
 * handler case 4 share the same steps: record the reason with the temperature from the launching
 * intent, clear the "MaxTempMustShutDown" setting, then request shutdown. The key and touch
 * overrides consume all input except the power key.
 */
package com.ralneza.batteryprotect.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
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
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectMode;
import com.ralneza.batteryprotect.utils.ProtectSettings;
import com.ralneza.batteryprotect.wear.WearNotifier;

import java.lang.reflect.Method;

public class BatteryMaxTempActivity extends Activity {

    private static String logTag = "[BatteryProtectApp]";
    /**
     * Static, so it is shared by every instance of this activity, and the most recent onCreate
     * sets it.
     */
    private static Context appContext;
    /**
     * Set as non-reference-counted in onCreate, so one release frees it however many times it was
     * acquired. Handler case 3 sets it to null after releasing it, so onDestroy releases it only
     * if the 2 s message has not yet run.
     */
    private WakeLock wakeLock = null;
    private AsyncPlayer player = null;
    private View contentView;
    private LayoutInflater inflater = null;
    private Button shutdownButton;
    private ImageButton imageButton;
    private IntentFilter filter = null;
    /**
     * Created with no explicit Looper, so it binds to the looper of the thread that constructs the
     * activity, which is the main thread.
     */
    private final Handler handler = new MaxTempHandler();
    /**
     * Comes from the "temperature" extra of the launching intent and stays 0 when that extra is
     * absent. It is only passed on to logShutdownReason.
     */
    private double maxTemp = 0;

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Finish requests do not close this activity
            action.equals("ACTION_ACTIVITY_FINISH");
        }
    };

    /**
     * Looks up a static Log method named fih that takes two Strings, and invokes it with a tag and
     * "39::" plus the temperature (45.5 gives "39::45.5"). It then sets sys.shutdown.reason.block
     * to "true". Both steps sit in one try, so if the reflective lookup or the call throws, the
     * property is not set. Any Throwable is only printed, so the shutdown steps that follow still
     * run.
     */
    private void logShutdownReason(double temp) {
        try {
            Log.i(logTag, "BatteryMaxTempActivity: log ShutdownReason");
            Method sendFih = Log.class.getDeclaredMethod("fih", String.class,
                    String.class);
            sendFih.invoke(null, "BatteryProtect::UPD",
                    "39::" + String.valueOf(temp));
            SystemProperties.set("sys.shutdown.reason.block", "true");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Removes any pending message with the same what, so at most one is outstanding. It packs
     * status into arg1 and the plug type into arg2 for handler case 3000, which receives it 3000
     * ms later.
     */
    private void sendDelayedMessage(int event, int status, int plugged) {
         handler.removeMessages(event);
         Message msg = Message.obtain(handler);
         msg.what = event;
         msg.arg1 = status;
         msg.arg2 = plugged;
         handler.sendMessageDelayed(msg, 3000);
    }

    /**
     * Handles the shutdown Button used by the non-wear layouts.
     */
    private View.OnClickListener shutdownListener =
        new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels the pending timed shutdown so that message 4 cannot repeat the same
                // steps after the user has already triggered them.
                if (handler != null)
                    handler.removeMessages(4);

                logShutdownReason(maxTemp);

                ProtectSettings.putBoolean(appContext,
                        "MaxTempMustShutDown", false);

                // When the property is unset, the default "N/A" is returned, which fails the "HGO"
                // comparison and leads to the intent path.
                String product = SystemProperties.get("ro.build.product","N/A");
                if(product != null && product.equals("HGO")) {
                    Log.i(logTag,
                         	"BatteryMaxTempActivity: HGO prepare ShutDown");
                    // On "HGO" builds, shutdown is requested directly from the power manager
                    // service over binder, on a new thread so the call stays off the main thread.
                    new Thread("ShutdownActivity") {
                        public void run() {
                            IPowerManager pm = IPowerManager.Stub.asInterface(
                                	ServiceManager.getService(Context.POWER_SERVICE));
                            try {
                                pm.shutdown(false, "", false);
                            } catch (RemoteException e) {
                            }
                        }
                    }.start();
                } else {
                    Intent i = new Intent(
                            "com.android.internal.intent.action.REQUEST_SHUTDOWN");
                    // The confirm extra is false, so the system shutdown activity is asked to skip
                    // its own confirmation. It is started for the current user.
                    i.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityAsUser(i, android.os.UserHandle.CURRENT);
                }               
            }

        };

    /**
     * Used by the wear image button. It shuts the device down, always through the intent path
     * with no product check.
     */
    private View.OnClickListener imageShutdownListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same cancellation of the timed shutdown as in shutdownListener.
            if (handler != null)
                handler.removeMessages(4);

            logShutdownReason(maxTemp);

            ProtectSettings.putBoolean(appContext, "MaxTempMustShutDown",
                    false);
            Intent i = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
            i.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAsUser(i, android.os.UserHandle.CURRENT);
        }

    };

    /**
     * The activity only receives touches that no view consumed. Returning true marks them as
     * handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Only the power key reaches the default handling. Every other key, including back, is
     * consumed, so back cannot finish the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_POWER == keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The listed D-pad and volume cases return the same true as the default branch, so every
        // key except power is consumed on release.
        switch (keyCode) {
            case KeyEvent.KEYCODE_POWER:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window. Wear with
        // wearFihStyleOn takes precedence. A device that is neither wear nor OLED keeps the theme
        // declared for the activity.
        if (ProjectConfigLoader.isWear && ProjectConfigLoader.wearFihStyleOn) {
            super.setTheme(R.style.FihAlertDialogTheme_Holo_Light_Wear);
        } else if (ProjectConfigLoader.isWear) {
            super.setTheme(R.style.AlertDialogTheme_Holo_Light_Wear);
        } else if (ProjectConfigLoader.isOled) {
            super.setTheme(R.style.FihAlertDialog_Holo);
        }
        super.onCreate(savedInstanceState);
        // Static reference to the application, used by the listeners and the handler.
        appContext = getApplicationContext();

        filter = new IntentFilter();
        filter.addAction("ACTION_ACTIVITY_FINISH");
        registerReceiver(finishReceiver, filter);

        Intent intent = getIntent();
        if (intent != null) {
            maxTemp = intent.getDoubleExtra("temperature", 0);
            Log.i(logTag, "BatteryMaxTempActivity: mTemprature:" + maxTemp);
        }

        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
        // ON_AFTER_RELEASE resets the user-activity timer on release, so the screen stays on for a
        // while after the 2 s release.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");
            wakeLock.setReferenceCounted(false);
        }
        if (player == null) {
            player = new AsyncPlayer("BatteryMaxTempActivity");
        }

        // Cleared so that the inflation block below always runs on each create.
        contentView = null;

        inflater = LayoutInflater.from(this);

        if (contentView == null) {
            if (ProjectConfigLoader.isWear) {
                if(ProjectConfigLoader.wearFihStyleOn) {
                    contentView = inflater.inflate(R.layout.activity_fih_batterymaxtemp, null);
                } else {
                    contentView = inflater.inflate(R.layout.wear_activity_batterymaxtemp, null);
                }

                // Every wear layout must contain R.id.shutdownShowButton as an ImageButton. The
                // non-wear layouts use the same id as a Button, and a missing view would throw
                // here.
                imageButton = (ImageButton) contentView.findViewById(R.id.shutdownShowButton);
                imageButton.setOnClickListener(imageShutdownListener);
                // Returns false for the power key so it continues to the activity, and true for
                // every other key so the view swallows it.
                contentView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                });
            } else {
                if (ProjectConfigLoader.isOled) {
                    contentView = inflater.inflate(R.layout.fih_activity_batterymaxtemp, null);
                } else {
                    contentView = inflater.inflate(R.layout.activity_batterymaxtemp, null);
                }

                shutdownButton = (Button) contentView.findViewById(R.id.shutdownShowButton);
                shutdownButton.setOnClickListener(shutdownListener);
                contentView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                });

            }
        }

        // Because of ACQUIRE_CAUSES_WAKEUP, acquiring here turns the screen on before the window
        // is shown.
        wakeLock.acquire();
        // release the wake lock after two seconds
        handler.sendEmptyMessageDelayed(3, 2000);
        // FLAG_SHOW_WHEN_LOCKED lets this window appear above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(contentView);

        // getIdentifier returns 0 when the framework has no "title" id, and findViewById may
        // return null. Both cases are guarded, so setSingleLine(false), which lets a long dialog
        // title wrap, only runs on a real view.
        int titleId = Resources.getSystem().getIdentifier("title", "id", "android");
        Log.i(logTag, "titleId = " + titleId);
        if (titleId > 0) {
            TextView title = (TextView) findViewById(titleId);
            Log.i(logTag, "title = " + title);
            if (title != null) {
                title.setSingleLine(false);
            }
        }

        // Lets the player hold its own wake lock while the sound plays. The sound is the default
        // notification sound, played once (looping false) on the notification stream.
        player.setUsesWakeLock(this);
        player.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false,
                AudioManager.STREAM_NOTIFICATION);

        // Window sizing is skipped on wear, where the layout fills the screen as inflated.
        if (!ProjectConfigLoader.isWear) {
            Display disp = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (ProjectConfigLoader.isOled) {
                float density = getResources().getDisplayMetrics().density;
                // Width is 95% of the display width: 1080 px gives (int) 1026.0 = 1026.
                lp.width = (int) (disp.getWidth() * 0.95);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                int gapWithScreenEdgeDp = 24;
                // Converts 24 dp to pixels with rounding. At density 2.75, 24 × 2.75 + 0.5 = 66.5,
                // truncated to 66.
                int gapWithScreenEdge = (int) (gapWithScreenEdgeDp * density + 0.5f);
                // Result 0 anchors the dialog at the top and 2 at the bottom, each offset from
                // that edge by the gap through lp.y. Any other value centres it with no offset.
                switch (ProtectSettings.nextDialogPosition(appContext)) {
                    case 0:
                        getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        lp.y = gapWithScreenEdge;
                        break;
                    case 2:
                        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        lp.y = gapWithScreenEdge;
                        break;
                    default:
                        getWindow().setGravity(Gravity.CENTER);
                        break;
                }
            } else {
                lp = ProjectConfigLoader.sizeWindowParams(disp, getWindow().getAttributes());
            }
            // The changed params are written back with setAttributes. Changing lp alone would not
            // update the window.
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
        }

        if (ProjectConfigLoader.isWear) {
            // Reads the status and plug type from the launching intent, defaulting to
            // BATTERY_STATUS_UNKNOWN and 0. Handler case 3000 sends them as ENTER_MAX_TEMP_MODE
            // after 3 s.
            Intent batteryIntent = getIntent();
            if (batteryIntent != null) {
                int event = 3000;
                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS,
                                     BatteryManager.BATTERY_STATUS_UNKNOWN);
                int plugType = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                sendDelayedMessage(event, status, plugType);
            }
        }

        // Schedule a delayed shutdown
        handler.sendEmptyMessageDelayed(4, ProjectConfigLoader.maxtempShutdownDelay);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate. The wake lock is released only if this
        // instance still holds it, and the player is stopped and dropped.
        unregisterReceiver(finishReceiver);
        if (null != wakeLock) {
            wakeLock.release();
        }
        if (player != null) {
            player.stop();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every case runs on the main looper, so the listeners and these cases never run at the same
     * time.
     */
    private class MaxTempHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // The null check covers a second message 3, because the first one sets
                    // wakeLock to null.
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    break;
                case 4:
                    // The timed path runs the same steps as shutdownListener, minus the
                    // removeMessages call, since message 4 is the one now being handled.
                    logShutdownReason(maxTemp);

                    ProtectSettings.putBoolean(appContext,
                            "MaxTempMustShutDown", false);

                    String product = SystemProperties.get("ro.build.product","N/A");
                    if(product != null && product.equals("HGO")) {
                    Log.i(logTag,
                                	"BatteryMaxTempActivity: HGO prepare ShutDown");
                        new Thread("ShutdownActivity") {
                            public void run() {
                                IPowerManager pm = IPowerManager.Stub
                                       					.asInterface(ServiceManager.getService(Context.POWER_SERVICE));
                                try {
                                    pm.shutdown(false, "", false);
                                } catch (RemoteException e) {
                                }
                             }
                        }.start();
                    } else {
                        Intent i = new Intent(
                                "com.android.internal.intent.action.REQUEST_SHUTDOWN");
                        i.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityAsUser(i, android.os.UserHandle.CURRENT);
                    }
                    break;
                case 3000: {
                    // The values are unpacked from arg1 and arg2 as packed by sendDelayedMessage.
                    int status = msg.arg1;
                    int plugType = msg.arg2;
                    WearNotifier.sendEvent(appContext, ProtectMode.ProtectEvent.ENTER_MAX_TEMP_MODE, status, plugType);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
