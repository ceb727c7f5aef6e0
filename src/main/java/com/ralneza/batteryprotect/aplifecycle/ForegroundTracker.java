/*
 * Tracks whether any of the app's activities is in the foreground through activity lifecycle
 * callbacks, and tells registered ForegroundListeners when that changes. A resume sets the
 * foreground state at once and cancels any pending background check. A pause schedules a check 500
 * ms later that reports background only if no resume came in between, so switching between the
 * app's own activities does not flash a background event. When ProjectConfigLoader.isUiStyleV2 is
 * true, the pause and resume of BatteryWarningActivity are ignored, so showing that warning leaves
 * the state unchanged. A single shared instance is registered by init.
 */
package com.ralneza.batteryprotect.aplifecycle;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ralneza.batteryprotect.utils.ProjectConfigLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * Class for tracking all activities within an app and determining if the app
 * is in the foreground or the background at any given time.
 *
 */
public class ForegroundTracker implements ActivityLifecycleCallbacks {
	private static String logTag = "[BatteryProtectApp]";
	private static ForegroundTracker instance;

	/**
	 * paused starts true and foreground false, so the first resume counts as entering the
	 * foreground.
	 */
	private boolean foreground = false, paused = true;
	private Handler handler = new Handler();
	/**
	 * Copy-on-write lets a listener add or remove listeners while a notification loop is
	 * iterating.
	 */
	private List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();
	private Runnable pendingBackgroundTask;

	private ForegroundTracker() {}

	public static ForegroundTracker getInstance() {
		if (instance == null) {
			instance = new ForegroundTracker();
		}
		return instance;
	}

	/**
	 * Registers callbacks only when it creates the instance; calling it again does nothing.
	 */
	public static void init(Application app) {
		if (instance == null) {
			instance = new ForegroundTracker();
			app.registerActivityLifecycleCallbacks(instance);
		}
	}
	
	private boolean isWarningActivity(Activity activity, boolean isPaused) {

		boolean ret = false;
		// The class name relative to the app package, for example
		// "activity.v2.BatteryWarningActivity".
		String activityName = activity.getLocalClassName();
		if (activityName == null) {
			return ret;
		}
		if (isPaused) {
			Log.i(logTag, "[pause] ActivityName = " + activityName );
		}
		else {
			Log.i(logTag, "[resume] ActivityName = " + activityName );
		}
		if (activityName.equals("activity.v2.BatteryWarningActivity")) {
			ret = true;
		}
		
		return ret;
	}

	public interface ForegroundListener {
		public void onEnterBackground();
		public void onEnterForeground();
	}

	public void addListener(ForegroundListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ForegroundListener listener) {
		listeners.remove(listener);
	}

	public boolean isBackground() {
		return !foreground;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.i(logTag, "onActivityResumed");


		if(ProjectConfigLoader.isUiStyleV2 == true && isWarningActivity(activity, false)){
			Log.i(logTag, "onActivityResumed, return");
			return;
		}

		paused = false;
		// Read before foreground is set, so listeners are told only on a background-to-foreground
		// change.
		boolean wasBackground = !foreground;
		foreground = true;

		if (pendingBackgroundTask != null) {
			handler.removeCallbacks(pendingBackgroundTask);
		}

		if (wasBackground) {
			Log.i(logTag, "went foreground");
			for (ForegroundListener l : listeners) {
				// Each listener is wrapped so one that throws does not stop the others being
				// notified.
				try {
					l.onEnterForeground();
				} catch (Exception exc) {
					Log.e(logTag, "Listener threw exception!", exc);
				}
			}
		} else {
			Log.i(logTag, "still foreground");
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.i(logTag, "onActivityPaused");

		if(ProjectConfigLoader.isUiStyleV2 == true && isWarningActivity(activity, true)){
			Log.i(logTag, "onActivityPaused, return");
			return;
		}

		paused = true;

		if (pendingBackgroundTask != null) {
			handler.removeCallbacks(pendingBackgroundTask);
		}

		// Example: A pauses, and B resumes within 500 ms. The resume removes this runnable, and
		// even if it had already run, paused would be false, so no background event fires.
		handler.postDelayed(pendingBackgroundTask = new Runnable() {
			@Override
			public void run() {
				if (foreground && paused) {
					foreground = false;
					Log.i(logTag, "went background");
					for (ForegroundListener l : listeners) {
						try {
							l.onEnterBackground();
						} catch (Exception exc) {
							Log.e(logTag, "Listener threw exception!", exc);
						}
					}
				} else {
					Log.i(logTag, "still foreground");
				}
			}
		}, 500);
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
