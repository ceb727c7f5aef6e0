/*
 * Runs as a sticky service that listens for battery, power, clock and shutdown broadcasts and
 * turns battery temperature, charge-full status, level and capacity readings into protection
 * actions. Each accepted ACTION_BATTERY_CHANGED goes to getProcessMode, which maps the temperature
 * and persisted flags to a BatteryHealth and a ProtectEvent; filterProcessMode then drops events
 * for modes the project config turns off, and the receiver starts the matching activity, a
 * shutdown request or a delayed dialog. State is shared through ProtectSettings flags such as
 * WaitNormalMode, UserKnowAlarm and NowInCoolDownMode, and through static fields read by the
 * receivers, listeners and handler runnables, so appContext must be set in onCreate before
 * onStartCommand registers anything. Call-state listeners turn airplane mode on when a call ends
 * during cool down, a foreground listener blocks or restores the status bar, and optional paths
 * track full-charge level, battery aging and an unknown battery manufacturer.
 */
package com.ralneza.batteryprotect;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.ralneza.batteryprotect.utils.ProtectMode.BatteryHealth;
import com.ralneza.batteryprotect.utils.ProtectMode.ProtectEvent;
import com.ralneza.batteryprotect.utils.ProtectSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * onBind returns null, so the service cannot be bound and does all its work from onStartCommand
 * and the receivers and listeners registered there.
 */
public class DetectBatteryService extends Service {
    /**
     * Static so the anonymous receivers, listeners, runnables and static helpers such as
     * hasFullChargeStatusChanged can reach it; it is null until onCreate stores the service in it.
     */
    private static Context appContext;
    /**
     * Fetched lazily in batteryChangedReceiver the first time a protection event is handled
     * outside emergency mode, so the lifecycle listener, onStartCommand and onDestroy may pass it
     * to setStatusBarEnabled while it is still null.
     */
    public static StatusBarManager statusBar;

    /**
     * Registered with ForegroundTracker in onStartCommand and removed in onDestroy; the two
     * callbacks send the same screen action, with ON when an app activity comes forward and OFF
     * when the app goes to the background.
     */
    ForegroundTracker.ForegroundListener appLifecycleListener=new ForegroundTracker.ForegroundListener() {
        @Override
        public void onEnterForeground() {
            Log.i(DetectBatteryService.logTag, "DetectBatteryService: APLifeCycleListener [onBecameForeground]");
            // The status bar is disabled before the broadcast goes out, so by the time other
            // components hear ON the bar is already blocked.
            BatteryProtectUtils.setStatusBarEnabled(DetectBatteryService.appContext, DetectBatteryService.statusBar, false);
            // The extra is a plain string; the same action with OFF is also sent from
            // onEnterBackground, onStartCommand and onDestroy.
            Intent i = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
            i.putExtra("Screen_ONOFF", "ON");
            DetectBatteryService.this.sendBroadcastAsUser(i, UserHandle.CURRENT);
        }

        @Override
        public void onEnterBackground() {
            // While NowInCoolDownMode is true, the listener returns before re-enabling anything,
            // so the status bar block and the ON state stay until a later background callback
            // after the CoolDown_Mode OFF broadcast clears the flag, or until onDestroy.
            boolean nowInCoolDownMode = ProtectSettings.getBoolean(DetectBatteryService.appContext, "NowInCoolDownMode");
            Log.i(DetectBatteryService.logTag, "DetectBatteryService: APLifeCycleListener [onBecameBackground]");
            if (nowInCoolDownMode) {
                Log.i(DetectBatteryService.logTag, "DetectBatteryService: APLifeCycleListener [onBecameBackground],phone still in cool down, so still block Home and statusbar");
                return;
            }
            BatteryProtectUtils.setStatusBarEnabled(DetectBatteryService.appContext, DetectBatteryService.statusBar, true);
            Intent i = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
            i.putExtra("Screen_ONOFF", "OFF");
            DetectBatteryService.this.sendBroadcastAsUser(i, UserHandle.CURRENT);
        }
    };

