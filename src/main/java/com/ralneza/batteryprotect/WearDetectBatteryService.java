/*
 * Runs as a long-lived started service that turns battery broadcasts into battery-protection
 * screens: each ACTION_BATTERY_CHANGED reading is converted to degrees, mapped to a persisted
 * BatteryHealth state by resolveModeFromTemp, pruned by filterModeByConfig, and then dispatched to
 * a protection activity, or to a JW3Utils dialog when the product name is "JW3". Flags stored
 * through ProtectSettings (WaitNormalMode, UserKnowAlarm, NowInCoolDownMode, MaxTempMustShutDown,
 * InTestTime and others) carry state between broadcasts, the call-state listeners, the foreground
 * listener and the launched activities. Call-state listeners turn airplane mode on when a call
 * ends during cool-down, and the shutdown broadcast turns it back off. The foreground listener
 * blocks or restores the status bar and broadcasts a screen state. onCreate must run first,
 * because every path reads the static appContext that it sets.
 */
package com.ralneza.batteryprotect;

import android.Manifest;
import android.app.Service;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralneza.batteryprotect.aplifecycle.ForegroundTracker;
import com.ralneza.batteryprotect.aplifecycle.ForegroundTracker.ForegroundListener;
import com.ralneza.batteryprotect.utils.BatteryProtectUtils;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectMode.AirplaneModeSource;
import com.ralneza.batteryprotect.utils.ProtectMode.BatteryHealth;
import com.ralneza.batteryprotect.utils.ProtectMode.ProtectEvent;
import com.ralneza.batteryprotect.utils.ProtectSettings;
import com.ralneza.batteryprotect.wear.WearNotifier;
import com.ralneza.batteryprotect.wear.jw3.JW3Utils;

/**
 * Started-only service whose shared state sits in static fields and persisted settings, so the
 * handlers read the same values across instances and across restarts.
 */
public class WearDetectBatteryService extends Service {
    private static String LOG_TAG = "[BatteryProtectApp]";
    /**
     * While true, every JW3 dialog path in the receiver is skipped; this file only reads it, so
     * something else must set and clear it.
     */
    public static boolean jw3Busy = false;
    /**
     * Wall-clock time in milliseconds of the last battery-changed broadcast that passed the
     * throttle; it is static, so the throttle also spans service instances.
     */
    private static long lastBatteryEventTime = 0L;
    private static Long savedTimestamp = 0l;

    /**
     * Set to the service itself in onCreate and null before that; every handler and helper call in
     * this file depends on it.
     */
    private static Context appContext = null;

    /**
     * Public and static; this file fills it only when a protect event is first handled outside an
     * emergency, and otherwise passes on whatever value it already holds.
     */
    public static StatusBarManager statusBarManager;

    /**
     * Rebuilt on every onStartCommand and used only to register batteryReceiver.
     */
    private IntentFilter intentFilter;

    /**
     * Per-subscription listeners used on multi-SIM devices; they are kept in fields so onDestroy
     * can stop them.
     */
    private PhoneStateListener simOneListener;
    private PhoneStateListener simTwoListener;

