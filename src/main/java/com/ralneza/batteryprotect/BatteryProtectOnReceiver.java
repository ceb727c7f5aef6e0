/*
 * Starts the battery-protection service that fits the device when the system user gets a boot
 * broadcast or a package-replaced broadcast for this app. The device type picks one of three
 * services: a wear check comes first, then the UI-style-V2 check, and the default service covers
 * everything else. On boot, flags are written through ProtectSettings and handleBoot runs before
 * the service starts. On a package replacement, the matching service is stopped and then started
 * again. Nothing happens below API level 22 or for any user other than the system user.
 */
package com.ralneza.batteryprotect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectSettings;

public class BatteryProtectOnReceiver extends BroadcastReceiver {
    private static String TAG = "[BatteryProtectApp]";
    /**
     * Set from the onReceive argument on each broadcast the system user gets, so the branches and
     * helper calls below all use the same context.
     */
    Context context;

    /**
     * Returns true only from LOLLIPOP_MR1 (API 22) upward. For example, on API 21 it returns
     * false, and both broadcast branches then only log and start nothing.
     */
    private boolean isSdkSupported() {
        int androidSdk = Build.VERSION.SDK_INT;
        Log.i(TAG, "AndroidSDK = " + androidSdk);
        return androidSdk >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast delivered to a secondary user ends in the error log below, and no service is
        // started or stopped.
        if (((UserManager) context.getSystemService(Context.USER_SERVICE)).isSystemUser()) {
            this.context = context;
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                Log.i(TAG, "[BatteryProtectApp] receive ACTION_BOOT_COMPLETED");
                if (isSdkSupported()) {
                    if (ProjectConfigLoader.isWearDevice(this.context)) {
                        // The wear branch sets only the level flag. It neither sets the aging flag
                        // nor resets the invalid-battery dialog flag the way the other two
                        // branches do.
                        ProtectSettings.putBoolean(this.context, "BatteryLevelFromBoot", true);
                        ProtectSettings.handleBoot(this.context);
                        this.context.startServiceAsUser(new Intent(this.context, WearDetectBatteryService.class), UserHandle.CURRENT);
                    } else if (ProjectConfigLoader.isUiStyleV2Device(this.context)) {
                        // The flags are stored before handleBoot runs and before the service is
                        // started, so the stored values are in place before either of them could
                        // read them.
                        ProtectSettings.putBoolean(this.context, "BatteryDetectAgingFromBoot", true);
                        ProtectSettings.putBoolean(this.context, "BatteryLevelFromBoot", true);
                        ProtectSettings.handleBoot(this.context);
                        // Cleared on every boot, so this flag holds for one boot only.
                        ProtectSettings.putBoolean(this.context, "InvalidBatteryDialogOneShown", false);
                        this.context.startServiceAsUser(new Intent(this.context, DetectBatteryServiceV2.class), UserHandle.CURRENT);
                    } else {
                        ProtectSettings.putBoolean(this.context, "BatteryDetectAgingFromBoot", true);
                        ProtectSettings.putBoolean(this.context, "BatteryLevelFromBoot", true);
                        ProtectSettings.handleBoot(this.context);
                        ProtectSettings.putBoolean(this.context, "InvalidBatteryDialogOneShown", false);
                        this.context.startServiceAsUser(new Intent(this.context, DetectBatteryService.class), UserHandle.CURRENT);
                    }
                } else {
                    Log.i(TAG, "This APK is supported upon in Android 5.1,so return");
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                Log.i(TAG, "[BatteryProtectApp] receive ACTION_PACKAGE_REPLACED");
                // The data string is the package URI of the replaced package. The check matches
                // only this app's own update, and any other package skips straight to the final
                // log.
                if (intent.getDataString().contains("com.ralneza.batteryprotect")) {
                    if (isSdkSupported()) {
                        Intent serviceIntent;
                        if (ProjectConfigLoader.isWearDevice(this.context)) {
                            // Stopping before starting makes the service go through a full destroy
                            // and a fresh create, instead of just getting another start command on
                            // the running instance.
                            this.context.stopServiceAsUser(new Intent(this.context, WearDetectBatteryService.class), UserHandle.CURRENT);
                            serviceIntent = new Intent(this.context, WearDetectBatteryService.class);
                        } else if (ProjectConfigLoader.isUiStyleV2Device(this.context)) {
                            this.context.stopServiceAsUser(new Intent(this.context, DetectBatteryServiceV2.class), UserHandle.CURRENT);
                            serviceIntent = new Intent(this.context, DetectBatteryServiceV2.class);
                        } else {
                            this.context.stopServiceAsUser(new Intent(this.context, DetectBatteryService.class), UserHandle.CURRENT);
                            serviceIntent = new Intent(this.context, DetectBatteryService.class);
                        }
                        // One start call is shared by all three device branches, and it uses the
                        // intent chosen above.
                        this.context.startServiceAsUser(serviceIntent, UserHandle.CURRENT);
                    } else {
                        Log.i(TAG, "This APK is supported upon in Android 5.1,so return");
                        // This early return also skips the final log line.
                        return;
                    }
                }
                // This runs both for this app's replacement and for any other replaced package.
                Log.i(TAG, "[BatteryProtectApp] receive ACTION_PACKAGE_REPLACED apk=" + intent.getDataString());
            }
        } else {
            Log.e(TAG, "user is not system");
        }
    }
}
