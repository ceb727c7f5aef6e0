/*
 * Shows a modal battery alarm that wakes the screen, appears over the lock screen, plays the
 * default notification sound once and swallows every key except power as well as every touch that
 * reaches the activity. onCreate picks the theme, the layout and the window placement from
 * ProjectConfigLoader's wear and OLED flags. It takes a wake lock that a handler message releases
 * after 2 s, and on wear devices it also schedules a delayed event for WearNotifier. The activity
 * closes when one of its buttons is pressed or when an ACTION_ACTIVITY_FINISH broadcast arrives.
 * onDestroy unregisters the receiver, releases the wake lock if it is still set and stops the
 * sound.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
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
import android.widget.TextView;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.ProtectMode;
import com.ralneza.batteryprotect.utils.ProtectSettings;
import com.ralneza.batteryprotect.utils.BatteryProtectUtils;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.wear.WearNotifier;

public class BatteryAlarmActivity extends Activity {
    /**
     * Holds the application context, so the click listeners and the handler can use a context that
     * outlives this activity. It is set in onCreate before anything can use it.
     */
    private static Context appContext;
    private static String TAG = "[BatteryProtectApp]";
    private View alarmView = null;
    private AsyncPlayer alarmPlayer = null;
    private Button dismissButton;
    private IntentFilter filter = null;
    private final Handler handler = new AlarmHandler();
    private Button laterButton;
    private LayoutInflater inflater = null;
    private Button turnOffButton;

    /**
     * The handler knows two message codes. Code 3 releases the wake lock and clears the field, so
     * onDestroy skips a second release. Code 3000 forwards the wear alarm event, with the battery
     * status in arg1 and the plugged state in arg2.
     */
    private class AlarmHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // delayed release of the wake lock taken in onCreate
                    if (BatteryAlarmActivity.this.wakeLock != null) {
                        BatteryAlarmActivity.this.wakeLock.release();
                        BatteryAlarmActivity.this.wakeLock = null;
                    }
                    return;
                case 3000:
                    WearNotifier.sendEvent(BatteryAlarmActivity.appContext, ProtectMode.ProtectEvent.ENTER_ALARM_MODE, msg.arg1, msg.arg2);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Removing the pending 3000 message means a finish broadcast that arrives within the 3 s delay
     * also stops the wear event from being sent.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_ACTIVITY_FINISH")) {
                BatteryAlarmActivity.this.handler.removeMessages(3000);
                BatteryAlarmActivity.this.finish();
            }
        }
    };

    private PowerManager.WakeLock wakeLock = null;

    /**
     * This listener and the "later" listener below do the same thing: they record that the user
     * has seen the alarm and then close the activity.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProtectSettings.putBoolean(BatteryAlarmActivity.appContext, "UserKnowAlarm", true);
            BatteryAlarmActivity.this.finish();
        }
    };
    private View.OnClickListener laterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProtectSettings.putBoolean(BatteryAlarmActivity.appContext, "UserKnowAlarm", true);
            BatteryAlarmActivity.this.finish();
        }
    };
    /**
     * Besides recording that the user has seen the alarm, this kills running apps, passing the
     * shutdown whitelist along, and sets the backlight to 0 before closing.
     */
    private View.OnClickListener turnOffClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProtectSettings.putBoolean(BatteryAlarmActivity.appContext, "UserKnowAlarm", true);
            BatteryProtectUtils.killRunningApps(BatteryAlarmActivity.appContext, ProjectConfigLoader.shutdownApWhiteList);
            BatteryProtectUtils.setBacklightBrightness(BatteryAlarmActivity.appContext, 0);
            BatteryAlarmActivity.this.finish();
        }
    };

    /**
     * Removing any pending message with the same code first means only one copy is ever queued.
     * For example, two calls in a row send a single event, 3000 ms after the second call. The
     * message comes from the pool and is bound to this handler.
     */
    private void scheduleAlarmMessage(int what, int arg1, int arg2) {
        this.handler.removeMessages(what);
        Message msg = Message.obtain(this.handler);
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        this.handler.sendMessageDelayed(msg, 3000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window decor being
        // built. Devices that are neither wear nor OLED keep the manifest theme.
        if (ProjectConfigLoader.isWear) {
            super.setTheme(ProjectConfigLoader.wearFihStyleOn ? R.style.FihAlertDialogTheme_Holo_Light_Wear : R.style.AlertDialogTheme_Holo_Light_Wear);
        } else if (ProjectConfigLoader.isOled) {
            super.setTheme(R.style.FihAlertDialog_Holo);
        }
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        this.filter = new IntentFilter();
        this.filter.addAction("ACTION_ACTIVITY_FINISH");
        // Registered here and unregistered in onDestroy, so the two calls stay paired for the life
        // of the activity.
        registerReceiver(this.finishReceiver, this.filter);
        if (this.wakeLock == null) {
            // full wake lock that also turns the screen on
            this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");
            // Because the lock is not reference-counted, a single release frees it no matter how
            // often it was acquired. So the delayed release in the handler and the release in
            // onDestroy need not match acquire calls one for one.
            this.wakeLock.setReferenceCounted(false);
        }
        if (this.alarmPlayer == null) {
            this.alarmPlayer = new AsyncPlayer("BatteryAlarmActivity");
        }
        this.alarmView = null;
        this.inflater = LayoutInflater.from(this);
        if (this.alarmView == null) {
            // Wear layouts have turn-off and later buttons, while the OLED and default layouts
            // have a single dismiss button. Only the wear key listener logs a power press.
            if (ProjectConfigLoader.isWear) {
                this.alarmView = this.inflater.inflate(ProjectConfigLoader.wearFihStyleOn ? R.layout.activity_fih_batteryalarm : R.layout.wear_activity_batteryalarm, null);
                this.turnOffButton = (Button) this.alarmView.findViewById(R.id.alarmTurnOffButton);
                this.laterButton = (Button) this.alarmView.findViewById(R.id.alarmLaterButton);
                this.turnOffButton.setOnClickListener(this.turnOffClickListener);
                this.laterButton.setOnClickListener(this.laterClickListener);
                // consume every key except power
                this.alarmView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        // Returning true consumes the key. Only power gets through, so the back
                        // key cannot close the alarm.
                        if (event.getKeyCode() != KeyEvent.KEYCODE_POWER) {
                            return true;
                        }
                        Log.i(BatteryAlarmActivity.TAG, "BatteryAlarmActivity: KEYCODE_POWER ");
                        return false;
                    }
                });
            } else if (ProjectConfigLoader.isOled) {
                this.alarmView = this.inflater.inflate(R.layout.fih_activity_batteryalarm, null);
                this.dismissButton = (Button) this.alarmView.findViewById(R.id.alarmShowButton);
                this.dismissButton.setOnClickListener(this.dismissClickListener);
                this.alarmView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        if (event.getKeyCode() != KeyEvent.KEYCODE_POWER) {
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                this.alarmView = this.inflater.inflate(R.layout.activity_batteryalarm, null);
                this.dismissButton = (Button) this.alarmView.findViewById(R.id.alarmShowButton);
                this.dismissButton.setOnClickListener(this.dismissClickListener);
                this.alarmView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        if (event.getKeyCode() != KeyEvent.KEYCODE_POWER) {
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
        // The full wake lock turns the screen on and keeps it on for the 2000 ms until message 3
        // releases it. ON_AFTER_RELEASE then keeps the screen lit a little longer.
        this.wakeLock.acquire();
        this.handler.sendEmptyMessageDelayed(3, 2000);
        // show over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(this.alarmView);
        // Looks up the platform's dialog title id. If this window has that view, the title may
        // wrap onto several lines instead of being cut off at one.
        int titleId = Resources.getSystem().getIdentifier("title", "id", "android");
        Log.i(TAG, "titleId = " + titleId);
        if (titleId > 0) {
            TextView title = (TextView) findViewById(titleId);
            Log.i(TAG, "title = " + title);
            if (title != null) {
                title.setSingleLine(false);
            }
        }
        // Lets the player hold its own wake lock during playback. The false flag in the play call
        // below plays the sound once instead of looping it.
        this.alarmPlayer.setUsesWakeLock(this);
        this.alarmPlayer.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
        if (!ProjectConfigLoader.isWear) {
            Display d = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = getWindow().getAttributes();
            if (ProjectConfigLoader.isOled) {
                float density = getResources().getDisplayMetrics().density;
                // The dialog takes 95% of the display width, truncated: a 1080 px display gives
                // 1026 px.
                p.width = (int) (d.getWidth() * 0.95);
                p.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
                // 24 dp rounded to pixels. At density 2.0 this is 24 * 2.0 + 0.5 = 48.5, which
                // gives 48 px.
                int offset_y = (int) ((24.0f * density) + 0.5f);
                // 0 = top, 2 = bottom, anything else centered
                switch (ProtectSettings.nextDialogPosition(appContext)) {
                    // The y offset is set only for top and bottom placement. Centered placement
                    // keeps whatever p.y already holds.
                    case 0:
                        getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        p.y = offset_y;
                        break;
                    default:
                        getWindow().setGravity(Gravity.CENTER);
                        break;
                    case 2:
                        getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        p.y = offset_y;
                        break;
                }
            } else {
                // The result replaces p, so the alpha set below goes onto the params this helper
                // returns.
                p = ProjectConfigLoader.sizeWindowParams(d, getWindow().getAttributes());
            }
            // The alpha makes the window fully opaque, and the params take effect only when
            // setAttributes is called.
            p.alpha = 1.0f;
            getWindow().setAttributes(p);
        }
        if (ProjectConfigLoader.isWear) {
            Intent intent = getIntent();
            if (intent != null) {
                // If the extras are missing, status defaults to 1 and plugged to 0 before the
                // event is queued for 3 s later.
                scheduleAlarmMessage(3000, intent.getIntExtra("status", 1), intent.getIntExtra("plugged", 0));
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.finishReceiver);
        // The field is non-null here only if message 3 has not yet fired, for example when the
        // activity is destroyed within the first 2 s.
        if (this.wakeLock != null) {
            this.wakeLock.release();
        }
        // Stops playback and drops the player, so a later onCreate builds a new one.
        if (this.alarmPlayer != null) {
            this.alarmPlayer.stop();
            this.alarmPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Consumes every touch that no view handled, including touches outside the dialog, so they do
     * nothing.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key except power is consumed on the way down, which matches the view's key
        // listener.
        if (keyCode != KeyEvent.KEYCODE_POWER) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The D-pad and volume cases return the same as the default, so in effect only power
        // reaches the framework on key up.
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
            default:
                return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
