/*
 * Shows the app's settings screen and its version, and lets other code email a zipped log bundle.
 * onCreate picks a theme by device type, stores the context and activity in static fields, and
 * installs SettingsFragment, which writes the version text into the shared sVersion. emailLogs
 * reads those statics, so it works only while an instance exists, and onDestroy clears them. On
 * pause the activity broadcasts whether back was pressed and finishes itself unless it was left by
 * back or the screen is off.
 */
package com.sec.android.service.singlesignon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.sec.android.service.singlesignon.R;
import com.sec.android.service.singlesignon.SingleSignOnService;
import com.sec.android.service.singlesignon.constants.SingleSignOnConstants;
import com.sec.android.service.singlesignon.settings.CompressIntoZip;
import com.sec.android.service.singlesignon.utility.BroadcastReceiverHandler;
import com.sec.android.service.singlesignon.utility.Utility;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {

	private static final String CLASS_NAME = SettingsActivity.class.getSimpleName();
	private static String sVersion;
	private static Context sContext;
	public static final String VERSION = "pref_version";
	private static Activity sActivity;
	private boolean mIsBackPressed;
	private static final String BUNDLE_EXTRA_EMAIL_MIME_TYPE = "plain/text";
	private static final String EMAIL_SUBJECT = "Android Log";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (SingleSignOnService.getDeviceType() == SingleSignOnConstants.DeviceType.PHONE) {
			// The theme is set before super.onCreate so it is in effect when the window is built.
			setTheme(R.style.SSODarkTheme);
		} else {
			setTheme(R.style.SSOLightTheme);
		}
		super.onCreate(savedInstanceState);
		sContext = this.getApplicationContext();
		sActivity = this;
		mIsBackPressed = false;
		// With readAgain false, XML defaults are written only if they were never applied before,
		// so values the user changed are kept.
		PreferenceManager.setDefaultValues(this,R.xml.preferences, false);

		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			// Fallback text that stays in place if the package lookup below fails.
			sVersion = "V1.0-1";
			try {
				PackageInfo serviceInfo = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0);
				// For versionName 2.3 and versionCode 7 this gives V2.3-7.
				sVersion = "V" + serviceInfo.versionName + "-"
						+ serviceInfo.versionCode;

			} catch (PackageManager.NameNotFoundException e) {
				Utility.writeToLog(CLASS_NAME, "onCreate:Version Check",
						SingleSignOnConstants.ERROR, "Exception: "
								+ e.getMessage());
			}
			Preference versionPref = findPreference(VERSION);
			versionPref.setSummary(sVersion);
		}
	}

	// For email logs functionality
	public static void emailLogs(String email) {
		String emailBody;
		// zipLogs returning null leads to the toast branch instead of the email chooser.
		File zipFile = new CompressIntoZip(sContext).zipLogs();
		if (zipFile != null) {
			emailBody = sContext.getResources().getString(R.string.app_name)
					+ " " + sVersion + " Log file";
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String[] recipient = new String[] { email };
			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipient);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					SettingsActivity.EMAIL_SUBJECT);
			emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
			emailIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(zipFile));
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri
					.parse("file://" + zipFile.getAbsolutePath()));
			emailIntent.setType(SettingsActivity.BUNDLE_EXTRA_EMAIL_MIME_TYPE);
			sActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} else {
			Toast.makeText(sContext, "Zip File Creation Failed!",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Set before super so the onPause that follows the back-driven finish reports true and
		// skips its own finish call.
		mIsBackPressed = true;
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		Intent settingsActivityClosedBroadcastReceiver = new Intent(
				"android.intent.action.TO_LOGIN_ACTIVITY_FROM_SETTINGS_ACTIVITY");
		settingsActivityClosedBroadcastReceiver.putExtra(
				"ISBACKPRESSED", mIsBackPressed);
		BroadcastReceiverHandler.getInstance(getApplicationContext())
				.sendBroadcast(settingsActivityClosedBroadcastReceiver);
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Leaving by another route while the screen is on closes the screen, while a pause caused
		// by the screen turning off keeps it open.
		if (!mIsBackPressed && pm.isScreenOn()) {
			this.finish();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		sVersion = null;
		sContext = null;
		sActivity = null;
		super.onDestroy();
	}
}
