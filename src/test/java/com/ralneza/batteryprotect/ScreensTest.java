/*
 * Opens each screen directly, without the service, and checks its window in each config style, its
 * reaction to the finish broadcasts, what its buttons and countdown do, the airplane-mode and
 * cool-down effects of opening it, and the status-bar block and screen-state broadcasts that
 * follow whether a screen is shown.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.activity.BatteryAlarmActivity;
import com.ralneza.batteryprotect.activity.BatteryBLAlarmActivity;
import com.ralneza.batteryprotect.activity.BatteryCoolDownActivity;
import com.ralneza.batteryprotect.activity.BatteryFCCActivity;
import com.ralneza.batteryprotect.activity.BatteryHighChargingFullActivity;
import com.ralneza.batteryprotect.activity.BatteryInstallErrorActivity;
import com.ralneza.batteryprotect.activity.BatteryLowChargingFullActivity;
import com.ralneza.batteryprotect.activity.BatteryLowTempActivity;
import com.ralneza.batteryprotect.activity.BatteryMaxTempActivity;
import com.ralneza.batteryprotect.activity.BatteryNormalActivity;
import com.ralneza.batteryprotect.batterylevel.BatteryLevelActivity;
import com.ralneza.batteryprotect.utils.InvalidBatteryNotifyDialog;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectMode.AirplaneModeSource;
import com.ralneza.batteryprotect.utils.ProtectSettings;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatusBarManager;

import java.time.Duration;

public class ScreensTest extends DeviceTest {

    private static Activity open(Class<? extends Activity> screen) throws Exception {
        // Each call also sends a sticky battery broadcast at 30 degrees, charging on AC at level
        // 50, and copies its extras onto the screen's intent so that screens reading battery
        // extras find them.
        return open(new Intent(app(), screen).putExtras(battery(30, CHARGING, AC, 50)));
    }

    @Test
    public void everyScreenOpensInEveryStyle() throws Exception {
        // Default phone, OLED, wear, and wear with the extra style flag; each one gets a new
        // config file.
        String[] styles = {"", "<bt_is_oled>1</bt_is_oled>", WEAR,
                WEAR + "<bt_wear_fih_style>ON</bt_wear_fih_style>"};
        for (String style : styles) {
            config(style);
            ProjectConfigLoader.getDeviceModel(app());
            for (Class<? extends Activity> screen : new Class[] {BatteryAlarmActivity.class,
                    BatteryBLAlarmActivity.class, BatteryCoolDownActivity.class, BatteryFCCActivity.class,
                    BatteryHighChargingFullActivity.class, BatteryInstallErrorActivity.class,
                    BatteryLowChargingFullActivity.class, BatteryLowTempActivity.class,
                    BatteryMaxTempActivity.class, BatteryNormalActivity.class,
                    com.ralneza.batteryprotect.activity.v2.BatteryMaxTempActivity.class,
                    com.ralneza.batteryprotect.activity.v2.BatteryWarningActivity.class,
                    InvalidBatteryNotifyDialog.class, BatteryLevelActivity.class}) {
                // The message joins style and screen class, so a failure names the exact pair.
                assertNotNull(style + screen, open(screen).getWindow().getDecorView());
            }
        }
    }

    @Test
    public void finishBroadcastClosesTheScreensButNotMaxTemp() throws Exception {
        config("");
        ProjectConfigLoader.getDeviceModel(app());
        Activity alarm = open(BatteryAlarmActivity.class);
        Activity coolDown = open(BatteryCoolDownActivity.class);
        Activity maxTemp = open(BatteryMaxTempActivity.class);
        Activity aging = open(BatteryFCCActivity.class);
        // The general finish action closes the alarm and cool-down screens but leaves max-temp and
        // the FCC screen open; the FCC screen closes only on its own action.
        send("ACTION_ACTIVITY_FINISH");
        assertTrue(alarm.isFinishing());
        assertTrue(coolDown.isFinishing());
        assertFalse(maxTemp.isFinishing());
        assertFalse(aging.isFinishing());
        send("ACTION_FCC_ACTIVITY_FINISH");
        assertTrue(aging.isFinishing());
    }

    @Test
    public void phoneScreensAreSquareAndOledScreensTakeTurnsAtTopCentreBottom() throws Exception {
        config("");
        ProjectConfigLoader.getDeviceModel(app());
        // The square side is 95 percent of the shorter display side, with integer division: a 480
        // by 800 display gives 480 * 95 / 100 = 456.
        int side = Math.min(app().getResources().getDisplayMetrics().widthPixels,
                app().getResources().getDisplayMetrics().heightPixels) * 95 / 100;
        WindowManager.LayoutParams square = open(BatteryInstallErrorActivity.class).getWindow().getAttributes();
        assertEquals(side, square.width);
        assertEquals(side, square.height);

        config("<bt_is_oled>1</bt_is_oled>");
        ProjectConfigLoader.getDeviceModel(app());
        // Each OLED open takes the next position, so three opens give top, centre and bottom in
        // that order, each only as tall as its content.
        int[] gravities = {Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.CENTER,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL};
        for (int gravity : gravities) {
            WindowManager.LayoutParams placed = open(BatteryCoolDownActivity.class).getWindow().getAttributes();
            assertEquals(gravity, placed.gravity);
            assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, placed.height);
        }
    }

    @Test
    public void coolDownScreenEntersCoolDownAndOffersEmergencyCallAndShutdown() throws Exception {
        config("");
        ProjectConfigLoader.getDeviceModel(app());
        // With this flag set, the cool-down message includes the uninstall text.
        ProtectSettings.putBoolean(app(), "ShowBatteryUnInstallMsgInCoolDown", true);
        Activity coolDown = open(BatteryCoolDownActivity.class);
        // Opening the screen alone sends the cool-down broadcast and records the airplane mode as
        // set by the app.
        assertTrue(broadcastSent("com.fihtdc.action.BatteryProtect_CoolDown_Mode"));
        assertEquals(AirplaneModeSource.SET_ON_BY_BATTERY_AP, ProtectSettings.getAirplaneModeSource(app()));
        TextView message = coolDown.findViewById(R.id.textView_BatteryCoolDownWarn);
        assertEquals(app().getString(R.string.battery_protect_cooldown_msg_with_uninstall),
                message.getText().toString());
        // The call button asks for the emergency dialer and the shutdown button for the shutdown
        // request, and both are read from the started-activity queue.
        coolDown.findViewById(R.id.dailButton).performClick();
        assertEquals("com.android.phone.EmergencyDialer.DIAL", nextActivity().getAction());
        coolDown.findViewById(R.id.shutdownButton).performClick();
        assertEquals(SHUTDOWN, nextActivity().getAction());
    }

    @Test
    public void chargingFullScreensEndCoolDownAndTurnOffTheAppsAirplaneMode() throws Exception {
        config("");
        ProjectConfigLoader.getDeviceModel(app());
        for (Class<? extends Activity> screen : new Class[] {
                BatteryLowChargingFullActivity.class, BatteryHighChargingFullActivity.class}) {
            // Both settings are set again before each screen, so each screen must clear them by
            // itself.
            Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
            ProtectSettings.putInt(app(), "AirPlaneModestatus",
                    ProtectSettings.encodeAirplaneModeSource(AirplaneModeSource.SET_ON_BY_BATTERY_AP));
            open(screen);
            assertEquals(AirplaneModeSource.SET_OFF, ProtectSettings.getAirplaneModeSource(app()));
            assertEquals(0, airplaneMode());
            assertTrue(broadcastSent("com.fihtdc.action.BatteryProtect_CoolDown_Mode"));
        }
    }

    @Test
    public void normalScreenCountsDownOnItsButton() throws Exception {
        config("");
        ProjectConfigLoader.getDeviceModel(app());
        Activity normal = open(BatteryNormalActivity.class);
        Button button = normal.findViewById(R.id.normalShowButton);
        // The label is the OK text followed by the seconds left: (3) at opening, then (2) after
        // one second.
        assertEquals(app().getString(R.string.fih_label_ok) + " (3)", button.getText().toString());
        later(Duration.ofSeconds(1));
        assertEquals(app().getString(R.string.fih_label_ok) + " (2)", button.getText().toString());
    }

    @Test
    public void shownScreensBlockTheStatusBarUntilTheyAreGoneForHalfASecond() throws Exception {
        config("");
        bootAndStart();
        StatusBarManager statusBar = (StatusBarManager) app().getSystemService(Context.STATUS_BAR_SERVICE);
        // Built directly rather than through open, so the test keeps the controller and can pause
        // and resume the screen.
        org.robolectric.android.controller.ActivityController<BatteryAlarmActivity> alarm =
                org.robolectric.Robolectric.buildActivity(BatteryAlarmActivity.class).setup();
        // While a screen is shown after the service has started, the bar cannot be expanded and
        // the last screen-state broadcast says ON.
        assertTrue((disabled(statusBar) & StatusBarManager.DISABLE_EXPAND) != 0);
        assertEquals("ON", lastScreenState());

        alarm.pause();
        // 400 ms after the pause nothing has changed; at 500 ms the flags are cleared and OFF is
        // broadcast.
        later(Duration.ofMillis(400));
        assertEquals("ON", lastScreenState());
        later(Duration.ofMillis(100));
        assertEquals(0, disabled(statusBar));
        assertEquals("OFF", lastScreenState());

        // in cool-down mode the bar stays blocked
        ProtectSettings.putBoolean(app(), "NowInCoolDownMode", true);
        // Resuming and pausing repeats the hide with cool-down on, and a second later the bar is
        // still blocked.
        alarm.resume().pause();
        later(Duration.ofSeconds(1));
        assertTrue(disabled(statusBar) != 0);
    }

    private static int disabled(StatusBarManager statusBar) {
        // Reads the last disable flags recorded by Robolectric's status-bar shadow.
        return ((ShadowStatusBarManager) Shadow.extract(statusBar)).getDisableFlags();
    }

    private static String lastScreenState() {
        // Walks the broadcasts in the order they were sent and keeps the Screen_ONOFF extra of the
        // last screen-state one; the result is null when none was sent.
        String state = null;
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if ("com.fihtdc.action.Phone_BatteryProtect_Screen".equals(sent.getAction())) {
                state = sent.getStringExtra("Screen_ONOFF");
            }
        }
        return state;
    }
}
