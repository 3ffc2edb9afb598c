/*
 * Tests MainActivity's main flow under Robolectric, with storage granted and the activity launched
 * fresh before each test. pick shortcuts the choosers by returning a VideoModel straight from
 * AlbumActivity. convert presses Convert, picks a bitrate entry and waits for the dialog that
 * follows. The tests cover choosing through the album and video lists, converting, cancelling
 * mid-run, and reopening progress and result from notification intents. Output is looked up by
 * name in MediaUtils.getOutputDirectory.
 */
package com.belvera.VideoToMp3;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belvera.VideoToMp3.albumchooser.AlbumActivity;
import com.belvera.VideoToMp3.videochooser.VideoChooser;
import com.elberio.model.VideoModel;
import com.elberio.utils.MediaUtils;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MainActivity: picking a video, converting it, the result, and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Host.install();
        Media.grantStorage();
        main = Media.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Rows appear only after layout, so this waits for the holder at that position before clicking
     * it.
     */
    static void clickRow(RecyclerView list, int position) throws Exception {
        Media.await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The VideoModel's duration is a fixed 20000 ms whatever the file's real length. Only the path
     * and name come from the caller.
     */
    static void pick(MainActivity main, File video, String name) {
        VideoModel model = new VideoModel();
        model.setPath(video.getPath());
        model.setName(name);
        model.setDuration(20000);
        main.findViewById(R.id.btnChoose).performClick();
        // AlbumActivity is started only so it can finish with the model under "EXTRA_VVVV_MMMMM".
        // Neither the album rows nor VideoChooser are involved.
        AlbumActivity album = Media.launchNext(main, AlbumActivity.class);
        album.setResult(MainActivity.RESULT_OK, new Intent().putExtra("EXTRA_VVVV_MMMMM", model));
        album.finish();
        // Delivered only after finish(), which returnResult checks.
        Media.returnResult(main, album);
    }

    /**
     * Returns the alert shown after the bitrate dialog, skipping the bitrate dialog itself.
     */
    static AlertDialog convert(MainActivity main, int bitrateIndex) throws Exception {
        main.findViewById(R.id.btnConvert).performClick();
        return Media.awaitNextAlert(Media.chooseBitrate(bitrateIndex));
    }

    @Test
    public void picksAVideoThroughAnAlbum() throws Exception {
        File clips = Media.dir("Clips");
        // One row in bucket 7 named Clips, so the album list has a single row at position 0.
        Media.insertVideo(Media.video(clips, "beach.mp4", 1), 7, "Clips", 1);
        main.findViewById(R.id.btnChoose).performClick();
        AlbumActivity album = Media.launchNext(main, AlbumActivity.class);
        clickRow((RecyclerView) album.findViewById(R.id.rvAlbum), 0);
        // VideoChooser is titled with the bucket name of the clicked album.
        VideoChooser chooser = Media.launchNext(album, VideoChooser.class);
        assertEquals("Clips", chooser.getTitle().toString());
        clickRow((RecyclerView) chooser.findViewById(R.id.rvAlbum), 0);
        // The result travels back two steps: from chooser to album, then from album to main.
        Media.returnResult(album, chooser);
        Media.returnResult(main, album);
        assertEquals("beach.mp4", ((TextView) main.findViewById(R.id.txtVideo)).getText());
    }

    @Test
    public void convertsAtVbrWithTheTitleTagAndShowsTheResult() throws Exception {
        pick(main, Media.video(Media.dir("Movies"), "walk.mp4", 3), "walk.mp4");
        // Bitrate entry 1. The result alert's positive button must be showing.
        AlertDialog result = convert(main, 1);
        // The output name is the picked name with .mp4 replaced by .mp3: walk.mp4 becomes
        // walk.mp3.
        File output = new File(MediaUtils.getOutputDirectory(main), "walk.mp3");
        assertTrue(result.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertEquals(3, Media.seconds(output), 0.2);
        // The picked display name becomes the ID3v2 title of the output.
        assertEquals("walk.mp4", new Mp3File(output.getPath()).getId3v2Tag().getTitle());
        // After the run, MediaUtils.getBitRate returns the chosen entry, 1.
        assertEquals(1, MediaUtils.getBitRate(main));
    }

    @Test
    public void convertsByCopyingTheStream() throws Exception {
        pick(main, Media.video(Media.dir("Movies"), "run.mp4", 2), "run.mp4");
        // Entry 0 works on a video whose audio is already MP3, as Media.video makes it.
        convert(main, 0);
        File output = new File(MediaUtils.getOutputDirectory(main), "run.mp3");
        assertEquals(2, Media.seconds(output), 0.2);
    }

    @Test
    public void aCancelledConversionLeavesNoFile() throws Exception {
        File video = Media.video(Media.dir("Movies"), "long.mp4", 20);
        // A 20 s video fed through a slow pipe keeps the conversion running long enough to cancel
        // it.
        pick(main, Media.slowPipe(video), "long.mp4");
        File output = new File(MediaUtils.getOutputDirectory(main), "long.mp3");
        main.findViewById(R.id.btnConvert).performClick();
        Media.chooseBitrate(5);
        // The output file appearing shows conversion has started writing before cancelling.
        Media.await(output::exists);

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        // The progress dialog's positive button starts the cancel, and the alert that follows
        // confirms it.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Media.awaitDialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Waits until the progress dialog is gone and the test JVM has no child process left
        // running.
        Media.await(() -> !progress.isShowing() && ProcessHandle.current().children().count() == 0);
        // Gives any late file activity from the stopped run time to finish before checking that
        // the output is gone.
        Thread.sleep(500);
        assertFalse(output.exists());
    }

    @Test
    public void theNotificationsReopenProgressAndResult() throws Exception {
        File output = new File(Media.dir("Movies"), "done.mp3");
        // Starting with ACTION_RESUME and an output path must reopen the progress dialog without
        // any conversion having been started here.
        main = Media.launch(MainActivity.class, new Intent("ACTION_RESUME")
                .putExtra("EXTRA_O_FILE", output.getPath()));
        assertTrue(Media.awaitDialog(ProgressDialog.class).isShowing());
        // A success ACTION_COMPLETED intent for the same output replaces progress with the result
        // alert, whose positive button reads Play.
        main.onNewIntent(new Intent("ACTION_COMPLETED").putExtra("EXTRA_IS_SUCCESS", true)
                .putExtra("EXTRA_O_FILE", output.getPath()));
        AlertDialog result = Media.awaitDialog(AlertDialog.class);
        assertEquals(main.getString(R.string.play),
                result.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }
}
