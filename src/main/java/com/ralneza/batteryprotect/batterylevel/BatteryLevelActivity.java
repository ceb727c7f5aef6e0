/*
 * Reads the battery level once when created, shows it in a full-level message that can appear over
 * the keyguard, and posts its own finish on a handler that onDestroy clears.
 */
package com.ralneza.batteryprotect.batterylevel;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;

/**
 * Shows "Battery full" with the level of the sticky ACTION_BATTERY_CHANGED over the lock screen,
 * and closes itself after ProjectConfigLoader.batteryLevelUiDisplayTime ms.
 */
public class BatteryLevelActivity extends Activity {
    /**
     * Created with the activity on the main thread, so its posts run on that thread's looper.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.battery_level);
        // Registering a null receiver only returns the current sticky intent and keeps no
        // registration, so there is nothing to unregister later.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        ((TextView) findViewById(R.id.battery_level_text))
                .setText(getString(R.string.battery_level_full, level));
        handler.postDelayed(this::finish, ProjectConfigLoader.batteryLevelUiDisplayTime);
    }

    @Override
    protected void onDestroy() {
        // The null token drops every pending post, so the delayed finish never reaches an activity
        // that is already destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
