/*
 * Sends each broadcast the services listen for and checks its effect: cool-down on and off,
 * protection disabled, senders from another package, shutdown, call end, clock changes and user
 * switches. The cool-down, disable and other-sender tests run once per service kind, destroying
 * each service before the next configuration boots another.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralneza.batteryprotect.activity.BatteryCoolDownActivity;
import com.ralneza.batteryprotect.utils.ProtectMode.AirplaneModeSource;
import com.ralneza.batteryprotect.utils.ProtectSettings;

import org.junit.Test;

public class BroadcastsTest extends DeviceTest {
    /**
     * The empty string keeps the default service; V2 and WEAR select the other two.
     */
    private static final String[] SERVICES = {"", V2, WEAR};
    private static final String OTHER_APP = "com.example.other";

    /**
     * Sets both the global airplane switch and the stored record of who turned it on, the pair
     * that the shutdown and call handling read.
     */
    private static void airplaneModeOnBy(AirplaneModeSource source) {
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        ProtectSettings.putInt(app(), "AirPlaneModestatus", ProtectSettings.encodeAirplaneModeSource(source));
    }

    private static void coolDown(String mode) {
        app().sendBroadcast(new Intent("com.fihtdc.action.BatteryProtect_CoolDown_Mode")
                .putExtra("CoolDown_Mode", mode));
        // Runs the queued receivers before the test reads their results.
        idle();
    }

    @Test
    public void everyServiceTakesCoolDownOnAndOffAndPassesItOn() throws Exception {
        for (String service : SERVICES) {
            config(service);
            Service started = bootAndStart();
            // Cleared so that index 0 below is the cool-down intent just sent and index 1 is what
            // the service sent on.
            shadowOf(app()).clearBroadcastIntents();
            coolDown("ON");
            assertTrue(ProtectSettings.getBoolean(app(), "NowInCoolDownMode"));
            // The property is kept as the strings true and false.
            assertEquals("true", SystemProperties.get("persist.sys.incooldown"));
            Intent passedOn = shadowOf(app()).getBroadcastIntents().get(1);
            assertEquals("com.fihtdc.action.Phone_BatteryProtect_CoolDownMode", passedOn.getAction());
            assertEquals("ON", passedOn.getStringExtra("CoolDown_Mode"));
            coolDown("OFF");
            assertFalse(ProtectSettings.getBoolean(app(), "NowInCoolDownMode"));
            assertEquals("false", SystemProperties.get("persist.sys.incooldown"));
            started.onDestroy();
        }
    }

    @Test
    public void everyServiceIgnoresHeatOnceProtectionIsDisabled() throws Exception {
        for (String service : SERVICES) {
            config(service);
            Service started = bootAndStart();
            send("android.intent.action.protectionmechanisms.disabled");
            // With protection disabled, even 71 degrees starts no screen and no shutdown.
            battery(71);
            assertNull(nextActivity());
            assertFalse(ProtectSettings.getBoolean(app(), "MaxTempMustShutDown"));
            battery(30);
            started.onDestroy();
        }
    }

    @Test
    public void everyServiceIgnoresProtectActionsFromSendersThatMayNotChangeSecureSettings()
            throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = OTHER_APP;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = OTHER_APP;
        // Installed so that a context for another package can be created and used to send
        // broadcasts.
        shadowOf(app().getPackageManager()).installPackage(other);
        for (String service : SERVICES) {
            config(service);
            Service started = bootAndStart();
            Context otherApp = app().createPackageContext(OTHER_APP, 0);
            otherApp.sendBroadcast(new Intent("android.intent.action.protectionmechanisms.disabled"));
            otherApp.sendBroadcast(new Intent("com.fihtdc.action.BatteryProtect_CoolDown_Mode")
                    .putExtra("CoolDown_Mode", "ON"));
            idle();
            // Both stored flags stay false, which shows that neither broadcast from the other
            // package took effect.
            assertFalse(ProtectSettings.getBoolean(app(), "InTestTime"));
            assertFalse(ProtectSettings.getBoolean(app(), "NowInCoolDownMode"));
            started.onDestroy();
        }
    }

    @Test
    public void shutdownTurnsAirplaneModeOffOnlyWhenTheAppTurnedItOn() throws Exception {
        config("");
        bootAndStart();
        // Airplane mode is on, but the stored source says the app did not turn it on.
        airplaneModeOnBy(AirplaneModeSource.SET_OFF);
        send(Intent.ACTION_SHUTDOWN);
        assertEquals(1, airplaneMode());
        // Shutdown leaves airplane mode on and records that another app turned it on.
        assertEquals(AirplaneModeSource.SET_ON_BY_OTHER_AP, ProtectSettings.getAirplaneModeSource(app()));

        airplaneModeOnBy(AirplaneModeSource.SET_ON_BY_BATTERY_AP);
        send(Intent.ACTION_SHUTDOWN);
        // Stored as turned on by this app, so shutdown turns it off.
        assertEquals(0, airplaneMode());
    }

    @Test
    public void callEndingDuringCoolDownTurnsAirplaneModeBackOn() throws Exception {
        config("");
        bootAndStart();
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Off-hook then idle is a call ending; outside cool-down, airplane mode stays off.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, airplaneMode());

        ProtectSettings.putBoolean(app(), "NowInCoolDownMode", true);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // In cool-down, the ended call turns airplane mode back on, and the change is recorded as
        // done by this app.
        assertEquals(1, airplaneMode());
        assertEquals(AirplaneModeSource.SET_ON_BY_BATTERY_AP, ProtectSettings.getAirplaneModeSource(app()));
    }

    @Test
    public void clockChangesLetTheNextBatteryChangeThroughTheMinimumInterval() throws Exception {
        // 600000 ms is ten minutes between battery changes that are acted on.
        config("<bt_battery_change_intent_min_interval>600000</bt_battery_change_intent_min_interval>");
        bootAndStart();
        send(Intent.ACTION_TIME_CHANGED);
        battery(69);
        assertEquals(BatteryCoolDownActivity.class.getName(), nextScreen());
        battery(69);
        // A second reading inside the ten minutes opens nothing.
        assertNull(nextActivity());
        send(Intent.ACTION_DATE_CHANGED);
        battery(69);
        // After ACTION_DATE_CHANGED, the next reading gets through again at once.
        assertEquals(BatteryCoolDownActivity.class.getName(), nextScreen());
    }

    @Test
    public void switchToAUserThatIsNotTheOwnerStopsTheWatch() throws Exception {
        // the host reports no current user, so every switch is to a user that is not the owner
        config("");
        bootAndStart();
        send(Intent.ACTION_USER_SWITCHED);
        battery(69);
        assertNull(nextActivity());
    }
}
