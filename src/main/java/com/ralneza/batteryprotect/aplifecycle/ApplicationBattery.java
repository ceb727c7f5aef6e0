/*
 * At process start, registers the ForegroundTracker lifecycle callbacks and chooses the config
 * file paths. For the config path and the product config path, the first entry in the matching
 * resource array that exists on disk replaces the ProjectConfigLoader value; otherwise that value
 * is kept.
 */
package com.ralneza.batteryprotect.aplifecycle;

import android.app.Application;
import android.util.Log;

import com.ralneza.batteryprotect.R;
import com.ralneza.batteryprotect.utils.ProjectConfigLoader;

import java.io.File;

public class ApplicationBattery extends Application {
	private static String logTag = "[BatteryProtectApp]";
	
	@Override
	public void onCreate() {
		Log.i(logTag, "ApplicationBattery");
		ForegroundTracker.init(this);
		ProjectConfigLoader.configPath = findExistingPath(getResources().getStringArray(R.array.configPath), ProjectConfigLoader.configPath);
        ProjectConfigLoader.productConfigPath = findExistingPath(getResources().getStringArray(R.array.productConfigPath), ProjectConfigLoader.productConfigPath);
	}

	/**
	 * Array order sets priority. For example, with paths {a, b} where only b exists, b is
	 * returned. An empty array, or one with no existing file, returns defaultPath.
	 */
	private String findExistingPath(String[] paths, String defaultPath) {
		for (String path : paths) {
			File file = new File(path);
			if (file.exists()) {
				return path;
			}
		}
		return defaultPath;
	}
}
