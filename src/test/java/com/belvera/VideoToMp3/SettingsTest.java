/*
 * Drives the output-folder setting from start to end under Robolectric. It opens Settings from the
 * main screen, opens FolderChooser from the first preference row and walks folders with open(). It
 * creates a folder with newFolder() and checks the toast for an empty name, a new name and a
 * duplicate name. It then applies the folder and checks that a later conversion and a merge write
 * their files into it. Both helpers act on the chooser that is currently showing, so the steps
 * must run in this order.
 */
package com.belvera.VideoToMp3;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.belvera.VideoToMp3.folderchooser.FolderAdapter;
import com.belvera.VideoToMp3.folderchooser.FolderChooser;
import com.elberio.utils.MediaUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Objects;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The output folder: settings screen, FolderChooser, and where the next files go. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the row of that folder; null is the up row. */
    private static void open(FolderChooser chooser, File folder) throws Exception {
        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.rvFolderList);
        FolderAdapter adapter = (FolderAdapter) list.getAdapter();
        // Compares each adapter item with Objects.equals, so a null argument matches the up row,
        // whose item is null.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (Objects.equals(adapter.getItem(i), folder)) {
                MainActivityTest.clickRow(list, i);
                return;
            }
        }
        // If no row matches, the test fails here rather than carrying on in the wrong folder.
        throw new AssertionError("no row for " + folder);
    }

    private static void newFolder(FolderChooser chooser, String name, int message)
            throws Exception {
        chooser.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_folder));
        AlertDialog dialog = Media.awaitDialog(AlertDialog.class);
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is posted after the button click, so the main looper must run before the
        // latest toast can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chooser.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChosenAndCreatedFolderTakesTheNextConversionAndMerge() throws Exception {
        Host.install();
        Media.grantStorage();
        File exports = Media.dir("Exports");
        MainActivity main = Media.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        SettingsActivity settings = Media.launchNext(main, SettingsActivity.class);
        ListView preferences = settings.getListView();
        shadowOf(preferences).populateItems();
        // Only the first preference row is clicked; the title check below confirms that this row
        // opened the output-folder chooser.
        preferences.performItemClick(preferences.getChildAt(0), 0, 0);

        FolderChooser chooser = Media.launchNext(settings, FolderChooser.class);
        assertEquals("Output folder", chooser.getSupportActionBar().getTitle());
        open(chooser, exports);
        // A name made only of a space is expected to count as empty and create nothing.
        newFolder(chooser, " ", R.string.error_empty_folder_name);
        newFolder(chooser, "Mine", R.string.success_create_folder);
        // The expected path runs the name through the same MediaUtils.insertUnderscores call, so
        // it matches whatever name the chooser writes.
        File mine = new File(exports, MediaUtils.insertUnderscores("Mine"));
        assertTrue(mine.isDirectory());
        // The test goes up once and then expects a duplicate error and a row for mine. That only
        // works if a successful create moves the chooser into the new folder.
        open(chooser, null);
        newFolder(chooser, "Mine", R.string.error_exist_folder);
        open(chooser, mine);
        chooser.onOptionsItemSelected(new RoboMenuItem(R.id.action_apply));
        // Hands the chooser's apply result back to the settings screen, as the system would on
        // finish.
        Media.returnResult(settings, chooser);

        MainActivityTest.pick(main, Media.video(Media.dir("Movies"), "trip.mp4", 1), "trip.mp4");
        MainActivityTest.convert(main, 0);
        // The 0.2-second delta allows for encoder rounding on the 1-second source.
        assertEquals(1, Media.seconds(new File(mine, "trip.mp3")), 0.2);
        // Two 1-second inputs should give a 2-second file in the Merged subfolder of the chosen
        // folder, named after the first input.
        MergeTest.merge(MergeTest.openMerge(Media.mp3(exports, "a.mp3", 1, "A"),
                Media.mp3(exports, "b.mp3", 1, "B")), 0);
        assertEquals(2, Media.seconds(new File(mine, "Merged/a[Merge].mp3")), 0.2);
    }
}
