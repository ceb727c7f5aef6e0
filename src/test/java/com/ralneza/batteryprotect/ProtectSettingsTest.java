/*
 * Checks ProtectSettings against the shared preferences file battery_protect_status_file: the
 * defaults for absent keys, that stored values land in that file under the same keys, that the
 * airplane-source and health enums survive their int encoding with fixed fallbacks, and the
 * dialog-position cycle.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralneza.batteryprotect.utils.ProtectMode.AirplaneModeSource;
import com.ralneza.batteryprotect.utils.ProtectMode.BatteryHealth;
import com.ralneza.batteryprotect.utils.ProtectSettings;

import org.junit.Test;

public class ProtectSettingsTest extends DeviceTest {

    @Test
    public void valuesAreKeptInTheStatusFileWithDefaultsForAbsentKeys() {
        // With nothing stored, the getters return the defaults false, -1 and N/A.
        assertFalse(ProtectSettings.getBoolean(app(), "UserKnowAlarm"));
        assertEquals(-1, ProtectSettings.getInt(app(), "CurrentBatteryLevel"));
        assertEquals("N/A", ProtectSettings.getString(app(), "BatteryHealthMode"));

        ProtectSettings.putBoolean(app(), "UserKnowAlarm", true);
        ProtectSettings.putInt(app(), "CurrentBatteryLevel", 42);
        ProtectSettings.putString(app(), "BatteryHealthMode", "ALARM");
        // the file that DetectBatteryService.initStatusPreferences reads directly
        android.content.SharedPreferences file =
                app().getSharedPreferences("battery_protect_status_file", Context.MODE_PRIVATE);
        assertTrue(file.getBoolean("UserKnowAlarm", false));
        assertEquals(42, file.getInt("CurrentBatteryLevel", 0));
        assertEquals("ALARM", file.getString("BatteryHealthMode", null));
    }

    @Test
    public void airplaneSourceAndHealthDecodeWhatWasEncodedAndFallBackOnUnknown() {
        // Every enum value is encoded, stored and decoded again; the -1 stored afterwards decodes
        // to SET_OFF and GOOD.
        for (AirplaneModeSource source : AirplaneModeSource.values()) {
            ProtectSettings.putInt(app(), "AirPlaneModestatus",
                    ProtectSettings.encodeAirplaneModeSource(source));
            assertEquals(source, ProtectSettings.getAirplaneModeSource(app()));
        }
        for (BatteryHealth health : BatteryHealth.values()) {
            ProtectSettings.putInt(app(), "BatteryHealth", ProtectSettings.encodeBatteryHealth(health));
            assertEquals(health, ProtectSettings.getBatteryHealth(app()));
        }
        ProtectSettings.putInt(app(), "AirPlaneModestatus", -1);
        ProtectSettings.putInt(app(), "BatteryHealth", -1);
        assertEquals(AirplaneModeSource.SET_OFF, ProtectSettings.getAirplaneModeSource(app()));
        assertEquals(BatteryHealth.GOOD, ProtectSettings.getBatteryHealth(app()));
    }

    @Test
    public void dialogPositionCyclesTopCentreBottom() {
        // Each call advances and stores the position, so with nothing stored yet the calls return
        // 0, 1 and 2, then wrap back to 0.
        assertEquals(0, ProtectSettings.nextDialogPosition(app()));
        assertEquals(1, ProtectSettings.nextDialogPosition(app()));
        assertEquals(2, ProtectSettings.nextDialogPosition(app()));
        assertEquals(0, ProtectSettings.nextDialogPosition(app()));
    }
}
