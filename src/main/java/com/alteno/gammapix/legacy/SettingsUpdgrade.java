package com.alteno.gammapix.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.alteno.gammapix.BuildConfig;
import com.alteno.gammapix.Settings;

/**
 * Settings left by an older version of the app. An older version stored its version code under
 * pref_version; a new install has none and so has nothing to upgrade.
 */
public class SettingsUpdgrade {

    public static boolean needsSettingsUpgrade(@NonNull Context context) {
        int version = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(Settings.KEY_PREF_VERSION, Settings.PREF_VERSION_DEFAULT);

        return version != Settings.PREF_VERSION_DEFAULT && version < BuildConfig.VERSION_CODE;
    }

    public static void upgradeFromOld(@NonNull Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(Settings.KEY_PREF_VERSION, BuildConfig.VERSION_CODE);
        editor.apply();
    }

    /**
     * An EULA accepted under the old settings is not shown again.
     */
    public static void checkOldEulaSettings(@NonNull Context context) {
        if (Settings.hasAcceptedEula(context)) {
            Settings.disableEula(context);
        }
    }
}
