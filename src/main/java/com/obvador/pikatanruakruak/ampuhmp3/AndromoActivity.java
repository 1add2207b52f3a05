package com.obvador.pikatanruakruak.ampuhmp3;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the app's screens: onCreate lets the screen set its content view through the
 * no-argument setContentView hook, then sets the layout's toolbar up as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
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
}
