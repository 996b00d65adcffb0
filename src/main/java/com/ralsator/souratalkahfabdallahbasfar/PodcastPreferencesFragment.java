package com.ralsator.souratalkahfabdallahbasfar;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {
		if (a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen preferenceScreen = this.a.a(d_3, b());
		final PreferenceManager preferenceManager = a;
		if (preferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = preferenceScreen;
		}
		else {
			preferenceScreen = null;
		}
		if (preferenceScreen != null) {
			b = true;
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// Retrieve the preferences:
		playModePreference = (ListPreference) b().c(
				"DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// Pairs with the registration in onResume, so change callbacks arrive only while the
			// fragment is resumed.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Relies on playModePreference having been looked up in a() before the fragment resumes.
		playModePreference.a((CharSequence) playModePreference.f().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference preference = a(key);
		// Only ListPreference keys are handled. instanceof is false for other types and for a key
		// with no preference on this screen.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}
}
