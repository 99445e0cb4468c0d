// Stand-in for the support library's PreferenceFragmentCompat, which has no method a(). It is
// built on the framework's PreferenceFragment and calls a() as its hook from onCreate.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The real class extends the support library's Fragment, not the framework's PreferenceFragment.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public void a() {
    }
}
