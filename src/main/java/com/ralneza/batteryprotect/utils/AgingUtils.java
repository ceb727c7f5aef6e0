package com.ralneza.batteryprotect.utils;

import android.content.Context;

import com.ralneza.batteryprotect.utils.AgingDetect.AgingRecord;

/** The aging record kept in the status file. */
public class AgingUtils {

    /** Reads "BatteryAgingStatus"; absent or unknown gives NORMAL. */
    public static AgingRecord loadAgingRecord(Context context) {
        return ProtectSettings.decode(AgingRecord.values(),
                ProtectSettings.getInt(context, "BatteryAgingStatus"), AgingRecord.NORMAL);
    }

    public static int encodeAgingRecord(AgingRecord record) {
        return record.ordinal();
    }
}
