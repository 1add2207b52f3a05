/*
 * A list screen whose rows come from a title array and whose clicks are resolved through a
 * parallel class-name array.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.content.Intent;

/**
 * Home screen base: lists the entries of R.array.dashboard_titles; a click opens the entry's
 * screen from R.array.dashboard_classes, or runs the entry's store link.
 */
public abstract class DashboardActivity extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
		ListView list = (ListView) findViewById(R.id.dashboard_list);
		// The title array and the class array must line up, since a click's position indexes the
		// class array.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.dashboard_titles)));
		list.setOnItemClickListener(this::onItemClick);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String className = getResources().getStringArray(R.array.dashboard_classes)[position];
		// Store-link entries are matched by class name and handed to their own runIntent instead
		// of being started as activities.
		if (className.equals(Market167195.class.getName())) {
			new Market167195().runIntent(this);
		} else if (className.equals(Market167196.class.getName())) {
			new Market167196().runIntent(this);
		} else {
			// Any other entry is treated as an activity class in this app's package.
			startActivity(new Intent().setClassName(this, className));
		}
	}
}
