package de.elronex.v8test;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the default preferences. Counted as one of the app's activities, like a BaseActivity.
 */
public class V8PreferencesActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onStart() {
		super.onStart();
		BaseActivity.activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		BaseActivity.activityStopped();
	}
}
