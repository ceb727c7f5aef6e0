/*
 * Shows a notice when the battery is back to normal, and wakes the screen and plays the
 * notification sound in the same way as BatteryMaxTempActivity. It then undoes protective state:
 * it broadcasts the cool-down mode as OFF, and if battery protection turned airplane mode on, it
 * records the source as off and turns airplane mode off. On non-wear devices the button shows its
 * label with a countdown from finishCount that NormalHandler lowers once a second, finishing at
 * zero. On wear the image button only dismisses the notice, and the battery status goes to
 * WearNotifier after 3 s. An ACTION_ACTIVITY_FINISH broadcast also closes the activity.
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
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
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

public class BatteryNormalActivity extends Activity {

    private static String logTag = "[BatteryProtectApp]";
    /**
     * Static and set in each onCreate. The handler and the airplane-mode steps use it to reach
     * settings and the wear notifier.
     */
    private static Context appContext;
    /**
     * Non-reference-counted, and set to null by handler case 3 once released, so onDestroy
     * releases it only while it is still held.
     */
    private WakeLock wakeLock = null;
    private AsyncPlayer player = null;
    private View contentView;
    private LayoutInflater inflater = null;
    private ImageButton imageButton;
    private Button button;
    private IntentFilter filter = null;
    private final Handler handler = new NormalHandler();
    /**
     * Seconds shown on the button. Starting at 3, ticks bring it to 2 and then 1 while updating
     * the text, and the third tick reaches 0 and finishes, about 3 s after create.
     */
    private int finishCount = 3;

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing message 3000 before finish keeps the wear status event from being sent
            // after the activity has been closed by broadcast.
            String action = intent.getAction();
            if (action.equals("ACTION_ACTIVITY_FINISH")) {
                handler.removeMessages(3000);
                finish();
            }
        }
    };

    /**
     * Removes any pending tick first, so at most one countdown message is queued. The next tick
     * arrives 1000 ms later.
     */
    private void scheduleTick(int event) {
        handler.removeMessages(event);
        Message msg = Message.obtain(handler);
        msg.what = event;
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Packs status into arg1 and the plug type into arg2 for handler case 3000, replacing any
     * pending one, with a 3000 ms delay.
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
     * Builds the label, a space, and the count in parentheses. For a label L and finishCount 2 it
     * gives "L (2)".
     */
    private String buildButtonText() {
        String buttonName = getResources().getString(
                R.string.fih_label_ok);
        String leftSeconds = Integer.toString(finishCount);
        StringBuilder sb = new StringBuilder();
        sb.append(buttonName).append(" ").append("(").append(leftSeconds).append(")");
        return sb.toString();
    }

    /**
     * closeListener is attached to the non-wear Button and dismissListener to the wear
     * ImageButton. Both only finish the activity.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }

    };

    private View.OnClickListener dismissListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to take effect. Wear with wearFihStyleOn
        // takes precedence, and a device that is neither wear nor OLED keeps the declared theme.
        if (ProjectConfigLoader.isWear && ProjectConfigLoader.wearFihStyleOn) {
            super.setTheme(R.style.FihAlertDialogTheme_Holo_Light_Wear);
        } else if (ProjectConfigLoader.isWear) {
            super.setTheme(R.style.AlertDialogTheme_Holo_Light_Wear);
        } else if (ProjectConfigLoader.isOled) {
            super.setTheme(R.style.FihAlertDialog_Holo);
        }
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        filter = new IntentFilter();
        filter.addAction("ACTION_ACTIVITY_FINISH");
        registerReceiver(finishReceiver, filter);

        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire. ON_AFTER_RELEASE keeps it on
            // for a while after the 2 s release.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");
            wakeLock.setReferenceCounted(false);
        }
        if (player == null) {
            player = new AsyncPlayer("BatteryNormalActivity");
        }
        // Cleared so that the block below always inflates a fresh layout.
        contentView = null;

        inflater = LayoutInflater.from(this);

        if (contentView == null) {
            if (ProjectConfigLoader.isWear) {
                if (ProjectConfigLoader.wearFihStyleOn) {
                    contentView = inflater.inflate(R.layout.activity_fih_batterynormal, null);
                } else {
                    contentView = inflater.inflate(R.layout.wear_activity_batterynormal, null);
                }

                // Every wear layout must provide R.id.normalShowButton as an ImageButton. In this
                // branch button stays null.
                imageButton = (ImageButton) contentView.findViewById(R.id.normalShowButton);
                imageButton.setOnClickListener(dismissListener);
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
                    contentView = inflater.inflate(R.layout.fih_activity_batterynormal, null);
                } else {
                    contentView = inflater.inflate(R.layout.activity_batterynormal, null);
                }

                // button is only set on non-wear. The setText at the end of onCreate and handler
                // case 4 depend on it, and both happen only when not wear.
                button = (Button) contentView.findViewById(R.id.normalShowButton);
                button.setOnClickListener(closeListener);
                // Lets the power key pass to the activity and swallows every other key.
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

        // Acquiring here wakes the screen. Message 3 then releases the lock.
        wakeLock.acquire();
        // release the wake lock after two seconds
        handler.sendEmptyMessageDelayed(3, 2000);

        // Lets the notice show above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(contentView);

        // A missing framework "title" id gives 0 and a missing view gives null. Both are skipped,
        // so only a real title is made multi-line.
        int titleId = Resources.getSystem().getIdentifier("title", "id", "android");
        Log.i(logTag, "titleId = " + titleId);
        if (titleId > 0) {
            TextView title = (TextView) findViewById(titleId);
            Log.i(logTag, "title = " + title);
            if (title != null) {
                title.setSingleLine(false);
            }
        }

        // The player keeps its own wake lock during playback, and the default notification sound
        // plays once on the notification stream.
        player.setUsesWakeLock(this);
        player.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false,
                AudioManager.STREAM_NOTIFICATION);

        if (!ProjectConfigLoader.isWear) {
            Display disp = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (ProjectConfigLoader.isOled) {
                float density = getResources().getDisplayMetrics().density;
                // 95% of the display width: 720 px gives 684.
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
                // 24 dp to pixels, rounded: at density 2.0 that is 48.5, truncated to 48.
                int gapWithScreenEdge = (int) (gapWithScreenEdgeDp * density + 0.5f);
                // 0 places the notice at the top and 2 at the bottom, each inset by the gap
                // through lp.y. Any other value centres it.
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
                // Non-OLED screens take their size from ProjectConfigLoader.sizeWindowParams
                // instead.
                lp = ProjectConfigLoader.sizeWindowParams(disp, getWindow().getAttributes());
            }
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
        }

        // turn cool down mode off
        Intent intent = new Intent("com.fihtdc.action.BatteryProtect_CoolDown_Mode");
        intent.putExtra("CoolDown_Mode", "OFF");
        // Sent to the current user, with "OFF" as the CoolDown_Mode extra.
        sendBroadcastAsUser(intent, android.os.UserHandle.CURRENT);

        // Only airplane mode whose recorded source is SET_ON_BY_BATTERY_AP is reverted, so
        // airplane mode set on any other way stays on. The stored source is switched to SET_OFF
        // before airplane mode is turned off.
        if (ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP == ProtectSettings
                .getAirplaneModeSource(appContext)) {
            ProtectSettings.putInt(appContext, "AirPlaneModestatus",
                    ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_OFF));
            BatteryProtectUtils.setAirplaneMode(appContext, false);
        }

        if (ProjectConfigLoader.isWear) {
            // Status and plug type default to BATTERY_STATUS_UNKNOWN and 0, and are sent as
            // ENTER_NORMAL_MODE after 3 s.
            Intent changeIntent = getIntent();

            if (null != changeIntent) {
                int event = 3000;
                int status = changeIntent.getIntExtra(BatteryManager.EXTRA_STATUS,
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                int plugType = changeIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                sendDelayedMessage(event, status, plugType);
            }
        }

        // Shows the starting count, "(3)", right away, and the first tick follows 1 s later.
        if (!ProjectConfigLoader.isWear) {
            button.setText(buildButtonText());
            scheduleTick(4);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(logTag, "BatteryNormalActivity: onDestroy()");
        // Undoes the receiver registration, the wake lock if still held, and the player, all set
        // up in onCreate.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key but power is consumed, so back cannot close the notice.
        if (KeyEvent.KEYCODE_POWER == keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The D-pad and volume cases return true just as the default does, so only power is passed
        // on.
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
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Runs on the main looper. Message 3 frees the wake lock, message 4 is the countdown tick, and
     * message 3000 is the delayed wear status.
     */
    private class NormalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 3:
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    break;
                case 4: {
                    // With finishCount at 1 this step makes it 0, and the activity finishes
                    // without scheduling another tick.
                    finishCount--;
                    if (finishCount <= 0) {
                        finish();
                    } else {
                        button.setText(buildButtonText());
                        Log.i(logTag, "BatteryNormalActivity: [EVENT_HANDLE_FINISH] mFinishCount = "
                                + finishCount);
                        scheduleTick(4);
                    }
                }
                    break;
                case 3000: {
                    int status = msg.arg1;
                    int plugType = msg.arg2;
                    // Sends the status and plug type unpacked from arg1 and arg2.
                    WearNotifier.sendEvent(appContext,
                            ProtectMode.ProtectEvent.ENTER_NORMAL_MODE, status, plugType);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
