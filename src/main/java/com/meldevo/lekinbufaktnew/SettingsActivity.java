/*
 * Hosts a PreferenceFragment built from R.xml.settings that keeps the summaries of the APLOC list
 * and the version entry up to date. From onCreate to onDestroy the fragment listens to the default
 * SharedPreferences. Any change refreshes both summaries, and a change to APLOC also broadcasts
 * ACTION_RECREATE_ACTIVITIES. Tapping the version entry applies the locale and shows the stored
 * TOKEN, or a not-registered text when none is stored.
 */
package com.meldevo.lekinbufaktnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;

import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.ui.LocaleHelper;

import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        setTitle(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // After a recreation the fragment manager restores the fragment itself, so it is added
        // only on the first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(
                    R.id.content_frame,
                    new SettingsFragment()
            ).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Both onAttach overloads set this before onCreate runs, so onCreate and the listeners can
         * use it whichever overload the platform calls.
         */
        private Activity activity;
        private SharedPreferences prefs;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            addPreferencesFromResource(R.xml.settings);
            prefs.registerOnSharedPreferenceChangeListener(this);

            // Uses the same "uz" default as updateSummaries, so both agree when APLOC is unset.
            String defAppLoc = prefs.getString("APLOC", "uz");
            Preference localePreference = findPreference("APLOC");
            localePreference.setDefaultValue(defAppLoc);

            Preference version = findPreference("version");
            version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LocaleHelper.updateLocale(activity);
                    AppController.showToken(activity, prefs.getString("TOKEN", activity.getString(R.string.not_registered)));
                    return false;
                }
            });

            updateSummaries();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.activity = getActivity();
        }

        @Override
        public void onAttach(final Activity activity) {
            super.onAttach(activity);
            this.activity = getActivity();
        }

        @Override
        public void onDestroy() {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        private void updateSummaries() {
            String appLoc = prefs.getString("APLOC", "uz");
            ListPreference preference = (ListPreference) findPreference("APLOC");
            // The summary is the entry label at the index of the stored value among the entry
            // values. If the stored value is the second entry value, index 1 picks the second
            // label.
            List<CharSequence> values = Arrays.asList(preference.getEntryValues());
            CharSequence[] locEntries = preference.getEntries();
            preference.setSummary(locEntries[values.indexOf(appLoc)]);

            Preference version = findPreference("version");
            String versionName = AppController.getVersionName(activity);
            version.setSummary(versionName);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateSummaries();
            // The summaries are refreshed for every key first, and only an APLOC change triggers
            // the broadcast.
            if (key.equals("APLOC")) {
                activity.sendBroadcast(new Intent("com.meldevo.lekinbufaktnew.ACTION_RECREATE_ACTIVITIES"));
            }
        }
    }
}
