/*
 * Keeps one process-wide Handler that acts on the delayed messages JW3Utils schedules: code 1001
 * clears the service's jw3Busy flag once a dialog's window has passed, and code 1002 clears it and
 * requests a shutdown. getInstance creates the object lazily with the first context it is given
 * and ignores later ones, and the no-argument Handler binds to the Looper of that first caller's
 * thread.
 */
package com.ralneza.batteryprotect.wear.jw3;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralneza.batteryprotect.WearDetectBatteryService;

public class JW3Handler {
    private static String TAG = "[BatteryProtectApp]";
    private static JW3Handler instance;
    private Context context;
    private final Handler handler;

    private JW3Handler(Context context) {
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 1001:
                        Log.i(JW3Handler.TAG, "mJW3Handler: Receive JW3WearConst.MSG.DIALOG_STATUS_CHECK , Jw3HasDailogOnPhone = " + WearDetectBatteryService.jw3Busy);
                        WearDetectBatteryService.jw3Busy = false;
                        break;
                    case 1002:
                        Log.i(JW3Handler.TAG, "mJW3Handler: Receive JW3WearConst.MSG.SHUT_DOWN");
                        WearDetectBatteryService.jw3Busy = false;
                        // Shuts down using the context captured by the first getInstance call, not
                        // the caller of scheduleShutdown.
                        JW3Utils.requestShutdown(JW3Handler.this.context);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Assigned after the handler is built, which works because handleMessage reads it only
        // when a message is delivered.
        this.context = context;
    }

    public static JW3Handler getInstance(Context context) {
        if (instance == null) {
            instance = new JW3Handler(context);
        }
        return instance;
    }

    public Handler getHandler() {
        return this.handler;
    }
}
