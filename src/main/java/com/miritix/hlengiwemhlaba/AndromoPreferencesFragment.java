/*
 * Shows an empty preference screen: onCreatePreferences adds nothing and is final, so subclasses
 * cannot override it.
 */
package com.miritix.hlengiwemhlaba;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
