/*
 * Stand-in for the support library's PreferenceFragmentCompat, handing on to the framework
 * PreferenceFragment. onCreatePreferences is the hook, called from onCreate, where a fragment
 * creates its preferences.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
