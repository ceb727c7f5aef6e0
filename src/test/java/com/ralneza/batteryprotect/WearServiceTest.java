/*
 * Robolectric tests for the wear configuration of the battery protect service. On an ordinary wear
 * build, the alarm opens a screen whose turn-off button drops the brightness to 0 in manual mode
 * and stores that the user knows about the alarm. Notification 2001 follows the screens only after
 * a delay in simulated time, advanced by later(). When the product property is overridden to JW3,
 * the service sends a popup broadcast and a shutdown timer in place of starting its own screens.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Settings;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.activity.BatteryAlarmActivity;
import com.ralneza.batteryprotect.activity.BatteryNormalActivity;
import com.ralneza.batteryprotect.utils.ProtectSettings;
import com.ralneza.batteryprotect.wear.jw3.JW3Receiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

public class WearServiceTest extends DeviceTest {
    /**
     * Broadcast action the JW3 path sends to ask for a popup dialog, in place of starting an
     * activity.
     */
    private static final String POPUP = "com.zzdc.jrgeneralui.ACTION_POPUP_DIALOG";

    @Test
    public void alarmOpensTheWearScreenWhoseTurnOffButtonDarkensTheScreen() throws Exception {
        config(WEAR);
        bootAndStart();
        battery(56);
        Activity alarm = open(nextActivity());
        assertEquals(BatteryAlarmActivity.class, alarm.getClass());
        // Automatic mode and a brightness of 200 are set first, so the assertions show that the
        // button overwrote both values.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        alarm.findViewById(R.id.alarmTurnOffButton).performClick();
        assertEquals(0, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(ProtectSettings.getBoolean(app(), "UserKnowAlarm"));
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void wearScreensKeepTheBatteryNotificationInStep() throws Exception {
        config(WEAR);
        bootAndStart();
        // The battery intent returned here is reused below as the extras of the normal screen, so
        // that screen sees the same battery state.
        Intent hot = battery(69, BatteryManager.BATTERY_STATUS_FULL, AC, 100);
        open(nextActivity());
        // Right after the screen opens there is no notification yet; it appears only once 3
        // seconds of simulated time have passed.
        assertNull(notification(2001));
        later(Duration.ofSeconds(3));
        assertEquals(app().getString(R.string.battery_service_noti_content_unchange_bl),
                notification(2001).extras.getString("android.text"));

        open(new Intent(app(), BatteryNormalActivity.class).putExtras(hot));
        later(Duration.ofSeconds(3));
        // Opening the normal screen removes the notification after the same 3-second delay.
        assertNull(notification(2001));
    }

    @Test
    public void jw3AsksThePhoneForADialogAndTakesItsAnswer() throws Exception {
        // The product override is placed before the service starts, so the JW3 check already sees
        // it at boot.
        ShadowSystemProperties.override("ro.build.product", "JW3");
        config(WEAR);
        bootAndStart();
        battery(56);
        assertNull(nextActivity());
        assertTrue(broadcastSent(POPUP));
        // jw3Busy is a static flag that is set while the popup request is outstanding. Ten
        // simulated seconds later it has been cleared.
        assertTrue(WearDetectBatteryService.jw3Busy);
        later(Duration.ofSeconds(10));
        assertFalse(WearDetectBatteryService.jw3Busy);

        Intent feedback = new Intent("com.fihtdc.batteryprotect.jw3.button_feedback");
        // A return_choice of 1 is taken as acknowledging the alarm, as the stored UserKnowAlarm
        // flag shows.
        feedback.putExtra("return_choice", 1);
        new JW3Receiver().onReceive(app(), feedback);
        assertTrue(ProtectSettings.getBoolean(app(), "UserKnowAlarm"));
    }

    @Test
    public void jw3MaxTempShutsDownAfterTheDelay() throws Exception {
        ShadowSystemProperties.override("ro.build.product", "JW3");
        config(WEAR);
        bootAndStart();
        battery(71);
        // On JW3 the maximum-temperature step records which dialog is showing in settings, in
        // place of opening BatteryMaxTempActivity.
        assertEquals("MaxTempDialog", ProtectSettings.getString(app(), "JW3NowShowDialog"));
        // Shutdown is requested only after a delay, and 8 simulated seconds are enough for the
        // shutdown intent to be started.
        later(Duration.ofSeconds(8));
        Intent shutdown = nextActivity();
        assertNotNull(shutdown);
        assertEquals(SHUTDOWN, shutdown.getAction());
    }
}
