package com.ValraDex.jebreelquraan;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through setContentView(), sets up the toolbar and
 * up navigation, and calls the hooks that the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Tells whether up navigation has somewhere to go.
	 */
	public static class ParentChecker {

		/**
		 * True when one of the activity's parent classes is an activity declared by this app. The
		 * style names the app's navigation style; the toolbar's up arrow serves it.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {

			for (String className : activity.getParentClassNamesArray()) {
				try {
					// The class name is taken relative to the app's package, so "Main" is looked
					// up as the package name plus ".Main"; only a thrown NameNotFoundException
					// tells that no such activity is declared.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, activity.getPackageName() + "." + className), 0);
					return (true);
				} catch (PackageManager.NameNotFoundException e) {
					// Not an activity of this app; try the next one.
				}
			}

			return (false);

		}

	}

	/**
	 * Class names, relative to the package, of the screens this one goes up to.
	 */
	public String[] getParentClassNamesArray() {

		// With no parents, isReachable returns false for any screen that does not override this.
		return (new String[0]);

	}

	protected abstract void setContentView();

	protected String getActivityTypeForAnalytics() {

		return ("");

	}

	protected String getActivityTitleForAnalytics() {

		return (getTitle().toString());

	}

	protected boolean isDetailActivity() {

		return (false);

	}

	protected boolean isToolbarEnabled() {

		return (true);

	}

	protected boolean getHandleCustomWindowColor() {

		return (true);

	}

	protected boolean isParentReachable() {

		return (false);

	}

	/**
	 * Called once the toolbar is set up with the toolbar's background colour and the colour for its
	 * texts and icons; -1 for either means none was found and the theme's is used.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

	}

	/**
	 * Called after the screen is shown, to load its ad.
	 */
	public void onDelayedAdLoad() {

	}

	protected void setToolbarTitle(int resId) {

		setTitle(resId);

	}

	/**
	 * Ends the creation of an options menu; returns display, whether the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean display) {

		return (display);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before findViewById, which can find the toolbar only once the screen is laid
		// out.
		setContentView();

		if (isToolbarEnabled()) {
			this.toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (this.toolbar != null)
				setSupportActionBar(this.toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
			// No colours are read here, so this always passes -1 for both and the theme's colours
			// apply.
			onToolbarSwatchReady(-1, -1);
		}

		// Posted to the decor view, so the ad loads after onCreate has returned rather than while
		// the screen is being built.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The up arrow goes back to the screen below, which is the parent.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return (true);
		}

		return (super.onOptionsItemSelected(item));

	}

}
