/*
 * Tests two shared classes under Robolectric. Mp3MetadataReader must report the title, artist and
 * length that ffmpeg wrote into a generated MP3, and must throw for a file whose name alone says
 * MP3. The dialog fragment tagged "player", which MainActivity shows for a path, must show the
 * file name, start playback when Play is pressed and release its MediaPlayer once dismissed.
 */
package com.belvera.VideoToMp3;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shared classes: Mp3MetadataReader and BaseActivity's player. */
@RunWith(RobolectricTestRunner.class)
public class AppClassesTest {

    @Test
    public void readsTheTagsAndLengthOfAnMp3AndThrowsOnOtherFiles() throws Exception {
        // Two seconds long, titled Song. Media.mp3 tags every file with the artist Tester, which
        // is where the expected artist comes from.
        File mp3 = Media.mp3(Media.dir("Music"), "song.mp3", 2, "Song");
        Mp3MetadataReader reader = new Mp3MetadataReader(RuntimeEnvironment.getApplication(),
                mp3.getPath());
        assertEquals("Song", reader.title);
        assertEquals("Tester", reader.artist);
        // The 100 ms delta allows the decoded length to differ slightly from the 2000 ms
        // requested.
        assertEquals(2000, reader.duration, 100);

        File text = new File(Media.dir("Music"), "notes.mp3");
        // Text bytes under an .mp3 name, so the reader has to fail on the content, not the
        // extension.
        Files.write(text.toPath(), "not audio".getBytes());
        assertThrows(Exception.class, () -> new Mp3MetadataReader(
                RuntimeEnvironment.getApplication(), text.getPath()));
    }

    /**
     * Collects the views in the dialog's window whose text matches, so buttons and labels are
     * found by what they display.
     */
    private static ArrayList<View> views(DialogFragment fragment, String text) {
        ArrayList<View> views = new ArrayList<>();
        fragment.getDialog().getWindow().getDecorView().findViewsWithText(views, text,
                View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    @Test
    public void thePlayerShowsTheFileAndPlaysIt() throws Exception {
        Host.install();
        File mp3 = Media.mp3(Media.dir("Music"), "tune.mp3", 1, "Tune");
        // Robolectric's MediaPlayer only prepares sources it has media info for. This registers
        // the path with a 1000 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = Media.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        main.showPlayerFragment(mp3.getPath());
        // Showing the fragment is asynchronous, so the test waits for the fragment manager to hold
        // the "player" tag.
        Media.await(() -> main.getSupportFragmentManager().findFragmentByTag("player") != null);

        DialogFragment player = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("player");
        assertEquals(1, views(player, "tune.mp3").size());
        ((Button) views(player, main.getString(R.string.play)).get(0)).performClick();
        // Reads the fragment's private MediaPlayer through reflection to check its real state.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        assertTrue(mediaPlayer.isPlaying());

        player.dismiss();
        // END is the state a MediaPlayer enters after release, so dismissing the dialog must
        // release the player.
        Media.await(() -> shadowOf(mediaPlayer).getState() == ShadowMediaPlayer.State.END);
    }
}
