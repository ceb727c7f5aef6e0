package com.ralneza.batteryprotect.utils;

/** Battery aging, from the capacity left against the design capacity. */
public class AgingDetect {

    /** Stored by its ordinal under "BatteryAgingStatus", so new constants go at the end. */
    public enum AgingRecord {
        NORMAL, SLIGHT, MODERATE, SERIOUS
    }
}
