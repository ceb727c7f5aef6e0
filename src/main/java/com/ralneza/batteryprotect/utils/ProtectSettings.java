package com.ralneza.batteryprotect.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralneza.batteryprotect.utils.ProtectMode.AirplaneModeSource;
import com.ralneza.batteryprotect.utils.ProtectMode.BatteryHealth;

/**
 * The saved protect state, kept in the private SharedPreferences file
 * "battery_protect_status_file". Writes are committed at once, since a shutdown may follow them.
 */
public class ProtectSettings {
    private static final String STATUS_FILE = "battery_protect_status_file";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    /** An absent key reads as -1. */
    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, -1);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    /** An absent key reads as "N/A". */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "N/A");
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static int encodeAirplaneModeSource(AirplaneModeSource source) {
        return source.ordinal();
    }

    /** Reads "AirPlaneModestatus"; absent or unknown gives SET_OFF. */
    public static AirplaneModeSource getAirplaneModeSource(Context context) {
        return decode(AirplaneModeSource.values(), getInt(context, "AirPlaneModestatus"),
                AirplaneModeSource.SET_OFF);
    }

    public static int encodeBatteryHealth(BatteryHealth health) {
        return health.ordinal();
    }

    /** Reads "BatteryHealth"; absent or unknown gives GOOD. */
    public static BatteryHealth getBatteryHealth(Context context) {
        return decode(BatteryHealth.values(), getInt(context, "BatteryHealth"), BatteryHealth.GOOD);
    }

    /**
     * Where an OLED-style screen places its dialog: 0 top, 1 centre, 2 bottom. Each call hands out
     * the next position in turn, so a screen that keeps coming back is not always drawn on the same
     * pixels.
     */
    public static int nextDialogPosition(Context context) {
        int position = (getInt(context, "OledDialogPosition") + 1) % 3;
        putInt(context, "OledDialogPosition", position);
        return position;
    }

    /**
     * Runs at boot, after the receiver has written the boot flags: the test-time switch and
     * cool-down mode do not outlive a reboot.
     */
    public static void handleBoot(Context context) {
        putBoolean(context, "InTestTime", false);
        putBoolean(context, "NowInCoolDownMode", false);
    }

    /** The constant stored as value, or fallback when value is no ordinal of values. */
    static <E extends Enum<E>> E decode(E[] values, int value, E fallback) {
        return (value >= 0 && value < values.length) ? values[value] : fallback;
    }
}
