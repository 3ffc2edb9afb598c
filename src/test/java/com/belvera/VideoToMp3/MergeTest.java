/*
 * Tests merging audio under Robolectric. setUp makes three MP3s of 1, 2 and 3 s, titled One, Two
 * and Three, and inserts them into MediaStore's audio table with the albums Beta, Gamma and Alpha
 * and date_added 30, 10 and 20. MergeActivity is reached either through MainActivity's menu and
 * MergeSelectActivity, or directly by openMerge with paths under "EXTRA_FIRST_FILE". merge starts
 * the run, picks a bitrate entry and returns the Merged output folder. The merged file is named
 * after the first file in the list plus "[Merge].mp3", and its length is the sum of the inputs.
 */
package com.belvera.VideoToMp3;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.model.Mp3Model;
import com.elberio.utils.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Merging audio files: MergeSelectActivity and MergeActivity from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class MergeTest {
    private File one;
    private File two;
    private File three;

    @Before
    public void setUp() throws Exception {
        Host.install();
        Media.grantStorage();
        File dir = Media.dir("Music");
        one = Media.mp3(dir, "one.mp3", 1, "One");
        two = Media.mp3(dir, "two.mp3", 2, "Two");
        three = Media.mp3(dir, "three.mp3", 3, "Three");
        Media.insertAudio(one, "One", "Beta", 30);
        Media.insertAudio(two, "Two", "Gamma", 10);
        Media.insertAudio(three, "Three", "Alpha", 20);
    }

    /**
     * Puts the paths under "EXTRA_FIRST_FILE" in argument order, skipping the selection screen.
     */
    static MergeActivity openMerge(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        return Media.launch(MergeActivity.class, new Intent()
                .putStringArrayListExtra("EXTRA_FIRST_FILE", paths));
    }

    private static ListView awaitRows(MergeSelectActivity select, int count) throws Exception {
        ListView list = (ListView) select.findViewById(R.id.listAudio);
        // Waits for the adapter to reach count, then populateItems lays out the rows so getChildAt
        // returns them.
        Media.await(() -> list.getAdapter().getCount() == count);
        shadowOf(list).populateItems();
        return list;
    }

    private static void assertTitles(MergeSelectActivity select, String... expected)
            throws Exception {
        ListView list = (ListView) select.findViewById(R.id.listAudio);
        // The rows are laid out again on every poll, because a sort or a search changes the
        // adapter after the first layout.
        Media.await(() -> {
            shadowOf(list).populateItems();
            return titles(list).equals(Arrays.asList(expected));
        });
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText()
                    .toString());
        }
        return titles;
    }

    static File merge(MergeActivity merge, int bitrateIndex) throws Exception {
        merge.onOptionsItemSelected(new RoboMenuItem(R.id.action_start_merge));
        AlertDialog result = Media.awaitNextAlert(Media.chooseBitrate(bitrateIndex));
        // The literal "Play" on the result alert's positive button marks a finished merge.
        assertEquals("Play", result.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The merged file sits in the Merged folder under the output directory.
        return new File(MediaUtils.getOutputDirectory(merge), "Merged");
    }

    @Test
    public void mergesChosenAndReorderedFilesByCopy() throws Exception {
        MainActivity main = Media.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_merge));
        MergeActivity merge = Media.launchNext(main, MergeActivity.class);
        merge.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_file));
        MergeSelectActivity select = Media.launchNext(merge, MergeSelectActivity.class);
        ListView list = awaitRows(select, 3);
        for (int i = 0; i < 3; i++) {
            // Selects every row in list order.
            list.performItemClick(list.getChildAt(i), i, i);
        }
        select.findViewById(R.id.fabAdd).performClick();
        Media.returnResult(merge, select);

        // Moves the item at 0 to 2. From One, Three, Two this gives Three, Two, One, the order the
        // file list is checked against, so the output is named after three.
        merge.drop(0, 2);
        File merged = new File(merge(merge, 0), "three[Merge].mp3");
        // 3 + 2 + 1 s of input gives 6 s of output.
        assertEquals(6, Media.seconds(merged), 0.2);
        // The list written to fileList has one line per input, each path in single quotes after
        // "file".
        assertEquals(Arrays.asList("file '" + three + "'", "file '" + two + "'", "file '" + one + "'"),
                Files.readAllLines(new File(merge.getFilesDir(), "fileList").toPath()));
    }

    @Test
    public void mergesByCopyAFileWithAnApostropheInItsName() throws Exception {
        // The apostrophe falls inside the single quotes that fileList uses around each path.
        File quoted = Media.mp3(Media.dir("Music"), "Don't stop.mp3", 2, "Quoted");
        File merged = new File(merge(openMerge(quoted, one), 0), "Don't stop[Merge].mp3");
        // 2 + 1 s of input gives 3 s of output.
        assertEquals(3, Media.seconds(merged), 0.2);
    }

    @Test
    public void mergesByReencoding() throws Exception {
        MergeActivity merge = openMerge(one, three);
        ListView list = (ListView) merge.findViewById(R.id.listMerge);
        shadowOf(list).populateItems();
        // Row 1 is Three: 3000 ms shown as 00:03, followed by its title.
        assertEquals("00:03 | Title : Three",
                ((TextView) list.getChildAt(1).findViewById(R.id.txtDuration)).getText());
        File merged = new File(merge(merge, 5), "one[Merge].mp3");
        // Bitrate entry 5 re-encodes, and 1 + 3 s of input gives 4 s, named after one.
        assertEquals(4, Media.seconds(merged), 0.2);
    }

    @Test
    public void checksTheFilesAndKeepsTheListOnRecreation() throws Exception {
        // A single file must be refused with the two-file message.
        openMerge(one).onOptionsItemSelected(new RoboMenuItem(R.id.action_start_merge));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_merge_add_two_file),
                ShadowToast.getTextOfLatestToast());

        File gone = new File(Media.dir("Music"), "gone.mp3");
        // A path with no file behind it must be refused with the not-exist message.
        openMerge(one, gone).onOptionsItemSelected(new RoboMenuItem(R.id.action_start_merge));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_not_exist_files),
                ShadowToast.getTextOfLatestToast());

        ActivityController<MergeActivity> controller = Robolectric.buildActivity(
                MergeActivity.class, openMerge(one, two, three).getIntent()).setup();
        controller.get().remove(0);
        // The intent still lists three files, so two rows, starting with two, show the list after
        // removal was restored rather than rebuilt from the intent.
        controller.recreate();
        ListView list = (ListView) controller.get().findViewById(R.id.listMerge);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(two.getPath(), ((Mp3Model) list.getAdapter().getItem(0)).getPath());
    }

    @Test
    public void selectionSearchesSortsAndNeedsAPick() throws Exception {
        MergeSelectActivity select = Media.launch(MergeSelectActivity.class, new Intent());
        // One, Three, Two matches both descending date_added (30, 20, 10) and title order, so this
        // step doesn't tell them apart.
        assertTitles(select, "One", "Three", "Two");
        select.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_duration));
        // By duration: 1, 2, then 3 s.
        assertTitles(select, "One", "Two", "Three");
        select.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_album));
        // By album: Alpha (Three), Beta (One), then Gamma (Two).
        assertTitles(select, "Three", "One", "Two");

        MenuBuilder menu = new MenuBuilder(select);
        select.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) MenuItemCompat.getActionView(
                menu.findItem(R.id.action_search));
        // "hre" occurs only in Three.
        search.setQuery("hre", false);
        assertTitles(select, "Three");

        // With no row picked, Add must show the select-a-file toast.
        select.findViewById(R.id.fabAdd).performClick();
        assertEquals(select.getString(R.string.msg_select_file), ShadowToast.getTextOfLatestToast());
    }
}
