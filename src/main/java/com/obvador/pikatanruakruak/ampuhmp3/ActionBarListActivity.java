/*
 * Abstract base pairing AndromoActivity with item clicks; subclasses must implement onItemClick.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity
		extends AndromoActivity
		implements AdapterView.OnItemClickListener {
}
