/*
 * Drives the aging path end to end. Capacity files feed a battery change, and the tests check the
 * stored percent and record, the alert screen, the reminder alarm and the finish broadcast. They
 * also check that an unchanged state is not alerted twice and that a zero capacity reading stores
 * nothing.
 */
package com.ralneza.batteryprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.ralneza.batteryprotect.activity.BatteryFCCActivity;
import com.ralneza.batteryprotect.utils.AgingDetect.AgingRecord;
import com.ralneza.batteryprotect.utils.AgingUtils;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.utils.ProtectSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.FileWriter;

public class AgingTest extends DeviceTest {

    /**
     * Replaces the file's whole content, so the next battery check reads the new capacity.
     */
    private static void write(String path, String value) throws Exception {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(value);
        }
    }

    /** The aging fields as ProjectConfigLoader.loadFccConfig sets them from the FCC file. */
    private static void agingConfig() throws Exception {
        ProjectConfigLoader.agingDetectEnabled = true;
        ProjectConfigLoader.agingAlertEnabled = true;
        // The limits are checked from serious up: 60 or less is SERIOUS, 61 to 70 is MODERATE, 71
        // to 80 is SLIGHT, and above 80 is NORMAL.
        ProjectConfigLoader.agingStatusSlight = 80;
        ProjectConfigLoader.agingStatusModerate = 70;
        ProjectConfigLoader.agingStatusSerious = 60;
        ProjectConfigLoader.slightAlertFrequency = 7;
        ProjectConfigLoader.moderateAlertFrequency = 3;
        ProjectConfigLoader.seriousAlertFrequency = 1;
        ProjectConfigLoader.agingReadInterval = 0;
        // Design 4000000 and full 3000000 give 3000000 * 100 / 4000000 = 75, which is SLIGHT.
        ProjectConfigLoader.agingDccPath = file("4000000").getPath();
        ProjectConfigLoader.agingFccPath = file("3000000").getPath();
        ProjectConfigLoader.agingCcPath = file("300").getPath();
    }

    @Test
    public void agedBatteryIsRecordedAlertedAndRemindedUntilItReadsNormal() throws Exception {
        agingConfig();
        config("");
        bootAndStart();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Read before the check, so the alarm set from the clock inside the check lies seven days
        // plus a few ms later, and the integer division below drops those ms.
        long now = System.currentTimeMillis();
        battery(30);
        assertEquals(AgingRecord.SLIGHT, AgingUtils.loadAgingRecord(app()));
        assertEquals(75, ProtectSettings.getInt(app(), "BatteryDetectAgingValue"));
        assertEquals(300, ProtectSettings.getInt(app(), "BatteryDetectAgingCycleCnt"));
        assertEquals(BatteryFCCActivity.class.getName(), nextScreen());
        ScheduledAlarm reminder = shadowOf(alarms).getNextScheduledAlarm();
        long inDays = (reminder.getTriggerAtMs() - now) / AlarmManager.INTERVAL_DAY;
        assertEquals(7, inDays);

        // the reminder brings the alert back
        send("com.fihtdc.action.BatteryProtect_AgingDetectUIAlert");
        assertEquals(BatteryFCCActivity.class.getName(), nextScreen());

        // 3600000 * 100 / 4000000 = 90, which is above 80, so the record turns NORMAL: the alarm
        // is cancelled and the alert is told to finish.
        write(ProjectConfigLoader.agingFccPath, "3600000");
        battery(30);
        assertEquals(AgingRecord.NORMAL, AgingUtils.loadAgingRecord(app()));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(broadcastSent("ACTION_FCC_ACTIVITY_FINISH"));
    }

    @Test
    public void sameStateIsNotAlertedAgainAndAnUnreadableCapacityStoresNothing() throws Exception {
        agingConfig();
        config("");
        bootAndStart();
        battery(30);
        // Takes the alert that the first check opened. The first check also cleared the boot flag,
        // so a second SLIGHT reading refreshes nothing.
        nextActivity();
        battery(30);
        assertNull(nextActivity());

        write(ProjectConfigLoader.agingFccPath, "0");
        // A marker value: any percent the check computed would overwrite it, so its survival shows
        // the zero reading never reached updateAgingRecord.
        ProtectSettings.putInt(app(), "BatteryDetectAgingValue", -5);
        battery(30);
        assertEquals(-5, ProtectSettings.getInt(app(), "BatteryDetectAgingValue"));
        assertEquals(AgingRecord.SLIGHT, AgingUtils.loadAgingRecord(app()));
        assertFalse(broadcastSent("ACTION_FCC_ACTIVITY_FINISH"));
    }
}
