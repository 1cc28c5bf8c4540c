/*
 * Preferences screen: it hosts PodcastPreferencesFragment under a toolbar with an up arrow and
 * applies the stored preferences when the screen stops. getDefaultPlayMode reads the chosen play
 * mode and falls back to STREAM.
 */
package com.ValraDex.jebreelquraan;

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

	public static PlayMode getDefaultPlayMode(Context context) {

		PlayMode defaultPlayMode = PlayMode.STREAM;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (sharedPreferences != null)
			defaultPlayMode = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));

		return (defaultPlayMode);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// replace instead of add, so a recreated activity does not stack a second fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
		this.toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (this.toolbar != null)
			setSupportActionBar(this.toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Act on user tap of navigation-up in action bar (can also be done in XML with tag android:parentActivityName attribute).

		if (item.getItemId() == android.R.id.home)
			PodcastPreferences.this.finish();

		return (super.onOptionsItemSelected(item));

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onStop() {

		super.onStop();

		// Runs on every stop, so changes made on this screen take effect once the user leaves it.
		PreferencesHelper.applyPreferences(this);

	}

}
