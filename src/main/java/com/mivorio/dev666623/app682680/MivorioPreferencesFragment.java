/*
 * A preference fragment whose onCreatePreferences adds no preferences and loads no preference XML.
 */
package com.mivorio.dev666623.app682680;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
