package com.daltetro.forumslader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.detail.PeriodicTask;
import standin.ChargerStandIn;
import standin.SensorStandIn;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startListsTheValues() {
        ListView list = main.findViewById(R.id.list);
        // The adapter has one row per entry of the static value table, and row 1 carries the Total
        // distance label.
        assertEquals(Forumslader.values.size(), list.getAdapter().getCount());
        assertEquals("Total distance", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.lbl1)).getText().toString());
    }

    @Test
    public void chargerLinesShowInTheList() {
        connectCharger();
        // Slot 501 carries the same CHARGER text that the list later shows as Hardware id.
        assertEquals(CHARGER, Forumslader.values.getText(501));
        run(3);
        // $FL6 speed 350 / 10 pulses a second, 14 poles, 2200 mm wheel
        assertEquals("19.8km/h", shown("Speed"));
        assertEquals("75%", shown("State of charge"));
        // Slot 511 holds 610 after linking; SettingsTest sets the same value by hand to reach the
        // newer-charger settings.
        assertEquals(610, Forumslader.values.getLong(511));
        assertEquals(CHARGER, shown("Hardware id"));
    }

    @Test
    public void savedValuesComeBackWhenTheChargerConnectsAgain() {
        connectCharger();
        run(6);
        String distance = shown("Trip distance");
        ForumsladerLeService service = Forumslader.leService;
        // Finishing, destroying and then unbinding is the full shutdown after which this charger's
        // values must survive.
        main.finish();
        controller.pause().stop().destroy();
        // the closed app's binding was the service's last
        service.onUnbind(new Intent());

        // Static fields of Forumslader outlive this rebuild, so the 0.0km before linking shows the
        // shown trip starts over and is not simply kept in memory.
        controller = Robolectric.buildActivity(Forumslader.class).setup();
        main = controller.get();
        idle();
        assertEquals("0.0km", shown("Trip distance"));
        connectCharger();
        // Linking the same charger again brings back the trip distance it had at shutdown.
        assertEquals(distance, shown("Trip distance"));

        // another charger starts from the defaults, not from this one's values
        new ChargerStandIn("C4:4F:33:00:00:02", "6.1.0");
        choose(2, "C4:4F:33:00:00:02");
        assertEquals("0.0km", shown("Trip distance"));
        // and the first charger's link is closed
        for (BluetoothGatt gatt : shadowOf(charger.getDevice()).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void aNewThemeKeepsTheChargerLinkAndTheValues() {
        connectCharger();
        run(2);
        // Both changes are made while linked: the theme becomes 1 and the wheel size 2100.
        SettingsFragment fragment = openSettings();
        ((ListPreference) fragment.findPreference("FLTheme")).setValue("1");
        ((EditTextPreference) fragment.findPreference("wheelsize")).setText("2100");
        // Stopping the settings activity is what sends the changed wheel size, as SettingsTest
        // shows with its queued $FLT,5.
        settings.pause().stop();
        // back on the main screen, which is made again in the dark theme
        Forumslader before = main;
        // The pause and resume recreate the main activity for the new theme, so main must be read
        // again from controller.
        controller.pause().resume();
        idle();
        main = controller.get();
        // A destroyed old instance proves the recreation happened, which is the case where link
        // and values must carry over.
        assertTrue(before.isDestroyed());
        assertEquals(1, Forumslader.themeMode);
        String distance = shown("Trip distance");
        run(7);
        // A changed trip distance after seven more runs shows data still reaches the new activity.
        assertNotEquals(distance, shown("Trip distance"));
        assertEquals(2100, charger.wheelSize);
    }

    @Test
    public void commandsQueuedBeforeTheLinkDoNotReachTheCharger() {
        // Opening and leaving the settings while nothing is linked is the step that could queue
        // commands.
        openSettings();
        settings.pause().stop();
        connectCharger();
        run(7);
        assertEquals(2200, charger.wheelSize);
        assertEquals(10, charger.consumerRamp);
    }

    @Test
    public void aStoppedTickDoesNotRunAgain() {
        int[] runs = new int[1];
        PeriodicTask[] tick = new PeriodicTask[1];
        // The task stops its own PeriodicTask from inside its run, so one run(1) gives a single
        // call.
        tick[0] = new PeriodicTask(100, () -> {
            runs[0]++;
            tick[0].stop();
        });
        tick[0].start();
        run(1);
        assertEquals(1, runs[0]);

        // runs is 1 here; this task is started, given a new body and stopped before any run(1), so
        // the old body running would make it 2 and the new one 11.
        tick[0] = new PeriodicTask(100, () -> runs[0]++);
        tick[0].start();
        tick[0].setTask(() -> runs[0] += 10);
        tick[0].stop();
        run(1);
        assertEquals(1, runs[0]);
    }

    @Test
    public void sensorPacketsShowCadenceAndHeartRate() {
        SensorStandIn csc = SensorStandIn.speedCadence("D1:00:00:00:00:01");
        SensorStandIn hr = SensorStandIn.heartRate("D2:00:00:00:00:02");
        connectCharger();
        choose(0, csc.getAddress());
        choose(0, hr.getAddress());
        run(3);
        // Slot 506 takes the speed-cadence sensor's address; the retry test below counts retries
        // under the same slot.
        assertEquals(csc.getAddress(), Forumslader.values.getText(506));
        assertEquals("80 1/min", shown("Cadence"));
        assertEquals("120bpm", shown("Heart rate"));
    }

    @Test
    public void aSensorThatDropsIsLinkedAgainUpToTheRetryLimit() {
        SensorStandIn csc = SensorStandIn.speedCadence("D1:00:00:00:00:01");
        connectCharger();
        choose(0, csc.getAddress());
        run(1);
        // Number of GATT objects the sensor device has after the first link; the drop below must
        // add exactly one.
        int links = shadowOf(csc.getDevice()).getBluetoothGatts().size();
        csc.goAway();
        idle();
        assertEquals(links + 1, shadowOf(csc.getDevice()).getBluetoothGatts().size());

        // After a reset, 30 counted retries for slot 506 use up its limit, so the next drop must
        // start no new link and the count stays at links + 1.
        Forumslader.leService.resetRetryCount(506);
        for (int i = 0; i < 30; i++) {
            Forumslader.leService.countRetry(506, true);
        }
        csc.goAway();
        idle();
        assertEquals(links + 1, shadowOf(csc.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void disconnectingASensorInTheSettingsDropsItsLink() {
        SensorStandIn hr = SensorStandIn.heartRate("D2:00:00:00:00:02");
        connectCharger();
        choose(0, hr.getAddress());
        run(1);
        assertFalse(Forumslader.leService.isDisconnected(507));
        confirm(openSettings(), "dialog_disconnect_hr_sensor");
        // Confirming the dialog empties slot 507 at once, but the link reads as disconnected only
        // after the next run(1).
        assertEquals("", Forumslader.values.getText(507));
        run(1);
        assertTrue(Forumslader.leService.isDisconnected(507));
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashReport() {
        // Calls the process-wide default handler directly instead of throwing, so the test thread
        // keeps running to check the started activity.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), report.getComponent().getClassName());
        ExceptionActivity shown = Robolectric.buildActivity(ExceptionActivity.class, report).setup().get();
        String text = ((TextView) shown.findViewById(R.id.errorView)).getText().toString();
        // The trace must hold a frame of this test class, since the exception was created in this
        // method.
        assertTrue(text, text.contains("IllegalStateException: boom") && text.contains("at com.daltetro.forumslader.MainActivityTest"));
    }

    @Test
    public void resumeAppliesTheSavedSettings() {
        // KeepScreenOn 1, ScreenOrientation 2 and DayAutoReset true must give the keep-screen-on
        // flag, landscape and the static flag after one resume.
        main.getSharedPreferences("Forumslader", 0).edit().putString("KeepScreenOn", "1")
                .putString("ScreenOrientation", "2").putBoolean("DayAutoReset", true).putString("FLTheme", "1").commit();
        controller.pause().resume();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertTrue(Forumslader.dayAutoReset);

        // With themeChanged set the next resume rebuilds the activity, so main is fetched again;
        // FLTheme 1 then shows as themeMode 1 and colorScheme 1.
        Forumslader.themeChanged = true;
        controller.pause().resume();
        main = controller.get();
        idle();
        assertEquals(1, Forumslader.themeMode);
        assertEquals(1, Forumslader.colorScheme);
    }

    @Test
    public void closingTheAppTurnsBluetoothOffWhenAsked() {
        main.getSharedPreferences("Forumslader", 0).edit().putBoolean("isBTOff", true).commit();
        // With isBTOff set, destroying the finished activity must switch off the adapter that
        // AppHost.adapter returns.
        main.finish();
        controller.pause().stop().destroy();
        assertFalse(standin.AppHost.adapter().isEnabled());
    }

    @Test
    public void dayAutoResetResetsTheTripOnceADay() {
        main.getSharedPreferences("Forumslader", 0).edit().putBoolean("DayAutoReset", true).commit();
        controller.pause().resume();
        connectCharger();
        run(3);
        // After three runs flReceiver reports complete; the daily reset, its backup and the
        // cleared trip are checked after three more.
        assertTrue(Forumslader.flReceiver.isComplete());
        run(3);
        // The reset leaves exactly one backup file under Documents/FlCounter in the app's external
        // files folder.
        String[] backups = main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/FlCounter").list();
        assertEquals(1, backups.length);
        assertTrue(backups[0].startsWith("Fl-C44F33123456-1-"));
        assertEquals("0.0km", shown("Trip distance"));
    }
}
