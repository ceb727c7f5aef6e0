/*
 * Runs as a long-lived started service that watches battery broadcasts and turns each battery
 * temperature reading into a protection state, then shows warnings, enters or leaves cool down, or
 * requests a shutdown. onStartCommand registers a permission-gated receiver, a user-switch
 * receiver, call-state listeners and a foreground listener. Each processed battery broadcast goes
 * through a throttle, then pending shutdown flags, then decideBatteryMode and filterBatteryMode,
 * then a dispatch that compares against the last mode stored in BatteryHealthMode. Charging-level
 * and aging checks follow the dispatch. State is shared through ProtectSettings keys and static
 * fields, and appContext set in onCreate must exist before any of it runs.
 */
package com.ralneza.batteryprotect;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralneza.batteryprotect.aplifecycle.ForegroundTracker;
import com.ralneza.batteryprotect.utils.AgingAlarmUtils;
import com.ralneza.batteryprotect.utils.AgingDetect;
import com.ralneza.batteryprotect.utils.AgingUtils;
import com.ralneza.batteryprotect.utils.BatteryProtectUtils;
import com.ralneza.batteryprotect.utils.InvalidBatteryNotifyDialog;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectMode;
import com.ralneza.batteryprotect.utils.ProtectSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Started-only service whose work is all driven by broadcasts, call-state callbacks and delayed
 * handler jobs registered in onStartCommand; onDestroy undoes those registrations.
 */
public class DetectBatteryServiceV2 extends Service {

    /**
     * Set to the service itself in onCreate and read by every receiver, listener and static helper
     * here, so none of them may run before onCreate.
     */
    private static Context appContext;
    /**
     * Built in onStartCommand and kept so userSwitchedReceiver can register the battery receiver
     * again with the same actions when the owner user returns.
     */
    private IntentFilter intentFilter;
    private static String TAG = "[BatteryProtectApp]";

    /**
     * Wall-clock time of the last battery broadcast that passed the throttle; reset to 0 on date,
     * time or zone changes so the next broadcast is always processed.
     */
    private static long lastBatteryChangedTime = 0L;
    /**
     * Wall-clock time of the last aging read, compared against agingReadInterval using the same
     * timestamp as the battery throttle.
     */
    private static long lastAgingCheckTime = 0L;

    /**
     * Full-charge file content seen by the previous hasFullChargeStatusChanged call; starting at
     * "0" means a first read of "0" counts as unchanged and any other first read as changed.
     */
    private static String lastFullChargeStatus = "0";

    /**
     * Each handler carries one kind of delayed job, so removeCallbacksAndMessages(null) on one
     * cancels only that kind; the no-argument constructor binds it to the looper of the thread
     * that loads the class.
     */
    private static Handler highTempChargingHandler = new Handler();
    private static Handler normalChargingHandler = new Handler();
    private static Handler invalidBatteryHandler = new Handler();
    /**
     * Result of the last checkInvalidBattery call; it gates the power connect and disconnect
     * handling and the dialog and notification cleanup in onDestroy.
     */
    private static boolean invalidBattery = false;


    /**
     * Fetched once in onStartCommand and reused by the foreground listener and onDestroy to block
     * or restore the status bar.
     */
    public static StatusBarManager statusBarManager;
    /**
     * Ties status bar blocking to whether an activity of this app is visible: entering the
     * foreground blocks it and broadcasts Screen_ONOFF ON, leaving it restores it and broadcasts
     * OFF.
     */
    ForegroundTracker.ForegroundListener appLifecycleListener = new ForegroundTracker.ForegroundListener() {
        @Override
        public void onEnterForeground() {
            Log.i(TAG, "DetectBatteryServiceV2: APLifeCycleListener [onBecameForeground]");
            BatteryProtectUtils.setStatusBarEnabled(DetectBatteryServiceV2.appContext, DetectBatteryServiceV2.statusBarManager, false);
            Intent screenIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
            screenIntent.putExtra("Screen_ONOFF", "ON");
            DetectBatteryServiceV2.this.sendBroadcastAsUser(screenIntent, UserHandle.CURRENT);
        }

        @Override
        public void onEnterBackground() {
            // Read first so that while cool down is active the status bar stays blocked even after
            // the app's screens close.
            boolean inCoolDown = ProtectSettings.getBoolean(DetectBatteryServiceV2.appContext, "NowInCoolDownMode");
            Log.i(TAG, "DetectBatteryServiceV2: APLifeCycleListener [onBecameBackground]");
            if (inCoolDown) {
                Log.i(TAG, "DetectBatteryServiceV2: APLifeCycleListener [onBecameBackground],phone still in cool down, so still block Home and statusbar");
                return;
            } else {
                BatteryProtectUtils.setStatusBarEnabled(DetectBatteryServiceV2.appContext, DetectBatteryServiceV2.statusBarManager, true);
                Intent screenIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
                screenIntent.putExtra("Screen_ONOFF", "OFF");
                DetectBatteryServiceV2.this.sendBroadcastAsUser(screenIntent, UserHandle.CURRENT);
            }
        }
    };
    /**
     * Event and broadcast handed to handleBatteryStatus by the delayed runnables; each new post
     * overwrites them, so a runnable uses the values current when it runs, not when it was posted.
     */
    private ProtectMode.ProtectEvent pendingMode = null;
    private Intent pendingIntent = null;

    /**
     * Active subscription ids of the two slots, filled in onStartCommand only on multi-SIM
     * devices.
     */
    private int slot0Status = 0;
    private int slot1Status = 0;

    /**
     * Previous call state per listener; -1000 matches no TelephonyManager call state, so the first
     * IDLE callback after registration counts as a change.
     */
    public static int singleSimPrevState = -1000;
    public static int multiSimPrevStateSlot0 = -1000;
    public static int multiSimPrevStateSlot1 = -1000;

    /**
     * Dispatches on the broadcast action; the battery-changed branch carries the protection logic,
     * the others toggle flags, relay cool down, reschedule aging alarms or handle an invalid
     * battery.
     */
    private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays 0.0 for every action except ACTION_BATTERY_CHANGED.
            double mTemprature = 0.0;
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

                // InTestTime is set by the protectionmechanisms.disabled action below; while it is
                // true every battery broadcast is dropped, level and aging checks included, and
                // this class never sets it back to false.
                if (ProtectSettings.getBoolean(DetectBatteryServiceV2.appContext, "InTestTime")) {
                    return;
                }

                // The platform reports temperature in tenths of a degree, so an extra of 385 gives
                // 38.5; a missing extra gives 0.0.
                mTemprature = intent.getIntExtra("temperature", 0) / 10.0;
                Log.i(TAG, "ACTION_BATTERY_CHANGED -> Temprature : " + mTemprature);
                long systemTime = System.currentTimeMillis();
                // Throttle: with an interval of 10000 ms, a broadcast 4000 ms after the last
                // processed one is dropped. Because the time is wall-clock, a clock set backwards
                // makes the difference negative, which is why the time-change branch resets it.
                if (systemTime - lastBatteryChangedTime < ProjectConfigLoader.batteryChangeIntentMinInterval) {
                    Log.i(TAG, "DetectBatteryServiceV2 ACTION_BATTERY_CHANGED return !!");
                    return;
                }
                // Updated only after the check passes, so dropped broadcasts do not push the
                // window forward.
                lastBatteryChangedTime = systemTime;

                // In this configuration only the max-temperature screen exists: no health state is
                // decided or stored, and the level and aging checks below are skipped too.
                if (ProjectConfigLoader.onlyMaxtempModeSupported) {
                    if (mTemprature >= ProjectConfigLoader.maxtempModeThreshold) {
                        Log.i(TAG, "DetectBatteryServiceV2: ONLY_SUPPORT_MAXTEMP_MODE mTemprature =" + mTemprature);
                        Intent maxTempIntent = new Intent();
                        maxTempIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        maxTempIntent.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.v2.BatteryMaxTempActivity");
                        maxTempIntent.putExtra("temperature", mTemprature);
                        DetectBatteryServiceV2.this.startActivityAsUser(maxTempIntent, UserHandle.CURRENT);
                    }
                    return;
                }

