/*
 * Checks invalid-battery detection for a battery whose manufacturer file reads UNKNOWN: at start
 * the service posts an ongoing notification and asks for the dialog, and each later power change
 * updates that notification and opens or closes the dialog.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.InvalidBatteryNotifyDialog;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class InvalidBatteryTest extends DeviceTest {

    @Test
    public void unknownManufacturerShowsTheOngoingNotificationAndTheDialogAtStartAndOnPowerChanges()
            throws Exception {
        // The product config names a manufacturer file that holds UNKNOWN; the inner file(...) is
        // concatenated in, which inserts its path.
        ProjectConfigLoader.productConfigPath = file("<BatteryProtectProductConfig>"
                + "<bt_battery_manufacturer_file_path>" + file("UNKNOWN")
                + "</bt_battery_manufacturer_file_path></BatteryProtectProductConfig>").getPath();
        config("<bt_is_support_invalid_battery_detect>ON</bt_is_support_invalid_battery_detect>");
        // Sent before the boot; because it is sticky, it is still the current battery state when
        // the service starts.
        battery(30, CHARGING, AC, 50);
        bootAndStart();
        Notification ongoing = notification(2999);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app().getString(R.string.invalid_battery_noti_title),
                ongoing.extras.getString("android.title"));
        Intent shown = nextActivity();
        assertEquals(2, shown.getIntExtra("notify_content", 0));
        open(shown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.invalid_battery_noti_title), shadowOf(dialog).getTitle());
        assertEquals(app().getString(R.string.invalid_battery_noti_charger), shadowOf(dialog).getMessage());

        // Unplugging retitles the ongoing notification with the charger message and asks for the
        // dialog again.
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(app().getString(R.string.invalid_battery_noti_charger),
                notification(2999).extras.getString("android.title"));
        InvalidBatteryNotifyDialog unplugged = open(nextActivity());
        send(Intent.ACTION_POWER_CONNECTED);
        // The request after plugging back in is checked only after a second of looper time has
        // passed.
        later(Duration.ofSeconds(1));
        assertEquals(2, nextActivity().getIntExtra("notify_content", 0));
        // unplugged again: the dialog was shown once already, so the one on screen closes
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertTrue(unplugged.isFinishing());
    }
}
