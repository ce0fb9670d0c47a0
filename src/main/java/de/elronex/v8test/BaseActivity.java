package de.elronex.v8test;

import android.app.Activity;

/**
 * Counts the app's started activities, so that moving between them is no trip to the background.
 */
public class BaseActivity extends Activity {
	private static int startedActivities = 0;
	private boolean wentToBackground;
	private boolean cameToForeGround;

	/**
	 * Returns true when no activity of the app was started before.
	 */
	static boolean activityStarted() {
		return startedActivities++ == 0;
	}

	/**
	 * Returns true when this stop leaves no activity of the app started.
	 */
	static boolean activityStopped() {
		return --startedActivities == 0;
	}

	@Override
	protected void onStart() {
		super.onStart();
		cameToForeGround = activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		wentToBackground = activityStopped();
	}

	/**
	 * Valid after onStop: true when that stop left none of the app's activities started.
	 */
	public boolean wentToBackground() {
		return wentToBackground;
	}

	/**
	 * Valid after onStart: true when that start came from none started.
	 */
	public boolean cameToForeGround() {
		return cameToForeGround;
	}
}
