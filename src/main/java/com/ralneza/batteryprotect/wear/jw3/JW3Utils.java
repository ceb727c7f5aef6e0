/*
 * Shows the JW3 temperature dialogs by broadcasting a popup request and then schedules their
 * follow-up. showDialog maps a ProtectEvent to a mode string and a message text. It marks the
 * service busy, stores the mode for JW3Receiver, and sends the popup. It then posts a message to
 * JW3Handler: a shutdown after the configured delay for the max-temperature dialog, or a busy
 * reset after 10 seconds otherwise. requestShutdown starts the system shutdown activity without
 * confirmation. reportShutdownReason logs a reason through a reflected Log method and sets a
 * system property.
 */
package com.ralneza.batteryprotect.wear.jw3;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.WearDetectBatteryService;
import com.ralneza.batteryprotect.utils.ProtectMode.ProtectEvent;
import com.ralneza.batteryprotect.utils.ProtectSettings;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;

import java.lang.reflect.Method;

public class JW3Utils {
    private static String TAG = "[BatteryProtectApp]";

    /**
     * ENTER_ALARM_MODE gives 4 and every other event gives 3; the value goes into the popup's
     * "type" extra.
     */
    private static int getDialogType(ProtectEvent event) {
        if (event == ProtectEvent.ENTER_ALARM_MODE) {
            return 4;
        }
        return 3;
    }

    public static void reportShutdownReason(double reason) {
        try {
            Log.i(TAG, "JW3Utils: log ShutdownReason");
            // Hidden Log.fih(String, String) is invoked via reflection
            Method sendFih = Log.class.getDeclaredMethod("fih", new Class[]{String.class, String.class});
            sendFih.invoke(null, new Object[]{"BatteryProtect::UPD", "39::" + reason});
            SystemProperties.set("sys.shutdown.reason.block", "true");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void requestShutdown(Context context) {
        // The flag is cleared before the shutdown activity starts, both on the receiver's OK path
        // and on the handler's delayed path.
        ProtectSettings.putBoolean(context, "MaxTempMustShutDown", false);
        Intent shutdownIntent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
        // A false confirm extra asks for the shutdown without a confirmation prompt, and NEW_TASK
        // is required to start an activity from a non-activity context.
        shutdownIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
        shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivityAsUser(shutdownIntent, UserHandle.CURRENT);
    }

    public static void showDialog(Context context, ProtectEvent event) {
        String mDialogMode = getDialogMode(event);
        // Events outside the four mapped ones return here before the busy flag or the stored mode
        // change.
        if (mDialogMode.equals("NoneDialog")) {
            Log.i(TAG, "JW3Utils: ShowDialog,but mDialogMode is none,so return");
            return;
        }
        String mShowString = getDialogText(context, event);
        int mDialogType = getDialogType(event);
        if (mShowString != null) {
            Log.i(TAG, "JW3Utils: ShowDialog");
            // The busy flag and mode are set before the broadcast so that JW3Receiver finds the
            // mode when the button feedback arrives.
            WearDetectBatteryService.jw3Busy = true;
            ProtectSettings.putString(context, "JW3NowShowDialog", mDialogMode);
            Intent popupIntent = new Intent("com.zzdc.jrgeneralui.ACTION_POPUP_DIALOG");
            // Lets the broadcast reach receivers in packages that are in the stopped state.
            popupIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            popupIntent.putExtra("type", mDialogType);
            popupIntent.putExtra("cancelable", 1);
            popupIntent.putExtra("message", mShowString);
            // The popup shows for 8000 ms, and the busy reset scheduled below fires at 10000 ms,
            // two seconds after the display ends.
            popupIntent.putExtra("display_duration", 8000L);
            popupIntent.putExtra("return_action", "com.fihtdc.batteryprotect.jw3.button_feedback");
            context.sendBroadcastAsUser(popupIntent, UserHandle.CURRENT);
            // The max-temperature dialog gets no busy reset, so jw3Busy stays true until feedback
            // arrives or the shutdown message is handled.
            if (mDialogMode.equals("MaxTempDialog")) {
                scheduleShutdown(context);
                return;
            } else {
                scheduleDialogTimeout(context);
                return;
            }
        }
        Log.i(TAG, "JW3Utils: ShowDialog,but mShowString is null,so return");
    }

    private static String getDialogText(Context context, ProtectEvent event) {
        if (event == ProtectEvent.ENTER_NORMAL_MODE) {
            return context.getResources().getString(R.string.normal_message_jw3);
        }
        if (event == ProtectEvent.ENTER_ALARM_MODE) {
            return context.getResources().getString(R.string.alarm_message_jw3);
        }
        if (event == ProtectEvent.ENTER_MAX_TEMP_MODE) {
            return context.getResources().getString(R.string.maxtemp_message_jw3);
        }
        // Only ENTER_LOW_TEMP_MODE reaches the last text, and any other event yields null.
        if (event != ProtectEvent.ENTER_LOW_TEMP_MODE) {
            return null;
        }
        return context.getResources().getString(R.string.lowtemp_message_jw3);
    }

    /**
     * These strings are the values JW3Receiver compares against, and "NormalTempDialog" matches
     * none of its OK or cancel branches.
     */
    private static String getDialogMode(ProtectEvent event) {
        if (event == ProtectEvent.ENTER_LOW_TEMP_MODE) {
            return "LowTempDialog";
        }
        if (event == ProtectEvent.ENTER_NORMAL_MODE) {
            return "NormalTempDialog";
        }
        if (event == ProtectEvent.ENTER_ALARM_MODE) {
            return "AlarmTempDialog";
        }
        if (event == ProtectEvent.ENTER_MAX_TEMP_MODE) {
            return "MaxTempDialog";
        }
        return "NoneDialog";
    }

    private static void scheduleDialogTimeout(Context context) {
        Message msg = new Message();
        msg.what = 1001;
        // Pending 1001 messages are removed first, so a new dialog restarts the window: dialogs at
        // 0 s and 6 s clear busy at 16 s, not 10 s.
        JW3Handler.getInstance(context).getHandler().removeMessages(msg.what);
        JW3Handler.getInstance(context).getHandler().sendMessageDelayed(msg, 10000);
    }

    private static void scheduleShutdown(Context context) {
        Message msg = new Message();
        msg.what = 1002;
        // The delay is read from ProjectConfigLoader.maxtempShutdownDelay in milliseconds, and the
        // handler clears busy before shutting down.
        JW3Handler.getInstance(context).getHandler().sendMessageDelayed(msg, ProjectConfigLoader.maxtempShutdownDelay);
    }
}
