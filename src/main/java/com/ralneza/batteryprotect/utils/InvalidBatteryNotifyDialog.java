package com.ralneza.batteryprotect.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.ralneza.batteryprotect.R;

/**
 * Warns that the battery is not a genuine one. The int extra "notify_content" is 2 while charging
 * (title and charger text) and 1 otherwise (charger text alone), the pairing of the services'
 * ongoing notification. Closing the dialog finishes the activity.
 */
public class InvalidBatteryNotifyDialog extends Activity {
    private static InvalidBatteryNotifyDialog instance;
    private AlertDialog dialog;

    /** The dialog being shown, or null once it is destroyed. */
    public static InvalidBatteryNotifyDialog getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (getIntent().getIntExtra("notify_content", 1) == 2) {
            builder.setTitle(R.string.invalid_battery_noti_title);
        }
        builder.setMessage(R.string.invalid_battery_noti_charger);
        builder.setPositiveButton(R.string.fih_label_ok, null);
        builder.setOnDismissListener(d -> finish());
        dialog = builder.show();
    }

    @Override
    protected void onDestroy() {
        dialog.dismiss();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
