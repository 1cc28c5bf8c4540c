package com.ValraDex.jebreelquraan;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {

		// The preference manager only exists after super.onCreate, so calling earlier is a
		// programming error.
		if (this.a == null)
			throw new RuntimeException("This should be called after super.onCreate.");
		PreferenceScreen preferenceScreen = this.a.a(R.xml.podcast_preferences, b());
		PreferenceManager preferenceManager = this.a;
		boolean result;
		// Replace the current preference screen if it changed.
		if (preferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null)
				preferenceManager.c.l();
			preferenceManager.c = preferenceScreen;
			result = true;
		} else
			result = false;
		if (result && preferenceScreen != null) {
			b = true;
			if (c && !e.hasMessages(1))
				e.obtainMessage(1).sendToTarget();
		}

		// Kept so onResume can refresh its summary; the cast assumes the key is a ListPreference
		// in the XML.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");

	}

	@Override
	public void onPause() {

		// Unregistered on pause to match registration in onResume, so no change callbacks arrive
		// while the fragment is hidden.
		super.onPause();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onResume() {

		super.onResume();

		this.playModePreference.a(this.playModePreference.f().toString());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null)
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);

	}

	/**
	 * Only list preferences get their summary updated; changes to any other type are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		Preference preference = a(key);

		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}

	}

}
