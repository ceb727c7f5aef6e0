/*
 * Drives the service started at boot with battery broadcasts against the THRESHOLDS config, and
 * checks which screen, notification, setting or shutdown request each temperature and charging
 * state produces, and what a user's acknowledgement or elapsed time changes afterwards.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.activity.BatteryAlarmActivity;
import com.ralneza.batteryprotect.activity.BatteryBLAlarmActivity;
import com.ralneza.batteryprotect.activity.BatteryCoolDownActivity;
import com.ralneza.batteryprotect.activity.BatteryHighChargingFullActivity;
import com.ralneza.batteryprotect.activity.BatteryInstallErrorActivity;
import com.ralneza.batteryprotect.activity.BatteryLowChargingFullActivity;
import com.ralneza.batteryprotect.activity.BatteryLowTempActivity;
import com.ralneza.batteryprotect.activity.BatteryNormalActivity;
import com.ralneza.batteryprotect.utils.ProtectSettings;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

public class LegacyServiceTest extends DeviceTest {

    @Test
    public void alarmOpensUntilItsButtonIsPressed() throws Exception {
        config("");
        bootAndStart();
        // 56 sits above the alarm value 55; once the button has stored UserKnowAlarm, 57 opens
        // nothing.
        battery(56);
        Activity alarm = open(nextActivity());
        assertEquals(BatteryAlarmActivity.class, alarm.getClass());
        alarm.findViewById(R.id.alarmShowButton).performClick();
        assertTrue(alarm.isFinishing());
        assertTrue(ProtectSettings.getBoolean(app(), "UserKnowAlarm"));
        battery(57);
        assertNull(nextActivity());
    }

    @Test
    public void coolDownKillsAppsOpensItsScreenAndPostsTheModeNotification() throws Exception {
        config("");
        bootAndStart();
        // A fake running task gives cool-down a package it can force-stop, so the stop can be
        // checked.
        RunningTaskInfo game = new RunningTaskInfo();
        game.baseActivity = new ComponentName("com.example.game", "com.example.game.Main");
        ActivityManager activities = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setTasks(Collections.singletonList(game));
        // 69 sits above the cool-down value 68, here while charging on AC.
        battery(69, CHARGING, AC, 50);
        assertTrue(shadowOf(activities).isPackageForceStopped("com.example.game"));
        assertEquals(BatteryCoolDownActivity.class.getName(), nextScreen());
        assertEquals(app().getString(R.string.battery_service_noti_title),
                notification(2001).extras.getString("android.title"));
    }

    @Test
    public void maxTempScreenRequestsShutdownAfterItsDelay() throws Exception {
        config("");
        bootAndStart();
        // 71 sits above the max-temp value 70; the shutdown flag is set before the screen is even
        // opened.
        battery(71);
        assertTrue(ProtectSettings.getBoolean(app(), "MaxTempMustShutDown"));
        Intent screen = nextActivity();
        assertEquals(71.0, screen.getDoubleExtra("temperature", 0), 0);
        open(screen);
        // Opening the screen starts its delay; 8 seconds later the shutdown request has been
        // started and the flag has been cleared.
        later(Duration.ofSeconds(8));
        assertEquals(SHUTDOWN, nextActivity().getAction());
        assertFalse(ProtectSettings.getBoolean(app(), "MaxTempMustShutDown"));
    }

    @Test
    public void lowTempOpensItsScreenOnlyWhileCharging() throws Exception {
        config("");
        bootAndStart();
        // -5 sits below the low value 0, but while discharging no screen opens.
        battery(-5);
        assertNull(nextActivity());
        battery(-5, CHARGING, AC, 50);
        assertEquals(BatteryLowTempActivity.class.getName(), nextScreen());
    }

    @Test
    public void lowTempShutdownAndInstallErrorBelowTheShutdownThreshold() throws Exception {
        config("<bt_low_mode_shutdown>-20</bt_low_mode_shutdown>"
                + "<bt_warning_mode_threshold>-30</bt_warning_mode_threshold>");
        bootAndStart();
        // the warning temperature means no battery is installed, not a frozen one
        battery(-30);
        assertEquals(BatteryInstallErrorActivity.class.getName(), nextScreen());
        // -25 lies between the warning value -30 and the shutdown value -20, so it leads to the
        // shutdown request instead of the install error.
        battery(-25);
        assertEquals(SHUTDOWN, nextActivity().getAction());
        assertFalse(ProtectSettings.getBoolean(app(), "LowTempMustShutDown"));
    }

    @Test
    public void normalScreenAfterAnAlarmClosesAfterItsCountdown() throws Exception {
        config("");
        bootAndStart();
        battery(56);
        // Drops the alarm screen so that the next pop is the one caused by 50.
        nextActivity();
        // 50 sits below the normal value 60, so the return from the alarm opens the normal screen.
        battery(50);
        Activity normal = open(nextActivity());
        assertEquals(BatteryNormalActivity.class, normal.getClass());
        // Its 3-second countdown closes the screen, and a repeated 50 then opens nothing.
        later(Duration.ofSeconds(3));
        assertTrue(normal.isFinishing());
        battery(50);
        assertNull(nextActivity());
    }

    @Test
    public void highTempChargingFullWaitsTwoMinutesAndSoDoesTheWayBack() throws Exception {
        java.io.File full = file("1");
        // The full-charge mode file reads 1 here, paired with the high-temperature screen; the
        // low-temperature test below pairs 2 with its screen.
        config("<bt_decrease_charging/><bt_high_mode_decrease_charging>45</bt_high_mode_decrease_charging>"
                + "<bt_full_charge_mode_file_path>" + full + "</bt_full_charge_mode_file_path>");
        bootAndStart();
        // 50 degrees at level 80 while charging sits above the high decrease value 45.
        battery(50, CHARGING, AC, 80);
        battery(50, CHARGING, AC, 80);
        // Nothing at 119 seconds and the screen at 120 fix the wait at exactly two minutes.
        later(Duration.ofSeconds(119));
        assertNull(nextActivity());
        later(Duration.ofSeconds(1));
        assertEquals(BatteryHighChargingFullActivity.class.getName(), nextScreen());
        assertTrue(ProtectSettings.getBoolean(app(), "BackToNormalCharging"));

        // cooler, while the charger still reports the same state: normal only after two minutes
        battery(40, CHARGING, AC, 80);
        assertNull(nextActivity());
        later(Duration.ofMinutes(2));
        assertEquals(BatteryNormalActivity.class.getName(), nextScreen());
    }

    @Test
    public void lowTempChargingFullOpensItsScreen() throws Exception {
        java.io.File full = file("2");
        config("<bt_decrease_charging/><bt_high_mode_decrease_charging>45</bt_high_mode_decrease_charging>"
                + "<bt_low_mode_decrease_charging>10</bt_low_mode_decrease_charging>"
                + "<bt_full_charge_mode_file_path>" + full + "</bt_full_charge_mode_file_path>");
        bootAndStart();
        // 5 sits below the low decrease value 10, and this screen opens at once, with no
        // two-minute wait.
        battery(5, CHARGING, AC, 80);
        assertEquals(BatteryLowChargingFullActivity.class.getName(), nextScreen());
    }

    @Test
    public void brightScreenWithAWarmBatteryOpensTheBacklightAlarmUntilAcknowledged() throws Exception {
        java.io.File kernel = file("200");
        config("<bt_adjust_backlight_enable>1</bt_adjust_backlight_enable>"
                + "<bt_adjust_backlight_mode_threshold>48</bt_adjust_backlight_mode_threshold>"
                + "<bt_adjust_backlight_manual_value>128</bt_adjust_backlight_manual_value>"
                + "<bt_backlight_mtk_virtual_file_path>" + kernel + "</bt_backlight_mtk_virtual_file_path>");
        // Manual mode at brightness 200, with the kernel file also reading 200.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        bootAndStart();
        // 50 sits above the backlight value 48.
        battery(50);
        Activity alarm = open(nextActivity());
        assertEquals(BatteryBLAlarmActivity.class, alarm.getClass());
        // The OK button sets brightness to the configured manual value 128, and the same 50 then
        // opens nothing.
        alarm.findViewById(R.id.backlightOkButton).performClick();
        assertEquals(128, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        battery(50);
        assertNull(nextActivity());
    }
}
