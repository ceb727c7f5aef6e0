/*
 * Shows an over-temperature alert that cannot be dismissed and ends in a device shutdown request,
 * either when the user taps OK or after a configured delay. onCreate reads the temperature extra,
 * wakes the screen with a full wake lock that handler message 3 drops after two seconds, plays the
 * default notification sound, schedules message 4 for ProjectConfigLoader.maxtempShutdownDelay,
 * and shows the dialog. The OK button and message 4 run the same shutdown steps: log the reason,
 * clear the "MaxTempMustShutDown" setting, and start REQUEST_SHUTDOWN without confirmation. The OK
 * path also removes the pending message 4 so the delayed path cannot repeat the shutdown. Key and
 * touch overrides swallow input so only the power key reaches the framework.
 */
package com.ralneza.batteryprotect.activity.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectSettings;

import java.lang.reflect.Method;

public class BatteryMaxTempActivity extends Activity{
	private static String logTag = "[BatteryProtectApp]";
	private PowerManager.WakeLock wakeLock = null;
	private AsyncPlayer notificationPlayer = null;
	private IntentFilter intentFilter = null;
	/**
	 * Created on the thread that builds the activity, so messages 3 and 4 are handled there and
	 * can touch the wake lock and start activities.
	 */
	private final Handler handler = new MessageHandler();
	private static Context appContext;
	/**
	 * Stays 0 when the launching intent has no "temperature" extra; it is only reported in the
	 * shutdown reason.
	 */
	private double temperature=0;
	private ContextThemeWrapper themeContext;
	private PowerManager powerManager ;
	private AlertDialog dialog;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the pair must stay balanced.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// the finish request is received but not acted upon
			if (action.equals("ACTION_ACTIVITY_FINISH")) {
			}

		}
	};
	
	/**
	 * Calls the static Log method "fih" through reflection with tag "BatteryProtect::UPD" and
	 * "39::" plus the temperature, then sets "sys.shutdown.reason.block". Any Throwable is caught
	 * and printed, so if the method lookup fails the property is not set either, and the caller
	 * still goes on with the shutdown.
	 */
	private void logShutdownReason( double temperature   ) {
		try {
			Log.i(logTag, "BatteryMaxTempActivity: log ShutdownReason");
			Method mLogTagMethod = Log.class.getDeclaredMethod("fih", 
	        		new Class[] {String.class, String.class });
	        mLogTagMethod.invoke(null, new Object[] {"BatteryProtect::UPD", "39::"+temperature });
	        
        	SystemProperties.set("sys.shutdown.reason.block","true");
	        
		} catch (Throwable e) {
			e.printStackTrace();
		}
        
	}
	
	private void showDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);



		String alertMessage = getString(R.string.Temp_Exceeded_Limit);
		String alertTitle = getString(R.string.temperature_limit);

		builder.setTitle(alertTitle);
		builder.setMessage(alertMessage);
		// Order matters: the dialog is dropped and the activity finished first. Message 4 is then
		// removed because finish() does not stop the handler, and leaving it would send a second
		// shutdown request after the configured delay.
		builder.setPositiveButton(R.string.fih_label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (BatteryMaxTempActivity.this.dialog != null) {
					BatteryMaxTempActivity.this.dialog.dismiss();
					BatteryMaxTempActivity.this.dialog = null;
				}
				finish();
				if (handler != null){
					handler.removeMessages(4);
				}
				logShutdownReason(temperature);
				ProtectSettings.putBoolean(appContext,
						"MaxTempMustShutDown", false);
				Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
	              intent.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
	              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivityAsUser(intent, UserHandle.CURRENT);
			}
		});
		dialog = builder.create();
		// Together with the key listener below this leaves OK as the only way out of the dialog.
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.show();
		// Returning true consumes every key, back included, so the dialog cannot be cancelled from
		// the keyboard.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});


	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(logTag, "BatteryMaxTempActivity: onCreate");

		themeContext = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog);

		// Static, and holds the application. Both shutdown paths pass it to ProtectSettings.
		appContext = getApplicationContext();
		intentFilter  = new IntentFilter();
		intentFilter.addAction("ACTION_ACTIVITY_FINISH");
		registerReceiver(finishReceiver, intentFilter);
		Intent intent=getIntent();
		if (intent!=null){
			temperature = intent.getDoubleExtra("temperature",0);
			Log.i(logTag,"BatteryMaxTempActivity: mTemprature:"+temperature);
		}
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. Not
		// reference-counted, so the single release in message 3 or onDestroy frees it however
		// often acquire ran.
		if (null == wakeLock) {
	        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
	        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "batteryorotectdiag");
	        wakeLock.setReferenceCounted(false);
	    }
		if (null == this.notificationPlayer) {
	        this.notificationPlayer = new AsyncPlayer("BatteryMaxTempActivity");
	    }
		wakeLock.acquire();
		// Message 3 releases the wake lock after 2000 ms, so the screen is forced on only briefly.
		this.handler.sendEmptyMessageDelayed(3, 2000);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity_battery_maxtemp);
		this.notificationPlayer.setUsesWakeLock(this);
		// Plays the default notification sound once (looping is false) on the notification stream.
		this.notificationPlayer.play(this, Settings.System.DEFAULT_NOTIFICATION_URI, false, AudioManager.STREAM_NOTIFICATION);
		// The delay is in milliseconds. If the user never taps OK, message 4 requests the shutdown
		// when it expires.
		this.handler.sendEmptyMessageDelayed(4, ProjectConfigLoader.maxtempShutdownDelay);
		powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);

		showDialog();
	}
	
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		// Null when message 3 already released the lock, so it is not released twice.
		if (this.wakeLock != null) {
	        this.wakeLock.release();
	    }
	    if (this.notificationPlayer != null) {
	        this.notificationPlayer.stop();
	        this.notificationPlayer = null;
	    }
	    super.onDestroy();
	}
	
	// only the power key is passed on; every other key is swallowed
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True marks the key as handled. Home and every other key except power therefore do
		// nothing here.
		boolean handleReturnValue = true;
	      switch (keyCode) {
	          case KeyEvent.KEYCODE_HOME: {}
	            break;
	          case KeyEvent.KEYCODE_POWER:
	              handleReturnValue =     super.onKeyDown(keyCode, event);
	              break;
	          default: {}
	          break;
	      }
	     return handleReturnValue;
	}
	
	/**
	 * The listed d-pad and volume-up cases end exactly like default: the key is consumed and only
	 * power reaches super.onKeyUp.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handleReturnValue = true;
	       switch (keyCode) {    
	       case KeyEvent.KEYCODE_DPAD_DOWN:{}
	       break;
	       case KeyEvent.KEYCODE_DPAD_LEFT:{}
	       break;
	       case KeyEvent.KEYCODE_DPAD_RIGHT:{}	
	       break;
	       case KeyEvent.KEYCODE_DPAD_UP: {}	
	       break;	
	        case KeyEvent.KEYCODE_VOLUME_UP:{}
	       break;
	        case KeyEvent.KEYCODE_POWER: 
	            handleReturnValue = super.onKeyUp(keyCode, event);
	       break;  
	       default:{}	        
	       break;  
	       }


	        return handleReturnValue;    
	}
	
	/**
	 * What 3 releases the startup wake lock; what 4 is the timed shutdown. Any other value is
	 * ignored.
	 */
	private class MessageHandler extends Handler {
        public void handleMessage(Message message) {
            switch(message.what) {
                case 3:
                    if (BatteryMaxTempActivity.this.wakeLock != null) {
                        BatteryMaxTempActivity.this.wakeLock.release();
                        // Clearing the field makes onDestroy skip its release.
                        BatteryMaxTempActivity.this.wakeLock = null;
                    }
                    break;
                case 4:

					// Same steps as the OK button, but the activity is not finished here; the
					// shutdown ends it.
					logShutdownReason(temperature);
					ProtectSettings.putBoolean(appContext,
				    	"MaxTempMustShutDown", false);
 				  {
					  Intent intent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
					  intent.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
					  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					  startActivityAsUser(intent, UserHandle.CURRENT);
				  }

                    break;
            }

        }
   }
	protected void onPause() {
		 super.onPause();
	}
	public void onResume() {
        super.onResume();
        // Applied on every resume, so the translucent status bar is set again whenever the window
        // returns.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
	
	protected void onStop() {
		 super.onStop();
	}

    /**
     * Consumes every touch on the activity window, so nothing behind the dialog reacts.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return true;
	}
}