    /**
     * Single receiver for all registered actions; it branches on the action string, and the
     * battery branch does nearly all of the protection work.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                long now = System.currentTimeMillis();
                // Throttles battery broadcasts before any other check, including level detection:
                // with an interval of 5000 and a last event at 10000, a broadcast at 13000 is
                // dropped (3000 < 5000), while one at 15000 is processed and becomes the new
                // reference time.
                if ((now - lastBatteryEventTime) < ProjectConfigLoader.batteryChangeIntentMinInterval) {
                    return;
                }
                lastBatteryEventTime = now;
                ProtectEvent shouldShow;
                // Once the protection-disabled action has set InTestTime, every later battery
                // broadcast stops here; nothing in this file clears the flag.
                if (ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "InTestTime")) {
                    return;
                }
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so a raw 452 becomes 45.2; a
                // missing extra gives 0.0.
                int battTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                double batteryTemperature = battTemp / 10.0;
                
                // In this mode no health state is resolved or stored and level detection never
                // runs; the max-temperature UI fires on every processed broadcast at or above the
                // threshold.
                if (ProjectConfigLoader.onlyMaxtempModeSupported) { //For some project only have high temp mode
                    if (batteryTemperature >= ProjectConfigLoader.maxtempModeThreshold) {
                        if (ProjectConfigLoader.productName.equals("JW3")) {
                            JW3Utils.showDialog(appContext, ProtectEvent.ENTER_MAX_TEMP_MODE);
                            JW3Utils.reportShutdownReason(batteryTemperature);
                        } else {
                            Intent launchIntent = new Intent();
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            launchIntent.setClassName("com.ralneza.batteryprotect",
                                    "com.ralneza.batteryprotect.activity.BatteryMaxTempActivity");
                            launchIntent.putExtra("temperature", batteryTemperature);
                            appContext.startActivityAsUser(launchIntent, UserHandle.CURRENT);
                        }
                    }

                    return;
                }
                //Max temperature was already reached
                if (ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "MaxTempMustShutDown")) {
                    // While either emergency property is true, the max-temperature UI is not
                    // shown, and the broadcast is still consumed.
                    boolean inEmergencyProgress = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
                    boolean inEmergencyCall = SystemProperties.getBoolean("gsm.emergency.call", false);
                    if (inEmergencyProgress || inEmergencyCall) {
                        return;
                    }
                    if (ProjectConfigLoader.productName.equals("JW3")) {
                        // The JW3 dialog and shutdown-reason report are both skipped while jw3Busy
                        // is set, so this broadcast then has no effect.
                        if (jw3Busy == false) {
                            ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", true);
                            JW3Utils.showDialog(appContext, ProtectEvent.ENTER_MAX_TEMP_MODE);
                            JW3Utils.reportShutdownReason(batteryTemperature);
                        }
                    } else {
                        //Not JW3 platform
                        ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", true);
                        Intent launchIntent = new Intent();
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        launchIntent.setClassName("com.ralneza.batteryprotect",
                                "com.ralneza.batteryprotect.activity.BatteryMaxTempActivity");
                        launchIntent.putExtra("temperature", batteryTemperature);
                        startActivityAsUser(launchIntent, UserHandle.CURRENT);
                    }
                    //Has handled, so needn't go next step
                    return;
                }
                // Resolution persists a BatteryHealth value, and the filter may overwrite it when
                // the project config disables the resulting mode, so the stored state matches the
                // event that is actually acted on.
                shouldShow = filterModeByConfig(resolveModeFromTemp(batteryTemperature));
                // On non-wear builds, every resolved event, including NOT_PROCESS, is handed to
                // handleBatteryStatus together with the raw intent before any UI dispatch.
                if(ProjectConfigLoader.isWear == false) {
                    BatteryProtectUtils.handleBatteryStatus(appContext, shouldShow, intent);
                }
                if (shouldShow != ProtectEvent.NOT_PROCESS) {
                    boolean inEmergencyProgress = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
                    boolean inEmergencyCall = SystemProperties.getBoolean("gsm.emergency.call", false);
                    // The existing battery notification is cancelled for any real event, even
                    // during an emergency, where no screen follows.
                    BatteryProtectUtils.cancelBatteryNotification(appContext);
                    if (!inEmergencyProgress && !inEmergencyCall) {
                        // Dismiss system dialogs before showing the protect screen
                        BatteryProtectUtils.dismissSystemDialogs();
                        
                        // Open protection activities are asked to finish before a new screen is
                        // launched, except while the uninstalled-battery message is pending after
                        // cool-down.
                        if(ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "ShowBatteryUnInstallMsgInCoolDown") == false) {
                            BatteryProtectUtils.sendActivityFinishBroadcast(appContext);
                        }
                        // Fetched lazily from the receiver's context the first time a protect
                        // event is handled outside an emergency.
                        if (statusBarManager == null) {
                            statusBarManager = (StatusBarManager) context
                                    .getSystemService(Context.STATUS_BAR_SERVICE);
                        }
    
                        // One launch intent is shared by all branches below; each branch sets only
                        // its own target activity and extras.
                        Intent launchIntent = new Intent();
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
                        // The backlight alarm sets no WaitNormalMode, is never shown on JW3, and
                        // stops appearing once UserKnowBLAdjustAlarm is true.
                        if(shouldShow == ProtectEvent.ENTER_BL_ADJUST_MODE) {
                            if(!ProjectConfigLoader.productName.equals("JW3")) {
                                if(ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "UserKnowBLAdjustAlarm") == false) {
                                    launchIntent.setClassName("com.ralneza.batteryprotect",
                                            "com.ralneza.batteryprotect.activity.BatteryBLAlarmActivity");
                                    startActivityAsUser(launchIntent, UserHandle.CURRENT);
                                }
                            }
                        } else if (shouldShow == ProtectEvent.ENTER_ALARM_MODE) {
                            // The alarm screen appears only until UserKnowAlarm is true; that flag
                            // is cleared again on entering normal mode and on leaving the
                            // install-error state.
                            if (ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "UserKnowAlarm") == false) {
                                if(ProjectConfigLoader.productName.equals("JW3")) {
                                    if(jw3Busy == false) {
                                        ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", true);
                                        JW3Utils.showDialog(appContext, ProtectEvent.ENTER_ALARM_MODE);
                                    }
                                } else {
                                    // Setting WaitNormalMode makes resolveModeFromTemp later map a
                                    // cooled-down reading to NORMAL, which yields a single
                                    // ENTER_NORMAL_MODE event.
                                    ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", true);
                                    launchIntent.setClassName("com.ralneza.batteryprotect",
                                            "com.ralneza.batteryprotect.activity.BatteryAlarmActivity");
                                    if(ProjectConfigLoader.isWear) {
                                        // On wear builds, the activity receives all the battery
                                        // extras of the triggering broadcast.
                                        launchIntent.putExtras(intent.getExtras());
                                    }
                                    startActivityAsUser(launchIntent, UserHandle.CURRENT);
                                }
                            }
                        } else if (shouldShow == ProtectEvent.ENTER_COOLDOWN_MODE) {
                            if(ProjectConfigLoader.productName.equals("JW3")) {
                            } else {
                                ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", true);
        
                                // Running apps outside shutdownApWhiteList are killed before the
                                // cool-down screen is launched.
                                BatteryProtectUtils.killRunningApps(appContext, ProjectConfigLoader.shutdownApWhiteList);
                                
                                // Dismiss the backlight adjust alarm before enter the cooldown mode
                                if (WearNotifier.isShowing(appContext)) {
                                    WearNotifier.dismiss(appContext);
                                    BatteryProtectUtils.setBacklightBrightness(appContext, 0); // Reset the backlight brightness
                                }
        
                                launchIntent.setClassName("com.ralneza.batteryprotect",
                                        "com.ralneza.batteryprotect.activity.BatteryCoolDownActivity");
                                // As with the alarm branch, wear builds forward the battery extras
                                // to the cool-down activity.
                                if(ProjectConfigLoader.isWear) {
                                    launchIntent.putExtras(intent.getExtras());
                                }
                                startActivityAsUser(launchIntent, UserHandle.CURRENT);
                            }
                        } else if (shouldShow == ProtectEvent.ENTER_NORMAL_MODE) {
                            // Both flags are cleared, so the next reading in the normal band
                            // resolves to GOOD, which keeps this screen to once per episode, and
                            // so a later alarm is shown again.
                            if(ProjectConfigLoader.productName.equals("JW3")) {
                                if (jw3Busy == false) {
                                    ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", false);
                                    ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "UserKnowAlarm", false);
                                    JW3Utils.showDialog(appContext, ProtectEvent.ENTER_NORMAL_MODE);
                                }
                            } else {
                                // Same flag reset as the JW3 path, done before the normal screen
                                // is launched.
                                ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", false);
                                ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "UserKnowAlarm", false);
                                launchIntent.setClassName("com.ralneza.batteryprotect",
                                        "com.ralneza.batteryprotect.activity.BatteryNormalActivity");
                                if(ProjectConfigLoader.isWear) {
                                    // On wear, the notifier is switched to its normal state along
                                    // with the activity launch.
                                    WearNotifier.updateNormal(appContext);
                                    launchIntent.putExtras(intent.getExtras());
                                }
                                startActivityAsUser(launchIntent, UserHandle.CURRENT);
                            }
                        } else if (shouldShow == ProtectEvent.ENTER_MAX_TEMP_MODE) {
                            if(ProjectConfigLoader.productName.equals("JW3")) {
                                if (jw3Busy == false) {
                                    ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", true);
                                    JW3Utils.showDialog(appContext, ProtectEvent.ENTER_MAX_TEMP_MODE);
                                }
                            } else {
                                ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", true);
                                launchIntent.setClassName("com.ralneza.batteryprotect",
                                        "com.ralneza.batteryprotect.activity.BatteryMaxTempActivity");
                                // The max-temperature activity gets the converted temperature in
                                // degrees, not the raw tenths.
                                launchIntent.putExtra("temperature", batteryTemperature);
        
                                if(ProjectConfigLoader.isWear) {
                                    launchIntent.putExtras(intent.getExtras());
                                }
                                startActivityAsUser(launchIntent, UserHandle.CURRENT);
                            }
                        } else if (shouldShow == ProtectEvent.ENTER_LOW_TEMP_MODE) {
                            // Low-temperature screens use the same UserKnowAlarm acknowledgement
                            // as the alarm screen, so acknowledging one suppresses the other until
                            // the flag is cleared.
                            if (ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "UserKnowAlarm") == false) {
                                if(ProjectConfigLoader.productName.equals("JW3")) {
                                    if(jw3Busy == false) {
                                        ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", true);
                                        JW3Utils.showDialog(appContext, ProtectEvent.ENTER_LOW_TEMP_MODE);
                                    }
                                } else {
                                    ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "WaitNormalMode", true);
                                    launchIntent.setClassName("com.ralneza.batteryprotect",
                                            "com.ralneza.batteryprotect.activity.BatteryLowTempActivity");
                                    if(ProjectConfigLoader.isWear) {
                                        launchIntent.putExtras(intent.getExtras());
                                    }
                                    startActivityAsUser(launchIntent, UserHandle.CURRENT);
                                }
                            }
                        } else if (shouldShow == ProtectEvent.ENTER_INSTALL_ERROR_MODE) {
                            // Not shown on JW3; on other products it appears until
                            // BatteryInstallError is true, and resolveModeFromTemp resets that
                            // flag when the reading leaves the warning value.
                            if(!ProjectConfigLoader.productName.equals("JW3")) {
                                if(ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "BatteryInstallError") == false) {
                                    launchIntent.setClassName("com.ralneza.batteryprotect",
                                            "com.ralneza.batteryprotect.activity.BatteryInstallErrorActivity");
                                    if(ProjectConfigLoader.isWear) {
                                        launchIntent.putExtras(intent.getExtras());
                                    }
                                    startActivityAsUser(launchIntent, UserHandle.CURRENT);
                                }
                            }
                        }
                    }
                }
                // Runs after temperature handling for each broadcast that got this far; the
                // earlier returns (test time, max-temp-only mode, pending shutdown) skip it.
                if (ProjectConfigLoader.batteryLevelDetectEnabled) {
                    //Handle the battery level detect
                    int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int current_status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                            BatteryManager.BATTERY_STATUS_UNKNOWN);
                    // Level stored by the previous processed broadcast, used to detect the
                    // crossing to 100.
                    int savedLevel = ProtectSettings.getInt(
                            WearDetectBatteryService.appContext, "CurrentBatteryLevel");
                    //If phone reboot, just reset the boot_from flag and needn't trigger the level change
                    if (ProtectSettings.getBoolean(WearDetectBatteryService.appContext,
                            "BatteryLevelFromBoot")) {
                        ProtectSettings.putBoolean(WearDetectBatteryService.appContext,
                                "BatteryLevelFromBoot", false);
                    } else {
                        // Fires on the crossing only: with a saved 99 and a current 100 while
                        // charging, the screen launches; the next broadcast has saved 100 and does
                        // not. Dropping below 100 and recharging shows it again.
                        if ((current_status == BatteryManager.BATTERY_STATUS_CHARGING
                                || current_status == BatteryManager.BATTERY_STATUS_FULL)
                                && currentLevel >= 100 && savedLevel < 100) {
                            Intent launchIntent = new Intent();
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            launchIntent.setClassName("com.ralneza.batteryprotect",
                                    "com.ralneza.batteryprotect.batterylevel.BatteryLevelActivity");
                            startActivityAsUser(launchIntent, UserHandle.CURRENT);
                        }
                    }
                    // Stored on every processed broadcast, including the boot one, so the next
                    // comparison uses this reading.
                    ProtectSettings.putInt(WearDetectBatteryService.appContext, "CurrentBatteryLevel", currentLevel);
                    return;
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Screen-on handling is off for JW3 and only acts on wear builds.
                if(ProjectConfigLoader.productName.equals("JW3")) {
                    return;
                }
                if (ProjectConfigLoader.isWear == true) {
                    boolean WaitNormalMode = ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "WaitNormalMode");
                    // Both flags must hold, meaning a cool-down episode is still waiting for
                    // normal mode.
                    if (ProtectSettings.getBoolean(WearDetectBatteryService.appContext,
                            "NowInCoolDownMode") && WaitNormalMode) {
                        boolean inEmergencyProgress = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
                        boolean inEmergencyCall = SystemProperties.getBoolean("gsm.emergency.call", false);
                        if (inEmergencyProgress || inEmergencyCall) {
                            return;
                        }
                        // A null foreground process launches nothing, and so does this package
                        // being in front, since its own screen is presumably already showing;
                        // otherwise the cool-down screen is brought back.
                        String foreGroundProcessName = BatteryProtectUtils
                                .getForegroundProcessName(appContext);
                        if (foreGroundProcessName != null) {
                            if (foreGroundProcessName.equals("com.ralneza.batteryprotect")) {
                                return;
                            } else {
                                Intent launchIntent = new Intent();
                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                launchIntent.setClassName("com.ralneza.batteryprotect",
                                        "com.ralneza.batteryprotect.activity.BatteryCoolDownActivity");
                                startActivityAsUser(launchIntent, UserHandle.CURRENT);
                            }
                        }
                    }
                }
            } else if (action.equals("com.fihtdc.action.BatteryProtect_CoolDown_Mode")) {

                // Relays the incoming cool-down action as a second broadcast to the current user,
                // carrying the same ON/OFF value.
                Intent CoolDownModeState = new Intent(
                        "com.fihtdc.action.Phone_BatteryProtect_CoolDownMode");
                String CoolDownMode = intent.getExtras().getString("CoolDown_Mode");

                boolean InCoolDownMode = false;

                // Only "ON" and "OFF" change the system property. Any other value, say "X", leaves
                // the outgoing intent without an extra and the property unchanged, but it still
                // stores NowInCoolDownMode as false and sends the broadcast.
                if (CoolDownMode.equals("ON")) {
                    CoolDownModeState.putExtra("CoolDown_Mode", "ON");
                    InCoolDownMode = true;
                    SystemProperties.set("persist.sys.incooldown", "true");
                } else if (CoolDownMode.equals("OFF")) {
                    CoolDownModeState.putExtra("CoolDown_Mode", "OFF");
                    InCoolDownMode = false;
                    SystemProperties.set("persist.sys.incooldown", "false");
                }
                // This flag drives the call listeners, the screen-on handler and the background
                // callback.
                ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "NowInCoolDownMode", InCoolDownMode);
                sendBroadcastAsUser(CoolDownModeState, UserHandle.CURRENT);
            } else if(action.equals("android.intent.action.protectionmechanisms.disabled")) {
                // Permanently mutes battery handling (see the check in the battery branch); this
                // file never resets it.
                ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "InTestTime", true);
            } else if(action.equals(Intent.ACTION_SHUTDOWN)) {
                // On shutdown, airplane mode is switched off only when the stored source says the
                // call listeners turned it on, so a user's own airplane mode setting is left
                // alone.
                BatteryProtectUtils.cancelBatteryNotification(appContext);
                if (ProtectSettings.getAirplaneModeSource(WearDetectBatteryService.appContext) == AirplaneModeSource.SET_ON_BY_BATTERY_AP) {
                    BatteryProtectUtils.setAirplaneMode(appContext, false);
                }
            }
        }
    };

    /**
     * Call-state listener for the default subscription, used on single-SIM devices.
     */
    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    // When a call ends during cool-down, the source is recorded as this app before
                    // airplane mode is turned on, so the shutdown handler knows to undo it; every
                    // other call state is ignored.
                    if (ProtectSettings.getBoolean(WearDetectBatteryService.appContext,
                            "NowInCoolDownMode")) {
                        ProtectSettings.putInt(WearDetectBatteryService.appContext,
                                "AirPlaneModestatus",
                                ProtectSettings
                                        .encodeAirplaneModeSource(AirplaneModeSource.SET_ON_BY_BATTERY_AP));
                        BatteryProtectUtils.setAirplaneMode(appContext, true);
                    }
                }
                    break;
            }
        }
    };

    /**
     * Builds the same idle-call behaviour as phoneListener, bound to one subscription id, for the
     * multi-SIM path.
     */
    private PhoneStateListener createPhoneStateListener(int subId) {
        return new PhoneStateListener(subId) {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE: {
                        if (ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "NowInCoolDownMode")) {
                            ProtectSettings.putInt(WearDetectBatteryService.appContext, "AirPlaneModestatus",
                                    ProtectSettings.encodeAirplaneModeSource(AirplaneModeSource.SET_ON_BY_BATTERY_AP));
                            BatteryProtectUtils.setAirplaneMode(appContext, true);
                        }
                    } break;
                }
            }
        };
    }

    /**
     * Reacts to ForegroundTracker transitions by blocking or restoring the status bar and
     * broadcasting the screen state.
     */
    ForegroundListener appLifeCycleListener = new ForegroundListener() {
        @Override
        public void onEnterForeground() {
            Log.i(LOG_TAG, "WearDetectBatteryService:APLifeCycleListener [onBecameForeground]");
            // Entering the foreground always disables the status bar and broadcasts "ON".
            BatteryProtectUtils.setStatusBarEnabled(appContext, statusBarManager, false);
            Intent screenStateIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
            screenStateIntent.putExtra("Screen_ONOFF", "ON");
            sendBroadcastAsUser(screenStateIntent, UserHandle.CURRENT);
        }

        @Override
        public void onEnterBackground() {
            boolean inCoolDownMode = ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "NowInCoolDownMode");
            
            Log.i(LOG_TAG, "WearDetectBatteryService:APLifeCycleListener [onBecameBackground]");
            
            // During cool-down, going to the background keeps the status bar disabled and sends no
            // "OFF" broadcast, so the block stays in place until cool-down ends.
            if(inCoolDownMode) {
                Log.i(LOG_TAG, "WearDetectBatteryService:APLifeCycleListener [onBecameBackground],phone still in cool down,so still block Home and statusbar");
            } else {
                BatteryProtectUtils.setStatusBarEnabled(appContext, statusBarManager, true);
                Intent screenStateIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
                screenStateIntent.putExtra("Screen_ONOFF", "OFF");
                sendBroadcastAsUser(screenStateIntent, UserHandle.CURRENT);
            }
        }
    };
    
    /**
     * Reads WaitNormalMode and the stored BatteryHealth, updates the health for the temperature
     * band, persists it, and maps it to an event. The bands assume ascending thresholds: readings
     * in [alarm, cooldown) give ALARM unless already COOLDOWN, [cooldown, max) gives COOLDOWN, max
     * and above gives MAX_TEMP, and below low gives INSTALL_ERROR or LOW_TEMP. The rest is the
     * normal band.
     */
    private ProtectEvent resolveModeFromTemp(double batteryTemperature) {
        ProtectEvent shouldShow;
        boolean WaitNormalMode = ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "WaitNormalMode");
        BatteryHealth mBatteryHealth = ProtectSettings.getBatteryHealth(WearDetectBatteryService.appContext);
        // An INSTALL_ERROR state is left on any reading not exactly equal to warningModeThreshold,
        // which is a plain double comparison against battTemp / 10.0. Leaving it clears the
        // related flags and closes any open protection activity outside emergencies.
        if(mBatteryHealth == BatteryHealth.INSTALL_ERROR && ProjectConfigLoader.warningModeThreshold != batteryTemperature) {
            //Leave InstallError status
            mBatteryHealth = BatteryHealth.GOOD;
            ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "BatteryInstallError", false);
            ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "ShowBatteryUnInstallMsgInCoolDown", false);
            ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "UserKnowAlarm", false);
            BatteryProtectUtils.cancelBatteryNotification(appContext);
            boolean inEmergencyProgress = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
            boolean inEmergencyCall = SystemProperties.getBoolean("gsm.emergency.call", false);
            if(!inEmergencyProgress && !inEmergencyCall) {
                //Close the shown protect activity
                BatteryProtectUtils.sendActivityFinishBroadcast(appContext);
            }
        }
        // Use >= for Alarm, CoolDown and Max temp mode. (They are processed in the same way.)
        if (batteryTemperature >= ProjectConfigLoader.alarmModeThreshold
                && batteryTemperature < ProjectConfigLoader.cooldownModeThreshold) {
            if (mBatteryHealth != BatteryHealth.COOLDOWN)   //The cooldown state takes priority over the alarm state
            {
                mBatteryHealth = BatteryHealth.ALARM;
            }
        } else if (batteryTemperature >= ProjectConfigLoader.cooldownModeThreshold
                && batteryTemperature < ProjectConfigLoader.maxtempModeThreshold) {
            mBatteryHealth = BatteryHealth.COOLDOWN;
        } else if (batteryTemperature >= ProjectConfigLoader.maxtempModeThreshold) {
            mBatteryHealth = BatteryHealth.MAX_TEMP;
            ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "MaxTempMustShutDown", true);
        } else if (batteryTemperature < ProjectConfigLoader.lowModeThreshold) {
            // Only a reading exactly equal to the warning value, on non-wear, gives INSTALL_ERROR;
            // on wear, or for any other value below the low threshold, the result is LOW_TEMP.
            if(ProjectConfigLoader.warningModeThreshold == batteryTemperature && !ProjectConfigLoader.isWear) {//wear not care warning mode
                if (mBatteryHealth == BatteryHealth.COOLDOWN) {
                    // Temperature is in uninstalled battery region
                    // Show uninstalled battery message after cool down state
                    ProtectSettings.putBoolean(WearDetectBatteryService.appContext,
                            "ShowBatteryUnInstallMsgInCoolDown", true);
                }
                mBatteryHealth = BatteryHealth.INSTALL_ERROR;
            }
            else{
                mBatteryHealth = BatteryHealth.LOW_TEMP;
            }
        } else { // Normal mode with Alarm -> CoolDown -> NormalMode, or Normal Mode with CoolDown -> NormalMode
            // Normal band with a pending screen: a LOW_TEMP state returns to NORMAL at once, while
            // other states need a reading below normalModeThreshold. For example, with normal 40
            // and alarm 45 and a stored COOLDOWN, a reading of 42 keeps COOLDOWN and re-emits the
            // cool-down event, while 39 gives NORMAL.
            if (WaitNormalMode) {
                if (mBatteryHealth == BatteryHealth.LOW_TEMP) {
                    mBatteryHealth = BatteryHealth.NORMAL;
                } else if (batteryTemperature < ProjectConfigLoader.normalModeThreshold) {
                    mBatteryHealth = BatteryHealth.NORMAL;
    
                    // Re-init flag if Cold -> Normal
                    ProtectSettings.putBoolean(WearDetectBatteryService.appContext,
                            "ShowBatteryUnInstallMsgInCoolDown", false);
                }
            } else {
                // With no pending screen, any stored state becomes GOOD in this band.
                mBatteryHealth = BatteryHealth.GOOD;
            }
            // The backlight alarm is considered only in the normal band and only from GOOD, when
            // the reading is in [adjustBacklightThreshold, alarm), the helper reports its
            // condition met, and the user has not acknowledged it. The acknowledgement resets at
            // or below the exit threshold, which gives hysteresis.
            if(ProjectConfigLoader.adjustBacklightEnabled) {
                boolean userKnowAlarm = ProtectSettings.getBoolean(WearDetectBatteryService.appContext, "UserKnowBLAdjustAlarm");
                if (batteryTemperature >= ProjectConfigLoader.adjustBacklightThreshold && batteryTemperature < ProjectConfigLoader.alarmModeThreshold) {
                    if (mBatteryHealth == BatteryHealth.GOOD) {
                        Log.i(LOG_TAG,"WearDetectBatteryService:[mBatteryHealth = BatteryHealth.GOOD]-now in backlight adjust check mode");
                        boolean conditionMeeted = BatteryProtectUtils.shouldTriggerBacklightAlarm(appContext);
                        if(!userKnowAlarm && conditionMeeted) {
                           mBatteryHealth = BatteryHealth.BL_ADJUST;
                        }
                    }
                } else if (batteryTemperature <= ProjectConfigLoader.adjustBacklightExitThreshold) {
                    if (userKnowAlarm) {
                        ProtectSettings.putBoolean(WearDetectBatteryService.appContext, "UserKnowBLAdjustAlarm", false);
                    }
                }
            }
        }
    
        // Persisted before mapping, so the next call starts from this state even when no event
        // results.
        ProtectSettings.putInt(WearDetectBatteryService.appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(mBatteryHealth));
    
        // NORMAL produces an event only while WaitNormalMode is set; GOOD and any unmatched state
        // give NOT_PROCESS.
        if (mBatteryHealth == BatteryHealth.BL_ADJUST) {
            shouldShow = ProtectEvent.ENTER_BL_ADJUST_MODE;
        } else if (mBatteryHealth == BatteryHealth.ALARM) {
            shouldShow = ProtectEvent.ENTER_ALARM_MODE;
        } else if (mBatteryHealth == BatteryHealth.COOLDOWN) {
            shouldShow = ProtectEvent.ENTER_COOLDOWN_MODE;
        } else if ((mBatteryHealth == BatteryHealth.NORMAL) && WaitNormalMode) {
            shouldShow = ProtectEvent.ENTER_NORMAL_MODE;
        } else if (mBatteryHealth == BatteryHealth.MAX_TEMP){
            shouldShow = ProtectEvent.ENTER_MAX_TEMP_MODE;
        } else if(mBatteryHealth == BatteryHealth.LOW_TEMP) {
            shouldShow = ProtectEvent.ENTER_LOW_TEMP_MODE;
        } else if (mBatteryHealth == BatteryHealth.INSTALL_ERROR) {
            shouldShow = ProtectEvent.ENTER_INSTALL_ERROR_MODE;
        } else {
            shouldShow = ProtectEvent.NOT_PROCESS;
        }
        return shouldShow;
    }
    
    /**
     * Applies the project's mode switches. A disabled alarm, max-temp or low-temp mode stores GOOD
     * and yields NOT_PROCESS. A disabled cool-down falls back to ALARM when alarm mode is enabled,
     * so with cool-down off and alarm on, a cool-down reading shows the alarm screen; otherwise it
     * stores GOOD. Every other event passes through unchanged.
     */
    private ProtectEvent filterModeByConfig(ProtectEvent shouldShow) {
        if ((shouldShow == ProtectEvent.ENTER_ALARM_MODE && !ProjectConfigLoader.alarmModeEnabled)
                || (shouldShow == ProtectEvent.ENTER_MAX_TEMP_MODE && !ProjectConfigLoader.maxtempModeEnabled)
                || (shouldShow == ProtectEvent.ENTER_LOW_TEMP_MODE && !ProjectConfigLoader.lowModeEnabled)) {
            ProtectSettings.putInt(WearDetectBatteryService.appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(BatteryHealth.GOOD));
            return ProtectEvent.NOT_PROCESS;
        }
        if (shouldShow == ProtectEvent.ENTER_COOLDOWN_MODE && !ProjectConfigLoader.cooldownModeEnabled) {
            if (ProjectConfigLoader.alarmModeEnabled) {
                ProtectSettings.putInt(WearDetectBatteryService.appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(BatteryHealth.ALARM));
                return ProtectEvent.ENTER_ALARM_MODE;
            }
            ProtectSettings.putInt(WearDetectBatteryService.appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(BatteryHealth.GOOD));
            return ProtectEvent.NOT_PROCESS;
        }
        return shouldShow;
    }

    /**
     * Logs the persisted protection flags in one line at info level. The booleans and the level
     * are read straight from the SharedPreferences file, so keys never written show their defaults
     * (false, -1).
     */
    public static void logBatteryStatus(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences("battery_protect_status_file", Context.MODE_PRIVATE);
        boolean mUserKnowAlarm      = mSharedPref.getBoolean("UserKnowAlarm", false);
        boolean UserKnowBLAdjustAlarm   = mSharedPref.getBoolean("UserKnowBLAdjustAlarm", false);
        boolean WaitNormalMode          = mSharedPref.getBoolean("WaitNormalMode", false);
        boolean mNowInCoolDownMode      = mSharedPref.getBoolean("NowInCoolDownMode", false);
        boolean InTestTime              = mSharedPref.getBoolean("InTestTime", false);
        boolean MaxTempMustShutDown     = mSharedPref.getBoolean("MaxTempMustShutDown", false);
        boolean mUserKnowBatteryUnInstall       = mSharedPref.getBoolean("BatteryInstallError", false);
        boolean mShowBatteryUnInstallMsgInCoolDown = mSharedPref.getBoolean("ShowBatteryUnInstallMsgInCoolDown", false);
        int CurrentBatteryLevel          = mSharedPref.getInt("CurrentBatteryLevel", -1);
        
        boolean BatteryLevel_FromBoot = mSharedPref.getBoolean("BatteryLevelFromBoot", false);
        boolean bDetectAging      = mSharedPref.getBoolean("BatteryDetectAgingFromBoot", false);
        
        // These two values are read through ProtectSettings' decoders rather than directly from
        // the file.
        AirplaneModeSource mAirPlaneModestatus = ProtectSettings.getAirplaneModeSource(context);
        BatteryHealth mBatteryHealth = ProtectSettings.getBatteryHealth(context);
        
        Log.i(LOG_TAG,
                "BPStatus:  GetAllStatusFromSharedPreferences(): mUserKnowAlarm = " + mUserKnowAlarm
                        + " UserKnowBLAdjustAlarm = " + UserKnowBLAdjustAlarm + " WaitNormalMode = "
                        + WaitNormalMode + " NowInCoolDownMode = " + mNowInCoolDownMode
                        + " InTestTime = " + InTestTime + " MaxTempShotDown = "
                        + MaxTempMustShutDown + " mUserKnowBatteryUnInstall = " + mUserKnowBatteryUnInstall
                        + " mShowBatteryUnInstallMsgInCoolDown = "
                        + mShowBatteryUnInstallMsgInCoolDown + " NowBatteryLevel = "
                        + CurrentBatteryLevel + " mBatteryLevel_FromBoot = " + BatteryLevel_FromBoot + " mAging_FromBoot = " + bDetectAging 
                        + " mAirPlaneModestatus = " + mAirPlaneModestatus + " mBatteryHealth = " + mBatteryHealth);
    }

    /**
     * Used by both onStartCommand and onDestroy to choose between per-subscription listeners and
     * the single default listener.
     */
    private boolean isMultiSim() {
        TelephonyManager tm = (TelephonyManager) WearDetectBatteryService.appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.isMultiSimEnabled();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must happen before any receiver or listener callback, since all of them read appContext.
        appContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TelephonyManager tm;
        PhoneStateListener listener;

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("com.fihtdc.action.BatteryProtect_CoolDown_Mode");
        intentFilter.addAction("com.fihtdc.action.BatteryProtect_AgingDetectUIAlert");
        intentFilter.addAction("android.intent.action.protectionmechanisms.disabled");

        // Only senders that may change secure settings (the system, this app, the shell) reach it:
        // its custom actions turn the protection off or change a persistent property.
        appContext.registerReceiver(batteryReceiver, intentFilter, Manifest.permission.WRITE_SECURE_SETTINGS, null);

        // The receiver was registered without a handler, so its callbacks run on the main thread
        // after this method returns; the config loaded here is therefore in place before the
        // first, sticky, battery broadcast is handled.
        ProjectConfigLoader.getDeviceModel(appContext);
        logBatteryStatus(appContext);
        // Lets the foreground listener start reacting to app-visibility changes.
        ForegroundTracker.getInstance().addListener(appLifeCycleListener);
        // Register PhoneStateListener for all subscriptions
        if (isMultiSim()) {
            // Use the active subscription id of each slot
            int subIdRef0 = BatteryProtectUtils.getActiveSubId(0);
            int subIdRef1 = BatteryProtectUtils.getActiveSubId(1);
            simOneListener = createPhoneStateListener(subIdRef0);
            simTwoListener = createPhoneStateListener(subIdRef1);
    
            tm = (TelephonyManager) WearDetectBatteryService.appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
    
            // The first SIM's listener is registered here, and the second goes through the shared
            // listen call below.
            tm.listen(simOneListener, PhoneStateListener.LISTEN_CALL_STATE);
            listener = simTwoListener;
        } else {
            tm = (TelephonyManager) WearDetectBatteryService.appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Single-SIM devices use the default-subscription listener.
            listener = phoneListener;
        }

        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        // When the service starts with the app in the background, the status bar is restored and
        // "OFF" is broadcast, without the cool-down check that onEnterBackground applies.
        if(ForegroundTracker.getInstance().isBackground())
        {
            BatteryProtectUtils.setStatusBarEnabled(appContext, statusBarManager, true);
            Intent screenStateIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
            screenStateIntent.putExtra("Screen_ONOFF", "OFF");
            sendBroadcastAsUser(screenStateIntent, UserHandle.CURRENT);
        }
        // After a kill the system recreates the service and calls this again with a null intent,
        // which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TelephonyManager tm;
        PhoneStateListener listener;
        BatteryProtectUtils.setStatusBarEnabled(appContext, statusBarManager, true);
        Intent screenStateIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
        screenStateIntent.putExtra("Screen_ONOFF", "OFF");
        sendBroadcastAsUser(screenStateIntent, UserHandle.CURRENT);

        Intent intentcoolMode = new Intent("com.fihtdc.action.Phone_BatteryProtect_CoolDownMode");
        intentcoolMode.putExtra("CoolDown_Mode", "OFF");
        sendBroadcastAsUser(intentcoolMode, UserHandle.CURRENT);

        if (batteryReceiver != null) {
            // unregisterReceiver throws when the receiver is not registered; any exception here is
            // ignored so the remaining cleanup still runs.
            try {
                appContext.unregisterReceiver(batteryReceiver);
            } catch (Exception e) {
            }
        }
        ForegroundTracker.getInstance().removeListener(appLifeCycleListener);

        // The first SIM listener is stopped here and the second through the shared call below; a
        // missing listener ends cleanup early.
        if (isMultiSim()) {
            tm = (TelephonyManager) WearDetectBatteryService.appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (simOneListener != null) {
                tm.listen(simOneListener, PhoneStateListener.LISTEN_NONE);
            }
            if (simTwoListener != null) {
                listener = simTwoListener;
            } else {
                return;
            }
        } else {
            tm = (TelephonyManager) WearDetectBatteryService.appContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (phoneListener != null) {
                listener = phoneListener;
            } else {
                return;
            }
        }
        // LISTEN_NONE stops all call-state callbacks for the chosen listener.
        tm.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

}
