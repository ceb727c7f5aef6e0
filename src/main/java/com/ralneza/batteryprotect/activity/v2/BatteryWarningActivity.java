/*
 * Shows a one-button warning dialog whose title and message are chosen from the ProtectEvent
 * passed in the "health_status" extra. OK, the back key inside the dialog, and onBackPressed all
 * dismiss the dialog, clear the field and finish the activity. When the activity stops while the
 * screen is interactive, releaseResource does the same, so a warning the user leaves is not kept
 * around; when it stops with the screen off, the dialog stays for when the user returns. A static
 * instance points to the live activity from the end of onCreate until onDestroy.
 */
package com.ralneza.batteryprotect.activity.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.ProtectMode.ProtectEvent;

public class BatteryWarningActivity extends Activity {
	private static String logTag = "[BatteryProtectApp]";
	private AlertDialog dialog;
	/**
	 * Set as the last step of onCreate and cleared in onDestroy.
	 */
	private static BatteryWarningActivity instance ;
	private Context context=null;
	private ContextThemeWrapper themeContext;
	private PowerManager powerManager ;
	
	/**
	 * Returns early when dialog is already null. After OK or back the dialog is null and finish()
	 * has already run, so nothing is repeated.
	 */
	private void releaseResource() {
		try {
			if (dialog == null)
				return;
			
			dialog.dismiss();
			dialog = null;
			finish();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unmatched events fall through with empty strings. For example a null status from a missing
	 * extra shows a dialog with no title or message, only the OK button.
	 */
	private void showWarningDialog(ProtectEvent healthStatus) {

		AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);

		String alertMessage = "";
		String alertTitle = "";
		if (healthStatus == ProtectEvent.ENTER_ALARM_MODE) {
			alertTitle = getString(R.string.alarm_mode_title);
			alertMessage = getString(R.string.alarm_mode_enter_msg);
		}
		else if (healthStatus == ProtectEvent.ENTER_COOLDOWN_MODE) {
			alertTitle = getString(R.string.cooldown);
			alertMessage = getString(R.string.cooldown2_warning_msg2);
		}
		else if (healthStatus == ProtectEvent.ENTER_LOW_TEMP_MODE)
		{
			alertTitle = getString(R.string.title_protection);
			// Shares its title with the install-error case; only the message tells the two apart.
			alertMessage =getString(R.string.low_temp_protect_message);
		}
		else if (healthStatus == ProtectEvent.ENTER_HIGH_TEMP_CHARGING_MODE_FULL)
		{
			alertTitle = getString(R.string.high_temperature);
			alertMessage = getString(R.string.high_temperature_of_charging_warning_msg2);
		}
		else if (healthStatus == ProtectEvent.ENTER_LOW_TEMP_CHARGING_FULL)
		{
			alertTitle = getString(R.string.low_temp_charging_full_title);
			alertMessage = getString(R.string.low_temp_charging_full_msg);
		}
		else if (healthStatus == ProtectEvent.ENTER_INSTALL_ERROR_MODE)
		{
			alertTitle = getString(R.string.title_protection);
			alertMessage = getString(R.string.install_error_message);
		}


		builder.setTitle(alertTitle);
		builder.setMessage(alertMessage);
		builder.setPositiveButton(R.string.fih_label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (BatteryWarningActivity.this.dialog != null) {
					BatteryWarningActivity.this.dialog.dismiss();
					BatteryWarningActivity.this.dialog = null;
				}
				finish();
			}
		});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// back key closes the dialog, all other keys are consumed
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK){

					if (BatteryWarningActivity.this.dialog != null) {
						BatteryWarningActivity.this.dialog.dismiss();
						BatteryWarningActivity.this.dialog = null;
					}
					finish();
				}
				return true;
			}
		});


	}

	/**
	 * Same cleanup as the OK button, for a back press that reaches the activity instead of the
	 * dialog.
	 */
	@Override
	public void onBackPressed() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(logTag, "BatteryWarningActivity: onCreate");
		themeContext = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
		context = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Reuses the max-temperature layout as the backdrop for the dialog.
		setContentView(R.layout.activity_battery_maxtemp);
		
		powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		Intent intent = getIntent();
		// Gives null when the extra is missing; see showWarningDialog for that case.
		ProtectEvent healthStatus = (ProtectEvent)intent.getSerializableExtra("health_status");
		Log.i(logTag, "BatteryWarningActivity: healthStatus = " + healthStatus);

		showWarningDialog(healthStatus);

		instance = this;
	}
	
	protected void onDestroy() {
	    super.onDestroy();
	    instance = null;
	}

	protected void onPause() {
		 super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
	
	protected void onStop() {
	    super.onStop();
	    // isInteractive is false when the screen is off, so stopping because the display turned
	    // off keeps the dialog.
	    if(powerManager.isInteractive()){
	    	Log.i(logTag, "BatteryWarningActivity: onStop releaseResource()");
	    	releaseResource();
	    }
	    
	}
}
