/*
 * Hosts SettingsFragment and opens nested preference screens inside that same fragment. Back and
 * the toolbar's up arrow step back through them one level at a time, and the theme comes from
 * Forumslader.themeMode before the layout is set.
 */
package com.daltetro.forumslader;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.util.Stack;

public class prefs1Activity extends androidx.appcompat.app.AppCompatActivity
        implements androidx.preference.PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    private SettingsFragment settingsFragment;
    /**
     * Screens that were showing when a nested screen opened. The stack is not saved, so after the
     * activity is recreated, back leaves at once.
     */
    private Stack<androidx.preference.PreferenceScreen> screenStack = new Stack<>();

    @Override
    public boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat caller, final androidx.preference.PreferenceScreen pref) {
        // Pushes caller.getPreferenceScreen() before setPreferenceScreen switches to pref. onBackPressed restores the pushed values
        // in reverse order.
        screenStack.push(caller.getPreferenceScreen());
        caller.setPreferenceScreen(pref);
        return true;
    }

    @Override
    public void onBackPressed() {
        // An empty stack means the root screen is showing, so back finishes normally.
        if (screenStack.empty()) {
            super.onBackPressed();
        } else {
            settingsFragment.setPreferenceScreen(screenStack.pop());
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {

        // setTheme must run before super.onCreate and setContentView so the views are built with
        // it; themeMode 1 selects dark gray.
        if (Forumslader.themeMode == 1) {
            setTheme(R.style.Theme_Darkgray);
        } else {
            setTheme(R.style.Theme_Lightgray);
        }

        super.onCreate(bundle);

        setContentView(R.layout.activity_settings);

        final String tag = SettingsFragment.class.getName();
        // Reuses the fragment that the fragment manager restored under this tag after recreation,
        // instead of adding a second one.
        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, settingsFragment, tag).commit();

        Toolbar t = findViewById(R.id.toolbar);
        t.setTitle(getString(R.string.settings_title));
        setSupportActionBar(t);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // The up arrow goes through onBackPressed, so it also steps back out of nested screens
        // first.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