    /**
     * Handles every action in batteryFilter; battery updates drive the temperature state machine,
     * and each other action is matched by string in the final else branch.
     */
    private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
        @SuppressLint({"NewApi", "LongLogTag"})
        public void onReceive(Context context, Intent intent) {
            String strIntentAction = intent.getAction();
            // Only this branch runs the throttle, state machine, level check and aging check; an
            // intent with a null action would throw here.
            if (strIntentAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Set to true by the protectionmechanisms.disabled branch below; while it is true
                // every battery update returns at once, which also skips the level and aging
                // checks.
                if (ProtectSettings.getBoolean(DetectBatteryService.appContext, "InTestTime")) {
                    return;
                }
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 285 becomes 28.5; a
                // missing extra gives 0 and so 0.0.
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                double mTemprature = temperature / 10.0;
                Log.i(DetectBatteryService.logTag, "ACTION_BATTERY_CHANGED -> Temprature : " + mTemprature);
                // Wall-clock time, not elapsed time, which is why the date, time and timezone
                // branch resets both stored timestamps to 0.
                long systemTime = System.currentTimeMillis();
                // Throttle: with a minimum interval of 10000 ms, an update 4000 ms after the last
                // accepted one is dropped, and one 12000 ms later is accepted. If the clock moves
                // backwards the difference is negative and updates keep being dropped until the
                // time-change branch resets the timestamp.
                if (systemTime - DetectBatteryService.lastBatteryChangedTime < ProjectConfigLoader.batteryChangeIntentMinInterval) {
                    Log.i(DetectBatteryService.logTag, "DetectBatteryService ACTION_BATTERY_CHANGED return !!");
                    return;
                }
                // Updated only for accepted updates, so dropped ones never push the next accepted
                // time further out.
                DetectBatteryService.lastBatteryChangedTime = systemTime;
                // Projects that support only max-temp mode skip the whole state machine, the
                // persisted flags and the level and aging checks; they only launch the max-temp
                // activity at or above the threshold, once per accepted update.
                if (ProjectConfigLoader.onlyMaxtempModeSupported) {
                    if (mTemprature >= ProjectConfigLoader.maxtempModeThreshold) {
                        Log.i(DetectBatteryService.logTag, "DetectBatteryService: ONLY_SUPPORT_MAXTEMP_MODE mTemprature =" + mTemprature);
                        Intent dialog = new Intent();
                        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryMaxTempActivity");
                        dialog.putExtra(BatteryManager.EXTRA_TEMPERATURE, mTemprature);
                        DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                    }
                    return;
                }
                // getProcessMode sets this flag when the temperature reaches maxtempModeThreshold;
                // from then on each accepted update relaunches the max-temp activity and returns
                // here, since no code in this file sets it back to false.
                boolean processMaxTemp = ProtectSettings.getBoolean(DetectBatteryService.appContext, "MaxTempMustShutDown");
                Log.i(DetectBatteryService.logTag, "DetectBatteryService: MaxTempShutDown : " + processMaxTemp);
                if (processMaxTemp) {
                    // Both emergency system properties default to false when unset; while either
                    // is true the activity is not launched, but the method still returns and the
                    // state machine does not run.
                    boolean isEmergencyMode = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
                    boolean isEmergencyCallMode = SystemProperties.getBoolean("gsm.emergency.call", false);
                    if (!isEmergencyMode && !isEmergencyCallMode) {
                        ProtectSettings.putBoolean(DetectBatteryService.appContext, "WaitNormalMode", true);
                        ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowHighTempChargeFull", false);
                        ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowLowTempChargeFull", false);
                        Log.i(DetectBatteryService.logTag, "pop Max temp dialog and shut down");
                        Intent dialog = new Intent();
                        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryMaxTempActivity");
                        dialog.putExtra(BatteryManager.EXTRA_TEMPERATURE, mTemprature);
                        DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                    }
                    return;
                }
                // getProcessMode sets this flag in the low-temperature shutdown band; the next
                // accepted update handles it here instead of running the state machine again.
                boolean processLowTemp = ProtectSettings.getBoolean(DetectBatteryService.appContext, "LowTempMustShutDown");
                Log.i(DetectBatteryService.logTag, "DetectBatteryService: LowTempShutDown : " + processLowTemp);
                if (processLowTemp) {
                    boolean isEmergencyMode = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
                    boolean isEmergencyCallMode = SystemProperties.getBoolean("gsm.emergency.call", false);
                    if (!isEmergencyMode && !isEmergencyCallMode) {
                        // Cleared before the shutdown request, so a request is made only once;
                        // under an emergency property the flag stays true and each update returns
                        // here without shutting down.
                        ProtectSettings.putBoolean(DetectBatteryService.appContext, "LowTempMustShutDown", false);
                        // An internal framework action started as an activity; the KEY_CONFIRM
                        // extra set to false asks for shutdown without a confirmation prompt.
                        Intent shutdownIntent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
                        shutdownIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
                        shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DetectBatteryService.this.startActivityAsUser(shutdownIntent, UserHandle.CURRENT);
                    }
                    return;
                }
                // getProcessMode persists the computed BatteryHealth; filterProcessMode runs after
                // it and may overwrite that stored value, so the order of the two calls matters.
                ProtectEvent event = DetectBatteryService.this.filterProcessMode(DetectBatteryService.this.getProcessMode(mTemprature));
                // Runs on every accepted update, including NOT_PROCESS and emergency cases, before
                // any dialog decision below.
                if (!ProjectConfigLoader.isWear) {
                    BatteryProtectUtils.handleBatteryStatus(DetectBatteryService.appContext, event, intent);
                }
                // Dialogs and actions below run only for real events; the level and aging checks
                // after this block run for all events.
                if (event != ProtectEvent.NOT_PROCESS) {
                    boolean isEmergencyMode = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
                    boolean isEmergencyCallMode = SystemProperties.getBoolean("gsm.emergency.call", false);
                    // Refreshed even when an emergency property is set, so the stored airplane
                    // state stays current while no dialog is shown.
                    BatteryProtectUtils.updateAirplaneModeStatus(DetectBatteryService.appContext);
                    if (!isEmergencyMode && !isEmergencyCallMode) {
                        BatteryProtectUtils.dismissSystemDialogs();
                        // getProcessMode sets this flag when an install-error reading arrives
                        // while already in cool down; while it is true, the finish broadcast is
                        // skipped so activities already on screen are not closed.
                        boolean dismissNoti = ProtectSettings.getBoolean(DetectBatteryService.appContext, "ShowBatteryUnInstallMsgInCoolDown") ;
                        if(!dismissNoti)
                        {
                            BatteryProtectUtils.sendActivityFinishBroadcast(DetectBatteryService.appContext);
                        }
                        // Fetched here rather than in onCreate; once set it stays for the life of
                        // the process because the field is static.
                        if (DetectBatteryService.statusBar == null) {
                            DetectBatteryService.statusBar = (StatusBarManager) context.getSystemService(Context.STATUS_BAR_SERVICE);
                        }
                        // One intent is shared by all branches, each setting its own class name;
                        // NEW_TASK is needed to start an activity from a service context.
                        Intent dialog = new Intent();
                        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The BL adjust dialog shows until the user acknowledges it;
                        // getProcessMode clears UserKnowBLAdjustAlarm again once the temperature
                        // falls to adjustBacklightExitThreshold or below.
                        if (event == ProtectEvent.ENTER_BL_ADJUST_MODE) {
                            boolean userKnowBLAdjustAlarm = ProtectSettings.getBoolean(DetectBatteryService.appContext, "UserKnowBLAdjustAlarm");
                            if (userKnowBLAdjustAlarm) {
                                Log.i(DetectBatteryService.logTag, "DetectBatteryService:-User known BL Alarm mode, so do not pop up");
                            }
                            else{
                                Log.i(DetectBatteryService.logTag, "pop BL Alarm dialog");
                                dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryBLAlarmActivity");
                                DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                            }
                        }
                        else if (event == ProtectEvent.ENTER_ALARM_MODE) {
                            // Entering a warning state sets WaitNormalMode, which getProcessMode
                            // needs before it can return ENTER_NORMAL_MODE later, and resets both
                            // charge-full acknowledgements so those dialogs can show again after
                            // this episode.
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "WaitNormalMode", true);
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowHighTempChargeFull", false);
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowLowTempChargeFull", false);
                            boolean userKnowAlarm = ProtectSettings.getBoolean(DetectBatteryService.appContext, "UserKnowAlarm");
                            if (!userKnowAlarm) {
                                Log.i(DetectBatteryService.logTag, "DetectBatteryService:-User not known Alarm mode, so pop up");
                                Log.i(DetectBatteryService.logTag, "pop high temp charging full dialog");
                                dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryAlarmActivity");
                                // On Wear builds the activity receives all extras of the battery
                                // broadcast; ACTION_BATTERY_CHANGED always carries extras, so
                                // getExtras is not null here.
                                if (ProjectConfigLoader.isWear) {
                                    dialog.putExtras(intent.getExtras());
                                }
                                DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                            }
                        } else if (event == ProtectEvent.ENTER_COOLDOWN_MODE) {
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "WaitNormalMode", true);
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowHighTempChargeFull", false);
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowLowTempChargeFull", false);
                            // Running apps outside shutdownApWhiteList are killed before the cool
                            // down activity is started, and this happens on every accepted update
                            // that stays in cool down.
                            BatteryProtectUtils.killRunningApps(DetectBatteryService.appContext, ProjectConfigLoader.shutdownApWhiteList);
                            Log.i(DetectBatteryService.logTag, "pop cool down dialog");
                            dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryCoolDownActivity");
                            if (ProjectConfigLoader.isWear) {
                                dialog.putExtras(intent.getExtras());
                            }
                            DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                        } else if (event == ProtectEvent.ENTER_NORMAL_MODE) {
                            // BackToNormalCharging is set by the delayed high-temp charge-full
                            // runnable. When it is false the normal dialog shows at once; when it
                            // is true the dialog shows at once only if the full-charge file
                            // content changed since the last read, otherwise a two-minute delayed
                            // dialog is scheduled.
                            boolean waitToNormalCharging = ProtectSettings.getBoolean(DetectBatteryService.appContext, "BackToNormalCharging");
                            if (!waitToNormalCharging || DetectBatteryService.hasFullChargeStatusChanged()) {
                                ProtectSettings.putBoolean(DetectBatteryService.appContext, "BackToNormalCharging", false);
                                ProtectSettings.putBoolean(DetectBatteryService.appContext, "WaitNormalMode", false);
                                ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowAlarm", false);
                                ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowHighTempChargeFull", false);
                                ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowLowTempChargeFull", false);
                                Log.i(DetectBatteryService.logTag, "pop Normal dialog");
                                dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryNormalActivity");
                                if (ProjectConfigLoader.isWear) {
                                    dialog.putExtras(intent.getExtras());
                                }
                                DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                            } else {
                                // Each update on this path posts another runnable; the first one
                                // to run clears normalModeHandler, so at most one normal dialog
                                // comes from a batch of pending posts.
                                DetectBatteryService.this.scheduleNormalDialog();
                            }
                        } else if (event == ProtectEvent.ENTER_MAX_TEMP_MODE) {
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "WaitNormalMode", true);
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowHighTempChargeFull", false);
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowLowTempChargeFull", false);
                            Log.i(DetectBatteryService.logTag, "pop Max Temp dialog");
                            dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryMaxTempActivity");
                            dialog.putExtra(BatteryManager.EXTRA_TEMPERATURE, mTemprature);
                            if (ProjectConfigLoader.isWear) {
                                dialog.putExtras(intent.getExtras());
                            }
                            DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                        } else if (event == ProtectEvent.ENTER_LOW_TEMP_MODE) {
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "WaitNormalMode", true);
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowHighTempChargeFull", false);
                            ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowLowTempChargeFull", false);
                            // UserKnowAlarm is shared with the alarm dialog, so acknowledging
                            // either one suppresses both.
                            boolean userKnowAlarm = ProtectSettings.getBoolean(DetectBatteryService.appContext, "UserKnowAlarm");
                            if (!userKnowAlarm) {
                                Log.i(DetectBatteryService.logTag, "pop Low Temp dialog");
                                dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryLowTempActivity");
                                if (ProjectConfigLoader.isWear) {
                                    dialog.putExtras(intent.getExtras());
                                }
                                // The low-temperature dialog is started only while charging; when
                                // not charging, the flags above are still written.
                                if (BatteryProtectUtils.isCharging(DetectBatteryService.appContext)) {
                                    DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                                }
                            }
                        } else if (event != ProtectEvent.ENTER_INSTALL_ERROR_MODE) {
                            // Reached for every event other than install error; an event matching
                            // none of these three branches does nothing here.
                            if (event == ProtectEvent.ENTER_LOW_TEMP_SHUTDOWN_MODE) {
                                ProtectSettings.putBoolean(DetectBatteryService.appContext, "LowTempMustShutDown", false);
                                Intent shutdownIntent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
                                shutdownIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
                                shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                DetectBatteryService.this.startActivityAsUser(shutdownIntent, UserHandle.CURRENT);
                            } else if (event == ProtectEvent.ENTER_HIGH_TEMP_CHARGING_MODE_FULL) {
                                // hasFullChargeStatusChanged consumes the change by storing the
                                // new content, so it reports true only on the first update after
                                // the file content changes. A change cancels a pending high-temp
                                // dialog; no change posts another two-minute dialog.
                                boolean doNormalMode = DetectBatteryService.hasFullChargeStatusChanged();
                                if (doNormalMode) {
                                    DetectBatteryService.this.cancelHighTempCallbacks();
                                } else {
                                    DetectBatteryService.this.scheduleHighTempFullDialog();
                                }
                            } else if (event == ProtectEvent.ENTER_LOW_TEMP_CHARGING_FULL) {
                                // Unlike the high-temperature case, the low-temperature
                                // charge-full dialog is started at once unless
                                // UserKnowLowTempChargeFull is true.
                                ProtectSettings.putBoolean(DetectBatteryService.appContext, "WaitNormalMode", true);
                                Log.i(DetectBatteryService.logTag, "pop low temp charging full dialog");
                                boolean lowChargeFullAlarm = ProtectSettings.getBoolean(DetectBatteryService.appContext, "UserKnowLowTempChargeFull");
                                if (!lowChargeFullAlarm) {
                                    dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryLowChargingFullActivity");
                                    DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                                }
                            }
                        } else if (!ProtectSettings.getBoolean(DetectBatteryService.appContext, "BatteryInstallError")) {
                            // Reached only for ENTER_INSTALL_ERROR_MODE and only while
                            // BatteryInstallError is false; getProcessMode resets that flag to
                            // false when a reading other than warningModeThreshold arrives.
                            Log.i(DetectBatteryService.logTag, "pop install error dialog");
                            dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryInstallErrorActivity");
                            if (ProjectConfigLoader.isWear) {
                                dialog.putExtras(intent.getExtras());
                            }
                            DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                        }
                    }
                }

                // Full-charge level detection runs after the event handling and whatever the event
                // was.
                if (ProjectConfigLoader.batteryLevelDetectEnabled) {
                    // A missing level gives -1, which is stored as the previous level and never
                    // reaches 100.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    // The default 1 is BATTERY_STATUS_UNKNOWN, which matches neither CHARGING nor
                    // FULL, so a missing status never shows the dialog.
                    int status = intent.getIntExtra("status", 1);

                    int prevLevel = ProtectSettings.getInt(DetectBatteryService.appContext, "CurrentBatteryLevel");
                    // The first update after the BatteryLevelFromBoot flag is set only clears the
                    // flag and records the level, so the dialog is not shown for a level that was
                    // already 100.
                    boolean batteryLevelFromBoot = ProtectSettings.getBoolean(DetectBatteryService.appContext, "BatteryLevelFromBoot");
                    if (batteryLevelFromBoot) {
                        ProtectSettings.putBoolean(DetectBatteryService.appContext, "BatteryLevelFromBoot", false);
                    } else if ((status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL) && level >= 100 && prevLevel < 100) {
                        // Shown on the rising edge: previous 99 and now 100 while charging shows
                        // it once; the next update has previous 100 and does not show it again
                        // until the level has dropped below 100.
                        Intent dialog = new Intent();
                        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.batterylevel.BatteryLevelActivity");
                        DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                    }
                    // Stored on every accepted update, including the boot-skip case, so the next
                    // update compares with this one.
                    ProtectSettings.putInt(DetectBatteryService.appContext, "CurrentBatteryLevel", level);
                }

                // detect battery aging
                if (ProjectConfigLoader.agingDetectEnabled) {
                    // Aging is read at most once per agingReadInterval of wall-clock time; with an
                    // interval of 3600000 ms, updates 30 minutes apart read it every second time.
                    long interval = systemTime - DetectBatteryService.lastAgingCheckTime;
                    // The check time is updated before the reads, so a failed read is not retried
                    // until the next interval.
                    if (interval >= ProjectConfigLoader.agingReadInterval) {
                        DetectBatteryService.lastAgingCheckTime = systemTime;
                        try {
                            // Each return in this block leaves onReceive, but nothing follows it,
                            // so no other check is skipped.
                            if (ProjectConfigLoader.agingCcPath == null || ProjectConfigLoader.agingFccPath == null || ProjectConfigLoader.agingDccPath == null) {
                                if (ProjectConfigLoader.agingDetectLogEnabled) {
                                    Log.i(DetectBatteryService.logTag, "DetectBatteryService:-[support Aging Detect],but No virtual file path,so return");
                                }
                                return;
                            } else {
                                int CycleCount = BatteryProtectUtils.readIntFromFile(ProjectConfigLoader.agingCcPath);
                                // Integer division: a raw 4000000 becomes 4000, and any raw value
                                // below 1000 becomes 0 and is rejected by the check below.
                                int FCC = BatteryProtectUtils.readIntFromFile(ProjectConfigLoader.agingFccPath) / 1000;
                                int DesignFCC = BatteryProtectUtils.readIntFromFile(ProjectConfigLoader.agingDccPath) / 1000;
                                // A zero cycle count is accepted; only a negative count or
                                // non-positive capacity values stop the update.
                                if (FCC <= 0 || CycleCount < 0 || DesignFCC <= 0) {
                                    if (ProjectConfigLoader.agingDetectLogEnabled) {
                                        Log.i(DetectBatteryService.logTag, "DetectBatteryService:-[support Aging Detect],but FCC/CycleCnt/DesignFCC error");
                                    }
                                    return;
                                } else {
                                    if (ProjectConfigLoader.agingDetectLogEnabled) {
                                        Log.i(DetectBatteryService.logTag, "DetectBatteryService:-[support Aging Detect] mDesignFCC = " + DesignFCC + "mFCC =" + FCC + "mCycleCount = " + CycleCount);
                                    }
                                    // The previous record is loaded from storage and combined with
                                    // the new readings by updateAgingRecord; the returned record
                                    // is stored encoded as one int under BatteryAgingStatus.
                                    AgingDetect.AgingRecord lastRecord = AgingUtils.loadAgingRecord(DetectBatteryService.appContext);
                                    AgingDetect.AgingRecord nowRecord = AgingAlarmUtils.updateAgingRecord(DetectBatteryService.appContext, lastRecord, DesignFCC, FCC, CycleCount);
                                    ProtectSettings.putInt(DetectBatteryService.appContext, "BatteryAgingStatus", AgingUtils.encodeAgingRecord(nowRecord));
                                }
                            }

                        } catch (Exception e) {
                            // Any exception, such as from reading the three files, is swallowed
                            // and only logged when aging logging is enabled.
                            if (ProjectConfigLoader.agingDetectLogEnabled) {
                                Log.i(DetectBatteryService.logTag, "DetectBatteryService:-[support Aging Detect],but not porting in Framework");
                            }
                            return;
                        }
                    }
                }
            } else {
                // Senders must put a CoolDown_Mode string extra of ON or OFF; any other value
                // sends the broadcast with no mode extra, leaves the system property unchanged and
                // stores NowInCoolDownMode as false.
                if (strIntentAction.equals("com.fihtdc.action.BatteryProtect_CoolDown_Mode")) {
                    Intent screenIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_CoolDownMode");
                    // getExtras and getString return null when the extra is missing, and
                    // mode.equals then throws.
                    String mode = intent.getExtras().getString("CoolDown_Mode");
                    boolean nowInCoolDownMode = false;
                    if (mode.equals("ON")) {
                        screenIntent.putExtra("CoolDown_Mode", "ON");
                        // A persistent system property, so the cool down state survives a reboot;
                        // writing it needs system privileges.
                        SystemProperties.set("persist.sys.incooldown", "true");
                        nowInCoolDownMode = true;
                    } else if (mode.equals("OFF")) {
                        screenIntent.putExtra("CoolDown_Mode", "OFF");
                        SystemProperties.set("persist.sys.incooldown", "false");
                    }
                    // Read by the three call-state listeners and by onEnterBackground, which keeps
                    // the status bar blocked while it is true.
                    ProtectSettings.putBoolean(DetectBatteryService.appContext, "NowInCoolDownMode", nowInCoolDownMode);
                    DetectBatteryService.this.sendBroadcastAsUser(screenIntent, UserHandle.CURRENT);
                } else {
                    AgingDetect.AgingRecord agingRecord;
                    // The aging alert alarm either tears itself down when aging detection is off,
                    // or refreshes the alert and schedules the next alarm from the stored record.
                    if (strIntentAction.equals("com.fihtdc.action.BatteryProtect_AgingDetectUIAlert")) {
                        if(!ProjectConfigLoader.agingDetectEnabled){
                            Log.i(DetectBatteryService.logTag, "DetectBatteryService: Receive BatteryProtect_AgingDetectUIAlert Intent,but not support aging detect,so cancel alarm");
                            AgingAlarmUtils.cancelAgingAlarm(DetectBatteryService.appContext);
                            AgingAlarmUtils.cancelAgingAlert(DetectBatteryService.appContext);
                        }
                        else{
                            Log.i(DetectBatteryService.logTag, "DetectBatteryService: Receive BatteryProtect_AgingDetectUIAlert Intent,set alarm again");
                            agingRecord = AgingUtils.loadAgingRecord(DetectBatteryService.appContext);
                            AgingAlarmUtils.refreshAgingAlert(DetectBatteryService.appContext, agingRecord);
                            AgingAlarmUtils.scheduleAgingAlarm(DetectBatteryService.appContext, agingRecord);
                        }
                    } else if (strIntentAction.equals("android.intent.action.protectionmechanisms.disabled")) {
                        // Turns off all later battery-update handling through the early return at
                        // the top of the battery branch.
                        ProtectSettings.putBoolean(DetectBatteryService.appContext, "InTestTime", true);
                    } else if (strIntentAction.equals(Intent.ACTION_SHUTDOWN)) {
                        // The airplane state is refreshed first so the stored source read next
                        // reflects the current setting.
                        BatteryProtectUtils.updateAirplaneModeStatus(DetectBatteryService.appContext);
                        Log.i(DetectBatteryService.logTag, "DetectBatteryService: ACTION_SHUTDOWN");
                        // Airplane mode is turned off at shutdown only when the stored source says
                        // it was turned on by the battery protection, so a user's own airplane
                        // setting is kept.
                        ProtectMode.AirplaneModeSource airplaneModeState = ProtectSettings.getAirplaneModeSource(DetectBatteryService.appContext);
                        if(airplaneModeState== ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP){
                            Log.i(DetectBatteryService.logTag, "DetectBatteryService: SHUTDOWN & Exit AirPlane mode (turn off airplane mode)");
                            BatteryProtectUtils.setAirplaneMode(DetectBatteryService.appContext, false);
                        }
                        else{
                            Log.i(DetectBatteryService.logTag, "DetectBatteryService: SHUTDOWN & dont care AirPlane mode");
                        }
                    }
                    else if(strIntentAction.equals(Intent.ACTION_DATE_CHANGED)  || 
                            strIntentAction.equals(Intent.ACTION_TIME_CHANGED) ||
                            strIntentAction.equals(Intent.ACTION_TIMEZONE_CHANGED))
                    {

                        // Both timestamps are reset so the next battery update passes the throttle
                        // and the aging interval even after the clock moved backwards.
                        DetectBatteryService.lastBatteryChangedTime = 0L;
                        DetectBatteryService.lastAgingCheckTime = 0L;
                        // Without aging detection nothing more is done; otherwise the alarm is
                        // rescheduled from the stored record for the new clock.
                        if (!ProjectConfigLoader.agingDetectEnabled) {return;}

                        agingRecord = AgingUtils.loadAgingRecord(DetectBatteryService.appContext);
                        AgingAlarmUtils.scheduleAgingAlarm(DetectBatteryService.appContext, agingRecord);
                    }
                    else if (strIntentAction.equals(Intent.ACTION_POWER_CONNECTED)) {
                        // isInvalidBattery is set only by checkInvalidBattery in onStartCommand,
                        // so these power actions do nothing when the manufacturer check found a
                        // valid battery.
                        if (isInvalidBattery) {
                            // Notification id 2999 is the same one startForeground used, so this
                            // replaces the foreground notification with the charger content.
                            notifyInvalidBattery(appContext, 2);
                            postInvalidBatteryDialog();
                        }
                    } else if (strIntentAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                        // On unplugging, the notification switches to content 1 and the unplugged
                        // dialog is shown only once ever, tracked by the persisted
                        // InvalidBatteryDialogOneShown flag.
                        if (isInvalidBattery) {
                            notifyInvalidBattery(appContext, 1);
                            boolean invalidBatteryDialogShown = ProtectSettings.getBoolean(appContext, "InvalidBatteryDialogOneShown");
                            if (invalidBatteryDialogShown) {
                                // If the dialog was already shown once, any instance still open is
                                // closed instead of starting a new one.
                                InvalidBatteryNotifyDialog shownDialog = InvalidBatteryNotifyDialog.getInstance();
                                if (shownDialog != null) {
                                    shownDialog.finish();
                                }
                                return;
                            }
                            Intent dialog = new Intent(appContext, InvalidBatteryNotifyDialog.class);
                            dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            dialog.putExtra("notify_content", 1);
                            DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                            ProtectSettings.putBoolean(appContext, "InvalidBatteryDialogOneShown", true);
                        }
                    }
                }
            }
        }
    };


    /**
     * Registered in onStartCommand after batteryFilter is built; it registers the battery receiver
     * when switching to the owner user and unregisters it for any other user.
     */
    private BroadcastReceiver userSwitchedReceiver = new BroadcastReceiver() {
        @SuppressLint({"LongLogTag"})
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_SWITCHED)) {
                // Registration uses the same WRITE_SECURE_SETTINGS sender permission as
                // onStartCommand; exceptions from registering or unregistering, such as
                // unregistering a receiver that is not registered, are swallowed.
                if (BatteryProtectUtils.isOwnerUser(context)) {
                    Log.i(DetectBatteryService.logTag, "is admin user");
                    if (batteryChangedReceiver == null) {
                        return;
                    }
                    try {
                        DetectBatteryService.appContext.registerReceiver(batteryChangedReceiver, batteryFilter, Manifest.permission.WRITE_SECURE_SETTINGS, null);
                        Log.i(DetectBatteryService.logTag, "mUserSwitchedReceiver : registerReceiver");
                    } catch (Exception e) {
                    }
                } else {
                    Log.i(DetectBatteryService.logTag, "not admin user");
                    if (batteryChangedReceiver == null) {
                        return;
                    }
                    try {
                        DetectBatteryService.appContext.unregisterReceiver(batteryChangedReceiver);
                        Log.i(DetectBatteryService.logTag, "mUserSwitchedReceiver : unregisterReceiver");
                    } catch (Exception e) {
                    }
                }
            }
        }
    };


    /**
     * Tag for every log call in the file.
     */
    private static String logTag = "[BatteryProtectApp]";

    /**
     * Built fresh in each onStartCommand run and reused by userSwitchedReceiver when it registers
     * the battery receiver again.
     */
    private IntentFilter batteryFilter;
    /**
     * Both start at 0 so the first battery update passes the throttle and the aging interval.
     */
    private static long lastBatteryChangedTime = 0L;
    private static long lastAgingCheckTime = 0L;
    /**
     * Compared with each new read in hasFullChargeStatusChanged: starting from 0, a read of 1
     * reports a change, a second 1 reports none, and a later 0 reports a change again.
     */
    private static String lastFullChargeStatus = "0";
    /**
     * Holds the content of whichever file readFileContent read last, either the full-charge file
     * or the manufacturer file.
     */
    public static String lastFileContent = "";
    /**
     * Static and false by default; set only when invalid battery detection is supported, and it
     * decides whether onDestroy cancels the dialog handler and stops the foreground notification.
     */
    private static boolean isInvalidBattery = false;

    /**
     * new Handler() binds to the Looper of the thread that initialises the class; each handler is
     * cleared with removeCallbacksAndMessages(null), so it should only hold this file's runnables.
     */
    private static Handler highTempHandler = new Handler();
    private static Handler normalModeHandler = new Handler();
    private static Handler invalidBatteryHandler = new Handler();
    /**
     * -1000 matches no call state (IDLE, RINGING and OFFHOOK are 0 to 2), so the first callback
     * after registration always counts as a change.
     */
    public static int singleSimPrevState = -1000;

    public static int multiSimPrevStateSlot0 = -1000;
    public static int multiSimPrevStateSlot1 = -1000;
    private int slot0Value = 0;
    private int slot1Value = 0;

    /**
     * When a call on this slot goes to idle during cool down, the source is recorded as set by the
     * battery protection before airplane mode is turned on, so the shutdown branch knows to turn
     * it off again.
     */
    private PhoneStateListener multiSimStateListener0 = new PhoneStateListener() {
        @SuppressLint({"LongLogTag"})
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.i(DetectBatteryService.logTag, "[mPhoneStateSub0Listener]onCallStateChanged mSMultiSimPrevStateSlot0 : " + DetectBatteryService.multiSimPrevStateSlot0 + ",now state : " + state);
            if (state == TelephonyManager.CALL_STATE_IDLE && ProtectSettings.getBoolean(DetectBatteryService.appContext, "NowInCoolDownMode")) {
                // Only a change into idle counts: repeated idle callbacks do nothing, while the
                // first idle callback after registration turns airplane mode on because the stored
                // state is still -1000.
                if (DetectBatteryService.multiSimPrevStateSlot0 != state) {
                    ProtectSettings.putInt(DetectBatteryService.appContext, "AirPlaneModestatus", ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP));
                    BatteryProtectUtils.setAirplaneMode(DetectBatteryService.appContext, true);
                    Log.i(DetectBatteryService.logTag, "mMSIMPhoneStateListener0 setAirplaneModeOn ");

                }
            }
            // Stored for every state, not just idle, so the next idle after a call is seen as a
            // change.
            DetectBatteryService.multiSimPrevStateSlot0 = state;
        }
    };
    /**
     * Same logic as the first listener, with its own stored previous state, so either slot ending
     * a call during cool down turns airplane mode on.
     */
    private PhoneStateListener multiSimStateListener1 = new PhoneStateListener() {
        @SuppressLint({"LongLogTag"})
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.i(DetectBatteryService.logTag, "[mMSIMPhoneStateListener1]onCallStateChanged mSMultiSimPrevStateSlot1 : " + DetectBatteryService.multiSimPrevStateSlot1 + ",now state : " + state);
            if (state == TelephonyManager.CALL_STATE_IDLE && ProtectSettings.getBoolean(DetectBatteryService.appContext, "NowInCoolDownMode")) {
                if (DetectBatteryService.multiSimPrevStateSlot1 != state) {
                    ProtectSettings.putInt(DetectBatteryService.appContext, "AirPlaneModestatus", ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP));
                    BatteryProtectUtils.setAirplaneMode(DetectBatteryService.appContext, true);
                    Log.i(DetectBatteryService.logTag, "mMSIMPhoneStateListener1 setAirplaneModeOn ");
                }
            }
            DetectBatteryService.multiSimPrevStateSlot1 = state;
        }
    };

    /**
     * Used instead of the two slot listeners when the device is not multi-SIM; same idle-edge
     * logic with its own stored state.
     */
    private PhoneStateListener singleSimStateListener=new PhoneStateListener() {
        @SuppressLint({"LongLogTag"})
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.i(DetectBatteryService.logTag, "onCallStateChanged mSingleSimPrevState : " + DetectBatteryService.singleSimPrevState + ",now state : " + state);
            if (state == TelephonyManager.CALL_STATE_IDLE && ProtectSettings.getBoolean(DetectBatteryService.appContext, "NowInCoolDownMode")) {
                if (DetectBatteryService.singleSimPrevState != state) {
                    ProtectSettings.putInt(DetectBatteryService.appContext, "AirPlaneModestatus", ProtectSettings.encodeAirplaneModeSource(ProtectMode.AirplaneModeSource.SET_ON_BY_BATTERY_AP));
                    BatteryProtectUtils.setAirplaneMode(DetectBatteryService.appContext, true);
                }
            }
            DetectBatteryService.singleSimPrevState = state;
        }
    };


    public DetectBatteryService() {
    }

    /**
     * Maps a temperature in degrees Celsius plus the stored BatteryHealth to a new health,
     * persists it, and returns the matching event; bands are checked from hot to cold, and the
     * middle band also reads the full-charge file. GOOD and NORMAL without WaitNormalMode both
     * give NOT_PROCESS.
     */
    private ProtectMode.ProtectEvent getProcessMode(double temprature) {
        ProtectMode.ProtectEvent mProtectMode = null;
        // Read once at the start; flags written later in this call do not change the value used at
        // the end.
        boolean waitNormalMode = ProtectSettings.getBoolean(appContext, "WaitNormalMode");
        BatteryHealth nowBatteryHealth = ProtectSettings.getBatteryHealth(appContext);
        // warningModeThreshold works as a marker value compared with exact double equality: a
        // reading equal to it means an install error, and any other reading clears a stored
        // install error and its flags before the bands are checked.
        if (nowBatteryHealth == BatteryHealth.INSTALL_ERROR && ProjectConfigLoader.warningModeThreshold != temprature) {
            nowBatteryHealth = BatteryHealth.GOOD;
            ProtectSettings.putBoolean(appContext, "BatteryInstallError", false);
            ProtectSettings.putBoolean(appContext, "ShowBatteryUnInstallMsgInCoolDown", false);
            ProtectSettings.putBoolean(appContext, "UserKnowAlarm", false);
            BatteryProtectUtils.cancelBatteryNotification(appContext);
            // The finish broadcast that clears open activities is skipped while an emergency
            // property is set.
            boolean isEmergencyMode = SystemProperties.getBoolean("persist.gsmapp.emgy.prog", false);
            boolean isEmergencyCallMode = SystemProperties.getBoolean("gsm.emergency.call", false);
            if (!isEmergencyMode && !isEmergencyCallMode) {
                BatteryProtectUtils.sendActivityFinishBroadcast(appContext);
            }
            
        }
        // Alarm band from alarmModeThreshold up to cooldownModeThreshold; an existing COOLDOWN
        // health is kept, so falling back into this band stays in cool down rather than dropping
        // to alarm.
        if (temprature >= ProjectConfigLoader.alarmModeThreshold && temprature < ProjectConfigLoader.cooldownModeThreshold) {
            if (nowBatteryHealth != BatteryHealth.COOLDOWN) {
                nowBatteryHealth = BatteryHealth.ALARM;
            }
        } else if (temprature >= ProjectConfigLoader.cooldownModeThreshold && temprature < ProjectConfigLoader.maxtempModeThreshold) {
            // Entering the cool down band replaces any stored health, including ALARM and
            // INSTALL_ERROR.
            nowBatteryHealth = BatteryHealth.COOLDOWN;
        } else if (temprature >= ProjectConfigLoader.maxtempModeThreshold) {
            // MaxTempMustShutDown is set here, so the next accepted update takes the early
            // max-temp branch in the receiver instead of coming back here.
            nowBatteryHealth = BatteryHealth.MAX_TEMP;
            ProtectSettings.putBoolean(appContext, "MaxTempMustShutDown", true);
        } else if (ProjectConfigLoader.lowModeShutdownEnabled && temprature <= ProjectConfigLoader.lowModeShutdownThreshold) {
            // The shutdown band is checked before the plain low band; in both, a reading equal to
            // the marker value counts as an install error first, and if that happens during cool
            // down the uninstall message flag is also set.
            if (ProjectConfigLoader.warningModeThreshold == temprature) {
                if (!ProjectConfigLoader.isWear && nowBatteryHealth == BatteryHealth.COOLDOWN) {
                    ProtectSettings.putBoolean(appContext, "ShowBatteryUnInstallMsgInCoolDown", true);
                }
                nowBatteryHealth = BatteryHealth.INSTALL_ERROR;
            } else {
                // LowTempMustShutDown makes the next accepted update request shutdown through the
                // early branch in the receiver.
                nowBatteryHealth = BatteryHealth.LOW_TEMP_SHUTDOWN;
                ProtectSettings.putBoolean(appContext, "LowTempMustShutDown", true);
            }
        } else if (temprature < ProjectConfigLoader.lowModeThreshold) {
            // Below lowModeThreshold but above the shutdown threshold, or in any low reading when
            // shutdown is disabled.
            if (ProjectConfigLoader.warningModeThreshold == temprature) {
                if (!ProjectConfigLoader.isWear && nowBatteryHealth == BatteryHealth.COOLDOWN) {
                    ProtectSettings.putBoolean(appContext, "ShowBatteryUnInstallMsgInCoolDown", true);
                }
                nowBatteryHealth = BatteryHealth.INSTALL_ERROR;
            } else {
                nowBatteryHealth = BatteryHealth.LOW_TEMP;
            }
        } else {
            // read after the 500 ms wait, so the charger's latest state decides
            String fullChargeStatus;
            Log.i(logTag, "IS_SUPPORT_DECREASE_CHARGING : " + ProjectConfigLoader.decreaseChargingEnabled);
            boolean temFull = false;
            // High decrease-charging window, from highModeDecreaseCharging up to
            // alarmModeThreshold. The 500 ms sleep blocks the thread delivering the broadcast;
            // file content of 1, in any case, selects HIGH_TEMP_CHARGING_FULL and cancels pending
            // normal dialogs, and anything else cancels pending high-temp dialogs.
            if (ProjectConfigLoader.decreaseChargingEnabled && temprature >= ProjectConfigLoader.highModeDecreaseCharging && temprature < ProjectConfigLoader.alarmModeThreshold) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(logTag, "DetectBatteryService: sleep error: " + e);
                }
                fullChargeStatus = readFileContent(appContext, ProjectConfigLoader.fullChargeFilePath);
                if (fullChargeStatus == null || !fullChargeStatus.equalsIgnoreCase("1")) {
                    cancelHighTempCallbacks();
                } else {
                    nowBatteryHealth = BatteryHealth.HIGH_TEMP_CHARGING_FULL;
                    cancelNormalCallbacks();
                    temFull = true;
                }
            } else if (!ProjectConfigLoader.decreaseChargingEnabled || temprature < ProjectConfigLoader.lowModeThreshold || temprature >= ProjectConfigLoader.lowModeDecreaseCharging) {
                // Outside both decrease-charging windows, or with decrease charging off, only
                // pending high-temp dialogs are cancelled.
                cancelHighTempCallbacks();
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(logTag, "DetectBatteryService: sleep error: " + e);
                }
                // Low decrease-charging window, from lowModeThreshold up to
                // lowModeDecreaseCharging; file content of 2 selects LOW_TEMP_CHARGING_FULL, and
                // pending high-temp dialogs are cancelled either way.
                fullChargeStatus = readFileContent(appContext, ProjectConfigLoader.fullChargeFilePath);
                if (fullChargeStatus != null && fullChargeStatus.equalsIgnoreCase("2")) {
                    temFull = true;
                    nowBatteryHealth = BatteryHealth.LOW_TEMP_CHARGING_FULL;
                }
                cancelHighTempCallbacks();
            }
            // Without a charge-full state: with no WaitNormalMode the health resets to GOOD. With
            // it, LOW_TEMP becomes NORMAL at once, and other states become NORMAL only below
            // normalModeThreshold; between that threshold and the alarm band a stored ALARM or
            // COOLDOWN is kept, so that event repeats until the battery cools further.
            if (!temFull) {
                if (!waitNormalMode) {
                    nowBatteryHealth = BatteryHealth.GOOD;
                } else if (nowBatteryHealth == BatteryHealth.LOW_TEMP) {
                    nowBatteryHealth = BatteryHealth.NORMAL;
                } else if (temprature < ProjectConfigLoader.normalModeThreshold) {
                    nowBatteryHealth = BatteryHealth.NORMAL;
                    ProtectSettings.putBoolean(appContext, "ShowBatteryUnInstallMsgInCoolDown", false);
                }
            }
            // The backlight check runs only in this middle band. Outside the window from
            // adjustBacklightThreshold up to alarmModeThreshold, the acknowledgement is cleared
            // once the temperature is at or below adjustBacklightExitThreshold; inside it, a GOOD
            // health becomes BL_ADJUST when the helper says to trigger and the user has not
            // acknowledged it.
            if (ProjectConfigLoader.adjustBacklightEnabled) {
                boolean userKnowBlAdjustAlarm = ProtectSettings.getBoolean(appContext, "UserKnowBLAdjustAlarm");
                if (temprature < ProjectConfigLoader.adjustBacklightThreshold || temprature >= ProjectConfigLoader.alarmModeThreshold) {
                    if (temprature <= ProjectConfigLoader.adjustBacklightExitThreshold && userKnowBlAdjustAlarm) {
                        ProtectSettings.putBoolean(appContext, "UserKnowBLAdjustAlarm", false);
                    }
                } else if (nowBatteryHealth == BatteryHealth.GOOD) {
                    boolean triggerBacklightAlarm = BatteryProtectUtils.shouldTriggerBacklightAlarm(appContext);
                    if (!userKnowBlAdjustAlarm && triggerBacklightAlarm) {
                        nowBatteryHealth = BatteryHealth.BL_ADJUST;
                    }
                }
            }
        }
        // Persisted before the event mapping; filterProcessMode may overwrite this value for
        // disabled modes.
        ProtectSettings.putInt(appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(nowBatteryHealth));
        if (nowBatteryHealth == BatteryHealth.BL_ADJUST) {
            mProtectMode = ProtectEvent.ENTER_BL_ADJUST_MODE;
        } else if (nowBatteryHealth == BatteryHealth.ALARM) {
            mProtectMode = ProtectEvent.ENTER_ALARM_MODE;
        } else if (nowBatteryHealth == BatteryHealth.COOLDOWN) {
            mProtectMode = ProtectEvent.ENTER_COOLDOWN_MODE;
        } else if (nowBatteryHealth == BatteryHealth.NORMAL && waitNormalMode) {
            // NORMAL yields an event only while WaitNormalMode was set at the start of the call,
            // so NORMAL without a preceding warning falls through to NOT_PROCESS.
            mProtectMode = ProtectEvent.ENTER_NORMAL_MODE;
        } else if (nowBatteryHealth == BatteryHealth.MAX_TEMP) {
            mProtectMode = ProtectEvent.ENTER_MAX_TEMP_MODE;
        } else if (nowBatteryHealth == BatteryHealth.LOW_TEMP) {
            mProtectMode = ProtectEvent.ENTER_LOW_TEMP_MODE;
        } else if (nowBatteryHealth == BatteryHealth.INSTALL_ERROR) {
            mProtectMode = ProtectEvent.ENTER_INSTALL_ERROR_MODE;
        } else if (nowBatteryHealth == BatteryHealth.LOW_TEMP_SHUTDOWN) {
            mProtectMode = ProtectEvent.ENTER_LOW_TEMP_SHUTDOWN_MODE;
        } else if (nowBatteryHealth == BatteryHealth.HIGH_TEMP_CHARGING_FULL) {
            mProtectMode = ProtectEvent.ENTER_HIGH_TEMP_CHARGING_MODE_FULL;
        } else if (nowBatteryHealth == BatteryHealth.LOW_TEMP_CHARGING_FULL) {
            mProtectMode = ProtectEvent.ENTER_LOW_TEMP_CHARGING_FULL;
        } else {
            mProtectMode = ProtectEvent.NOT_PROCESS;
        }
        return mProtectMode;
    }

    /**
     * Turns events for modes the project config disables into NOT_PROCESS and stores GOOD; &&
     * binds tighter than ||, so each disabled flag applies only to its own event. A disabled cool
     * down falls back to alarm when alarm mode is enabled.
     */
    private ProtectMode.ProtectEvent filterProcessMode(ProtectMode.ProtectEvent protectMode) {
        if (protectMode == ProtectEvent.ENTER_ALARM_MODE && !ProjectConfigLoader.alarmModeEnabled || protectMode == ProtectEvent.ENTER_MAX_TEMP_MODE && !ProjectConfigLoader.maxtempModeEnabled || protectMode == ProtectEvent.ENTER_LOW_TEMP_MODE && !ProjectConfigLoader.lowModeEnabled) {
            ProtectSettings.putInt(appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(BatteryHealth.GOOD));
            protectMode = ProtectEvent.NOT_PROCESS;
        } else if (protectMode == ProtectEvent.ENTER_COOLDOWN_MODE && !ProjectConfigLoader.cooldownModeEnabled) {
            // The fallback rewrites the stored health to ALARM, so the receiver runs the alarm
            // branch for a temperature in the cool down band.
            if (ProjectConfigLoader.alarmModeEnabled) {
                ProtectSettings.putInt(appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(BatteryHealth.ALARM));
                protectMode = ProtectEvent.ENTER_ALARM_MODE;
            } else {
                ProtectSettings.putInt(appContext, "BatteryHealth", ProtectSettings.encodeBatteryHealth(BatteryHealth.GOOD));
                protectMode = ProtectEvent.NOT_PROCESS;
            }
            return protectMode;
        }
        return protectMode;
    }


    /**
     * Reads a whole text file and joins its lines with no separator, so a file holding 1 followed
     * by a newline gives 1. On any failure it returns what was read so far, which is an empty
     * string when the file cannot be opened, and it also stores the result in lastFileContent.
     */
    private static String readFileContent(Context context, String filePath) {
        String content = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(filePath))));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                content = content + line;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Assigned on failure too, so lastFileContent always holds the last returned value.
        lastFileContent = content;
        return content;
    }


    /**
     * Reads every status key with a default and does not keep the results; the calls only open the
     * status preference file and run the ProtectSettings and aging loaders for the context.
     */
    public static void initStatusPreferences(Context context) {
        // The same file name and private mode are needed for these reads to touch the file the
        // rest of the status flags live in.
        SharedPreferences preferences = context.getSharedPreferences("battery_protect_status_file", Context.MODE_PRIVATE);
        preferences.getBoolean("UserKnowAlarm", false);
        preferences.getBoolean("UserKnowBLAdjustAlarm", false);
        preferences.getBoolean("WaitNormalMode", false);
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
        // Aging keys are read only when aging detection is enabled in the project config.
        ProtectSettings.getAirplaneModeSource(context);
        ProtectSettings.getBatteryHealth(context);
        if (ProjectConfigLoader.agingDetectEnabled) {
            AgingUtils.loadAgingRecord(context);
            preferences.getBoolean("InWatchAgeMode", false);
            preferences.getInt("BatteryDetectAgingValue", 0);
            preferences.getInt("BatteryDetectAgingCycleCnt", 0);
        }
    }

    /**
     * Reports whether the full-charge file content differs from the previous call's read and
     * stores the new content, so two calls in a row on unchanged content return true at most once.
     */
    public static boolean hasFullChargeStatusChanged() {
        String status = readFileContent(appContext, ProjectConfigLoader.fullChargeFilePath);
        if (status != null) {
            boolean isSame = status.equals(lastFullChargeStatus);
            lastFullChargeStatus = status;
            return !isSame;
        }
        return false;
    }

    /**
     * Uses id 2999, the same id as notifyInvalidBattery, so later notify calls replace the
     * foreground notification's content.
     */
    private void startForegroundNotification(Context context, int notifyContent) {
        startForeground(2999, buildInvalidBatteryNotification(context, notifyContent));
    }


    private void notifyInvalidBattery(Context context, int notifyContent) {
        // Posts through NotificationManager with the foreground id, updating the existing
        // notification instead of adding a second one.
        Notification invalidBattery = buildInvalidBatteryNotification(context, notifyContent);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2999, invalidBattery);
    }


    /**
     * Builds the ongoing invalid battery notification: content 1 gives only the charger string as
     * title, and any other value gives the title string plus the charger string as text, with the
     * text shown only for content 2.
     */
    private Notification buildInvalidBatteryNotification(Context context, int notifyContent) {
        String title;
        Log.i(logTag, "DetectBatteryService: getInvalidBatteryNotification");
        String text;
        if (notifyContent == 1) {
            title = context.getResources().getString(R.string.invalid_battery_noti_charger);
            text = "";
        } else {
            title = context.getResources().getString(R.string.invalid_battery_noti_title);
            text = context.getResources().getString(R.string.invalid_battery_noti_charger);
        }
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Creating the channel on every call is allowed; creating a channel whose id already
        // exists does not create a second one.
        NotificationChannel channel = new NotificationChannel(
            "channel_88",
            context.getResources().getString(R.string.app_name),
            NotificationManager.IMPORTANCE_LOW
        );
        notifyManager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(context);
        // The small icon and accent colour are framework resources looked up by name;
        // getIdentifier returns 0 when a name is not found.
        builder.setSmallIcon(Resources.getSystem().getIdentifier("stat_sys_adb", "drawable", "android"));
        builder.setContentTitle(title);
        builder.setColor(context.getColor(Resources.getSystem().getIdentifier("system_notification_accent_color", "color", "android")));
        if (notifyContent == 2) {
            builder.setContentText(text);
        }
        builder.setTicker(title);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setChannelId("channel_88");
        // The framework's system label replaces the app name shown on the notification through
        // EXTRA_SUBSTITUTE_APP_NAME.
        int nameResourceId =
            Resources.getSystem().getIdentifier("android_system_label", "string", "android");
        String nameValue = Resources.getSystem().getString(nameResourceId);
        Bundle extras = new Bundle();
        extras.putString(Notification.EXTRA_SUBSTITUTE_APP_NAME, nameValue);
        builder.addExtras(extras);
        // Tapping opens the invalid battery dialog with the same notify_content as the
        // notification.
        Intent intent = new Intent(context, InvalidBatteryNotifyDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notify_content", notifyContent);
        // FLAG_CANCEL_CURRENT with request code 0 cancels the previous pending intent, so the tap
        // always carries the latest notify_content.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        return builder.build();
    }

    /*add invalid battery detect*/
    private boolean isInvalidBatteryManufacturer() {
        // The content is the file's lines joined together; only an exact UNKNOWN in any case marks
        // the battery invalid, so surrounding spaces make it count as valid.
        String manu = readFileContent(appContext, ProjectConfigLoader.batteryManufacturerPath);
        Log.i(logTag, "DetectBatteryService: manu = "+ manu);
        if (manu != null && manu.equalsIgnoreCase("UNKNOWN")) {
            Log.i(logTag, "DetectBatteryService: invalid battery");
            return true;
        }
        return false;
    }

    /**
     * Runs once per onStartCommand and makes the service a foreground service only when the
     * battery is invalid.
     */
    private void checkInvalidBattery() {
        isInvalidBattery = isInvalidBatteryManufacturer();
        if (isInvalidBattery) {
            Intent dialog = new Intent(appContext, InvalidBatteryNotifyDialog.class);
            dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // While charging, the charger dialog is started on every run; when not charging, the
            // unplugged dialog is shown only the first time, tracked by the persisted flag.
            boolean isCharging = BatteryProtectUtils.isCharging(appContext);
            if (isCharging) {
                startForegroundNotification(appContext, 2);
                dialog.putExtra("notify_content", 2);
                startActivityAsUser(dialog, UserHandle.CURRENT);
                return;
            }
            startForegroundNotification(appContext, 1);
            boolean invalidBatteryDialogShown = ProtectSettings.getBoolean(appContext, "InvalidBatteryDialogOneShown");
            if (invalidBatteryDialogShown) {
                return;
            }
            dialog.putExtra("notify_content", 1);
            startActivityAsUser(dialog, UserHandle.CURRENT);
            ProtectSettings.putBoolean(appContext, "InvalidBatteryDialogOneShown", true);
        }
    }

    /**
     * Posts the charger dialog one second after power is connected; each connect posts a new
     * runnable, and all pending ones are cancelled together in onDestroy.
     */
    private void postInvalidBatteryDialog() {
        Runnable invalidBatteryPoppedRunnable = new Runnable() {
            @Override
            public void run() {
                // Removes any pending posts of this same runnable instance before the dialog
                // starts.
                DetectBatteryService.invalidBatteryHandler.removeCallbacks(this);
                try {
                    Intent dialog = new Intent(DetectBatteryService.appContext, InvalidBatteryNotifyDialog.class);
                    dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    dialog.putExtra("notify_content", 2);
                    DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Posted with a 1000 ms delay on invalidBatteryHandler, so cancelInvalidBatteryDialog can
        // remove it.
        invalidBatteryHandler.postDelayed(invalidBatteryPoppedRunnable, 1000L);
    }

    /**
     * Removes every pending runnable and message on the invalid battery handler.
     */
    private void cancelInvalidBatteryDialog() {
        invalidBatteryHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called from getProcessMode when the temperature leaves the high charge-full state, and from
     * the receiver when the full-charge status changes.
     */
    private void cancelHighTempCallbacks() {
        highTempHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called from getProcessMode when the high-temp charge-full state is entered, so a pending
     * normal dialog does not show during it.
     */
    private void cancelNormalCallbacks() {
        normalModeHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Passing true also removes the notification that startForeground showed.
     */
    private void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Schedules the normal dialog 120000 ms, two minutes, later; the runnable clears the same wait
     * and acknowledgement flags as the immediate normal branch in the receiver.
     */
    public void scheduleNormalDialog() {
        Runnable normalDialogPoppedRunnable = new Runnable() {
            @Override
            public void run() {
                DetectBatteryService.normalModeHandler.removeCallbacks(this);
                try {
                    // The flags are cleared before the activity starts, so the next battery update
                    // no longer sees WaitNormalMode.
                    ProtectSettings.putBoolean(DetectBatteryService.appContext, "BackToNormalCharging", false);
                    ProtectSettings.putBoolean(DetectBatteryService.appContext, "WaitNormalMode", false);
                    ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowAlarm", false);
                    ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowHighTempChargeFull", false);
                    ProtectSettings.putBoolean(DetectBatteryService.appContext, "UserKnowLowTempChargeFull", false);
                    Log.i(DetectBatteryService.logTag, "pop Normal dialog");
                    Intent dialog = new Intent();
                    dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryNormalActivity");
                    DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                    // Clears every other normal runnable posted while this one was waiting, so
                    // only one dialog comes out.
                    DetectBatteryService.normalModeHandler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Each call adds another runnable; cancelNormalCallbacks and the first runnable to run
        // remove all of them.
        normalModeHandler.postDelayed(normalDialogPoppedRunnable, 120000L);
    }

    /**
     * Schedules the high-temp charge-full dialog two minutes later; the runnable sets
     * WaitNormalMode and BackToNormalCharging, so a later return to normal waits for the
     * full-charge status to change before the normal dialog shows at once.
     */
    public void scheduleHighTempFullDialog() {
        Runnable highTempFullDialogPoppedRunnable = new Runnable() {
            @Override
            public void run() {
                DetectBatteryService.highTempHandler.removeCallbacks(this);
                try {
                    // The flags are written even when the user already acknowledged the dialog, so
                    // the wait for normal charging applies in both cases.
                    ProtectSettings.putBoolean(DetectBatteryService.appContext, "WaitNormalMode", true);
                    ProtectSettings.putBoolean(DetectBatteryService.appContext, "BackToNormalCharging", true);
                    boolean userKnowHighTempChargeFull = ProtectSettings.getBoolean(DetectBatteryService.appContext, "UserKnowHighTempChargeFull");
                    if (!userKnowHighTempChargeFull) {
                        Log.i(DetectBatteryService.logTag, "pop high temp charging full dialog");
                        Intent dialog = new Intent();
                        dialog.setClassName("com.ralneza.batteryprotect", "com.ralneza.batteryprotect.activity.BatteryHighChargingFullActivity");
                        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        DetectBatteryService.this.startActivityAsUser(dialog, UserHandle.CURRENT);
                        // Clears the other pending high-temp runnables so only one dialog is
                        // started.
                        DetectBatteryService.highTempHandler.removeCallbacksAndMessages(null);
                        return;
                    }
                    Log.i(DetectBatteryService.logTag, "User known Battery High temp charge full, so do not pop up");
                    DetectBatteryService.highTempHandler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Each repeat of an unchanged charge-full update posts another runnable; the first to run
        // clears the rest.
        highTempHandler.postDelayed(highTempFullDialogPoppedRunnable, 120000L);
    }

    /**
     * Binding is not supported; work starts in onStartCommand.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onStartCommand, since the static receivers, listeners and helpers all
        // read appContext.
        appContext = this;
    }

    /**
     * Each start builds the filter, registers the receivers and listeners, loads status
     * preferences, and runs the aging and invalid battery checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "DetectBatteryService: start DetectBatteryService and prepare to receive ACTION_BATTERY_CHANGED");
        // Called before any ProjectConfigLoader field is read below, including the flag that
        // decides whether power actions join the filter.
        ProjectConfigLoader.getDeviceModel(appContext);
        // The power actions are added only when invalid battery detection is supported, so the
        // power branches in the receiver only fire on such projects.
        this.batteryFilter = new IntentFilter();
        this.batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        this.batteryFilter.addAction(Intent.ACTION_SHUTDOWN);
        this.batteryFilter.addAction(Intent.ACTION_DATE_CHANGED);
        this.batteryFilter.addAction(Intent.ACTION_TIME_CHANGED);
        this.batteryFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        this.batteryFilter.addAction("com.fihtdc.action.BatteryProtect_CoolDown_Mode");
        this.batteryFilter.addAction("com.fihtdc.action.BatteryProtect_AgingDetectUIAlert");
        this.batteryFilter.addAction("android.intent.action.protectionmechanisms.disabled");
        if (ProjectConfigLoader.supportInvalidBatteryDetect) {
            this.batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            this.batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }
        // Only senders that may change secure settings (the system, this app, the shell) reach it:
        // its custom actions turn the protection off or change a persistent property.
        appContext.registerReceiver(this.batteryChangedReceiver, this.batteryFilter, Manifest.permission.WRITE_SECURE_SETTINGS, null);
        // Registered without a sender permission, unlike the battery receiver.
        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction(Intent.ACTION_USER_SWITCHED);
        appContext.registerReceiver(this.userSwitchedReceiver, userFilter);
        // Runs after the receivers are registered; the first broadcast may arrive before these
        // loads finish.
        initStatusPreferences(appContext);
        // Removed again in onDestroy with the same listener instance.
        ForegroundTracker.getInstance().addListener(appLifecycleListener);
                
        // Multi-SIM devices get the two slot listeners; others get the single listener, and
        // onDestroy uses the same check to pick which listeners to remove.
        if (isMultiSim()) {
            this.slot0Value = BatteryProtectUtils.getActiveSubId(0);
            this.slot1Value = BatteryProtectUtils.getActiveSubId(1);
            ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.multiSimStateListener0, PhoneStateListener.LISTEN_CALL_STATE);
            ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.multiSimStateListener1, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.singleSimStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // If no activity of the app is in front when the service starts, the status bar is
        // re-enabled and OFF is sent to clear any block left set.
        if (ForegroundTracker.getInstance().isBackground()) {
            Log.i(logTag, "start service, and no activity pop up, recovery Home/Power key.");
            BatteryProtectUtils.setStatusBarEnabled(appContext, statusBar, true);
            Intent screenIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
            screenIntent.putExtra("Screen_ONOFF", "OFF");
            sendBroadcastAsUser(screenIntent, UserHandle.CURRENT);
        }
        // The aging alarm is scheduled from the stored record on each start when aging detection
        // is enabled.
        if (ProjectConfigLoader.agingDetectEnabled) {
            AgingDetect.AgingRecord agingRecord = AgingUtils.loadAgingRecord(appContext);
            AgingAlarmUtils.scheduleAgingAlarm(appContext, agingRecord);
        }

        // Runs last, after the receivers are in place; until it sets isInvalidBattery, the power
        // branches treat the battery as valid.
        if (ProjectConfigLoader.supportInvalidBatteryDetect) {
            checkInvalidBattery();
        }
        // START_STICKY makes the system restart the service after it is killed; the intent may
        // then be null, and this method does not read it.
        return START_STICKY;
    }

    /**
     * Undoes what onStartCommand set up: cancels pending dialogs, stops the foreground
     * notification, restores the status bar, sends screen OFF and cool down OFF, unregisters both
     * receivers and removes the listeners.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending two-minute dialogs are removed so they do not start after the service is gone.
        cancelHighTempCallbacks();
        cancelNormalCallbacks();
        // The foreground notification and the dialog handler are only touched when the battery was
        // found invalid, the only case where startForeground was called.
        if (isInvalidBattery) {
            cancelInvalidBatteryDialog();
            stopForegroundNotification();
        }
        // Restored even if cool down is still on, unlike onEnterBackground.
        BatteryProtectUtils.setStatusBarEnabled(appContext, statusBar, true);
        Intent screenIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_Screen");
        screenIntent.putExtra("Screen_ONOFF", "OFF");
        sendBroadcastAsUser(screenIntent, UserHandle.CURRENT);
        // Sends cool down OFF to listeners; NowInCoolDownMode and the persistent property are not
        // changed here.
        Intent coolDownIntent = new Intent("com.fihtdc.action.Phone_BatteryProtect_CoolDownMode");
        coolDownIntent.putExtra("CoolDown_Mode", "OFF");
        sendBroadcastAsUser(coolDownIntent, UserHandle.CURRENT);
        // Exceptions from unregistering, such as for a receiver that is not registered, are
        // swallowed.
        if (this.batteryChangedReceiver != null) {
            try {
                appContext.unregisterReceiver(this.batteryChangedReceiver);
            } catch (Exception e) {
            }
        }
        // Unregistered separately so a failure on the battery receiver does not skip this one.
        if (this.userSwitchedReceiver != null) {
            try {
                appContext.unregisterReceiver(this.userSwitchedReceiver);
            } catch (Exception e) {
            }
        }
        // Removed so the lifecycle callbacks stop using this service after it is destroyed.
        ForegroundTracker.getInstance().removeListener(appLifecycleListener);
        // Checked again here, so the listeners removed are the ones the current multi-SIM setting
        // points to.
        if (isMultiSim()) {
            if (multiSimStateListener0 != null) {
                ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(multiSimStateListener0, PhoneStateListener.LISTEN_NONE);
            }
            if (this.multiSimStateListener1 != null) {
                ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.multiSimStateListener1, PhoneStateListener.LISTEN_NONE);
            }
        } else if (singleSimStateListener != null) {
            ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(singleSimStateListener, PhoneStateListener.LISTEN_NONE);
        }
        
    }

    /**
     * Asks the TelephonyManager on every call; both onStartCommand and onDestroy use it to choose
     * between the slot listeners and the single listener.
     */
    private boolean isMultiSim() {
        return ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).isMultiSimEnabled();
    }
}
