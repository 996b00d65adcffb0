/*
 * Shows the preferences from the podcast_preferences resource and keeps each list preference's
 * summary equal to its chosen entry. The change listener is registered in onResume and removed in
 * onPause, so summaries follow changes only while the fragment is visible. onResume also sets the
 * play mode summary directly, which covers any change made while paused.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);

		// Retrieve the preferences:
		playModePreference = (ListPreference) findPreference(
				"DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Relies on playModePreference having been looked up in onCreatePreferences before the fragment resumes.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference gives null for a key not on this screen, and instanceof is false for
		// null, so changes to such keys are ignored.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}
}