                // MaxTempMustShutDown is set by decideBatteryMode at or above the max threshold
                // and cleared only in the MAX_TEMP dispatch below. When that dispatch does not
                // clear it, for example during an emergency call or when BatteryHealthMode already
                // reads MAX_TEMP, each later processed broadcast ends here and shows the
                // max-temperature screen again without re-deciding the state.
                boolean isMaxTempShutDown = ProtectSettings.getBoolean(DetectBatteryServiceV2.appContext, "MaxTempMustShutDown");
                Log.i(TAG, "DetectBatteryServiceV2: MaxTempShutDown : " + isMaxTempShutDown);
                if (isMaxTempShutDown) {
                    // Skip while an emergency call is in progress
                    boolean inEmergencyProgress = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
                    boolean inEmergencyCall = SystemProperties.getBoolean("gsm.emergency.call", false);
                    // During an emergency call nothing is shown and the flag stays set, so the
                    // screen appears on the first processed broadcast after the call.
                    if (!inEmergencyProgress && !inEmergencyCall) {
                        Log.i(TAG, "pop Max temp dialog and shut down");
                        Intent maxTempIntent = new Intent();
                        maxTempIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        maxTempIntent.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.v2.BatteryMaxTempActivity");
                        maxTempIntent.putExtra("temperature", mTemprature);
                        DetectBatteryServiceV2.this.startActivityAsUser(maxTempIntent, UserHandle.CURRENT);
                    }
                    return;
                }
                // LowTempMustShutDown survives only when the LOW_TEMP_SHUTDOWN dispatch below did
                // not run, such as during an emergency call; this branch carries out that deferred
                // shutdown.
                boolean isLowTempShutDown = ProtectSettings.getBoolean(DetectBatteryServiceV2.appContext, "LowTempMustShutDown");
                Log.i(TAG, "DetectBatteryServiceV2: LowTempShutDown : " + isLowTempShutDown);
                if (isLowTempShutDown) {
                    boolean inEmergencyProgress = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
                    boolean inEmergencyCall = SystemProperties.getBoolean("gsm.emergency.call", false);
                    if (!inEmergencyProgress && !inEmergencyCall) {
                        // Cleared before the shutdown request so the request is made once per
                        // setting of the flag.
                        ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "LowTempMustShutDown", false);
                        // Requests an immediate shutdown; KEY_CONFIRM false skips the confirmation
                        // prompt.
                        Intent shutdownIntent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
                        shutdownIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
                        shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DetectBatteryServiceV2.this.startActivityAsUser(shutdownIntent, UserHandle.CURRENT);
                    }
                    return;
                }
                // decideBatteryMode stores the raw health and filterBatteryMode may overwrite it
                // when the matching feature is turned off in the project config.
                ProtectMode.ProtectEvent mode = decideBatteryMode(mTemprature);
                mode = filterBatteryMode(mode);
                if (mode != ProtectMode.ProtectEvent.NOT_PROCESS) {
                    boolean inEmergencyProgress = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
                    boolean inEmergencyCall = SystemProperties.getBoolean("gsm.emergency.call", false);
                    // Airplane status is refreshed for every event other than NOT_PROCESS, even
                    // when an emergency call then blocks all UI.
                    BatteryProtectUtils.updateAirplaneModeStatus(DetectBatteryServiceV2.appContext);
                    // During an emergency call BatteryHealthMode is left unchanged, so the same
                    // transition is detected again and applied on a later broadcast.
                    if (!inEmergencyProgress && !inEmergencyCall) {
                        Intent dialogIntent = new Intent();
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Each branch compares BatteryHealthMode, the last state acted on, with
                        // its target and acts only on a change before storing the new name, so
                        // repeated broadcasts in one state show nothing twice. BL_ADJUST and
                        // INSTALL_ERROR events match no branch here.
                        if (mode == ProtectMode.ProtectEvent.ENTER_ALARM_MODE) {
                            String modeInfo = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
                            if (!modeInfo.equals(ProtectMode.BatteryHealth.ALARM.name())) {
                                Log.i(TAG, "DetectBatteryServiceV2:-User not known ALARM mode, so pop up");
                                BatteryProtectUtils.handleBatteryStatus(DetectBatteryServiceV2.appContext, mode, intent);
                                ProtectSettings.putString(DetectBatteryServiceV2.appContext, "BatteryHealthMode", ProtectMode.BatteryHealth.ALARM.name());
                            }
                        } else if (mode == ProtectMode.ProtectEvent.ENTER_COOLDOWN_MODE) {
                            String modeInfo = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
                            if (!modeInfo.equals(ProtectMode.BatteryHealth.COOLDOWN.name())) {
                                Log.i(TAG, "DetectBatteryServiceV2:-User not known COOLDOWN mode, so pop up");
                                // Cool down is entered before the status is shown: apps are
                                // killed, Wi-Fi and airplane mode are switched, then
                                // handleBatteryStatus runs.
                                DetectBatteryServiceV2.this.setCoolDownMode(true);
                                BatteryProtectUtils.handleBatteryStatus(DetectBatteryServiceV2.appContext, mode, intent);
                                ProtectSettings.putString(DetectBatteryServiceV2.appContext, "BatteryHealthMode", ProtectMode.BatteryHealth.COOLDOWN.name());
                            }
                        } else if (mode == ProtectMode.ProtectEvent.ENTER_NORMAL_MODE) {
                            // BackToNormalCharging is set by the high-temperature charging-full
                            // runnable. While it holds and the full-charge file is unchanged, the
                            // return to normal waits two minutes instead of applying at once.
                            // hasFullChargeStatusChanged is only called when the flag is true, and
                            // that call updates the stored file value.
                            if (ProtectSettings.getBoolean(DetectBatteryServiceV2.appContext, "BackToNormalCharging")
                                    && !hasFullChargeStatusChanged()) {
                                DetectBatteryServiceV2.this.pendingMode = mode;
                                DetectBatteryServiceV2.this.pendingIntent = intent;
                                // Each processed broadcast in this state posts another runnable;
                                // the first one to run removes the rest with
                                // removeCallbacksAndMessages(null).
                                DetectBatteryServiceV2.this.postNormalCharging();
                            } else {
                                // The flag is cleared here, so once the file changes or the flag
                                // is false, the next NORMAL event is applied immediately.
                                ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "BackToNormalCharging", false);
                                String modeInfo = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
                                if (!modeInfo.equals(ProtectMode.BatteryHealth.NORMAL.name())) {
                                    Log.i(TAG, "DetectBatteryServiceV2:-User not known NORMAL mode, so pop up");
                                    DetectBatteryServiceV2.this.setCoolDownMode(false);
                                    BatteryProtectUtils.handleBatteryStatus(DetectBatteryServiceV2.appContext, mode, intent);
                                    ProtectSettings.putString(DetectBatteryServiceV2.appContext, "BatteryHealthMode", ProtectMode.BatteryHealth.NORMAL.name());
                                }
                            }
                        } else if (mode == ProtectMode.ProtectEvent.ENTER_MAX_TEMP_MODE) {
                            // The max-temperature screen is started directly rather than through
                            // handleBatteryStatus, and clearing MaxTempMustShutDown keeps the
                            // early branch above from starting it again on the next broadcast.
                            String modeInfo = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
                            if (!modeInfo.equals(ProtectMode.BatteryHealth.MAX_TEMP.name())) {
                                Log.i(TAG, "DetectBatteryServiceV2:-User not known MAX_TEMP mode, so pop up");
                                ProtectSettings.putString(DetectBatteryServiceV2.appContext, "BatteryHealthMode", ProtectMode.BatteryHealth.MAX_TEMP.name());
                                ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "MaxTempMustShutDown", false);
                                dialogIntent.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.v2.BatteryMaxTempActivity");
                                dialogIntent.putExtra("temperature", mTemprature);
                                DetectBatteryServiceV2.this.startActivityAsUser(dialogIntent, UserHandle.CURRENT);
                            }
                        } else if (mode == ProtectMode.ProtectEvent.ENTER_LOW_TEMP_MODE) {
                            String modeInfo = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
                            if (!modeInfo.equals(ProtectMode.BatteryHealth.LOW_TEMP.name())) {
                                Log.i(TAG, "DetectBatteryServiceV2:-User not known LOW_TEMP mode, so pop up");
                                BatteryProtectUtils.handleBatteryStatus(DetectBatteryServiceV2.appContext, mode, intent);
                                ProtectSettings.putString(DetectBatteryServiceV2.appContext, "BatteryHealthMode", ProtectMode.BatteryHealth.LOW_TEMP.name());
                            }
                        } else if (mode == ProtectMode.ProtectEvent.ENTER_LOW_TEMP_SHUTDOWN_MODE) {
                            // Cleared whenever this dispatch runs, whatever BatteryHealthMode
                            // holds, so the early shutdown branch does not fire again for the same
                            // reading.
                            ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "LowTempMustShutDown", false);
                            String modeInfo = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
                            if (!modeInfo.equals(ProtectMode.BatteryHealth.LOW_TEMP_SHUTDOWN.name())) {
                                Log.i(TAG, "DetectBatteryServiceV2:-User not known LOW_TEMP_SHUTDOWN mode, so pop up");
                                ProtectSettings.putString(DetectBatteryServiceV2.appContext, "BatteryHealthMode", ProtectMode.BatteryHealth.LOW_TEMP_SHUTDOWN.name());
                                Intent shutdownIntent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
                                shutdownIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
                                shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                DetectBatteryServiceV2.this.startActivityAsUser(shutdownIntent, UserHandle.CURRENT);
                            }

                        } else if (mode == ProtectMode.ProtectEvent.ENTER_HIGH_TEMP_CHARGING_MODE_FULL) {
                            // The full-charge file must read the same on two processed broadcasts
                            // before confirmation starts. Trace: the file reads "1" while the
                            // stored value is "0", so it counts as changed and pending jobs are
                            // cancelled; the next broadcast reads "1" again, which is unchanged,
                            // so the two-minute confirmation is posted.
                            if (!hasFullChargeStatusChanged()) {
                                DetectBatteryServiceV2.this.pendingMode = mode;
                                DetectBatteryServiceV2.this.pendingIntent = intent;
                                DetectBatteryServiceV2.this.postHighTempChargingFull();
                            } else {
                                DetectBatteryServiceV2.this.removeHighTempCallbacks();
                            }
                        } else if (mode == ProtectMode.ProtectEvent.ENTER_LOW_TEMP_CHARGING_FULL) {
                            // Unlike the high-temperature case, the low-temperature charging-full
                            // state is applied at once without a delayed confirmation.
                            String modeInfo = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
                            if (!modeInfo.equals(ProtectMode.BatteryHealth.LOW_TEMP_CHARGING_FULL.name())) {
                                Log.i(TAG, "DetectBatteryServiceV2:-User not known LOW_TEMP_CHARGING_FULL mode, so pop up");
                                DetectBatteryServiceV2.this.setCoolDownMode(false);
                                BatteryProtectUtils.handleBatteryStatus(DetectBatteryServiceV2.appContext, mode, intent);
                                ProtectSettings.putString(DetectBatteryServiceV2.appContext, "BatteryHealthMode", ProtectMode.BatteryHealth.LOW_TEMP_CHARGING_FULL.name());
                            }
                        }
                    }
                }
                // Runs for every processed broadcast, even when the mode dispatch did nothing or
                // was blocked by an emergency call.
                if (ProjectConfigLoader.batteryLevelDetectEnabled) {
                    // A missing level gives -1, and a missing status gives 1, the platform's
                    // unknown status, which matches neither charging nor full.
                    int mLevel = intent.getIntExtra("level", -1);
                    int mStatus = intent.getIntExtra("status", 1);
                    int mBatLevel = ProtectSettings.getInt(DetectBatteryServiceV2.appContext, "CurrentBatteryLevel");
                    // When the BatteryLevelFromBoot flag is set, this broadcast only clears it and
                    // records the level, so a stored level from before the boot is never compared.
                    if (ProtectSettings.getBoolean(DetectBatteryServiceV2.appContext, "BatteryLevelFromBoot")) {
                        ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "BatteryLevelFromBoot", false);
                    } else if (mStatus == BatteryManager.BATTERY_STATUS_CHARGING || mStatus == BatteryManager.BATTERY_STATUS_FULL) {
                        // Fires once on reaching full while charging: stored 99 and now 100 shows
                        // the level screen, while stored 100 and now 100 shows nothing.
                        if (mLevel >= 100 && mBatLevel < 100) {
                            Intent levelIntent = new Intent();
                            levelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            levelIntent.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.batterylevel.BatteryLevelActivity");
                            DetectBatteryServiceV2.this.startActivityAsUser(levelIntent, UserHandle.CURRENT);
                        }
                    }

                    // Stored on every pass, charging or not, so the next comparison uses this
                    // broadcast's level.
                    ProtectSettings.putInt(DetectBatteryServiceV2.appContext, "CurrentBatteryLevel", mLevel);
                }

                if (!ProjectConfigLoader.agingDetectEnabled) {
                    return;
                }

                // Second throttle for the file reads; with agingReadInterval at 3600000 ms, aging
                // is read at most once an hour even though battery broadcasts pass more often.
                if (systemTime - lastAgingCheckTime < ProjectConfigLoader.agingReadInterval) {
                    return;
                } else {
                    lastAgingCheckTime = systemTime;
                }


                try {
                    // The timestamp above is already updated, so a missing path is retried only
                    // after another full interval.
                    if (ProjectConfigLoader.agingCcPath == null || ProjectConfigLoader.agingFccPath == null || ProjectConfigLoader.agingDccPath == null) {
                        if (ProjectConfigLoader.agingDetectLogEnabled) {
                            Log.i(TAG, "DetectBatteryServiceV2:-[support Aging Detect],but No virtual file path,so return");
                        }
                        return;
                    }

                    int mCycleCount = BatteryProtectUtils.readIntFromFile(ProjectConfigLoader.agingCcPath);
                    int mFCC = BatteryProtectUtils.readIntFromFile(ProjectConfigLoader.agingFccPath);
                    int mDesignFCC = BatteryProtectUtils.readIntFromFile(ProjectConfigLoader.agingDccPath);
                    // Integer division truncates, so 3999999 becomes 3999, and any raw value below
                    // 1000 becomes 0 and is rejected by the check below.
                    mFCC = mFCC / 1000;
                    mDesignFCC = mDesignFCC / 1000;
                    // A cycle count of 0 is accepted, but both capacities must be positive after
                    // the division.
                    if (mFCC <= 0 || mCycleCount < 0 || mDesignFCC <= 0) {
                        if (ProjectConfigLoader.agingDetectLogEnabled) {
                            Log.i(TAG, "DetectBatteryServiceV2:-[support Aging Detect],but FCC/CycleCnt/DesignFCC error");
                        }
                        return;
                    }

                    if (ProjectConfigLoader.agingDetectLogEnabled) {
                        Log.i(TAG, "DetectBatteryServiceV2:-[support Aging Detect] mDesignFCC = " + mDesignFCC
                                + "mFCC =" + mFCC + "mCycleCount = " + mCycleCount);
                    }
                    // The stored record is updated from the new readings by updateAgingRecord and
                    // written back in encoded form under BatteryAgingStatus.
                    AgingDetect.AgingRecord curAgeMode = AgingUtils.loadAgingRecord(DetectBatteryServiceV2.appContext);
                    AgingDetect.AgingRecord nowAgeMode = AgingAlarmUtils.updateAgingRecord(DetectBatteryServiceV2.appContext, curAgeMode, mDesignFCC, mFCC, mCycleCount);
                    ProtectSettings.putInt(DetectBatteryServiceV2.appContext, "BatteryAgingStatus", AgingUtils.encodeAgingRecord(nowAgeMode));
                    return;
                } catch (Exception e) {
                    if (!ProjectConfigLoader.agingDetectLogEnabled) {
                        return;
                    }
                    Log.i(TAG, "DetectBatteryServiceV2:-[support Aging Detect],but not porting in Framework");
                    return;
                }

            } else if (intent.getAction().equals("com.fihtdc.action.BatteryProtect_CoolDown_Mode")) {
                Intent coolDownIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_CoolDownMode");
                String mCoolDownStatus = intent.getExtras().getString("CoolDown_Mode");

                boolean incoolDown = false;
                // A value other than ON or OFF stores false, leaves the property unchanged and
                // sends the relay broadcast without a CoolDown_Mode extra.
                if (mCoolDownStatus.equals("ON")) {
                    incoolDown = true;
                    coolDownIntent.putExtra("CoolDown_Mode", "ON");
                    SystemProperties.set("persist.sys.incooldown", "true");
                } else if (mCoolDownStatus.equals("OFF")) {
                    incoolDown = false;
                    coolDownIntent.putExtra("CoolDown_Mode", "OFF");
                    SystemProperties.set("persist.sys.incooldown", "false");
                }
                ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "NowInCoolDownMode", incoolDown);
                DetectBatteryServiceV2.this.sendBroadcastAsUser(coolDownIntent, UserHandle.CURRENT);
            } else if (intent.getAction().equals("com.fihtdc.action.BatteryProtect_AgingDetectUIAlert")) {
                // With aging detection off in the config, both the alarm and the alert are
                // cancelled instead of being rescheduled.
                if (!ProjectConfigLoader.agingDetectEnabled) {
                    Log.i(TAG, "DetectBatteryServiceV2: Receive BatteryProtect_AgingDetectUIAlert Intent,but not support aging detect,so cancel alarm");
                    AgingAlarmUtils.cancelAgingAlarm(DetectBatteryServiceV2.appContext);
                    AgingAlarmUtils.cancelAgingAlert(DetectBatteryServiceV2.appContext);
                    return;
                }
                Log.i(TAG, "DetectBatteryServiceV2: Receive BatteryProtect_AgingDetectUIAlert Intent,set alarm again");
                // Refreshes the alert from the stored record and schedules the next alarm, so the
                // alert keeps recurring while aging detection is on.
                AgingDetect.AgingRecord curAgeMode = AgingUtils.loadAgingRecord(DetectBatteryServiceV2.appContext);
                AgingAlarmUtils.refreshAgingAlert(DetectBatteryServiceV2.appContext, curAgeMode);
                AgingAlarmUtils.scheduleAgingAlarm(DetectBatteryServiceV2.appContext, curAgeMode);

            } else if (intent.getAction().equals("android.intent.action.protectionmechanisms.disabled")) {
                // Turns off all battery-changed processing from the next broadcast on; see the
                // check at the top of the battery branch.
                ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "InTestTime", true);

            } else if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                // Only an airplane mode recorded as SET_ON_BY_BATTERY_AP is switched off before
                // shutdown; airplane mode the user set is left alone.
                BatteryProtectUtils.updateAirplaneModeStatus(DetectBatteryServiceV2.appContext);
                Log.i(TAG, "DetectBatteryServiceV2: ACTION_SHUTDOWN");
                ProtectMode.AirplaneModeSource AirPlaneModeStatus = ProtectSettings.getAirplaneModeSource(DetectBatteryServiceV2.appContext);
                if (AirPlaneModeStatus == ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP) {
                    Log.i(TAG, "DetectBatteryServiceV2: SHUTDOWN & Exit AirPlane mode (turn off airplane mode)");
                    BatteryProtectUtils.setAirplaneMode(DetectBatteryServiceV2.appContext, false);
                } else {
                    Log.i(TAG, "DetectBatteryServiceV2: SHUTDOWN & dont care AirPlane mode");
                }

            } else if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)
                    || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                    || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                // Clearing both timestamps lets the next battery broadcast and aging read pass
                // whatever the jump. For example, after a clock set back from 1,000,000 to 400,000
                // ms, the difference would stay negative and block processing until the clock
                // caught up.
                lastBatteryChangedTime = 0L;
                lastAgingCheckTime = 0L;

                if (!ProjectConfigLoader.agingDetectEnabled) {
                    return;
                }
                AgingDetect.AgingRecord curAgeMode = AgingUtils.loadAgingRecord(DetectBatteryServiceV2.appContext);
                // Schedules the aging alarm again from the stored record after the clock change.
                AgingAlarmUtils.scheduleAgingAlarm(DetectBatteryServiceV2.appContext, curAgeMode);
            } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                // While charging an invalid battery, the notification switches to content 2 and
                // the dialog opens after a one-second delay.
                if (DetectBatteryServiceV2.invalidBattery) {
                    DetectBatteryServiceV2.this.notifyInvalidBattery(DetectBatteryServiceV2.appContext, 2);
                    DetectBatteryServiceV2.this.scheduleInvalidBatteryDialog();
                }
            } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                if (DetectBatteryServiceV2.invalidBattery) {
                    DetectBatteryServiceV2.this.notifyInvalidBattery(DetectBatteryServiceV2.appContext, 1);
                    // On unplugging, the notification switches to content 1. The content-1 dialog
                    // opens only the first time ever, tracked by InvalidBatteryDialogOneShown;
                    // after that, any dialog still open is closed instead.
                    if (ProtectSettings.getBoolean(DetectBatteryServiceV2.appContext, "InvalidBatteryDialogOneShown")) {
                        InvalidBatteryNotifyDialog dialog = InvalidBatteryNotifyDialog.getInstance();
                        if (dialog != null) {
                            dialog.finish();
                        }
                    } else {
                        Intent dialogIntent = new Intent(DetectBatteryServiceV2.appContext, InvalidBatteryNotifyDialog.class);
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        dialogIntent.putExtra("notify_content", 1);
                        DetectBatteryServiceV2.this.startActivityAsUser(dialogIntent, UserHandle.CURRENT);
                        ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "InvalidBatteryDialogOneShown", true);
                    }
                }
            }
        }
    };

    /**
     * Keeps battery monitoring tied to the owner user: switching to it registers the battery
     * receiver again, switching away unregisters it.
     */
    private BroadcastReceiver userSwitchedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_SWITCHED)) {
                // Battery monitoring only runs for the owner user
                if (BatteryProtectUtils.isOwnerUser(context)) {
                    Log.i(TAG, "is admin user");
                    if (DetectBatteryServiceV2.this.batteryChangedReceiver == null) {
                        return;
                    }
                    // Exceptions are ignored, so a receiver that is already registered, or not
                    // registered when unregistering, does not stop the switch handling.
                    try {
                        DetectBatteryServiceV2.appContext.registerReceiver(DetectBatteryServiceV2.this.batteryChangedReceiver, DetectBatteryServiceV2.this.intentFilter, Manifest.permission.WRITE_SECURE_SETTINGS, null);
                        Log.i(TAG, "mUserSwitchedReceiver : registerReceiver");
                    } catch (Exception e) {
                    }
                    return;
                }
                Log.i(TAG, "not admin user");
                if (DetectBatteryServiceV2.this.batteryChangedReceiver == null) {
                    return;
                }
                try {
                    DetectBatteryServiceV2.appContext.unregisterReceiver(DetectBatteryServiceV2.this.batteryChangedReceiver);
                    Log.i(TAG, "mUserSwitchedReceiver : unregisterReceiver");
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * When a call on slot 0 ends, meaning the state changes into IDLE, while cool down is active,
     * airplane mode is turned on again and recorded as set by this app so that leaving cool down
     * turns it off.
     */
    private PhoneStateListener phoneStateSub0Listener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.i(TAG, "[mPhoneStateSub0Listener]onCallStateChanged mSMultiSimPrevStateSlot0 : " + DetectBatteryServiceV2.multiSimPrevStateSlot0 + ",now state : " + state);
            if (state == TelephonyManager.CALL_STATE_IDLE && ProtectSettings.getBoolean(DetectBatteryServiceV2.appContext, "NowInCoolDownMode")) {
                if (DetectBatteryServiceV2.multiSimPrevStateSlot0 != state) {
                    ProtectSettings.putInt(DetectBatteryServiceV2.appContext, "AirPlaneModestatus", ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP));
                    BatteryProtectUtils.setAirplaneMode(DetectBatteryServiceV2.appContext, true);
                    Log.i(TAG, "mMSIMPhoneStateListener0 setAirplaneModeOn ");
                }
            }
            // Stored after the check so repeated IDLE callbacks do not switch airplane mode again.
            DetectBatteryServiceV2.multiSimPrevStateSlot0 = state;
        }
    };

    /**
     * Same rule as the slot 0 listener, applied to slot 1 with its own previous state.
     */
    private PhoneStateListener multiSimPhoneStateListener1 = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.i(TAG, "[mMSIMPhoneStateListener1]onCallStateChanged mSMultiSimPrevStateSlot1 : " + DetectBatteryServiceV2.multiSimPrevStateSlot1 + ",now state : " + state);
            if (state == TelephonyManager.CALL_STATE_IDLE && ProtectSettings.getBoolean(DetectBatteryServiceV2.appContext, "NowInCoolDownMode")) {
                if (DetectBatteryServiceV2.multiSimPrevStateSlot1 != state) {
                    ProtectSettings.putInt(DetectBatteryServiceV2.appContext, "AirPlaneModestatus", ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP));
                    BatteryProtectUtils.setAirplaneMode(DetectBatteryServiceV2.appContext, true);
                    Log.i(TAG, "mMSIMPhoneStateListener1 setAirplaneModeOn ");
                }
            }
            DetectBatteryServiceV2.multiSimPrevStateSlot1 = state;

        }
    };

    /**
     * Single-SIM version of the call-end rule; it uses singleSimPrevState and writes no log on the
     * switch.
     */
    private PhoneStateListener singleSimPhoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.i(TAG, "onCallStateChanged mSingleSimPrevState : " + DetectBatteryServiceV2.singleSimPrevState + ",now state : " + state);
            if (state == TelephonyManager.CALL_STATE_IDLE && ProtectSettings.getBoolean(DetectBatteryServiceV2.appContext, "NowInCoolDownMode")) {
                if (DetectBatteryServiceV2.singleSimPrevState != state) {
                    ProtectSettings.putInt(DetectBatteryServiceV2.appContext, "AirPlaneModestatus", ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP));
                    BatteryProtectUtils.setAirplaneMode(DetectBatteryServiceV2.appContext, true);
                }
            }
            DetectBatteryServiceV2.singleSimPrevState = state;
        }
    };


    /**
     * Maps the temperature, the stored health and the last acted-on mode to a health value, stores
     * it under BatteryHealth and returns the event to act on. Checks run from hot to cold, and a
     * reading equal to warningModeThreshold is read as a missing battery instead of a low
     * temperature.
     */
    private ProtectMode.ProtectEvent decideBatteryMode(double mTemprature) {
        // preHealth is 0 when BatteryHealthMode is N/A, its default, or NORMAL, and 1 for any
        // other mode; only 1 can lead to ENTER_NORMAL_MODE.
        int preHealth;
        ProtectMode.BatteryHealth initHealth;
        ProtectMode.BatteryHealth mHealth;
        String status = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
        if (status.equals("N/A")) {
            preHealth = 0;
        } else if (status.equals(ProtectMode.BatteryHealth.NORMAL.name())) {
            preHealth = 0;
        } else {
            preHealth = 1;
        }

        // initHealth keeps the stored value for the cool down checks below, while mHealth is
        // overwritten step by step.
        initHealth = ProtectSettings.getBatteryHealth(appContext);
        mHealth = initHealth;
        // Leaving the install-error state clears both missing-battery flags, dismisses system
        // dialogs and, outside an emergency call, closes this app's activities.
        if (mHealth == ProtectMode.BatteryHealth.INSTALL_ERROR) {
            // A reading other than the configured sentinel temperature means the battery is installed again
            if (ProjectConfigLoader.warningModeThreshold != mTemprature) {
                mHealth = ProtectMode.BatteryHealth.GOOD;
                ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "BatteryInstallError", false);
                ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "ShowBatteryUnInstallMsgInCoolDown", false);
                BatteryProtectUtils.dismissSystemDialogs();

                boolean inEmergencyProgress = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
                boolean inEmergencyCall = SystemProperties.getBoolean("gsm.emergency.call", false);
                if (!inEmergencyProgress && !inEmergencyCall) {
                    BatteryProtectUtils.sendActivityFinishBroadcast(DetectBatteryServiceV2.appContext);
                }
            }
        }

        // With thresholds of, say, alarm 45, cool down 50 and max 55: a reading of 47 gives ALARM
        // unless the stored health is already COOLDOWN, 52 gives COOLDOWN, and 56 gives MAX_TEMP.
        if (mTemprature >= ProjectConfigLoader.alarmModeThreshold && mTemprature < ProjectConfigLoader.cooldownModeThreshold) {
            // Stay in cool down until the temperature drops further
            if (mHealth != ProtectMode.BatteryHealth.COOLDOWN) {
                mHealth = ProtectMode.BatteryHealth.ALARM;
            }
        } else if (mTemprature >= ProjectConfigLoader.cooldownModeThreshold && mTemprature < ProjectConfigLoader.maxtempModeThreshold) {
            mHealth = ProtectMode.BatteryHealth.COOLDOWN;
        } else if (mTemprature >= ProjectConfigLoader.maxtempModeThreshold) {
            mHealth = ProtectMode.BatteryHealth.MAX_TEMP;
            // Set on every max-temperature reading and cleared only by the MAX_TEMP dispatch,
            // which lets the receiver's early branch show the screen when that dispatch did not
            // run.
            ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "MaxTempMustShutDown", true);

        } else if (ProjectConfigLoader.lowModeShutdownEnabled && mTemprature <= ProjectConfigLoader.lowModeShutdownThreshold) {

            // A genuine very low reading asks for shutdown through LowTempMustShutDown, which the
            // receiver acts on immediately or on a later broadcast.
            if (ProjectConfigLoader.warningModeThreshold != mTemprature) {
                mHealth = ProtectMode.BatteryHealth.LOW_TEMP_SHUTDOWN;
                ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "LowTempMustShutDown", true);
            } else {
                // On non-wear devices, a missing battery noticed while the stored health is
                // COOLDOWN is flagged separately through ShowBatteryUnInstallMsgInCoolDown.
                if ((!ProjectConfigLoader.isWear && initHealth == ProtectMode.BatteryHealth.COOLDOWN)) {
                    ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "ShowBatteryUnInstallMsgInCoolDown", true);
                }
                mHealth = ProtectMode.BatteryHealth.INSTALL_ERROR;
            }
        } else if (mTemprature < ProjectConfigLoader.lowModeThreshold) {
            // Between the shutdown and low thresholds the same sentinel rule applies: the exact
            // sentinel reading means INSTALL_ERROR, and any other reading means LOW_TEMP.
            if (ProjectConfigLoader.warningModeThreshold != mTemprature) {
                mHealth = ProtectMode.BatteryHealth.LOW_TEMP;
            } else {
                if ((!ProjectConfigLoader.isWear && initHealth == ProtectMode.BatteryHealth.COOLDOWN)) {
                    ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "ShowBatteryUnInstallMsgInCoolDown", true);
                }
                mHealth = ProtectMode.BatteryHealth.INSTALL_ERROR;
            }
        } else {
            // read after the 500 ms wait, so the charger's latest state decides
            String mExpectValue;
            // needWait marks that a charging-full state was detected, which skips the NORMAL or
            // GOOD resolution below so that state is returned.
            boolean needWait = false;
            Log.i(TAG, "IS_SUPPORT_DECREASE_CHARGING : " + ProjectConfigLoader.decreaseChargingEnabled);
            // Upper decrease-charging band: highModeDecreaseCharging up to the alarm threshold.
            // The 500 ms sleep blocks the thread delivering the broadcast, which is the main
            // thread since the receiver is registered without a handler.
            if (ProjectConfigLoader.decreaseChargingEnabled && mTemprature >= ProjectConfigLoader.highModeDecreaseCharging
                    && mTemprature < ProjectConfigLoader.alarmModeThreshold) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    Log.e(TAG, "DetectBatteryServiceV2: sleep error: " + e);
                }
                mExpectValue = readFileContent(DetectBatteryServiceV2.appContext, ProjectConfigLoader.fullChargeFilePath);
                // "1" in the full-charge file means charging-full at high temperature, and any
                // pending return-to-normal confirmation is cancelled. Anything else, including an
                // empty read, cancels the pending high-temperature confirmation instead.
                if (mExpectValue != null && mExpectValue.equalsIgnoreCase("1")) {
                    mHealth = ProtectMode.BatteryHealth.HIGH_TEMP_CHARGING_FULL;
                    needWait = true;
                    removeNormalCallbacks();
                } else {
                    removeHighTempCallbacks();
                }
            } else if (ProjectConfigLoader.decreaseChargingEnabled && mTemprature >= ProjectConfigLoader.lowModeThreshold &&
                    mTemprature < ProjectConfigLoader.lowModeDecreaseCharging) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    Log.e(TAG, "DetectBatteryServiceV2: sleep error: " + e);
                }
                mExpectValue = readFileContent(DetectBatteryServiceV2.appContext, ProjectConfigLoader.fullChargeFilePath);
                if (mExpectValue != null) {
                    if (mExpectValue.equalsIgnoreCase("2")) {
                        mHealth = ProtectMode.BatteryHealth.LOW_TEMP_CHARGING_FULL;
                        needWait = true;
                    }
                }
                removeHighTempCallbacks();
            } else {
                removeHighTempCallbacks();
            }
            // After a non-normal mode, a stored LOW_TEMP or a reading below normalModeThreshold
            // gives NORMAL; otherwise the stored health is kept. For example, with COOLDOWN stored
            // and the reading still above the normal threshold, COOLDOWN is returned again and the
            // dispatch shows nothing because BatteryHealthMode already says COOLDOWN.
            if (!needWait) {
                if (preHealth != 0) {// 1
                    if (mHealth == ProtectMode.BatteryHealth.LOW_TEMP) {
                        mHealth = ProtectMode.BatteryHealth.NORMAL;
                    } else if (mTemprature < ProjectConfigLoader.normalModeThreshold) {
                        mHealth = ProtectMode.BatteryHealth.NORMAL;
                        ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "ShowBatteryUnInstallMsgInCoolDown", false);
                    }
                } else {// 0
                    // After a normal mode, any reading in this middle band gives GOOD, which maps
                    // to NOT_PROCESS.
                    mHealth = ProtectMode.BatteryHealth.GOOD;
                }
            }
            // The backlight alarm can only replace GOOD, and only while the user has not
            // acknowledged it and shouldTriggerBacklightAlarm agrees.
            if (ProjectConfigLoader.adjustBacklightEnabled) {
                boolean knowBacklightAdjust = ProtectSettings.getBoolean(appContext, "UserKnowBLAdjustAlarm");
                if (mTemprature >= ProjectConfigLoader.adjustBacklightThreshold && mTemprature < ProjectConfigLoader.alarmModeThreshold) {
                    if (mHealth == ProtectMode.BatteryHealth.GOOD) {
                        boolean needAdjust = BatteryProtectUtils.shouldTriggerBacklightAlarm(DetectBatteryServiceV2.appContext);
                        if (!knowBacklightAdjust && needAdjust) {
                            mHealth = ProtectMode.BatteryHealth.BL_ADJUST;
                        }
                    }
                } else if (mTemprature <= ProjectConfigLoader.adjustBacklightExitThreshold) {
                    if (knowBacklightAdjust) {
                        ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "UserKnowBLAdjustAlarm", false);
                    }
                }
            }

        }
        // Stored before the event mapping; filterBatteryMode may overwrite it when the mode is
        // turned off in the config.
        ProtectSettings.putInt(DetectBatteryServiceV2.appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(mHealth));

        // GOOD, and NORMAL with preHealth 0, match no branch and fall through to NOT_PROCESS.
        if (mHealth == ProtectMode.BatteryHealth.BL_ADJUST) {
            return ProtectMode.ProtectEvent.ENTER_BL_ADJUST_MODE;
        } else if (mHealth == ProtectMode.BatteryHealth.ALARM) {
            return ProtectMode.ProtectEvent.ENTER_ALARM_MODE;
        } else if (mHealth == ProtectMode.BatteryHealth.COOLDOWN) {
            return ProtectMode.ProtectEvent.ENTER_COOLDOWN_MODE;
        } else if (mHealth == ProtectMode.BatteryHealth.NORMAL && preHealth == 1) {
            return ProtectMode.ProtectEvent.ENTER_NORMAL_MODE;
        } else if (mHealth == ProtectMode.BatteryHealth.MAX_TEMP) {
            return ProtectMode.ProtectEvent.ENTER_MAX_TEMP_MODE;
        } else if (mHealth == ProtectMode.BatteryHealth.LOW_TEMP) {
            return ProtectMode.ProtectEvent.ENTER_LOW_TEMP_MODE;
        } else if (mHealth == ProtectMode.BatteryHealth.INSTALL_ERROR) {
            return ProtectMode.ProtectEvent.ENTER_INSTALL_ERROR_MODE;
        } else if (mHealth == ProtectMode.BatteryHealth.LOW_TEMP_SHUTDOWN) {
            return ProtectMode.ProtectEvent.ENTER_LOW_TEMP_SHUTDOWN_MODE;
        } else if (mHealth == ProtectMode.BatteryHealth.HIGH_TEMP_CHARGING_FULL) {
            return ProtectMode.ProtectEvent.ENTER_HIGH_TEMP_CHARGING_MODE_FULL;
        } else if (mHealth == ProtectMode.BatteryHealth.LOW_TEMP_CHARGING_FULL) {
            return ProtectMode.ProtectEvent.ENTER_LOW_TEMP_CHARGING_FULL;
        }
        return ProtectMode.ProtectEvent.NOT_PROCESS;
    }

    /**
     * Suppresses events for features turned off in the project config: alarm, max temperature and
     * low temperature become NOT_PROCESS with GOOD stored. A disabled cool down falls back to
     * ALARM when alarms are enabled, and otherwise to NOT_PROCESS with GOOD stored.
     */
    private ProtectMode.ProtectEvent filterBatteryMode(ProtectMode.ProtectEvent mode) {
        if ((mode != ProtectMode.ProtectEvent.ENTER_ALARM_MODE || ProjectConfigLoader.alarmModeEnabled)
                && (mode != ProtectMode.ProtectEvent.ENTER_MAX_TEMP_MODE || ProjectConfigLoader.maxtempModeEnabled)
                && (mode != ProtectMode.ProtectEvent.ENTER_LOW_TEMP_MODE || ProjectConfigLoader.lowModeEnabled)) {
            if ((mode != ProtectMode.ProtectEvent.ENTER_COOLDOWN_MODE || ProjectConfigLoader.cooldownModeEnabled)) {
                return mode;
            } else {
                // Cool down is disabled: fall back to the alarm mode when available
                if (ProjectConfigLoader.alarmModeEnabled) {
                    ProtectSettings.putInt(appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(ProtectMode.BatteryHealth.ALARM));
                    return ProtectMode.ProtectEvent.ENTER_ALARM_MODE;
                }
                ProtectSettings.putInt(appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(ProtectMode.BatteryHealth.GOOD));
                return ProtectMode.ProtectEvent.NOT_PROCESS;
            }
        } else {
            ProtectSettings.putInt(appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(ProtectMode.BatteryHealth.GOOD));
            return ProtectMode.ProtectEvent.NOT_PROCESS;
        }
    }

    /**
     * Reads each key of the status file with its default value; SharedPreferences getters never
     * write defaults, so these reads change no stored value.
     */
    public static void initPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("battery_protect_status_file", Context.MODE_PRIVATE);
        preferences.getBoolean("UserKnowBLAdjustAlarm", false);
        preferences.getBoolean("NowInCoolDownMode", false);
        preferences.getBoolean("InTestTime", false);
        preferences.getBoolean("MaxTempMustShutDown", false);
        preferences.getBoolean("LowTempMustShutDown", false);
        preferences.getBoolean("BatteryInstallError", false);
        preferences.getBoolean("ShowBatteryUnInstallMsgInCoolDown", false);
        preferences.getInt("CurrentBatteryLevel", -1);
        preferences.getBoolean("BatteryLevelFromBoot", false);
        preferences.getBoolean("BatteryDetectAgingFromBoot", false);
        preferences.getBoolean("BackToNormalCharging", false);
        preferences.getString("BatteryHealthMode", "N/A");
        ProtectSettings.getAirplaneModeSource(context);
        ProtectSettings.getBatteryHealth(context);

        // The aging keys are read only when aging detection is enabled.
        if (ProjectConfigLoader.agingDetectEnabled) {
            AgingUtils.loadAgingRecord(context);
            preferences.getBoolean("InWatchAgeMode", false);
            preferences.getInt("BatteryDetectAgingValue", 0);
            preferences.getInt("BatteryDetectAgingCycleCnt", 0);
        }
    }

    /**
     * Enabling kills running apps not on shutdownApWhiteList, broadcasts and records cool down,
     * and turns Wi-Fi off. Airplane mode is switched on only when its source is SET_OFF, and it is
     * then recorded as SET_ON_BY_BATTERY_AP so that disabling cool down knows to undo it.
     */
    private void setCoolDownMode(boolean enable) {
        if (enable) {
            BatteryProtectUtils.killRunningApps(DetectBatteryServiceV2.appContext, ProjectConfigLoader.shutdownApWhiteList);
            Intent intent = new Intent("com.fihtdc.action.Phone_BatteryProtect_CoolDownMode");
            intent.putExtra("CoolDown_Mode", "ON");
            DetectBatteryServiceV2.this.sendBroadcastAsUser(intent, UserHandle.CURRENT);
            SystemProperties.set("persist.sys.incooldown", "true");
            ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "NowInCoolDownMode", true);
            WifiManager wifiManager = (WifiManager) DetectBatteryServiceV2.this.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiManager.setWifiEnabled(false);
            }
            ProtectMode.AirplaneModeSource airplaneApStatus = ProtectSettings.getAirplaneModeSource(DetectBatteryServiceV2.appContext);
            if (airplaneApStatus == ProtectMode.AirplaneModeSource.SET_OFF) {
                ProtectSettings.putInt(DetectBatteryServiceV2.appContext, "AirPlaneModestatus", ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP));
                BatteryProtectUtils.setAirplaneMode(DetectBatteryServiceV2.appContext, true);
            }
        } else {
            // Disabling broadcasts and records the end of cool down but does not turn Wi-Fi back
            // on.
            Intent intent = new Intent("com.fihtdc.action.Phone_BatteryProtect_CoolDownMode");
            intent.putExtra("CoolDown_Mode", "OFF");
            DetectBatteryServiceV2.this.sendBroadcastAsUser(intent, UserHandle.CURRENT);
            SystemProperties.set("persist.sys.incooldown", "false");
            ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "NowInCoolDownMode", false);
            // Only turn airplane mode off again if this app turned it on
            ProtectMode.AirplaneModeSource apCoolUpStatus = ProtectSettings.getAirplaneModeSource(DetectBatteryServiceV2.appContext);
            if (apCoolUpStatus == ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP) {
                ProtectSettings.putInt(DetectBatteryServiceV2.appContext, "AirPlaneModestatus", ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_OFF));
                BatteryProtectUtils.setAirplaneMode(DetectBatteryServiceV2.appContext, false);
            }
        }
    }

    /**
     * Returning null means clients cannot bind; the service runs only through start requests.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onStartCommand, since every later step reads appContext.
        appContext = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels both delayed confirmations first, so no runnable fires against a destroyed
        // service.
        removeHighTempCallbacks();
        removeNormalCallbacks();
        if (invalidBattery) {
            cancelInvalidBatteryDialog();
            stopForegroundNotification();
        }
        // Always restores the status bar and broadcasts screen and cool down OFF, although
        // NowInCoolDownMode and the persistent property are left as they are.
        BatteryProtectUtils.setStatusBarEnabled(DetectBatteryServiceV2.appContext, statusBarManager, true);
        Intent intent = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
        intent.putExtra("Screen_ONOFF", "OFF");
        DetectBatteryServiceV2.this.sendBroadcastAsUser(intent, UserHandle.CURRENT);
        Intent modeIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_CoolDownMode");
        modeIntent.putExtra("CoolDown_Mode", "OFF");
        DetectBatteryServiceV2.this.sendBroadcastAsUser(modeIntent, UserHandle.CURRENT);
        // Unregistering a receiver that is not registered throws, for example after a user switch
        // away from the owner, so those exceptions are ignored.
        if (batteryChangedReceiver != null) {
            try {
                DetectBatteryServiceV2.appContext.unregisterReceiver(batteryChangedReceiver);
            } catch (Exception e) {
            }
        }
        if (userSwitchedReceiver != null) {
            try {
                DetectBatteryServiceV2.appContext.unregisterReceiver(userSwitchedReceiver);
            } catch (Exception e) {
            }
        }

        ForegroundTracker.getInstance().removeListener(appLifecycleListener);

        // Stops the listeners chosen by the same multi-SIM check used at start, so the listeners
        // registered then are the ones removed.
        if (isMultiSim()) {
            TelephonyManager mTelephonyManager = (TelephonyManager) DetectBatteryServiceV2.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (phoneStateSub0Listener != null) {
                mTelephonyManager.listen(phoneStateSub0Listener, PhoneStateListener.LISTEN_NONE);
            }
            if (multiSimPhoneStateListener1 != null) {
                mTelephonyManager.listen(multiSimPhoneStateListener1, PhoneStateListener.LISTEN_NONE);
            }
        } else {
            TelephonyManager tmgr = (TelephonyManager) DetectBatteryServiceV2.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (singleSimPhoneStateListener != null) {
                tmgr.listen(singleSimPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }

    }


    /**
     * Runs on every start request: it loads the device config before any ProjectConfigLoader field
     * is read, builds the filter and registers both receivers, then initialises preferences,
     * listeners, the status bar and the aging alarm.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "DetectBatteryServiceV2: start DetectBatteryServiceV2 and prepare to receive ACTION_BATTERY_CHANGED");
        ProjectConfigLoader.getDeviceModel(appContext);
        if (statusBarManager == null) {
            statusBarManager = (StatusBarManager) DetectBatteryServiceV2.appContext.getSystemService(Context.STATUS_BAR_SERVICE);
        }
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction("com.fihtdc.action.BatteryProtect_CoolDown_Mode");
        intentFilter.addAction("com.fihtdc.action.BatteryProtect_AgingDetectUIAlert");
        intentFilter.addAction("android.intent.action.protectionmechanisms.disabled");

        // Power connect and disconnect actions are added only when invalid-battery detection is
        // configured, since only that path uses them.
        if (ProjectConfigLoader.supportInvalidBatteryDetect) {
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }

        // Only senders that may change secure settings (the system, this app, the shell) reach it:
        // its custom actions turn the protection off or change a persistent property.
        appContext.registerReceiver(batteryChangedReceiver, intentFilter, Manifest.permission.WRITE_SECURE_SETTINGS, null);
        IntentFilter userSwitchedFilter = new IntentFilter();
        userSwitchedFilter.addAction(Intent.ACTION_USER_SWITCHED);
        appContext.registerReceiver(userSwitchedReceiver, userSwitchedFilter);
        initPreferences(appContext);
        ForegroundTracker.getInstance().addListener(appLifecycleListener);

        // The call-state listeners re-enable airplane mode after calls during cool down; multi-SIM
        // devices get one listener per slot.
        if (isMultiSim()) {
            slot0Status = BatteryProtectUtils.getActiveSubId(0);
            slot1Status = BatteryProtectUtils.getActiveSubId(1);
            TelephonyManager mTelephonyManager = (TelephonyManager) DetectBatteryServiceV2.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyManager.listen(phoneStateSub0Listener, PhoneStateListener.LISTEN_CALL_STATE);
            mTelephonyManager.listen(multiSimPhoneStateListener1, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            TelephonyManager tmgr = (TelephonyManager) DetectBatteryServiceV2.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            tmgr.listen(singleSimPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // With no activity of this app in the foreground at start, a status bar or keys left
        // blocked earlier are released.
        if (ForegroundTracker.getInstance().isBackground()) {
            Log.i(TAG, "start service, and no activity pop up, recovery Home/Power key.");
            BatteryProtectUtils.setStatusBarEnabled(DetectBatteryServiceV2.appContext, statusBarManager, true);
            Intent screenIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
            screenIntent.putExtra("Screen_ONOFF", "OFF");
            DetectBatteryServiceV2.this.sendBroadcastAsUser(screenIntent, UserHandle.CURRENT);
        }
        String status = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
        // Unless the last mode acted on was COOLDOWN, listeners are told cool down is off, so a
        // restart outside cool down does not leave them in it.
        if (!status.equals(ProtectMode.BatteryHealth.COOLDOWN.name())) {
            Intent modeIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_CoolDownMode");
            modeIntent.putExtra("CoolDown_Mode", "OFF");
            DetectBatteryServiceV2.this.sendBroadcastAsUser(modeIntent, UserHandle.CURRENT);
        }

        // Schedules the aging alarm at start from the stored aging record.
        if (ProjectConfigLoader.agingDetectEnabled) {
            AgingDetect.AgingRecord curAgeMode = AgingUtils.loadAgingRecord(DetectBatteryServiceV2.appContext);
            AgingAlarmUtils.scheduleAgingAlarm(DetectBatteryServiceV2.appContext, curAgeMode);
        }

        if (ProjectConfigLoader.supportInvalidBatteryDetect) {
            checkInvalidBattery();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and registers everything again.
        return Service.START_STICKY;
    }

    /**
     * Content of the most recent readFileContent call, overwritten on every read.
     */
    public static String fileContent = "";

    /**
     * Joins all lines with no separator, so "1\n" gives "1" and "a\nb" gives "ab". A missing file
     * gives an empty string, and a failure partway through returns the lines read so far; null is
     * never returned.
     */
    private static String readFileContent(Context context, String path) {
        String content = "";
        try {
            File file = new File(path);
            FileInputStream inStrm = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(inStrm);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String tmpStr = null;
            while ((tmpStr = bufferedReader.readLine()) != null) {
                content = content + tmpStr;
            }
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        fileContent = content;
        return content;
    }

    // Returns true when the full-charge status file differs from the value read last time
    public static boolean hasFullChargeStatusChanged() {
        // Each call updates lastFullChargeStatus, so two calls on the same broadcast would see the
        // second one as unchanged.
        String currValue = readFileContent(DetectBatteryServiceV2.appContext, ProjectConfigLoader.fullChargeFilePath);

        if (currValue != null) {
            boolean changed = !currValue.equals(lastFullChargeStatus);
            lastFullChargeStatus = currValue;
            return changed;
        }
        return false;
    }

    /**
     * Uses the same id as notifyInvalidBattery, so later updates replace this foreground
     * notification rather than adding a second one.
     */
    private void startForegroundNotification(Context context, int mContent) {
        Notification notification = createInvalidBatteryNotification(context, mContent);
        startForeground(2999, notification);
    }

    /**
     * Updates the ongoing notification in place through the shared id.
     */
    private void notifyInvalidBattery(Context context, int mContent) {
        Notification notification = createInvalidBatteryNotification(context, mContent);
        NotificationManager notifManager = (NotificationManager) DetectBatteryServiceV2.this.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.notify(2999, notification);
    }

    /**
     * Content 1 shows only title5; content 2 shows title4 with title5 as text. The channel is
     * created on each call, which for an existing id updates it instead of duplicating it.
     */
    private Notification createInvalidBatteryNotification(Context context, int mContent) {
        String title;
        String text;
        Log.i(TAG, "DetectBatteryServiceV2: getInvalidBatteryNotification");
        if (mContent == 1) {
            title = context.getResources().getString(R.string.string_warning_title5);
            text = "";
        } else {
            title = context.getResources().getString(R.string.string_warning_title4);
            text = context.getResources().getString(R.string.string_warning_title5);
        }
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel("channel_88", context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        notifManager.createNotificationChannel(mChannel);
        Notification.Builder builder = new Notification.Builder(context);

        // The icon and accent color are looked up by name in the platform's resources at run time.
        builder.setSmallIcon(Resources.getSystem().getIdentifier("stat_sys_adb", "drawable", "android"));

        builder.setContentTitle(title);
        builder.setColor(context.getColor(Resources.getSystem().getIdentifier("system_notification_accent_color", "color", "android")));

        if (mContent == 2) {
            builder.setContentText(text);
        }
        builder.setTicker(title);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setChannelId("channel_88");
        // Puts the platform's system label in EXTRA_SUBSTITUTE_APP_NAME, asking the notification
        // to show that name in place of this app's.
        int nameResourceId = Resources.getSystem().getIdentifier("android_system_label", "string", "android");
        String nameValue = Resources.getSystem().getString(nameResourceId);
        Bundle extrasBundle = new Bundle();
        extrasBundle.putString(Notification.EXTRA_SUBSTITUTE_APP_NAME, nameValue);
        builder.addExtras(extrasBundle);

        Intent i = new Intent(context, InvalidBatteryNotifyDialog.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("notify_content", mContent);
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so a tap
        // opens the dialog with the latest notify_content.
        PendingIntent intent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(intent);
        return builder.build();
    }

    /**
     * The battery counts as invalid only when the manufacturer file reads "UNKNOWN" in any letter
     * case; an empty or failed read counts as valid.
     */
    private boolean isInvalidBattery() {
        String path = ProjectConfigLoader.batteryManufacturerPath;
        String manu = readFileContent(appContext, path);
        Log.i(TAG, "DetectBatteryServiceV2: manu = " + manu);
        if (manu != null) {
            if (manu.equalsIgnoreCase("UNKNOWN")) {
                Log.i(TAG, "DetectBatteryServiceV2: invalid battery");
                return true;
            }
        }
        return false;
    }

    /**
     * Called at every start. While charging, the foreground notification and the content-2 dialog
     * are shown each time. Otherwise the content-1 notification is shown, but its dialog opens
     * only once ever, tracked by InvalidBatteryDialogOneShown.
     */
    private void checkInvalidBattery() {
        invalidBattery = isInvalidBattery();
        if (invalidBattery) {
            Intent dialogIntent = new Intent(appContext, InvalidBatteryNotifyDialog.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (BatteryProtectUtils.isCharging(appContext)) {
                startForegroundNotification(appContext, 2);
                dialogIntent.putExtra("notify_content", 2);
                startActivityAsUser(dialogIntent, UserHandle.CURRENT);
            } else {
                startForegroundNotification(appContext, 1);
                if (!ProtectSettings.getBoolean(appContext, "InvalidBatteryDialogOneShown")) {
                    dialogIntent.putExtra("notify_content", 1);
                    startActivityAsUser(dialogIntent, UserHandle.CURRENT);
                    ProtectSettings.putBoolean(appContext, "InvalidBatteryDialogOneShown", true);
                }
            }
        }
    }


    /**
     * Opens the content-2 dialog after one second; any start failure is only printed.
     */
    private void scheduleInvalidBatteryDialog() {
        invalidBatteryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidBatteryHandler.removeCallbacks(this);
                try {
                    Intent dialogIntent = new Intent(appContext, InvalidBatteryNotifyDialog.class);
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    dialogIntent.putExtra("notify_content", 2);
                    startActivityAsUser(dialogIntent, UserHandle.CURRENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Drops every pending dialog job on the invalid-battery handler.
     */
    private void cancelInvalidBatteryDialog() {
        invalidBatteryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Removes the foreground notification started by startForegroundNotification.
     */
    private void stopForegroundNotification() {
        stopForeground(true);
    }


    /**
     * Runs after two minutes unless cancelled by removeHighTempCallbacks. It sets
     * BackToNormalCharging, which makes the next NORMAL event wait for its own confirmation, then
     * applies pendingMode and pendingIntent as they are at run time.
     */
    public void postHighTempChargingFull() {
        // Confirm the charging-full state only if it still holds after two minutes
        highTempChargingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                highTempChargingHandler.removeCallbacks(this);
                try {
                    ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "BackToNormalCharging", true);
                    String modeInfo = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
                    if (!modeInfo.equals(ProtectMode.BatteryHealth.HIGH_TEMP_CHARGING_FULL.name())) {
                        Log.i(TAG, "DetectBatteryServiceV2:-User not known HIGH_TEMP_CHARGING_FULL mode, so pop up");
                        DetectBatteryServiceV2.this.setCoolDownMode(false);
                        BatteryProtectUtils.handleBatteryStatus(DetectBatteryServiceV2.appContext, pendingMode, pendingIntent);
                        ProtectSettings.putString(DetectBatteryServiceV2.appContext, "BatteryHealthMode", ProtectMode.BatteryHealth.HIGH_TEMP_CHARGING_FULL.name());
                    }

                    // Clears any other high-temperature runnables posted while this one waited, so
                    // the state is applied once.
                    highTempChargingHandler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 120000);
    }

    /**
     * Runs after two minutes unless cancelled by removeNormalCallbacks; it clears
     * BackToNormalCharging and applies the stored normal event if BatteryHealthMode is not already
     * NORMAL.
     */
    public void postNormalCharging() {
        // Confirm the return to normal charging only if it still holds after two minutes
        normalChargingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                normalChargingHandler.removeCallbacks(this);
                try {
                    ProtectSettings.putBoolean(DetectBatteryServiceV2.appContext, "BackToNormalCharging", false);
                    String modeInfo = ProtectSettings.getString(DetectBatteryServiceV2.appContext, "BatteryHealthMode");
                    if (!modeInfo.equals(ProtectMode.BatteryHealth.NORMAL.name())) {
                        Log.i(TAG, "DetectBatteryServiceV2:-User not known NORMAL mode, so pop up");
                        DetectBatteryServiceV2.this.setCoolDownMode(false);
                        BatteryProtectUtils.handleBatteryStatus(DetectBatteryServiceV2.appContext, pendingMode, pendingIntent);
                        ProtectSettings.putString(DetectBatteryServiceV2.appContext, "BatteryHealthMode", ProtectMode.BatteryHealth.NORMAL.name());
                    }
                    // Clears any other normal-charging runnables posted on later broadcasts while
                    // this one waited.
                    normalChargingHandler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 120000);
    }

    /**
     * Called whenever the reading leaves the high-temperature charging-full state, so its pending
     * confirmation is dropped.
     */
    private void removeHighTempCallbacks() {
        highTempChargingHandler.removeCallbacksAndMessages(null);
    }

    private void removeNormalCallbacks() {
        normalChargingHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Decides which call-state listeners are registered and later removed.
     */
    private boolean isMultiSim() {
        TelephonyManager mTelephonyManager = (TelephonyManager) DetectBatteryServiceV2.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyManager.isMultiSimEnabled();
    }
}
