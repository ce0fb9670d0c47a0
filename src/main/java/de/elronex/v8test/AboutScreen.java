/*
 * Builds a TextView in code showing the app name, a line break and "Version" followed by the
 * package's versionName. If the package lookup fails, the version part stays empty.
 */
package de.elronex.v8test;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutScreen extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView textView = new TextView(this);
		textView.setText(getString(R.string.app_name) + "\nVersion " + version);
		setContentView(textView);
	}
}
