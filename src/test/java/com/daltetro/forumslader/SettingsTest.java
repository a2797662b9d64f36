package com.daltetro.forumslader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;

import com.daltetro.forumslader.dfu.DfuActivity;

import org.junit.Test;

public class SettingsTest extends AppTestBase {
    @Test
    public void nestedScreenOpensInTheSameFragmentAndBackReturns() {
        // Without 610 in slot 511 SystemSpecial does not exist, as the next test shows.
        Forumslader.values.setLong(511, 610);
        SettingsFragment fragment = openSettings();
        assertEquals("Settings", ((Toolbar) settings.get().findViewById(R.id.toolbar)).getTitle().toString());
        PreferenceScreen outer = fragment.getPreferenceScreen();
        PreferenceScreen special = fragment.findPreference("SystemSpecial");
        // Clicking a nested screen swaps the fragment's own preference screen instead of opening
        // another fragment or activity.
        special.performClick();
        assertSame(special, fragment.getPreferenceScreen());

        // The first back returns to the outer screen and keeps the activity; only the second back
        // finishes it.
        settings.get().onBackPressed();
        assertSame(outer, fragment.getPreferenceScreen());
        assertFalse(settings.get().isFinishing());
        settings.get().onBackPressed();
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void olderChargerHasNoConsumerSettings() {
        SettingsFragment fragment = openSettings();
        // With slot 511 left at its starting value only DynamoPresets of these three is offered.
        assertNull(fragment.findPreference("SystemSpecial"));
        assertNotNull(fragment.findPreference("DynamoPresets"));
        assertNull(fragment.findPreference("FirmwareUpdate"));
    }

    @Test
    public void changedWheelSizeGoesOutOnLeavingAndTheEchoClearsIt() {
        connectCharger();
        run(2);
        SettingsFragment fragment = openSettings();
        ((EditTextPreference) fragment.findPreference("wheelsize")).setText("2100");
        // The edit stores 2100 in slot 503 at once but queues nothing while the settings screen is
        // open.
        assertEquals(2100, Forumslader.values.getLong(503));
        assertTrue(Forumslader.commandQueue.isEmpty());

        settings.pause().stop();
        assertTrue(Forumslader.wheelSizePending);
        assertEquals("$FLT,5;\n", Forumslader.commandQueue.peekLast());
        // the stand-in takes a command only with the right checksum
        run(7);
        assertEquals(2100, charger.wheelSize);
        assertFalse(Forumslader.wheelSizePending);
        assertEquals(2100, Forumslader.values.getLong(612));
    }

    @Test
    public void outputTypeSendsItsCommand() {
        connectCharger();
        run(2);
        SettingsFragment fragment = openSettings();
        ListPreference output = fragment.findPreference("outputType");
        assertTrue(output.isEnabled());
        // callChangeListener runs the listener without storing the value, so the summary checked
        // next is set by the listener itself.
        output.callChangeListener("1");
        assertTrue(Forumslader.commandQueue.contains("$FLT,15,1;\n"));
        assertEquals("Output with deep discharge protection", output.getSummary().toString());
        run(2);
        assertEquals(1, charger.output);
    }

    @Test
    public void firmwareUpdateOpensTheDownloadPageOrTheUpdateScreen() {
        // FirmwareUpdate exists only with 610 in slot 511.
        Forumslader.values.setLong(511, 610);
        SettingsFragment fragment = openSettings();
        ListPreference update = fragment.findPreference("FirmwareUpdate");
        // Choice 1 opens a web page through ACTION_VIEW; choice 2 queues $FLT,99 and starts
        // DfuActivity.
        update.callChangeListener("1");
        Intent page = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());

        update.callChangeListener("2");
        assertTrue(Forumslader.commandQueue.contains("$FLT,99;\n"));
        assertEquals(DfuActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
