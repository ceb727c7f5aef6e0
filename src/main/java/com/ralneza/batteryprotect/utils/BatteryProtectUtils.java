/*
 * Static helpers for a battery-protection service, with no per-instance state. handleBatteryStatus
 * turns a ProtectEvent into a status notification, built either by showBatteryNotification or by
 * showModeNotification depending on ProjectConfigLoader.isUiStyleV2, or cancels it. The two
 * builders and cancelBatteryNotification share notification id 2001. shouldTriggerBacklightAlarm
 * combines a backlight level read from a file with brightness settings to compare against
 * configured thresholds. The other helpers act on the device through system settings and
 * platform-internal APIs: they write brightness and airplane mode, disable status-bar features,
 * close system dialogs and force-stop running apps.
 */
package com.ralneza.batteryprotect.utils;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ActivityManagerNative;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.activity.v2.BatteryWarningActivity;
import com.ralneza.batteryprotect.utils.ProtectMode.AirplaneModeSource;
import com.ralneza.batteryprotect.utils.ProtectMode.ProtectEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BatteryProtectUtils {

    /**
     * Holds the package and activity class name of one resolved home-screen activity;
     * killRunningApps compares only packageName.
     */
    public static class HomeAppInfo {
        public String activityName;
        public String packageName;

        public HomeAppInfo(ResolveInfo resolveInfo){
            activityName = resolveInfo.activityInfo.name;
            packageName = resolveInfo.activityInfo.packageName;
        }
    }

    /**
     * Tag used for every log line written here; each message adds its own "[BPUtils]" marker after
     * it.
     */
    private static String logTag = "[BatteryProtectApp]";

    /**
     * Maps a SIM slot to a subscription id by taking, in list order, the first subscription whose
     * phone index is valid. Returns -1 when the lookup gives null or an empty list, or when none
     * of the subscriptions maps to a phone.
     */
    public static int getActiveSubId(int slotId) {
        int subId = -1;
        int[] subList = SubscriptionManager.getSubId(slotId);
        if (subList != null && subList.length != 0) {
            for (int sub : subList) {
                if (SubscriptionManager.getPhoneId(sub)
                        != SubscriptionManager.INVALID_PHONE_INDEX) {
                    subId = sub;
                    break;
                }
            }
        }
        return subId;
    }

    /**
     * Parses the integer text at the start of a small file, cut at the first NUL byte and trimmed.
     * A null read and any parse failure both end in the catch and yield 0, so callers can't tell a
     * stored 0 from a read error. Example: a file holding "128\n" has no NUL, so the whole text is
     * kept, trimmed to "128" and returned as 128.
     */
    public static int readIntFromFile(String pathname) {
        try {

            String contentString = BatteryProtectUtils.readStringFromFile(pathname, '\0').trim();
            if (contentString == null) {
                return 0;
            }
            return Integer.valueOf(contentString);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Makes a single read of at most 512 bytes and returns them as text up to, but not including,
     * the first byte equal to split; with no such byte the whole read is kept. Content past 512
     * bytes, or not delivered by that one read, is ignored. Returns null when the file can't be
     * opened or read, or when the read yields no bytes. Bytes are decoded with the platform
     * default charset.
     */
    private static String readStringFromFile(String pathname, char split) {
        FileInputStream fs = null;
        String result = null;
        try {
            fs = new FileInputStream(pathname);
            byte[] buffer = new byte[512];
            int n = fs.read(buffer);
            fs.close();
            if (0 < n) {
                int i = 0;
                while ((i < n) && (buffer[i] != split)) {
                    ++i;
                }
                result = new String(buffer, 0, i);
                return result;
            }
        } catch (FileNotFoundException ex) {
            // unreadable file: null is returned
        } catch (IOException ex) {
            // unreadable file: null is returned
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Asks the activity manager to close open system dialogs, giving "BatteryProtect" as the
     * reason. Does nothing until the system reports ready, and a failed remote call is ignored.
     */
    public static void dismissSystemDialogs() {
        boolean isSystemReady = ActivityManagerNative.isSystemReady();
        if (isSystemReady) {
            try {
                ActivityManagerNative.getDefault().closeSystemDialogs("BatteryProtect");
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Sends an implicit broadcast whose action is the plain string "ACTION_ACTIVITY_FINISH" to the
     * current user only; receivers must filter on that exact string.
     */
    public static void sendActivityFinishBroadcast(Context context) {
        Intent intent = new Intent("ACTION_ACTIVITY_FINISH");
        context.sendBroadcastAsUser(intent, UserHandle.CURRENT);
    }

    /**
     * If brightness mode is automatic it is switched to manual first, because the stored
     * SCREEN_BRIGHTNESS value is the level applied in manual mode; the mode switch is never undone
     * here. getInt without a default throws when the mode setting is missing. That and any write
     * failure are logged and swallowed, and in that case no brightness is written.
     */
    public static void setBacklightBrightness(Context context, int brightness) {
        Log.i(logTag, "[BPUtils] triggerBacklightChange() mBrightness = " + brightness);

        try {
            if (Settings.System.getInt(context.getContentResolver(), SCREEN_BRIGHTNESS_MODE)
                    == SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(context.getContentResolver(),
                        SCREEN_BRIGHTNESS_MODE, SCREEN_BRIGHTNESS_MODE_MANUAL);
            }

            Settings.System.putInt(context.getContentResolver(),
                    SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            Log.d(logTag, "[BPUtils] getBrightnessMode: " + e);
        }
    }

    public static void setStatusBarEnabled(Context context,
                                            StatusBarManager sbm, boolean enabled) {
        // Callers may pass null; the manager is then fetched from the context.
        if (sbm == null) {
            sbm = (StatusBarManager) context.getSystemService(Context.STATUS_BAR_SERVICE);
        }
        // enabled true passes 0 and clears every disable flag. enabled false disables expand,
        // notification alerts, home, recents and search.
        int flags = enabled ? 0 :
                StatusBarManager.DISABLE_EXPAND | StatusBarManager.DISABLE_NOTIFICATION_ALERTS |
                        StatusBarManager.DISABLE_HOME | StatusBarManager.DISABLE_RECENT |
                        StatusBarManager.DISABLE_SEARCH;
        sbm.disable(flags);
    }

    /**
     * Posts the high-importance status notification, and a tap opens BatteryWarningActivity with
     * the event. Install-error uses its own title, text and icon. Low-temperature uses the default
     * title and text with the low icon. Every other event uses the high icon and default text,
     * with the high-temperature title only for ENTER_COOLDOWN_MODE. Example: ENTER_MAX_TEMP_MODE
     * gets the default title, default text and high icon.
     */
    public static void showBatteryNotification(Context context, ProtectEvent event) {
        String title;
        String alertText;
        int iconIdentifier = R.drawable.v2_native_battery_ongoing_high;
        if (event == ProtectEvent.ENTER_INSTALL_ERROR_MODE) {
            title =
                    context.getResources().getString(R.string.battery_service_noti_title_install_error_mode);
            alertText =
                    context.getResources().getString(R.string.battery_service_noti_content_install_error_mode);
            iconIdentifier = R.drawable.v2_native_battery_installerror;
        } else if (event == ProtectEvent.ENTER_LOW_TEMP_MODE) {
            title = context.getResources().getString(R.string.battery_service_noti_title);
            iconIdentifier = R.drawable.v2_native_battery_ongoing_low;
            alertText = context.getResources().getString(R.string.battery_service_noti_content);
        } else {
            if (event == ProtectEvent.ENTER_COOLDOWN_MODE) {
                title = context.getResources().getString(R.string.battery_service_noti_title_highTemp);
            } else {
                title = context.getResources().getString(R.string.battery_service_noti_title);
            }
            alertText = context.getResources().getString(R.string.battery_service_noti_content);
        }

        NotificationManager mNM =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification channel
        String id = "channel_999";
        String description = context.getResources().getString(R.string.battery_service_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The platform keeps one channel per id, so creating "channel_999" on every call leaves
        // one existing channel rather than adding duplicates.
        NotificationChannel mChannel = new NotificationChannel(id, description, importance);
        mNM.createNotificationChannel(mChannel);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(iconIdentifier);
        builder.setContentTitle(title);
        builder.setContentText(alertText);
        builder.setWhen(System.currentTimeMillis());
        builder.setChannelId(id);
        Intent intent = new Intent(context, BatteryWarningActivity.class);
        // NEW_TASK is required because the context may not be an activity. CLEAR_TOP removes any
        // activities stacked above an existing BatteryWarningActivity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The enum is stored as a Serializable extra under "health_status".
        intent.putExtra("health_status", event);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 and a matching
        // intent, so a tap carries this call's event and not a stale one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);

        // Id 2001 is also used by showModeNotification and cancelBatteryNotification, so at most
        // one of these notifications shows at a time. Cancelling first removes the old one before
        // the new one is posted.
        int NOTIFICATION_ID = 2001;
        mNM.cancel(NOTIFICATION_ID);
        mNM.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Routes an event to the notification. NOT_PROCESS changes nothing. The seven listed ENTER_*
     * events show a notification. Any other event, ENTER_NORMAL_MODE included, cancels it. With
     * the V2 UI style showBatteryNotification is used; otherwise showModeNotification also gets
     * whether the plugged battery is not taking charge, worked out from the intent's status and
     * plug extras.
     */
    public static void handleBatteryStatus(Context context, ProtectEvent event, Intent intent) {
        // Missing extras default to unknown status and unplugged (0). These values matter only on
        // the non-V2 path.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (event == ProtectEvent.NOT_PROCESS) {
            return;
        }
        boolean shouldShowNotification = false;
        if (event == ProtectEvent.ENTER_ALARM_MODE
                || event == ProtectEvent.ENTER_COOLDOWN_MODE
                || event == ProtectEvent.ENTER_MAX_TEMP_MODE
                || event == ProtectEvent.ENTER_LOW_TEMP_MODE
                || event == ProtectEvent.ENTER_INSTALL_ERROR_MODE
                || event == ProtectEvent.ENTER_HIGH_TEMP_CHARGING_MODE_FULL
                || event == ProtectEvent.ENTER_LOW_TEMP_CHARGING_FULL) {
            shouldShowNotification = true;
        } else if (event == ProtectEvent.ENTER_NORMAL_MODE) {
            shouldShowNotification = false;
        }

        if (ProjectConfigLoader.isUiStyleV2) {
            if (shouldShowNotification) {
                showBatteryNotification(context, event);
            } else {
                cancelBatteryNotification(context);
            }
            return;
        }

        if (shouldShowNotification) {
            showModeNotification(context, event, isFullCharging(event, status, plugged));
        } else {
            cancelBatteryNotification(context);
        }

    }

    /**
     * True only when all three hold: the event is not install-error, power comes from AC or USB
     * (wireless or unplugged give false), and the battery reports full, not charging or
     * discharging, so power is connected but no charge is going in. Example: USB with NOT_CHARGING
     * gives true; USB with CHARGING gives false.
     */
    public static boolean isFullCharging(ProtectEvent event, int status, int plugged) {
        if (event == ProtectEvent.ENTER_INSTALL_ERROR_MODE
                || (plugged != BatteryManager.BATTERY_PLUGGED_AC
                && plugged != BatteryManager.BATTERY_PLUGGED_USB)) {
            return false;
        }
        return status == BatteryManager.BATTERY_STATUS_FULL
                || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                || status == BatteryManager.BATTERY_STATUS_DISCHARGING;
    }

    /**
     * Uses the same icons as showBatteryNotification but always the default title, even for
     * cooldown. Content text is set for install-error, or for other events only when isFull is
     * true; otherwise it stays null and only the title shows. The notification goes to the
     * low-importance channel "channel_99" and has no tap action.
     */
    public static void showModeNotification(Context context, ProtectEvent event, boolean isFull) {
        String title;
        String alertText;
        int iconIdentifier = R.drawable.v2_native_battery_ongoing_high;
        alertText = null;

        if (event == ProtectEvent.ENTER_INSTALL_ERROR_MODE) {
            title =
                    context.getResources().getString(R.string.battery_service_noti_title_install_error_mode);
            alertText =
                    context.getResources().getString(R.string.battery_service_noti_content_install_error_mode);
            iconIdentifier = R.drawable.v2_native_battery_installerror;
        } else if (event == ProtectEvent.ENTER_LOW_TEMP_MODE) {
            title = context.getResources().getString(R.string.battery_service_noti_title);
            iconIdentifier = R.drawable.v2_native_battery_ongoing_low;
            if (isFull) {
                alertText =
                        context.getResources().getString(R.string.battery_service_noti_content_unchange_bl);
            }
        } else {
            title = context.getResources().getString(R.string.battery_service_noti_title);
            if (isFull) {
                alertText =
                        context.getResources().getString(R.string.battery_service_noti_content_unchange_bl);
            }
        }

        NotificationManager mNM =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build notification channel
        String id = "channel_99";
        String description = context.getResources().getString(R.string.battery_service_name);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(id, description, importance);
        mNM.createNotificationChannel(mChannel);

        Notification.Builder builder = new Notification.Builder(context);

        builder.setSmallIcon(iconIdentifier);
        builder.setContentTitle(title);
        builder.setContentText(alertText);
        builder.setWhen(System.currentTimeMillis());
        builder.setChannelId(id);

        int NOTIFICATION_ID = 2001;

        mNM.cancel(NOTIFICATION_ID);
        mNM.notify(NOTIFICATION_ID,builder.build());

    }


    /**
     * Force-stops the packages behind the running tasks that getRunningTasks(10) returns, at most
     * ten. A task is spared when its base activity's package is a home app, is listed in
     * whiteListString, or is one of the fixed packages below. Only the base activity's package is
     * checked.
     */
    public static void killRunningApps(Context context, String whiteListString) {

        List<HomeAppInfo> homeList = queryHomeApps(context);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> infoList = am.getRunningTasks(10);

        int infoListSize = infoList.size();
        Log.i(logTag, "[BPUtils] ShutDownAllRunningApp() Start to check ");
        for (int i = 0; i < infoListSize; i++) {
            RunningTaskInfo info = infoList.get(i);
            boolean isHome = false;
            boolean isWhite = false;
            for (HomeAppInfo hai :
                    homeList) {
                String homeApp = hai.packageName;
                if (info.baseActivity.getPackageName().equals(homeApp)) {
                    isHome = true;
                }
            }

            if (whiteListString != null) {
                // The whitelist is a semicolon-separated package list with each entry trimmed, so
                // "com.a; com.b" spares "com.a" and "com.b". It is split again for every task.
                String whiteList[] = whiteListString.split(";");
                int whiteListLength = whiteList.length;
                for (int j = 0; j < whiteListLength; j++) {
                    String pkgName = whiteList[j].trim();
                    if (pkgName != null) {
                        if (info.baseActivity.getPackageName().equals(pkgName)) {
                            isWhite = true;
                        }
                    }
                }
            } else {
                Log.i(logTag, "[BPUtils] ShutDownAllRunningApp() no white list ");
            }

            if (isHome) {
                String msg = "[BPUtils] Skip Killing Home PackageName: " + info.baseActivity.getPackageName();
            } else if (isWhite) {
                String msg = "[BPUtils] Skip Killing AP in White List: " + info.baseActivity.getPackageName();
            } else {
                // packages that are never force-stopped
                if (info.baseActivity.getPackageName().equals("com.ralneza.batteryprotect")
                        || info.baseActivity.getPackageName().equals("com.android.dialer")
                        || info.baseActivity.getPackageName().equals("com.android.systemui")
                        || info.baseActivity.getPackageName().equals("com.android.phone")
                        || info.baseActivity.getPackageName().equals("com.android.incallui")
                        || info.baseActivity.getPackageName().equals("com.android.server.telecom")
                        || info.baseActivity.getPackageName().equals("com.android.deskclock")) {
                    String msg = "[BPUtils] Skip Killing default PackageName: " + info.baseActivity.getPackageName();
                } else {
                    String msg = "[BPUtils] Will Killing PackageName: " + info.baseActivity.getPackageName();
                    // forceStopPackage stops every process of the package, not only this task.
                    am.forceStopPackage(info.baseActivity.getPackageName());
                }
            }
        }
        Log.i(logTag, "[BPUtils] ShutDownAllRunningApp() End to check ");
    }


    /**
     * Collects every activity that resolves the MAIN action with the HOME category, so each
     * installed launcher counts as a home app, not only the default one.
     */
    private static List<HomeAppInfo> queryHomeApps(Context context) {
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.HOME");
        List<ResolveInfo> result = context.getPackageManager().queryIntentActivities(intent, 0);
        List<HomeAppInfo> apps = new ArrayList<HomeAppInfo>();
        for (ResolveInfo resolveInfo : result) {
            HomeAppInfo app = new HomeAppInfo(resolveInfo);
            apps.add(app);
            String msg = "[BPUtils] QueryHomeApp() phone's home app =  " + resolveInfo.activityInfo.packageName;
        }
        return apps;
    }

    /**
     * The global setting is written before the ACTION_AIRPLANE_MODE_CHANGED broadcast, so
     * receivers that read it see the new value. The broadcast goes to all users with the new state
     * in "state". Writing a global setting needs a system-level permission.
     */
    public static void setAirplaneMode(Context context, boolean isOn) {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, isOn ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", isOn);
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /*
     * updateAirplaneModeStatus: records whether airplane mode is off, turned on by this app
     * or turned on by another app.
     */
    public static void updateAirplaneModeStatus(Context context) {
        // Outcomes: with airplane mode on, a stored SET_ON_BY_BATTERY_AP is kept and any other
        // stored source becomes SET_ON_BY_OTHER_AP. With it off, the result is always SET_OFF. The
        // result is stored encoded under "AirPlaneModestatus".
        AirplaneModeSource apSource = ProtectSettings.getAirplaneModeSource(context);
        AirplaneModeSource thisApSource =apSource;
        if (isAirplaneModeOn(context)) {
            if (apSource != AirplaneModeSource.SET_ON_BY_BATTERY_AP) {
                thisApSource = AirplaneModeSource.SET_ON_BY_OTHER_AP;
            }
        } else {
            thisApSource = AirplaneModeSource.SET_OFF;
        }
        ProtectSettings.putInt(context, "AirPlaneModestatus",
                ProtectSettings.encodeAirplaneModeSource(thisApSource));
    }

    /**
     * Returns false only when the trimmed ro.product.board value starts with one of the four
     * prefixes listed, in exactly those letter cases; a missing or empty property returns true.
     * getKernelBrightness uses the result to choose between its two backlight file paths.
     */
    public static boolean isNotQualcommBoard(){
        boolean isNotQualcomm = true;
        String boardString = SystemProperties.get("ro.product.board");
        if (!TextUtils.isEmpty(boardString)) {
            boardString = boardString.trim();
            if (boardString.startsWith("MSM") || boardString.startsWith("msm") ||
                    boardString.startsWith("APQ") || boardString.startsWith("apq")) {
                isNotQualcomm = false;
            }
        }
        return isNotQualcomm;
    }

    /**
     * Reads the backlight level from one of two configured paths chosen by the board-prefix check.
     * readIntFromFile already turns read and parse failures into 0, so 0 means off or unreadable.
     * -1 is returned only if choosing the path throws.
     */
    public static int getKernelBrightness() {
        try {
            String backlightFileName;
            if (isNotQualcommBoard()) {
                backlightFileName = ProjectConfigLoader.backlightMtkFilePath;//mtk file path;
            } else {
                backlightFileName = ProjectConfigLoader.backlightQcFilePath;//qc file path;
            }
            int value = BatteryProtectUtils.readIntFromFile(backlightFileName);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the name of the first entry from getRunningAppProcesses with foreground importance,
     * or null when there is none. Precondition: that list is non-null.
     */
    public static String getForegroundProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (RunningAppProcessInfo procInfo : procInfos) {
            if (procInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return procInfo.processName;
            }
        }
        return null;

    }

    /**
     * Returns false at once when the kernel level is 0 or less, which also covers an unreadable
     * file. In automatic mode the kernel level is compared with backlightAutoValuePs when both
     * power-saving settings equal 1, and with backlightAutoValue otherwise. In manual mode the
     * settings value, not the kernel value, is compared with backlightManualValue. Any other mode,
     * including -1 after a failed mode read, returns false.
     */
    public static boolean shouldTriggerBacklightAlarm(Context context) {
        int NowBrightness = -1; // mapping to settings value
        int NowBrightness_Kernel = -1;
        int BrightnessMode = -1;
        int powersaving = 0;
        int screen_policy = 0;

        NowBrightness_Kernel = BatteryProtectUtils.getKernelBrightness();
        if (NowBrightness_Kernel > 0) {
            try {
                // Read failures keep the -1 defaults; a failed mode read falls through to the
                // final else and returns false.
                BrightnessMode = Settings.System.getInt(context.getContentResolver(),
                        SCREEN_BRIGHTNESS_MODE);
                NowBrightness = Settings.System.getInt(context.getContentResolver(),
                        SCREEN_BRIGHTNESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(logTag, "[BPUtils] triggrtBLAlarm() NowBrightness_Kernel = " + NowBrightness_Kernel
                    + " NowBrightness = " + NowBrightness);
            if (BrightnessMode == SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                try {
                    // Both keys default to 0, so missing keys count as power saving off and the
                    // normal automatic threshold applies.
                    powersaving = Settings.System.getInt(context.getContentResolver(), "powersaving_db_main", 0);
                    screen_policy = Settings.System.getInt(context.getContentResolver(), "powersaving_db_screen_policy", 0);
                } catch (Exception e) {
                    Log.d(logTag, "[BPUtils] getPowerSaver Error : " + e);
                }

                Log.i(logTag, "[BPUtils] triggrtBLAlarm() powersaving = " + powersaving + " screen_policy = " + screen_policy);
                if (powersaving == 1 && screen_policy == 1) {
                    // Example: with backlightAutoValuePs at 100, a kernel level of 120 returns
                    // true and 100 returns false, since the test is strictly greater.
                    if (NowBrightness_Kernel > ProjectConfigLoader.backlightAutoValuePs) {
                        Log.i(logTag, "[BPUtils] triggrtBLAlarm() [NowBrightness_Kernel > BACKLIGHT_VALUE_AUTO_PS]");
                        return true;
                    }
                    return false;
                }// power saver on

                if (NowBrightness_Kernel > ProjectConfigLoader.backlightAutoValue) {
                    Log.i(logTag, "[BPUtils] triggrtBLAlarm() [NowBrightness_Kernel > BACKLIGHT_VALUE_AUTO]");
                    return true;
                }
            }// automatic mode

            else if (BrightnessMode == SCREEN_BRIGHTNESS_MODE_MANUAL) {
                // If the settings read failed, NowBrightness stays -1 and passes no threshold of 0
                // or more.
                if (NowBrightness > ProjectConfigLoader.backlightManualValue) {
                    Log.i(logTag, "[BPUtils] triggrtBLAlarm() [NowBrightness > BACKLIGHT_VALUE_MANUAL]");
                    return true;
                }
            }// manual mode
            else {
                Log.i(logTag, "[BPUtils] triggrtBLAlarm() Brightness/BrightnessMode read fail");
            }

        } else {
            Log.i(logTag, "[BPUtils] triggrtBLAlarm() now is DIM");
        }
        return false;
    }


    /**
     * Removes notification 2001, the id both builders post under, whichever of them posted it.
     */
    public static void cancelBatteryNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2001);
    }


    /**
     * True only when the current user id equals the owner id. If the lookup throws, the id stays
     * -1 and the result is false.
     */
    public static boolean isOwnerUser(Context context) {
        boolean ret = false;
        int currentUserId = -1;
        try {
            currentUserId = ActivityManagerNative.getDefault().getCurrentUser().id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (currentUserId == UserHandle.USER_OWNER) {
            ret = true;
        }
        return ret;
    }

    /**
     * registerReceiver with a null receiver registers nothing and returns the last sticky
     * ACTION_BATTERY_CHANGED intent. Only the plug source is checked: AC or USB count, while
     * wireless, unplugged or a missing extra (-1) give false.
     */
    public static boolean isCharging(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if(plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            return true;
        }
        return false;
    }

    /**
     * A missing setting defaults to 0, which reads as off.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }


}
