/*
 * Checks that starting the application leaves the config paths alone when no system file is there,
 * and that it tracks whether a screen is in front.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralneza.batteryprotect.aplifecycle.ForegroundTracker;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ApplicationTest extends DeviceTest {

    @Test
    public void startKeepsTheConfigPathsWhenNoListedFileExistsAndTracksTheScreens() {
        ProjectConfigLoader.configPath = "/data/local/BatteryProtectConfig.xml";
        // Calls the application's onCreate directly, after the path has been set.
        app().onCreate();
        // neither /system/etc file exists on this host
        assertEquals("/data/local/BatteryProtectConfig.xml", ProjectConfigLoader.configPath);
        assertEquals("/system/etc/BatteryProtectProductConfig.xml", ProjectConfigLoader.productConfigPath);

        assertTrue(ForegroundTracker.getInstance().isBackground());
        // Running a plain activity to resumed is enough to move the tracker out of the background.
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(ForegroundTracker.getInstance().isBackground());
    }
}
