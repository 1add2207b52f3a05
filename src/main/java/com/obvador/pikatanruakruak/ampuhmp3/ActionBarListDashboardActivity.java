/*
 * Abstract base pairing DashboardActivity with item clicks; subclasses must implement onItemClick.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity
		extends DashboardActivity
		implements AdapterView.OnItemClickListener {
}
