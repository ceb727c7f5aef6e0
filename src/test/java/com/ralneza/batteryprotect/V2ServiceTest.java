/*
 * Robolectric tests for the V2 service configuration, built on the DeviceTest helpers. Each test
 * selects V2, boots and starts the service, and feeds battery readings. It then checks what
 * follows: the started activity, notification 2001, the Wi-Fi and airplane-mode state, the system
 * property and the stored settings. Readings of 56, 69 and 71 each lead to a different protection
 * step, and 50 brings the device back to normal.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.activity.v2.BatteryMaxTempActivity;
import com.ralneza.batteryprotect.activity.v2.BatteryWarningActivity;
import com.ralneza.batteryprotect.utils.ProtectMode.AirplaneModeSource;
import com.ralneza.batteryprotect.utils.ProtectMode.ProtectEvent;
import com.ralneza.batteryprotect.utils.ProtectSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class V2ServiceTest extends DeviceTest {

    @Test
    public void alarmPostsTheNotificationThatOpensTheWarningScreen() throws Exception {
        config(V2);
        bootAndStart();
        battery(56);
        // In V2 the alarm starts no screen directly, so the warning screen can only be reached
        // through the posted notification.
        assertNull(nextActivity());
        Notification posted = notification(2001);
        // The shadow of the notification's PendingIntent exposes the saved Intent, so its target
        // and extras can be checked without sending it.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(BatteryWarningActivity.class.getName(), tap.getComponent().getClassName());
        // The event travels as a serializable extra under "health_status", and the alarm-mode
        // dialog title checked after opening depends on it.
        assertEquals(ProtectEvent.ENTER_ALARM_MODE, tap.getSerializableExtra("health_status"));

        open(tap);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.alarm_mode_title), shadowOf(dialog).getTitle());
    }

    @Test
    public void coolDownTurnsRadiosOffAndNormalTurnsAirplaneModeBackOff() throws Exception {
        config(V2);
        bootAndStart();
        battery(69);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        assertFalse(wifi.isWifiEnabled());
        // A value of 1 is the Settings convention for airplane mode on.
        assertEquals(1, airplaneMode());
        // The source records that this feature turned airplane mode on, and the later drop to 50
        // expects it to be switched back to 0.
        assertEquals(AirplaneModeSource.SET_ON_BY_BATTERY_AP, ProtectSettings.getAirplaneModeSource(app()));
        assertEquals("true", SystemProperties.get("persist.sys.incooldown"));
        assertTrue(ProtectSettings.getBoolean(app(), "NowInCoolDownMode"));

        // A reading of 50 clears the whole cool-down state at once: airplane mode goes off, the
        // property reads false and notification 2001 is removed.
        battery(50);
        assertEquals(0, airplaneMode());
        assertEquals("false", SystemProperties.get("persist.sys.incooldown"));
        assertNull(notification(2001));
    }

    @Test
    public void maxTempOpensTheV2ScreenWhoseButtonRequestsShutdown() throws Exception {
        config(V2);
        bootAndStart();
        battery(71);
        Intent screen = nextActivity();
        assertEquals(BatteryMaxTempActivity.class.getName(), screen.getComponent().getClassName());
        open(screen);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work queued by the button click run before the started shutdown intent
        // is read.
        idle();
        assertEquals(SHUTDOWN, nextActivity().getAction());
    }
}
