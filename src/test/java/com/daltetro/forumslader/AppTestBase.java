/*
 * Robolectric base for the app's UI tests. Before each test it registers a ChargerStandIn device
 * through AppHost, clears the static pending-command flags of Forumslader, builds the main
 * activity and drains the main looper. Subclasses then drive the app with helpers that drain or
 * advance the looper, open the settings activity, confirm a dialog preference, feed a device-list
 * answer into the connect flow and read a value from the main list. Forumslader keeps these flags
 * in static fields that are not tied to one activity instance, so they are cleared before the
 * activity is built.
 */
package com.daltetro.forumslader;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.AppHost;
import standin.ChargerStandIn;

/** Starts the main screen with the charger stand-in paired, as a user finds the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Hardware address of the paired charger. connectCharger sends it, and subclasses compare list
     * rows and result extras against it.
     */
    protected static final String CHARGER = "C4:4F:33:12:34:56";
    protected ChargerStandIn charger;
    protected ActivityController<Forumslader> controller;
    protected Forumslader main;
    protected ActivityController<prefs1Activity> settings;

    @Before
    public void startApp() {
        charger = new ChargerStandIn(CHARGER, "6.1.0");
        // The device is handed to AppHost before the activity is built, because setup() below runs
        // the activity's create, start and resume at once.
        AppHost.prepare(charger.getDevice());
        Forumslader.wheelSizePending = false;
        Forumslader.polesPending = false;
        Forumslader.command6Pending = false;
        Forumslader.command7Pending = false;
        Forumslader.command13Pending = false;
        controller = Robolectric.buildActivity(Forumslader.class).setup();
        main = controller.get();
        // Drains the work that the activity's start posted to the main looper, so each test begins
        // from a settled screen.
        idle();
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock forward.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by this many seconds, running delayed tasks as they
     * fall due, so timers posted with delays up to that long fire.
     */
    protected static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Builds a fresh settings activity on each call and keeps its controller in settings so tests
     * can inspect what it started. The fragment is looked up with its class name as tag, which
     * gives null if none was added under that tag.
     */
    protected SettingsFragment openSettings() {
        settings = Robolectric.buildActivity(prefs1Activity.class).setup();
        idle();
        return (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
    }

    /** Confirms the settings' dialog preference with this key. */
    protected void confirm(SettingsFragment fragment, String key) {
        // Shows the preference's dialog the way a click would, then presses the positive button of
        // the newest dialog. The idle calls let the dialog appear and let the work posted by the
        // click finish.
        fragment.onDisplayPreferenceDialog(fragment.findPreference(key));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The connect menu, then the device list's answer with this code and address. */
    protected void choose(int resultCode, String address) {
        shadowOf(main).clickMenuItem(R.id.menu_connect);
        // Clicking the connect item must have started an activity for result. The request is taken
        // back here so that the answer below is matched to its request code.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The result code is passed through unchanged. DeviceListActivity answers 0, 1 or 2
        // depending on which list the device was chosen from, as DeviceListTest shows.
        shadowOf(main).receiveResult(request.intent, resultCode,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address));
        idle();
    }

    protected void connectCharger() {
        // Code 2 is the answer DeviceListActivity gives for a saved charger, a manually entered
        // address or a scanned device.
        choose(2, CHARGER);
    }

    /** The value column of the main list's row with this label. */
    protected String shown(String label) {
        // Row views are asked from the adapter one by one rather than read from the ListView's
        // children, so rows count even when they are not on screen. A row matches on its lbl1
        // text, and the lbl2 text is returned.
        ListView list = main.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.contentEquals(((TextView) row.findViewById(R.id.lbl1)).getText())) {
                return ((TextView) row.findViewById(R.id.lbl2)).getText().toString();
            }
        }
        // When no label matches, the test fails with the missing label named.
        throw new AssertionError("no row " + label);
    }
}
