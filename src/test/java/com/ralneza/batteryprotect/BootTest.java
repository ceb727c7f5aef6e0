/*
 * Checks which service boot and package replacement start for each configuration, the flags that
 * boot writes, and that boot clears the stored test-time and cool-down state.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.UserManager;

import com.ralneza.batteryprotect.activity.BatteryCoolDownActivity;
import com.ralneza.batteryprotect.utils.ProtectSettings;

import org.junit.Test;

public class BootTest extends DeviceTest {

    private static String startedService() {
        // Each call takes the next queued start, so a later call only sees services started since
        // the last one; null means none was started.
        Intent started = shadowOf(app()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootStartsTheServiceTheConfigNamesAndWritesTheBootFlags() throws Exception {
        config("");
        boot();
        assertEquals(DetectBatteryService.class.getName(), startedService());
        assertTrue(ProtectSettings.getBoolean(app(), "BatteryLevelFromBoot"));
        assertTrue(ProtectSettings.getBoolean(app(), "BatteryDetectAgingFromBoot"));
        // Boot sets both from-boot flags and leaves the invalid battery dialog marked as not yet
        // shown.
        assertFalse(ProtectSettings.getBoolean(app(), "InvalidBatteryDialogOneShown"));

        config(V2);
        boot();
        assertEquals(DetectBatteryServiceV2.class.getName(), startedService());

        // wear wins over UI style v2
        config(WEAR + V2);
        boot();
        assertEquals(WearDetectBatteryService.class.getName(), startedService());

        UserManager users = (UserManager) app().getSystemService(Context.USER_SERVICE);
        // Once the user is not the system user, boot starts no service.
        shadowOf(users).setIsSystemUser(false);
        boot();
        assertNull(startedService());
    }

    @Test
    public void packageReplacedRestartsTheSameServiceForThisPackageOnly() throws Exception {
        config(V2);
        // The data URI names this app's own package, which the receiver checks.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:com.ralneza.batteryprotect"));
        new BatteryProtectOnReceiver().onReceive(app(), replaced);
        assertEquals(DetectBatteryServiceV2.class.getName(), startedService());

        // The same intent for another package is ignored and starts nothing.
        replaced.setData(Uri.parse("package:com.example.other"));
        new BatteryProtectOnReceiver().onReceive(app(), replaced);
        assertNull(startedService());
    }

    @Test
    public void bootClearsTestTimeSoHeatIsActedOnAgain() throws Exception {
        config("");
        // Written as if left over from before the reboot; boot must clear both.
        ProtectSettings.putBoolean(app(), "InTestTime", true);
        ProtectSettings.putBoolean(app(), "NowInCoolDownMode", true);
        bootAndStart();
        assertFalse(ProtectSettings.getBoolean(app(), "NowInCoolDownMode"));
        // With the test-time switch cleared, 69 degrees opens the cool-down screen again.
        battery(69);
        assertEquals(BatteryCoolDownActivity.class.getName(), nextScreen());
    }
}
