package com.ralneza.batteryprotect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

/**
 * The README's start: the device's part only. It boots the app in its host with the config file
 * -Dconfig, sends one ACTION_BATTERY_CHANGED at -Dtemperature, opens the screens the app starts,
 * and prints what followed. Not a test: surefire runs it only when named with -Dtest=BootRunner.
 */
public class BootRunner extends DeviceTest {

    @Test
    public void start() throws Exception {
        com.ralneza.batteryprotect.utils.ProjectConfigLoader.configPath = System.getProperty("config");
        System.out.println("service started: " + bootAndStart().getClass().getName());
        battery(Double.parseDouble(System.getProperty("temperature", "30")));
        for (Intent started = nextActivity(); started != null; started = nextActivity()) {
            System.out.println("activity: " + (started.getComponent() == null
                    ? started.getAction() : started.getComponent().getClassName()));
            if (started.getComponent() != null) {
                open(started);
            }
        }
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (!Intent.ACTION_BATTERY_CHANGED.equals(sent.getAction())) {
                System.out.println("broadcast: " + sent.getAction() + " " + sent.getExtras());
            }
        }
        NotificationManager notifications =
                (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + posted.extras.getString(Notification.EXTRA_TITLE));
        }
    }
}
