/*
 * Runs the same full-charge check on the default, V2 and wear services, each configured with
 * battery level detection on.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.widget.TextView;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.batterylevel.BatteryLevelActivity;

import org.junit.Test;

import java.time.Duration;

public class BatteryLevelTest extends DeviceTest {

    @Test
    public void reachingFullWhileChargingShowsTheLevelScreenButNotRightAfterBoot() throws Exception {
        for (String service : new String[] {"", V2, WEAR}) {
            config("<bt_enable_battery_level_detect>ON</bt_enable_battery_level_detect>" + service);
            Service started = bootAndStart();
            battery(30, CHARGING, AC, 100);
            // This first reading at 100 comes right after boot, so it opens nothing.
            assertNull(nextActivity());
            battery(30, CHARGING, AC, 99);
            // Dropping to 99 and coming back to 100 while charging is what opens the level screen.
            battery(30, CHARGING, AC, 100);
            Activity screen = open(nextActivity());
            assertEquals(BatteryLevelActivity.class, screen.getClass());
            TextView level = screen.findViewById(R.id.battery_level_text);
            assertTrue(level.getText().toString().contains("100"));
            // The screen has finished after three seconds, so the configured display time here is
            // no longer than that.
            later(Duration.ofSeconds(3));
            assertTrue(screen.isFinishing());
            started.onDestroy();
        }
    }
}
