package com.ralneza.batteryprotect.utils;

/**
 * The protect states and events that the services, screens and receivers share. The states are
 * stored in ProtectSettings by their ordinal, so new constants go at the end.
 */
public class ProtectMode {

    /** The battery state that the last battery check worked out. */
    public enum BatteryHealth {
        GOOD, NORMAL, ALARM, COOLDOWN, MAX_TEMP, LOW_TEMP, LOW_TEMP_SHUTDOWN, INSTALL_ERROR,
        HIGH_TEMP_CHARGING_FULL, LOW_TEMP_CHARGING_FULL, BL_ADJUST
    }

    /** What a battery check asks the service to show; it travels as a Serializable extra. */
    public enum ProtectEvent {
        NOT_PROCESS, ENTER_NORMAL_MODE, ENTER_ALARM_MODE, ENTER_COOLDOWN_MODE, ENTER_MAX_TEMP_MODE,
        ENTER_LOW_TEMP_MODE, ENTER_LOW_TEMP_SHUTDOWN_MODE, ENTER_INSTALL_ERROR_MODE,
        ENTER_HIGH_TEMP_CHARGING_MODE_FULL, ENTER_LOW_TEMP_CHARGING_FULL, ENTER_BL_ADJUST_MODE
    }

    /** Who turned airplane mode on, so that the app only turns off what it turned on. */
    public enum AirplaneModeSource {
        SET_OFF, SET_ON_BY_BATTERY_AP, SET_ON_BY_OTHER_AP
    }
}
