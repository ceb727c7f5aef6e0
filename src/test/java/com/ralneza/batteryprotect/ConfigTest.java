/*
 * Writes config files, has the loader read them through the config helper, and checks the fields
 * that come out. These cover thresholds and switches, the device model and the product config it
 * allows, empty or child-only thresholds, and the locale item that fills the aging alert.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.activity.BatteryFCCActivity;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;

import org.junit.Test;

public class ConfigTest extends DeviceTest {

    @Test
    public void fullConfigAndProductConfigAreReadAndTheModelIsCommon() throws Exception {
        // Only the product config sets the manufacturer path, so the last assertion shows whether
        // that config was read.
        ProjectConfigLoader.productConfigPath = file("<BatteryProtectProductConfig>"
                + "<bt_battery_manufacturer_file_path>/sys/test/manufacturer</bt_battery_manufacturer_file_path>"
                + "</BatteryProtectProductConfig>").getPath();
        // The low shutdown path element holds the path of a two-line file rather than a number.
        config("<bt_alarm_mode_threshold>50</bt_alarm_mode_threshold>"
                + "<bt_warning_mode_threshold>-30</bt_warning_mode_threshold>"
                + "<bt_low_mode_shutdown>-10</bt_low_mode_shutdown>"
                + "<bt_low_mode_shutdown_path>" + file("-1\n5") + "</bt_low_mode_shutdown_path>"
                + "<bt_cooldown_mode>OFF</bt_cooldown_mode>"
                + "<bt_is_oled>1</bt_is_oled>"
                + "<bt_maxtemp_mode_shutdown_delaytime>5000</bt_maxtemp_mode_shutdown_delaytime>"
                + "<bt_adjust_backlight_enable>1</bt_adjust_backlight_enable>"
                + "<bt_adjust_backlight_manual_value>100</bt_adjust_backlight_manual_value>"
                + "<bt_shutdown_ap_white_list>com.a;com.b</bt_shutdown_ap_white_list>");
        // With the model Common, the product config is read, which the manufacturer path at the
        // end confirms.
        assertEquals("Common", ProjectConfigLoader.getDeviceModel(app()));
        // Thresholds are compared with a delta of 0, which demands an exact match.
        assertEquals(50, ProjectConfigLoader.alarmModeThreshold, 0);
        // No element sets the cool-down threshold here, so 68 is the value the loader uses without
        // one.
        assertEquals(68, ProjectConfigLoader.cooldownModeThreshold, 0);
        assertEquals(-30, ProjectConfigLoader.warningModeThreshold, 0);
        // the shutdown file's lines, joined, win over the element
        assertTrue(ProjectConfigLoader.lowModeShutdownEnabled);
        // The file's lines -1 and 5 join to -15, which wins over the element's -10.
        assertEquals(-15, ProjectConfigLoader.lowModeShutdownThreshold, 0);
        assertFalse(ProjectConfigLoader.cooldownModeEnabled);
        assertTrue(ProjectConfigLoader.alarmModeEnabled);
        // The value 1 reads as true, as it also does for the backlight switch.
        assertTrue(ProjectConfigLoader.isOled);
        assertEquals(5000, ProjectConfigLoader.maxtempShutdownDelay);
        assertTrue(ProjectConfigLoader.adjustBacklightEnabled);
        assertEquals(100, ProjectConfigLoader.backlightManualValue);
        assertEquals("com.a;com.b", ProjectConfigLoader.shutdownApWhiteList);
        assertEquals("/sys/test/manufacturer", ProjectConfigLoader.batteryManufacturerPath);
    }

    @Test
    public void requiredThresholdWithoutValueFallsBackToTheModelFile() throws Exception {
        ProjectConfigLoader.productConfigPath = file("<BatteryProtectProductConfig>"
                + "<bt_battery_manufacturer_file_path>/sys/test/manufacturer</bt_battery_manufacturer_file_path>"
                + "</BatteryProtectProductConfig>").getPath();
        // The element holds only a child element and no text.
        config("<bt_normal_mode_threshold><unset/></bt_normal_mode_threshold>");
        // this host has no /proc/devmodel: no model, and the product config is skipped
        assertEquals("", ProjectConfigLoader.getDeviceModel(app()));
        // The product config was skipped, so the manufacturer path keeps its default.
        assertEquals("/sys/class/power_supply/battery/manufacturer",
                ProjectConfigLoader.batteryManufacturerPath);

        // an empty required threshold takes the same way instead of throwing
        config("<bt_maxtemp_mode_threshold></bt_maxtemp_mode_threshold>");
        assertEquals("", ProjectConfigLoader.getDeviceModel(app()));
    }

    @Test
    public void localeValueIsTheItemForTheSkuLocaleAndFillsTheAgingAlert() throws Exception {
        // without a SKU profile the locale is empty, which an item without a Locale attribute matches
        config("<item Locale=\"de_DE\">0800 111</item><item>0800 222</item>");
        // The item without a Locale attribute is picked over the de_DE item.
        assertEquals("0800 222", ProjectConfigLoader.getLocaleValue(app()));
        Activity alert = open(new Intent(app(), BatteryFCCActivity.class));
        TextView content = alert.findViewById(R.id.fcc_content);
        // The alert formats its content string with the locale value.
        assertEquals(app().getString(R.string.fcc_dialog_content, "0800 222"), content.getText().toString());
    }
}
