/*
 * Checks that AndromoPreferencesFragment, once added to a bare activity, shows a list with no
 * adapter and so no preference rows.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoPreferencesFragmentTest {

    @Test
    public void showsAScreenWithNoPreferences() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow adds the fragment at once, so isAdded and getView are ready on the next lines
        // without running the main looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // The cast requires the fragment's root view to be a RecyclerView; a null adapter means no
        // rows were bound.
        RecyclerView list = (RecyclerView) fragment.getView();
        assertEquals(null, list.getAdapter());
    }
}
