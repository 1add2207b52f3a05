package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: onCreate lets the screen set its content view through the
 * no-argument setContentView hook, then sets the layout's toolbar up as the action bar, with Up
 * to the parent screen when the screen says its parent is reachable. Once the screen is created,
 * the toolbar's colour goes to the onToolbarSwatchReady hook. The options menu gets the base
 * Preferences item from onCreateOptionsMenu(MenuInflater, Menu, boolean).
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Tells whether a screen's parent, the first of its getParentClassNamesArray, is a screen
	 * of this app that can be opened.
	 */
	public static class ParentActivityChecker {
		public boolean isReachable(AndromoActivity activity, String style) {
			String[] parents = activity.getParentClassNamesArray();
			return parents.length > 0 && new Intent().setClassName(activity, parents[0])
					.resolveActivity(activity.getPackageManager()) != null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				if (isParentReachable())
					getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Drawable background = toolbar != null ? toolbar.getBackground() : null;
		if (background instanceof ColorDrawable)
			onToolbarSwatchReady(((ColorDrawable) background).getColor(), -1);
	}

	/**
	 * Sets the screen's layout; called from onCreate before the toolbar is looked up.
	 */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Called once the toolbar's colours are known; -1 stands for a colour that is not known.
	 */
	protected void onToolbarSwatchReady(int bgTint, int fgTint) {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The class names of the screen's parents, the first one being where Up goes.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Adds the base items to a screen's options menu: Preferences, unless hidePreferences.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidePreferences) {
		if (!hidePreferences)
			menu.add(Menu.NONE, R.id.options_menu_preferences, Menu.CATEGORY_SECONDARY,
					R.string.options_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (isParentReachable()) {
					Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
					startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
					return true;
				}
				break;
			case R.id.options_menu_preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
