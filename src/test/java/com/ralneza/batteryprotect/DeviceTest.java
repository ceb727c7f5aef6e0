/*
 * Base for the device tests: resetHost runs before each test of a subclass, which then writes a
 * config with config(), boots through boot() or bootAndStart(), feeds battery states with
 * battery() and send(), moves time with idle() or later(), and reads back screens, notifications,
 * settings and broadcasts.
 */
package com.ralneza.batteryprotect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.ralneza.batteryprotect.aplifecycle.ForegroundTracker;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;
import com.ralneza.batteryprotect.wear.jw3.JW3Handler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part in the tests, with Robolectric as the host: the config file, the boot, battery
 * broadcasts, and opening the screens the code starts. The host keeps one process for all tests, so
 * before each one ProjectConfigLoader's settings go back to their defaults and the singletons and
 * cached status bars are dropped, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    /**
     * Appended after each test's own elements; with these values 56 degrees sits above the alarm
     * value 55, 69 above cool-down 68 and 71 above max temp 70.
     */
    static final String THRESHOLDS = "<bt_low_mode_threshold>0</bt_low_mode_threshold>"
            + "<bt_alarm_mode_threshold>55</bt_alarm_mode_threshold>"
            + "<bt_cooldown_mode_threshold>68</bt_cooldown_mode_threshold>"
            + "<bt_normal_mode_threshold>60</bt_normal_mode_threshold>"
            + "<bt_maxtemp_mode_threshold>70</bt_maxtemp_mode_threshold>"
            + "<bt_battery_change_intent_min_interval>0</bt_battery_change_intent_min_interval>";
    static final String WEAR = "<bt_is_wear>1</bt_is_wear>";
    static final String V2 = "<bt_is_ui_style_v2>1</bt_is_ui_style_v2>";
    static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    static final String SHUTDOWN = "com.android.internal.intent.action.REQUEST_SHUTDOWN";

    /**
     * Values first seen when resetHost ran, kept across tests; Field equality compares declaring
     * class, name and type, so the Field objects from later getDeclaredFields calls still find
     * their entries.
     */
    private static final Map<Field, Object> configDefaults = new HashMap<>();

    @Before
    public void resetHost() throws Exception {
        // The first run only records values and each later run writes them back, undoing whatever
        // a test changed, such as configPath or productConfigPath.
        for (Field field : ProjectConfigLoader.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Only static non-final fields: final statics cannot be set through reflection, and
            // instance fields would need an object rather than null.
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                field.setAccessible(true);
                if (configDefaults.containsKey(field)) {
                    field.set(null, configDefaults.get(field));
                } else {
                    configDefaults.put(field, field.get(null));
                }
            }
        }
        // These statics sit outside ProjectConfigLoader, so the loop above does not reset them.
        DetectBatteryService.statusBar = null;
        DetectBatteryServiceV2.statusBarManager = null;
        WearDetectBatteryService.statusBarManager = null;
        WearDetectBatteryService.jw3Busy = false;
        // singletons hold the previous test's application; the app recreates them on start
        for (Class<?> singleton : new Class<?>[] {ForegroundTracker.class, JW3Handler.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Runs last, so start-up sees the restored defaults and rebuilds the singletons cleared
        // just above.
        app().onCreate();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a config file with the given elements and the thresholds, and points ProjectConfigLoader
     * at it. The loader takes an element's first occurrence, so the given elements win.
     */
    static String config(String elements) throws IOException {
        // For example, config(V2) writes the root tag, the V2 element, the THRESHOLDS elements and
        // the closing tag, in that order.
        String path = file("<BatteryProtectConfig>" + elements + THRESHOLDS
                + "</BatteryProtectConfig>").getPath();
        ProjectConfigLoader.configPath = path;
        return path;
    }

    /**
     * Tests pass the returned File straight into config strings, where string concatenation
     * inserts its path.
     */
    static File file(String content) throws IOException {
        File file = File.createTempFile("battery", ".txt");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    static void boot() {
        // onReceive is called directly, so no broadcast goes out; the service the receiver starts
        // is only queued on the host.
        new BatteryProtectOnReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /** BOOT_COMPLETED to the receiver, then the host starts the service it asked for. */
    static Service bootAndStart() throws Exception {
        boot();
        // Takes the oldest queued start request; if the boot requested no service this is null and
        // the next line throws.
        Intent start = shadowOf(app()).getNextStartedService();
        Class<? extends Service> type =
                Class.forName(start.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, start).create().startCommand(0, 1).get();
    }

    static Intent battery(double temperature, int status, int plugged, int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // The extra is in tenths of a degree: 56 becomes 560, and 36.75 gives 367.5, which rounds
        // to 368.
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, (int) Math.round(temperature * 10));
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // Sticky, so a receiver registered later, such as by a service started after this call,
        // still gets this state; idle() then runs the receivers already registered.
        app().sendStickyBroadcast(intent);
        idle();
        return intent;
    }

    static Intent battery(double temperature) {
        return battery(temperature, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 50);
    }

    static void send(String action) {
        app().sendBroadcast(new Intent(action));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(Duration duration) {
        // Advances the main looper's clock by duration and runs the tasks that fall due on the
        // way, which is how countdowns and delayed steps are reached.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static Intent nextActivity() {
        // Removes and returns the oldest started activity, or null when none is left; calling it
        // only to drop a screen clears the way for the next check.
        return shadowOf(app()).getNextStartedActivity();
    }

    static String nextScreen() {
        Intent next = nextActivity();
        // Intents that carry only an action have no component, so tests read those through
        // nextActivity().getAction() instead.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Opens an activity the code started, the way the host would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // The unchecked cast relies on the caller's T matching the intent's class; setup() takes
        // the activity through create, start and resume until it is visible.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Notification notification(int id) {
        NotificationManager manager =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    static int airplaneMode() {
        return Settings.Global.getInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    }

    static boolean broadcastSent(String action) {
        // Any single match among everything the app sent during this test returns true, so neither
        // order nor count is checked.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
