/*
 * Inflates the podcast preference XML into the support preference manager and keeps the summary of
 * each list preference in line with its chosen entry. A listener for shared-preference changes is
 * registered in onResume and removed in onPause, so summaries update only while the fragment is
 * visible.
 */
package com.ValraDex.jebreelquraan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// This works on the manager's fields directly and must run after super.onCreate has
		// created the manager.
		if (this.preferenceManager == null)
			throw new RuntimeException("This should be called after super.onCreate.");
		PreferenceScreen preferenceScreen = this.preferenceManager.inflateFromResource(getActivity(), R.xml.podcast_preferences, getPreferenceScreen());
		boolean result;
		// Replace the current preference screen if it changed.
		if (preferenceScreen != preferenceManager.preferenceScreen) {
			if (preferenceManager.preferenceScreen != null)
				preferenceManager.preferenceScreen.onDetached();
			preferenceManager.preferenceScreen = preferenceScreen;
			result = true;
		} else
			result = false;
		if (result && preferenceScreen != null) {
			havePreferences = true;
			if (initDone && !handler.hasMessages(MSG_BIND_PREFERENCES))
				handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
		}

		// Kept so that onResume can show the entry for the stored play mode as its summary.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");

	}

	@Override
	public void onPause() {

		super.onPause();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onResume() {

		super.onResume();

		this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Any key that maps to a ListPreference gets its summary reset to the entry for the new
		// value.
		Preference preference = findPreference(key);

		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}

	}

}
