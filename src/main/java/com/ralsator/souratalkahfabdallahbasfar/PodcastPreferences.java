/*
 * Hosts the preferences screen. onCreate inflates a layout, places a PodcastPreferencesFragment in
 * its content container and sets up a toolbar whose up arrow finishes the activity. The static
 * getDefaultPlayMode reads the stored play mode from the default shared preferences under
 * DEFAULT_PLAY_MODE, the same key the fragment's list preference edits.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Returns STREAM when nothing is stored. A stored string that names no PlayMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			playMode = PlayMode.valueOf(prefs.getString(
					"DEFAULT_PLAY_MODE",
					PlayMode.STREAM.name()));
		}

		return playMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		// replace rather than add, so a fragment already in the container is swapped out instead
		// of stacked.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();

		// Set up the toolbar:
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up only finishes the activity. The call still reaches super, so other items get the
		// default handling.
		switch (item.getItemId()) {
			// Respond to a click on the "up" button (in the toolbar):
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Lets AdHelper know each time this screen stops.
		AdHelper.onActivityStopped(this);
	}
}
