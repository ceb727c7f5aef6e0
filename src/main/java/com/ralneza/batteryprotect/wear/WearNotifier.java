package com.ralneza.batteryprotect.wear;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.ralneza.batteryprotect.utils.BatteryProtectUtils;
import com.ralneza.batteryprotect.utils.ProtectMode.ProtectEvent;

/**
 * Keeps a wear device's battery notification (id 2001) in step with the protect screens. The wear
 * services skip BatteryProtectUtils.handleBatteryStatus; each wear screen sends its event here
 * instead, with the battery status and plug type of the intent that opened it.
 */
public class WearNotifier {
    private static final int NOTIFICATION_ID = 2001;

    public static void sendEvent(Context context, ProtectEvent event, int status, int plugged) {
        if (event == ProtectEvent.ENTER_NORMAL_MODE) {
            updateNormal(context);
        } else {
            BatteryProtectUtils.showModeNotification(context, event,
                    BatteryProtectUtils.isFullCharging(event, status, plugged));
        }
    }

    /** Back to normal: the notification goes away. */
    public static void updateNormal(Context context) {
        dismiss(context);
    }

    public static void dismiss(Context context) {
        BatteryProtectUtils.cancelBatteryNotification(context);
    }

    public static boolean isShowing(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            if (notification.getId() == NOTIFICATION_ID) {
                return true;
            }
        }
        return false;
    }
}
