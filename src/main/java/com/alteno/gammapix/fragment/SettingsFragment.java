/*
 * Shows the app's preference screen built from an XML resource and keeps each preference's summary
 * text in step with its stored value. onCreate inflates the screen and looks up preferences by key
 * into fields. It then removes a number of rows and whole categories, and writes the first
 * summaries. onSharedPreferenceChanged rewrites the summary for whichever key changed, but only
 * between onResume and onPause, since the listener is registered through Settings there. A nested
 * dialog preference sends the user to the system app-details page, and setCameraInfo builds
 * parallel camera label and value arrays.
 */
package com.alteno.gammapix.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.Toast;

import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.InitializationPreference;
import com.alteno.gammapix.NumberPickerDialogPreference;
import com.alteno.gammapix.R;
import com.alteno.gammapix.RadiationUnit;
import com.alteno.gammapix.SeekBarPreference;
import com.alteno.gammapix.Settings;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.activity.PrivacyConsentActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Request code passed to startActivityForResult when PermissionPreference opens the system
	 * app-details screen.
	 */
	private static final int REQUEST_APP_SETTINGS = 168;

	private ListPreference mCameraListPreference;
	private ListPreference mAutomaticMonitoringDurationListPreference;
	private ListPreference mShareDataAdvancedListPreference;
	private ListPreference mMapLimitListPreference;
	private ListPreference mBackgroundDurationMultiplierPreference;
	private ListPreference mRapidFireDurationPreference;
	private ListPreference mSingleStageDurationPreference;
	private SwitchPreference mAutomaticMonitoringSwitchPreference;
	private SwitchPreference mShareDataSwitchPreference;
	private SwitchPreference mRemoteControlSwitchPreference;
	private SwitchPreference mRadonSwitchPreference;
	private SwitchPreference mExtendedWakeAndTakePreference;
	private Preference mVersionPreference;
	private Preference mPrivacyPreference;
	private NumberPickerDialogPreference mRepeatMultiplierNumberPickerDialogPreference;
	private NumberPickerDialogPreference mCountdownSecsNumberPickerDialogPreference;
	private NumberPickerDialogPreference mNumberOfRealtimeMeasurementsNumberPickerDialogPreference;
	private SeekBarPreference mSingleStageSecsSeekBarPreference;
	private SwitchPreference mLongThirdStageSwitchPreference;
	private ListPreference mRadiationUnitsListPreference;

	private PreferenceScreen mPrefScreen;

	/**
	 * Camera initialization rows scanned in the default branch of onSharedPreferenceChanged; while
	 * it is null that branch does nothing.
	 */
	private ArrayList<InitializationPreference> cameraInitalizationList;
	private Toast mToastObject;
	/**
	 * Set to 0 in onCreate each time the screen is built.
	 */
	private int mVersionClickCount;
	PreferenceCategory mTestSettings;

	/**
	 * Filled by setCameraInfo together with mEntryValues; the two arrays are parallel, so entry i
	 * is labelled by mEntries[i] and stored as mEntryValues[i].
	 */
	@Nullable
	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues;

	/**
	 * Inner (non-static) class so its click handler can call the fragment's getActivity and
	 * startActivityForResult.
	 */
	class PermissionPreference extends DialogPreference {
		public PermissionPreference(Context context) {
			this(context, null);
		}

		/**
		 * Takes no layout attributes when reached from the public constructor; the dialog's
		 * message, title and positive-button label are all fixed here.
		 */
		private PermissionPreference(Context context, AttributeSet attrs) {
			super(context, attrs);
			setDialogMessage(R.string.permission_camera_needed);
			setPositiveButtonText(R.string.menu_settings);
			setDialogTitle(R.string.permission_camera_title);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The positive button is the settings button. Any other button just closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The package: URI selects this app's own page within the system
				// application-details settings.
				Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getActivity().getPackageName()));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The settings screen is started in a new task rather than on top of this
				// activity's stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, REQUEST_APP_SETTINGS);

				// After launching settings, a back press is sent to the host activity so the
				// screen behind the system page is left.
				getActivity().onBackPressed();
			}
		}
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		// Must run before any findPreference call; without it every lookup below returns null and
		// the first dereference fails.
		addPreferencesFromResource(R.xml.preferences);

		Utilities.Log("SettingsFragment::onCreate");

		// Each cast relies on the XML declaring that key with the matching type; a mismatch throws
		// ClassCastException here.
		mCameraListPreference = (ListPreference) findPreference("pref_camera_id");
		mCountdownSecsNumberPickerDialogPreference = (NumberPickerDialogPreference) findPreference("pref_countdown_secs");
		mNumberOfRealtimeMeasurementsNumberPickerDialogPreference = (NumberPickerDialogPreference) findPreference("pref_number_of_realtime_measurements");
		mLongThirdStageSwitchPreference = (SwitchPreference) findPreference("pref_use_long_third_stage");
		mRadiationUnitsListPreference = (ListPreference) findPreference("pref_radiation_units");

		mAutomaticMonitoringDurationListPreference = (ListPreference) findPreference("pref_automatic_monitoring_interval");
		mShareDataAdvancedListPreference = (ListPreference) findPreference("pref_share_data_advanced");
		mMapLimitListPreference = (ListPreference) findPreference("pref_map_limit");
		mBackgroundDurationMultiplierPreference = (ListPreference) findPreference("pref_background_length");
		mRapidFireDurationPreference = (ListPreference) findPreference("pref_rapidfire_duration");
		mSingleStageDurationPreference = (ListPreference) findPreference("pref_single_stage_duration");

		mAutomaticMonitoringSwitchPreference = (SwitchPreference) findPreference("pref_automatic_monitoring");
		mShareDataSwitchPreference = (SwitchPreference) findPreference("pref_share_data");
		mRemoteControlSwitchPreference = (SwitchPreference) findPreference("pref_remote_control");
		mRepeatMultiplierNumberPickerDialogPreference = (NumberPickerDialogPreference) findPreference("pref_repeat_multiplier");
		mRadonSwitchPreference = (SwitchPreference) findPreference("pref_radon_mode");
		mExtendedWakeAndTakePreference = (SwitchPreference) findPreference("pref_wake_take_extended");

		mCameraListPreference.setDefaultValue(Settings.PREF_CAMERA_DEFAULT);
		mCountdownSecsNumberPickerDialogPreference.setDefaultValue(Settings.PREF_COUNTDOWN_DEFAULT);
		mRepeatMultiplierNumberPickerDialogPreference.setDefaultValue(Settings.PREF_REPEAT_MULTIPLIER_DEFAULT);

		// With readAgain false, XML defaults are only written if defaults have never been applied
		// before, so existing user values are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);

		mSingleStageSecsSeekBarPreference = (SeekBarPreference) findPreference("pref_single_stage_secs");
		final PreferenceCategory cameraSettings = (PreferenceCategory) findPreference("pref_category_reading");
		final PreferenceCategory automaticMonitoringSettings = (PreferenceCategory) findPreference("pref_category_automatic_monitoring");
		final PreferenceCategory advancedSettings = (PreferenceCategory) findPreference("pref_category_advanced");
		final PreferenceCategory initializationSettings = (PreferenceCategory) findPreference("pref_category_initialization");
		final PreferenceCategory aboutSettings = (PreferenceCategory) findPreference("pref_category_about");
		mTestSettings = (PreferenceCategory) findPreference("pref_category_test");

		// The camera list is taken off the screen, but the field still refers to it so
		// onSharedPreferenceChanged can keep updating it.
		if (mCameraListPreference != null) {
			if (cameraSettings != null) {
				cameraSettings.removePreference(mCameraListPreference);
			}
		}

		// Chooses singular or plural: if getValue() returns 1 the summary reads "1" plus the
		// singular string; 5 gives "5" plus the plural string.
		String seconds = getString(R.string.seconds);
		int numSeconds = mCountdownSecsNumberPickerDialogPreference.getValue();
		if (numSeconds == 1) {
			seconds = getString(R.string.second);
		}

		mCountdownSecsNumberPickerDialogPreference.setSummary(String.format(Locale.getDefault(), "%d", numSeconds) + " " + seconds);

		int realtimeMeasurements = mNumberOfRealtimeMeasurementsNumberPickerDialogPreference.getValue();
		mNumberOfRealtimeMeasurementsNumberPickerDialogPreference.setSummary(String.format(Locale.getDefault(), "%d", realtimeMeasurements) + " " + getString(R.string.pref_number_of_measurements));

		RadiationUnit radiationUnit = Settings.getRadiationUnits(getActivity());

		// getEntry is null when the stored value matches none of the list's values; the value is
		// then set from the unit Settings reports, "0" for RADS and "1" for anything else.
		if (mRadiationUnitsListPreference.getEntry() == null) {
			if (RadiationUnit.RADS == radiationUnit) {
				mRadiationUnitsListPreference.setValue("0");
			} else {
				mRadiationUnitsListPreference.setValue("1");
			}
		}

		mRadiationUnitsListPreference.setSummary(mRadiationUnitsListPreference.getEntry());

		// Each removal below only detaches the row from its category; the fields still hold the
		// objects, so later code that uses them does not hit null.
		if (advancedSettings != null) {
			if (mAutomaticMonitoringSwitchPreference != null) {
				advancedSettings.removePreference(mAutomaticMonitoringSwitchPreference);
			}
		}

		if (advancedSettings != null) {
			if (mRemoteControlSwitchPreference != null) {
				advancedSettings.removePreference(mRemoteControlSwitchPreference);
			}
		}

		if (advancedSettings != null) {
			if (mRepeatMultiplierNumberPickerDialogPreference != null) {
				advancedSettings.removePreference(mRepeatMultiplierNumberPickerDialogPreference);
			}
		}


		if (cameraSettings != null) {
			if (mSingleStageSecsSeekBarPreference != null) {
				cameraSettings.removePreference(mSingleStageSecsSeekBarPreference);
			}
		}

		if (cameraSettings != null) {
			if (mLongThirdStageSwitchPreference != null) {
				cameraSettings.removePreference(mLongThirdStageSwitchPreference);
			}
		}

		if (advancedSettings != null) {
			if (mShareDataSwitchPreference != null) {
				advancedSettings.removePreference(mShareDataSwitchPreference);
			}
		}


		if (advancedSettings != null) {
			if (mShareDataAdvancedListPreference != null) {
				advancedSettings.removePreference(mShareDataAdvancedListPreference);
			}
		}

		// Must come after the removals above: once they leave the advanced category with no rows,
		// the category itself is dropped so no empty header shows.
		if (advancedSettings != null) {
			int prefCount = advancedSettings.getPreferenceCount();
			if (prefCount == 0) {
				getPreferenceScreen().removePreference(advancedSettings);
			}
		}


		// The initialization category is removed whenever it exists in the XML.
		if (initializationSettings != null) {
			getPreferenceScreen().removePreference(initializationSettings);
		}

		// With no stored interval, the default index is selected, which also stores its value, so
		// getEntry below has something to show.
		if (mAutomaticMonitoringDurationListPreference.getValue() == null) {
			mAutomaticMonitoringDurationListPreference.setValueIndex(Settings.PREF_AUTOMATIC_MONITORING_INTERVAL_INDEX_DEFAULT);
		}
		Utilities.Log("Settings.PREF_AUTOMATIC_MONITORING_INTERVAL_INDEX_DEFAULT: " + Integer.toString(Settings.PREF_AUTOMATIC_MONITORING_INTERVAL_INDEX_DEFAULT));
		mAutomaticMonitoringDurationListPreference.setSummary(mAutomaticMonitoringDurationListPreference.getEntry());

		// Shows the group id as the summary, or removes the row when the id is null or empty.
		final Preference groupIdPreference = findPreference("pref_group_id");
		if (groupIdPreference != null) {
			final String groupId = Settings.getGroupId(getActivity());
			if (groupId != null && !groupId.isEmpty()) {
				groupIdPreference.setSummary(groupId);
			} else {
				if (aboutSettings != null) {
					aboutSettings.removePreference(groupIdPreference);
				}
			}
		}

		// Same rule as the group id: show the stored name or remove the row.
		final Preference deviceNamePreference = findPreference("pref_device_name");
		if (deviceNamePreference != null) {
			final String deviceName = Settings.getDeviceName(getActivity());
			if (deviceName != null && !deviceName.isEmpty()) {
				deviceNamePreference.setSummary(deviceName);
			} else {
				if (aboutSettings != null) {
					aboutSettings.removePreference(deviceNamePreference);
				}
			}
		}

		final Preference appExpiryPreference = (Preference) findPreference("pref_about_app_expiry");
		if (appExpiryPreference != null) {
			// The stored expiry is treated as seconds and multiplied by 1000 for Date, so
			// 1,000,000 becomes 1,000,000,000 ms; zero or a negative value leaves the summary
			// untouched.
			long licenseExpirationTimestamp = Settings.getLicenseExpiry(getActivity());
			if (licenseExpirationTimestamp > 0) {
				String day_time = DateFormat.getDateFormat(getActivity()).format(new Date(licenseExpirationTimestamp * 1000));
				appExpiryPreference.setSummary(day_time);
			}
		}

		final boolean testSettingsVisible = Settings.isTestSettingsVisible(getActivity());

		mPrivacyPreference = findPreference("pref_privacy_settings");
		// Opens the consent activity with IS_SETTINGS_ID set to true; returning true marks the
		// click as handled.
		mPrivacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), PrivacyConsentActivity.class);

				Bundle extras = new Bundle();
				extras.putBoolean(PrivacyConsentActivity.IS_SETTINGS_ID, true);

				intent.putExtras(extras);
				startActivity(intent);

				return true;
			}
		});

		mPrefScreen = (PreferenceScreen) findPreference("preference_screen");
		// The test category, found earlier as mTestSettings, stays on screen only when Settings
		// reports test settings as visible.
		if (!testSettingsVisible) {
			mPrefScreen.removePreference(mTestSettings);
		}

		mVersionClickCount = 0;
		mVersionPreference = findPreference("pref_app_version");
		if (mVersionPreference != null) {
			// The version summary is a fixed string literal, not read from the package
			// information.
			mVersionPreference.setSummary("3.6.3");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getActionBar returns null when the activity's theme has no action bar, hence the check.
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.menu_settings));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onSharedPreferenceChanged(@NonNull final SharedPreferences preferences, @NonNull final String key) {
		String summary;
		switch (key) {
			case "pref_camera_id":
				String cameraId = preferences.getString(key, Settings.PREF_CAMERA_DEFAULT);
				mCameraListPreference.setValue(cameraId);
				mCameraListPreference.setSummary(mCameraListPreference.getEntry());
				break;

			case "pref_countdown_secs":
				int countdown = preferences.getInt(key, Settings.PREF_COUNTDOWN_DEFAULT);
				String seconds = getString(R.string.seconds);
				if (countdown == 1) {
					seconds = getString(R.string.second);
				}

				mCountdownSecsNumberPickerDialogPreference.setSummary(String.format(Locale.getDefault(), "%d", countdown) + " " + seconds);
				break;

			case "pref_number_of_realtime_measurements":
				int measurements = preferences.getInt(key, Settings.PREF_NUMBER_OF_REALTIME_MEASUREMENTS_DEFAULT);
				mNumberOfRealtimeMeasurementsNumberPickerDialogPreference.setSummary(String.format(Locale.getDefault(), "%d", measurements) + " " + getString(R.string.pref_number_of_measurements));
				break;

			case "pref_radiation_units":
				String radiationUnits = preferences.getString(key, Settings.PREF_RADIATION_UNITS_DEFAULT);
				mRadiationUnitsListPreference.setValue(radiationUnits);
				mRadiationUnitsListPreference.setSummary(mRadiationUnitsListPreference.getEntry());
				break;

			case "pref_automatic_monitoring_interval":
				// Falls back to the literal "3" rather than a Settings constant.
				String monitoringInterval = preferences.getString(key, Integer.toString(3));
				mAutomaticMonitoringDurationListPreference.setValue(monitoringInterval);
				mAutomaticMonitoringDurationListPreference.setSummary(mAutomaticMonitoringDurationListPreference.getEntry());
				break;
			case "pref_share_data_advanced":

				String shareDataAdvanced = preferences.getString(key, Settings.PREF_SHARE_DATA_ADVANCED_DEFAULT);
				mShareDataAdvancedListPreference.setValue(shareDataAdvanced);
				mShareDataAdvancedListPreference.setSummary(mShareDataAdvancedListPreference.getEntry());
				break;
			case "pref_map_limit":
				String mapLimit = preferences.getString(key, Settings.PREF_MAP_LIMIT_DEFAULT);
				// Unlike the other lists, the summary is the raw stored value, not the entry
				// label.
				mMapLimitListPreference.setSummary(mapLimit);
				break;

			case "pref_repeat_multiplier":
				try {
					// A multiplier of 1 gives the no-repeat text; 3 gives the repeat text, then
					// "3", then the times text.
					summary = getString(R.string.pref_repeat);
					int repeatMultiplier = preferences.getInt(key, Settings.PREF_REPEAT_MULTIPLIER_DEFAULT);
					if (repeatMultiplier == 1) {
						summary = getString(R.string.pref_no_repeat);
					} else {
						summary += " " + repeatMultiplier + " " + getString(R.string.pref_repeat_times);
					}
					mRepeatMultiplierNumberPickerDialogPreference.setSummary(summary);
				} catch (NumberFormatException e) {
					AutomaticErrorReporting.reportError(e);
				}
				break;
			case "pref_single_stage_secs":
				try {
					int secs = preferences.getInt(key, Settings.PREF_SINGLE_STAGE_SECS_DEFAULT);
					// Moves the seek bar to the stored value before rewriting the summary; the
					// summary always uses the plural seconds string.
					mSingleStageSecsSeekBarPreference.setProgress(secs);
					mSingleStageSecsSeekBarPreference.setSummary(secs + (" ") + getString(R.string.seconds));
				} catch (NumberFormatException e) {
					AutomaticErrorReporting.reportError(e);
				}
				break;

			case "pref_background_length":
				// Appends "x" to the stored value, so "2" shows as "2x".
				String backgroundMultiplier = preferences.getString(key, Settings.PREF_BACKGROUND_LENGTH_DEFAULT) + "x";
				mBackgroundDurationMultiplierPreference.setSummary(backgroundMultiplier);
				break;

			case "pref_rapidfire_duration":
				String rapidFireDuration = preferences.getString(key, Settings.PREF_RAPIDFIRE_DURATION_DEFAULT);
				String secondsText = getString(R.string.seconds);
				// The singular form is used only when the stored string is exactly "1".
				if (rapidFireDuration.equals("1"))
					secondsText = getString(R.string.second);
				mRapidFireDurationPreference.setSummary(rapidFireDuration + (" ") + secondsText);
				break;

			case "pref_single_stage_duration":
				try {
					// The stored string is taken as seconds and divided by 60 with integer
					// division: "90" gives 1 minute and "30" gives 0 minutes. A parse failure is
					// reported and leaves the summary unchanged.
					int singleDuration = Integer.parseInt(preferences.getString(key, Settings.PREF_SINGLE_STAGE_DURATION_DEFAULT)) / 60;
					String minutesText = getString(R.string.minutes);
					if (singleDuration == 1)
						minutesText = getString(R.string.minute);
					mSingleStageDurationPreference.setSummary(singleDuration + (" ") + minutesText);
				} catch (Exception e) {
					AutomaticErrorReporting.reportError(e);
				}
				break;

			default:
				// Keys of the form "pref_camera_background_" plus a camera id update the matching
				// row. It shows initialized or uninitialized, and is disabled and made
				// unselectable in both cases.
				if (cameraInitalizationList != null) {
					for (final InitializationPreference initializationPreference : cameraInitalizationList) {
						if (key.equals("pref_camera_background_" + initializationPreference.getCameraId())) {
							boolean value = preferences.getBoolean(key, false);
							initializationPreference.setSummary(value ? R.string.settings_initialization_initialized : R.string.settings_initialization_uninitialized);
							initializationPreference.setEnabled(false);
							initializationPreference.setSelectable(false);
						}
					}
				}
				break;
		}
	}

	/**
	 * Null or empty input leaves the previous arrays as they were. Otherwise the values are the
	 * indices as strings, so three cameras give "0", "1", "2". When Utilities.shouldBlacklist() is
	 * true, both arrays are cut to the first camera alone, with value "0".
	 */
	public void setCameraInfo(@Nullable final CharSequence[] cameraInfo) {
		if (cameraInfo != null) {
			final int cameraCount = cameraInfo.length;
			if (cameraCount > 0) {
				mEntries = cameraInfo;
				mEntryValues = new CharSequence[cameraCount];

				for (int cameraIndex = 0; cameraIndex < cameraCount; ++cameraIndex) {
					mEntryValues[cameraIndex] = Integer.toString(cameraIndex);
				}

				if (Utilities.shouldBlacklist()) {
					mEntries = new CharSequence[1];
					mEntryValues = new CharSequence[1];
					mEntries[0] = cameraInfo[0];
					mEntryValues[0] = Integer.toString(0);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with the unregister in onPause so summaries are only updated while the fragment
		// is resumed.
		Settings.registerListener(getActivity(), this);
	}

	@Override
	public void onPause() {
		super.onPause();

		Settings.unregisterListener(getActivity(), this);
	}
}
