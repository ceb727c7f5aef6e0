package com.ralneza.batteryprotect.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.ralneza.batteryprotect.activity.BatteryFCCActivity;
import com.ralneza.batteryprotect.utils.AgingDetect.AgingRecord;

/**
 * Works out the aging state from the battery readings, and keeps the aging alert
 * (BatteryFCCActivity) and its repeat alarm in step with it.
 */
public class AgingAlarmUtils {

    /**
     * The capacity left is fcc * 100 / designFcc percent, compared with the configured serious,
     * moderate and slight limits in that order. The percent and cycle count are saved. A changed
     * state, or the first check after a boot, refreshes the alert and reschedules the alarm.
     */
    public static AgingRecord updateAgingRecord(Context context, AgingRecord record, int designFcc,
            int fcc, int cycleCount) {
        int percent = fcc * 100 / designFcc;
        AgingRecord nowRecord = AgingRecord.NORMAL;
        if (percent <= ProjectConfigLoader.agingStatusSerious) {
            nowRecord = AgingRecord.SERIOUS;
        } else if (percent <= ProjectConfigLoader.agingStatusModerate) {
            nowRecord = AgingRecord.MODERATE;
        } else if (percent <= ProjectConfigLoader.agingStatusSlight) {
            nowRecord = AgingRecord.SLIGHT;
        }
        ProtectSettings.putInt(context, "BatteryDetectAgingValue", percent);
        ProtectSettings.putInt(context, "BatteryDetectAgingCycleCnt", cycleCount);

        boolean fromBoot = ProtectSettings.getBoolean(context, "BatteryDetectAgingFromBoot");
        if (nowRecord != record || fromBoot) {
            ProtectSettings.putBoolean(context, "BatteryDetectAgingFromBoot", false);
            refreshAgingAlert(context, nowRecord);
            scheduleAgingAlarm(context, nowRecord);
        }
        return nowRecord;
    }

    /** Opens the aging alert for an aged battery when alerts are on; otherwise closes it. */
    public static void refreshAgingAlert(Context context, AgingRecord record) {
        if (ProjectConfigLoader.agingAlertEnabled && record != AgingRecord.NORMAL) {
            Intent alert = new Intent(context, BatteryFCCActivity.class);
            alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivityAsUser(alert, UserHandle.CURRENT);
        } else {
            cancelAgingAlert(context);
        }
    }

    public static void cancelAgingAlert(Context context) {
        context.sendBroadcastAsUser(new Intent("ACTION_FCC_ACTIVITY_FINISH"), UserHandle.CURRENT);
    }

    /**
     * One alarm, replacing the last, brings the alert back after the configured number of days for
     * the state. NORMAL cancels it.
     */
    public static void scheduleAgingAlarm(Context context, AgingRecord record) {
        int days;
        if (record == AgingRecord.SLIGHT) {
            days = ProjectConfigLoader.slightAlertFrequency;
        } else if (record == AgingRecord.MODERATE) {
            days = ProjectConfigLoader.moderateAlertFrequency;
        } else if (record == AgingRecord.SERIOUS) {
            days = ProjectConfigLoader.seriousAlertFrequency;
        } else {
            cancelAgingAlarm(context);
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + days * AlarmManager.INTERVAL_DAY,
                getAgingAlarmIntent(context));
    }

    public static void cancelAgingAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAgingAlarmIntent(context));
    }

    /** The services' receivers take this action and refresh the alert and the alarm. */
    private static PendingIntent getAgingAlarmIntent(Context context) {
        Intent intent = new Intent("com.fihtdc.action.BatteryProtect_AgingDetectUIAlert");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
