/*
 * Checks the trip and navi resets, the journal view, and the export and import of backups. Backups
 * are XML files in the app's external documents folder FlCounter, named Fl-, then the charger
 * address without colons, a kind number (1 for trip, 2 for navi, as the journal labels show), then
 * date and time. A confirmed reset writes such a file, copies counters into baselines and sets a
 * pending flag until the charger command is sent. The journal menu lists the charger's files
 * newest first and opens a details screen. Export copies the backups into a new folder in a chosen
 * document tree, and import copies back matching files that are not already present.
 */
package com.daltetro.forumslader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import standin.FolderDocumentsProvider;

public class JournalTest extends AppTestBase {
    /**
     * Name prefix of the charger's backups: Fl- plus its address without colons.
     */
    private static final String BIKE = "Fl-C44F33123456-";

    /**
     * The same folder DeviceListActivity reads its saved devices from.
     */
    private File backups() {
        return main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/FlCounter");
    }

    private static void write(File file, String text) throws IOException {
        // Creates the backup folder first, because a test may write before anything else has made
        // it.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    private String[] backupNames() {
        // list() gives no fixed order, so the names are sorted. The kind number comes before the
        // date, so index 0 is the trip backup and index 1 the navi backup.
        String[] names = backups().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void confirmedResetsBackUpAndMoveTheBaselines() {
        connectCharger();
        // Three seconds of charger data push 201 above 60, so the reset has a non-zero value to
        // clear.
        run(3);
        assertTrue(Forumslader.values.getDouble(201) > 60);
        SettingsFragment fragment = openSettings();

        // Confirming the trip reset writes a kind-1 backup and copies the current 602 into 607 and
        // 601 into 606.
        confirm(fragment, "dialog_resettrip");
        assertTrue(backupNames()[0], backupNames()[0].matches(BIKE + "1-\\d{8}-\\d{6}\\.xml"));
        assertEquals(Forumslader.values.getLong(602), Forumslader.values.getLong(607));
        assertEquals(Forumslader.values.getLong(601), Forumslader.values.getLong(606));
        // The reset only marks $FLT,6 as pending; the command reaches the charger within the next
        // second.
        assertTrue(Forumslader.command6Pending);
        run(1);
        assertEquals("$FLT,6", charger.lastCommand);

        // The navi reset adds a kind-2 backup next to the trip backup and copies 602 into 605.
        confirm(fragment, "dialog_resetnavi");
        assertEquals(2, backupNames().length);
        assertTrue(backupNames()[1], backupNames()[1].matches(BIKE + "2-\\d{8}-\\d{6}\\.xml"));
        assertEquals(Forumslader.values.getLong(602), Forumslader.values.getLong(605));
        assertTrue(Forumslader.command7Pending);
        run(1);
        assertEquals("$FLT,7", charger.lastCommand);

        // After seven more seconds both distances read 0.0km, and command6Pending has cleared.
        run(7);
        assertEquals("0.0km", shown("Trip distance"));
        assertEquals("0.0km", shown("Navi distance"));
        assertFalse(Forumslader.command6Pending);
    }

    @Test
    public void journalListsTheBackupsNewestFirstAndOpensOne() throws IOException {
        connectCharger();
        shadowOf(main).clickMenuItem(R.id.menu_journal);
        ListView list = main.findViewById(R.id.list);
        // With no backups, the journal shows a single '---' row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("---", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lbl1)).getText().toString());
        // The journal is read when its menu item is clicked, so the files written below appear
        // only after the later click.
        shadowOf(main).clickMenuItem(R.id.menu_journal);

        // A minimal backup: Detail elements with an id and either a dvalue or a strvalue, which
        // the details screen reads back.
        String saved = "<Forumslader date='2024-01-03 10:00:00'>\n<Detail\n\tid='201'\n\tdvalue='12.5'\n />\n"
                + "<Detail\n\tid='202'\n\tstrvalue='1:15'\n />\n<Detail\n\tid='301'\n\tdvalue='40'\n />\n</Forumslader>";
        // Only three of these five files count: one belongs to another address, and one name lacks
        // the date and time.
        write(new File(backups(), BIKE + "1-20240101-080000.xml"), saved);
        write(new File(backups(), BIKE + "2-20240102-090000.xml"), saved);
        write(new File(backups(), BIKE + "1-20240103-100000.xml"), saved);
        write(new File(backups(), "Fl-AABBCCDDEEFF-1-20240104-100000.xml"), saved);
        write(new File(backups(), BIKE + "1.xml"), saved);
        shadowOf(main).clickMenuItem(R.id.menu_journal);
        assertEquals(3, list.getAdapter().getCount());
        // Rows are labelled with the date and time from the file name, plus Trip or Navi from the
        // kind number, newest first.
        assertEquals("03.01.2024 10:00 Trip", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.lbl1)).getText().toString());
        assertEquals("02.01.2024 09:00 Navi", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.lbl1)).getText().toString());

        // Clicking a row records its position in selectedIndex and starts the details activity,
        // which is built here from that intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(0, Forumslader.selectedIndex);
        Intent details = shadowOf(main).getNextStartedActivity();
        Activity shown = Robolectric.buildActivity(JournalItemDetails.class, details).setup().get();
        assertEquals("03.01.2024 10:00 Trip", ((TextView) shown.findViewById(R.id.textEvent)).getText().toString());
        // The period runs from the previous trip backup's time to this one's, which is why the
        // oldest trip file matters.
        assertEquals("01.01.2024 08:00 - 03.01.2024 10:00", ((TextView) shown.findViewById(R.id.text00)).getText().toString());
        // Values come from the XML: 201's dvalue 12.5 shown with km, and 202's strvalue 1:15 shown
        // with h.
        assertEquals("Trip distance 12.5 km", ((TextView) shown.findViewById(R.id.text01a)).getText().toString());
        assertEquals("Trip time 1:15 h", ((TextView) shown.findViewById(R.id.text01b)).getText().toString());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // For the navi row, text00 holds only its own time, since no earlier navi backup exists.
        assertEquals("02.01.2024 09:00", shadowOf(main).getNextStartedActivity().getStringExtra("text00"));
    }

    @Test
    public void exportAndImportCopyTheBackups() throws IOException {
        write(new File(backups(), BIKE + "1-20240101-080000.xml"), "<Forumslader/>");
        write(new File(backups(), BIKE + "2-20240102-090000.xml"), "<Forumslader/>");
        File chosen = new File(main.getCacheDir(), "chosen");
        chosen.mkdirs();
        // A cache folder published through FolderDocumentsProvider serves as the document tree a
        // user would pick.
        Uri tree = FolderDocumentsProvider.install(chosen);
        SettingsFragment fragment = openSettings();

        fragment.findPreference("exportCounter").performClick();
        // Export asks for a tree. The answer is delivered straight to onActivityResult, with
        // request code 101 for export and 100 for import below.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(settings.get()).getNextStartedActivity().getAction());
        fragment.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(tree));
        File[] exports = chosen.listFiles();
        // Export creates one FlCounter- folder in the tree holding both backups, and reports the
        // counts in a toast.
        assertEquals(1, exports.length);
        assertTrue(exports[0].getName().startsWith("FlCounter-"));
        assertEquals(2, exports[0].list().length);
        assertEquals("2 files copied, 0 files skipped", ShadowToast.getTextOfLatestToast());

        write(new File(chosen, BIKE + "1-20240105-080000.xml"), "<Forumslader/>");
        write(new File(chosen, BIKE + "1-20240101-080000.xml"), "changed");
        write(new File(chosen, "notes.txt"), "not a backup");
        // Import copies the one new backup and skips the one whose name already exists, so that
        // file keeps its 14-byte content; notes.txt and the export folder are not counted.
        fragment.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("1 files imported, 1 files skipped", ShadowToast.getTextOfLatestToast());
        assertEquals(3, backups().list().length);
        assertEquals(14, new File(backups(), BIKE + "1-20240101-080000.xml").length());
    }
}
