/*
 * Shows a screen-waking alert window that plays the default notification sound once and stays
 * until its close button is tapped, which records "UserKnowLowTempChargeFull" as true in
 * ProtectSettings and finishes. onCreate picks theme and layout from ProjectConfigLoader flags and
 * acquires a wake lock that ChargingFullHandler releases two seconds later. On non-wear builds it
 * also sizes and places the window. It then broadcasts cool-down mode OFF and turns airplane mode
 * off when the app itself had turned it on. On wear builds a delayed message reports the event
 * through WearNotifier, and an "ACTION_ACTIVITY_FINISH" broadcast cancels that message and closes
 * the activity.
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
import android.os.PowerManager.WakeLock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.BatteryProtectUtils;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectMode;
import com.ralneza.batteryprotect.utils.ProtectSettings;
import com.ralneza.batteryprotect.wear.WearNotifier;

public class BatteryLowChargingFullActivity extends Activity  {

	private static String logTag = "[BatteryProtectApp]";
	/**
	 * Shared by the listeners and the handler; it is static and assigned in onCreate, so it is
	 * null until the first instance is created.
	 */
	private static Context appContext = null;

	private WakeLock wakeLock = null;
	private AsyncPlayer player = null;
	private View rootView = null;
	private LayoutInflater inflater = null;
	private Button dismissButton;
	private ImageButton closeButton;
	private IntentFilter filter = null;
	/**
	 * Created with the activity on its thread, so handleMessage and the lifecycle methods both
	 * touch wakeLock from that one thread.
	 */
	private final Handler handler = new ChargingFullHandler();

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("ACTION_ACTIVITY_FINISH")) {
				// Removing the pending 3000 message first keeps an already closed alert from still
				// reporting its event through WearNotifier three seconds later.
				handler.removeMessages(3000);
				finish();
			}
		}
	};

	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Records that the user acknowledged this alert before closing; the wear close button
			// below writes the same key.
			ProtectSettings.putBoolean(appContext, "UserKnowLowTempChargeFull", true);
			finish();
		}
	};

	// Listener for closeButton
	private OnClickListener imageClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ProtectSettings.putBoolean(appContext, "UserKnowLowTempChargeFull", true);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the window is built with it; builds that
		// are neither wear nor OLED keep the default theme.
		if(ProjectConfigLoader.isWear) {
			if(ProjectConfigLoader.wearFihStyleOn) {
				super.setTheme(R.style.MessageMainStyle);
			} else {
				super.setTheme(R.style.MessageMainStyleFuture);
			}
		} else if(ProjectConfigLoader.isOled) {
			super.setTheme(R.style.AlertDialogMainStyle);
		}
		super.onCreate(savedInstanceState);

		appContext = getApplicationContext();

		filter = new IntentFilter();
		filter.addAction("ACTION_ACTIVITY_FINISH");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(finishReceiver, filter);

		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");
			// Not reference counted: a single release drops the lock no matter how often acquire
			// ran, so message 3 and onDestroy need not balance acquire calls.
			wakeLock.setReferenceCounted(false);
		}
		if (player == null) {
			player = new AsyncPlayer(BatteryLowChargingFullActivity.class.getSimpleName());
		}

		rootView = null;
		inflater = LayoutInflater.from(this);
		if (rootView == null) {
			if(ProjectConfigLoader.isWear) {
				if(ProjectConfigLoader.wearFihStyleOn) {
					rootView = inflater.inflate(R.layout.activity_battery_low_charging_full_alert, null);
				} else {
					rootView = inflater.inflate(R.layout.activity_battery_low_charging_full_alert_future, null);
				}
				// Wear layouts expose the close control as an ImageButton, the other layouts as a
				// Button, under the same id.
				closeButton = (ImageButton) rootView.findViewById(R.id.battery_low_charging_full_closebutton);
				closeButton.setOnClickListener(imageClickListener);

				// Consume every key except power.
				rootView.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						switch(event.getKeyCode()) {
							case KeyEvent.KEYCODE_POWER:
								return false;
							default:
								break;
						}
						// Swallowing every non-power key keeps back and similar keys from
						// dismissing the alert through this view.
						return true;
					}
				});
			} else {
				if(ProjectConfigLoader.isOled) {
					rootView = inflater.inflate(R.layout.activity_battery_low_charging_full_alert_vb58, null);
				} else {
					rootView = inflater.inflate(R.layout.activity_battery_low_charging_full_alert_vb32, null);
				}
				dismissButton = (Button) rootView.findViewById(R.id.battery_low_charging_full_closebutton);
				dismissButton.setOnClickListener(buttonClickListener);
				rootView.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						switch(event.getKeyCode()) {
							case KeyEvent.KEYCODE_POWER:
								return false;
							default:
								break;
						}
						return true;
					}
				});
			}
		}
		// The screen is forced on for only 2000 ms; message 3 then releases and clears the lock,
		// and ON_AFTER_RELEASE leaves the normal screen timeout to take over.
		wakeLock.acquire();
		// Message 3 releases the wake lock.
		handler.sendEmptyMessageDelayed(3, 2000);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(rootView);
		// Lets the player hold its own wake lock during playback; the false argument below plays
		// the sound once instead of looping.
		player.setUsesWakeLock(this);
		player.play(BatteryLowChargingFullActivity.this,
			Settings.System.DEFAULT_NOTIFICATION_URI, false,
			AudioManager.STREAM_NOTIFICATION);
		if(!ProjectConfigLoader.isWear) {
		WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			if(ProjectConfigLoader.isOled) {
				float scale = getResources().getDisplayMetrics().density;
				// Width is 95% of the display, e.g. 1080 px gives (int)(1026.0) = 1026 px; height
				// follows the content.
				lp.width = (int)(display.getWidth() * 0.95);
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				getWindow().setBackgroundDrawableResource(android.R.color.transparent);

				View decorView = getWindow().getDecorView();
				int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
				 	| View.SYSTEM_UI_FLAG_IMMERSIVE;
				decorView.setSystemUiVisibility(uiOptions);

				// 24 dp converted to pixels with rounding: at density 2.75, 24 × 2.75 + 0.5 =
				// 66.5, cast to 66 px.
				int y_offset = (int)(24 * scale + 0.5f);

				// Position 0 pins the dialog near the top, 2 near the bottom, any other value
				// centres it; for top and bottom, lp.y moves it y_offset pixels in from that edge.
				int position = ProtectSettings.nextDialogPosition(appContext);
				switch(position) {
					case 0:
						getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

						lp.y = y_offset;
						break;
					case 2:
						getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

						lp.y = y_offset;
						break;
					default:
						getWindow().setGravity(Gravity.CENTER);

						break;
				}
			} else {
				// On non-OLED phones ProjectConfigLoader supplies the whole parameter set,
				// replacing lp.
				lp = ProjectConfigLoader.sizeWindowParams(display, getWindow().getAttributes());
			}
			lp.alpha = 1.0f;
			getWindow().setAttributes(lp);
		}

		Intent CoolDownBroadcast = new Intent("com.fihtdc.action.BatteryProtect_CoolDown_Mode");
		CoolDownBroadcast.putExtra("CoolDown_Mode", "OFF");
		sendBroadcastAsUser(CoolDownBroadcast, UserHandle.CURRENT);

		// Only undone when the stored source says this app turned airplane mode on; the source is
		// reset to SET_OFF before switching it off.
		boolean airplaneModeSetByApp = ProtectSettings.getAirplaneModeSource(appContext) == ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP;
		if (airplaneModeSetByApp) {
			ProtectSettings.putInt(appContext, "AirPlaneModestatus",
				ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_OFF));
			BatteryProtectUtils.setAirplaneMode(appContext, false);
		}

		if(ProjectConfigLoader.isWear) {
			Intent intent = getIntent();
			if(null != intent) {
				// Status and plug type come from the launching intent, defaulting to
				// BATTERY_STATUS_UNKNOWN and 0, and travel as arg1 and arg2 of message 3000.
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
								BatteryManager.BATTERY_STATUS_UNKNOWN);
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				scheduleMessage(3000,
							status,
							plugged);
			}
		}
	}

	/**
	 * Drops any pending message with the same what so at most one is queued, then posts it after a
	 * fixed 3000 ms whatever what is.
	 */
	private void scheduleMessage(int what, int data1, int data2) {
		handler.removeMessages(what);
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.arg1 = data1;
		msg.arg2 = data2;
		handler.sendMessageDelayed(msg, 3000);
	}

	@Override
	protected void onDestroy() {
		Log.i(logTag, "BatteryLowChargingFullActivity: onDestroy()");
		unregisterReceiver(finishReceiver);
		// Non-null here only if message 3 has not run yet, i.e. the activity closed within two
		// seconds.
		if (wakeLock != null) {
			wakeLock.release();
		}

		if (player != null) {
			// Stops any sound still playing before the activity goes away.
			player.stop();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch the views leave unhandled, so none reaches the default Activity
		// handling.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key except power is consumed on key down; power falls through to the default
		// handling.
		switch(keyCode) {
			case KeyEvent.KEYCODE_POWER:
				break;
			default:
				return true;
		}
		return super.onKeyDown(keyCode,event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Mirrors onKeyDown: the listed volume and D-pad keys, like all other non-power keys, are
		// consumed, and only power reaches the default handling.
		switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN: // Down
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return true;
			case KeyEvent.KEYCODE_POWER:
				return super.onKeyUp(keyCode, event);
			default:
				break;
		}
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

	@Override
	protected void onStop() {
		super.onStop();

	}

	private class ChargingFullHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3:
					// Nulling the field after the early release lets onDestroy skip a second
					// release.
					if (wakeLock != null) {
						wakeLock.release();
						wakeLock = null;
					}
					break;
				case 3000:
				{
					int status = msg.arg1;
					int plugged = msg.arg2;
					// Reports the event with the status and plug type captured in onCreate three
					// seconds earlier.
					WearNotifier.sendEvent(
						appContext,
						ProtectMode.ProtectEvent.ENTER_LOW_TEMP_CHARGING_FULL,
						status,
						plugged);
					break;
				}
			}
		}
	}
}
