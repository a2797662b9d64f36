/*
 * Builds StringArrayAdapter on the test application and checks that it has two entries, that entry
 * 1 has the value "1" and the text Dark, and that its start icon shows level 1.
 */
package com.daltetro.forumslader;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.StringArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** StringArrayAdapter has no caller in the app: this test is its example. */
@RunWith(RobolectricTestRunner.class)
public class StringArrayAdapterTest {
    @Test
    public void listsTheUiModesWithTheirIconLevels() {
        StringArrayAdapter adapter = new StringArrayAdapter(RuntimeEnvironment.getApplication());
        assertEquals(2, adapter.getCount());
        assertEquals("1", adapter.getItem(1));
        TextView dark = (TextView) adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Dark", dark.getText().toString());
        assertEquals(1, dark.getCompoundDrawablesRelative()[0].getLevel());
    }
}
