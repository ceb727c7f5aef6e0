/*
 * Shows an alert about the screen backlight while the battery is hot. The alert can appear over
 * the lock screen, wakes the screen, plays the default notification sound once, and swallows every
 * key and touch except power. onCreate registers a receiver and builds the wake lock, player and
 * view. It then acquires the lock and asks the handler to release it two seconds later. The alert
 * closes on a finish broadcast, when the battery temperature falls to the exit threshold, or when
 * either button is pressed; onDestroy unregisters the receiver and stops the sound.
 */
package com.ralneza.batteryprotect.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectSettings;

public class BatteryBLAlarmActivity extends Activity {

	private static String logTag = "[BatteryProtectApp]";

	/**
	 * Static and reassigned on every onCreate; the click listeners pass it to the settings calls,
	 * so those writes go through the application context rather than this activity.
	 */
	private static Context appContext = null;

	private WakeLock wakeLock = null;
	private AsyncPlayer alarmPlayer = null;
		
	private View rootView;
	
	private LayoutInflater inflater = null;

	private Button okButton;
	private Button dismissButton;

	private IntentFilter intentFilter = null;


	/**
	 * Created with the activity, so message 3 releases the wake lock on the UI thread.
	 */
	private final Handler handler = new AlarmMessageHandler();

	private class AlarmMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3: // release the wake lock taken in onCreate
				if (wakeLock != null) {
					wakeLock.release();
					// Clearing the field lets onDestroy skip a second release once the timed
					// release has run.
					wakeLock = null;

				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		appContext = getApplicationContext();
		
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction("ACTION_ACTIVITY_FINISH");

		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
		// once. If the temperature is already at or below the exit threshold, the alert closes
		// right after it opens.
		registerReceiver(receiver, intentFilter);

		if (wakeLock == null) {
			PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired;
			// ON_AFTER_RELEASE keeps it lit a little longer after release.
			wakeLock = power.newWakeLock(
					PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");
			// Not reference counted, so the one release in the handler frees it however many times
			// it was acquired.
			wakeLock.setReferenceCounted(false);
		}
		
		if (alarmPlayer == null)
        {
            alarmPlayer = new AsyncPlayer("BatteryBLAlarmActivity");
        }
		
		rootView = null;
		this.inflater = LayoutInflater.from(this);
		if (rootView == null) {
			
			rootView = inflater.inflate(R.layout.battery_backlight_alarm, null);

			okButton = (Button) rootView.findViewById(R.id.backlightOkButton);
			dismissButton = (Button) rootView.findViewById(R.id.backlightDismissButton);

			okButton.setOnClickListener(okListener);
			dismissButton.setOnClickListener(dismissListener);

			// Consumes every key that reaches the root view except power, which falls through to
			// the system.
			rootView.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {				
					if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) { 
						return false;
					}
					return true;
				}
			});

		}
		
		wakeLock.acquire();
		// Keeps the screen forced on for 2000 ms; message 3 then releases the lock, and the screen
		// follows its normal timeout from then on.
		handler.sendEmptyMessageDelayed(3, 2000);

		// Lets the alert appear over the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		setContentView(rootView);

		alarmPlayer.setUsesWakeLock(this);
        // Plays once (looping false) on the notification stream, so the notification volume
        // controls it.
        alarmPlayer.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);

		Display display = getWindowManager().getDefaultDisplay();

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// The attributes fetched on the line above are replaced by the result of sizeWindowParams,
		// and alpha is then forced to fully opaque.
		layoutParams = ProjectConfigLoader.sizeWindowParams(display, getWindow().getAttributes());			
		layoutParams.alpha = 1.0f;
		getWindow().setAttributes(layoutParams);
		
	}
	
	@Override
	protected void onDestroy() {
		Log.i(logTag, "BatteryBLAlarmActivity: onDestroy() ");
		unregisterReceiver(receiver);
		
		if (wakeLock != null) {
			// Skipped when the timed release has already run and cleared the field.
			wakeLock.release();
		}
		if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer = null;
		}

		super.onDestroy();
	}


	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("ACTION_ACTIVITY_FINISH")) {
				finish();
			}else
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int mBatteryTempRaw = intent.getIntExtra("temperature", 0);
				// The extra is in tenths of a degree Celsius: a raw 415 becomes 41.5. A missing
				// extra defaults to 0, giving 0.0.
				double mBatteryTemp = mBatteryTempRaw / 10.0;
				// The check is at or below, not strictly below: with a threshold of 40.0, a raw
				// reading of 400 closes the alert.
				if(mBatteryTemp <= ProjectConfigLoader.adjustBacklightExitThreshold){
					Log.i(logTag, "BatteryBLAlarmActivity: mAlarmReceiver() -ACTION_BATTERY_CHANGED [close myself]");
					finish();
				}
			}
			
		}
	};

	private View.OnClickListener okListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Both buttons record that the user has seen this alert; OK also applies the
			// configured manual brightness before closing.
			ProtectSettings.putBoolean(appContext, "UserKnowBLAdjustAlarm", true);
			setScreenBrightness(appContext, ProjectConfigLoader.backlightManualValue);
			finish();
		}
	};

	private View.OnClickListener dismissListener = new View.OnClickListener() {
		public void onClick(View v) {
			ProtectSettings.putBoolean(appContext, "UserKnowBLAdjustAlarm", true);
			finish();
		}
	};

	/**
	 * Switches automatic brightness mode to manual first, so the system uses the written value
	 * instead of adaptive brightness overriding it. Any exception is logged and leaves brightness
	 * unchanged, for example when the mode setting is missing or the write is refused. If reading
	 * the mode throws, the brightness write is never reached.
	 */
	public static void setScreenBrightness(Context context, int mBrightness) {
		Log.i(logTag, "triggerBacklightChange() mBrightness = " + mBrightness);
		try {
			int screenMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			if (screenMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,  Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}

			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, mBrightness);

		} catch (Exception e1) {
			Log.d(logTag, "getBrightnessMode: " + e1);
		}
	}

	// Handle the hardware buttons
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returning true for every key except power swallows back, volume and the rest, so the
		// alert can only be left through its buttons or the broadcasts.
		switch(keyCode) {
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
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// The listed cases fall into default, so they act like any other key that is not power.
		switch(keyCode) {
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
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
}
