/*
 * Preference fragment whose single override is final and has an empty body.
 */
package com.Veltafen.Ismail;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {
    }
}
