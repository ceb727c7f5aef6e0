/*
 * Handles boot completion and the button feedback broadcast that JW3Utils.showDialog names as the
 * popup's return action. Boot resets the stored dialog mode to "NoneDialog". Feedback releases
 * jw3Busy, reads the mode showDialog stored, and acts on the choice code. OK on the
 * low-temperature or alarm dialog records "UserKnowAlarm". OK on the alarm dialog also calls
 * killRunningApps with the shutdown whitelist and sets brightness to 0. OK on the max-temperature
 * dialog shuts down. Cancel records acknowledgement only for the alarm dialog, and timeout resets
 * the mode.
 */
package com.ralneza.batteryprotect.wear.jw3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralneza.batteryprotect.WearDetectBatteryService;
import com.ralneza.batteryprotect.utils.ProtectSettings;
import com.ralneza.batteryprotect.utils.BatteryProtectUtils;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;

public class JW3Receiver extends BroadcastReceiver {
    private static String TAG = "[BatteryProtectApp]";
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i(TAG, "JW3Receiver : Receive ACTION_BOOT_COMPLETED");
            ProtectSettings.putString(this.context, "JW3NowShowDialog", "NoneDialog");
        } else if (action.equals("com.fihtdc.batteryprotect.jw3.button_feedback")) {
            // A missing extra gives -1, which matches no branch, so only the busy flag below is
            // cleared.
            int extra = intent.getIntExtra("return_choice", -1);
            String dialogMode = ProtectSettings.getString(this.context, "JW3NowShowDialog");
            // Cleared before branching, so any feedback, whatever its choice code, ends the busy
            // state without waiting for the handler's timeout.
            WearDetectBatteryService.jw3Busy = false;
            if (extra == 1) {
                Log.i(TAG, "JW3Receiver : Receive User Select [CHOICE_OK] in " + dialogMode + " Mode");
                if (dialogMode.equals("LowTempDialog")) {
                    ProtectSettings.putBoolean(this.context, "UserKnowAlarm", true);
                } else if (dialogMode.equals("AlarmTempDialog")) {
                    ProtectSettings.putBoolean(this.context, "UserKnowAlarm", true);
                    BatteryProtectUtils.killRunningApps(this.context, ProjectConfigLoader.shutdownApWhiteList);
                    BatteryProtectUtils.setBacklightBrightness(this.context, 0);
                } else if (dialogMode.equals("MaxTempDialog")) {
                    JW3Utils.requestShutdown(context);
                }
            } else if (extra == 2) {
                Log.i(TAG, "JW3Receiver : Receive User Select [CHOICE_CANCEL] in " + dialogMode + " Mode");
                if (dialogMode.equals("AlarmTempDialog")) {
                    ProtectSettings.putBoolean(this.context, "UserKnowAlarm", true);
                }
            } else if (extra == 5) {
                Log.i(TAG, "JW3Receiver : Receive User Select [CHOICE_TIMEOUT] in " + dialogMode + " Mode");
                ProtectSettings.putString(this.context, "JW3NowShowDialog", "NoneDialog");
            }
        }
    }
}
