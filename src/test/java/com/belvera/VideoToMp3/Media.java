/*
 * Helpers shared by the Robolectric tests. They create real media files with the ffmpeg and
 * ffprobe command-line tools, which must be on the PATH. They insert rows into MediaStore's video
 * and audio tables through the content resolver, start activities and pass results between them,
 * and poll until the app reaches a state. await is the only waiting point: each round calls
 * Host.pump(), runs the main looper's queued tasks, then checks the condition. launchNext peeks a
 * started intent and returnResult consumes it, so a child must be returned in the order it was
 * started.
 */
package com.belvera.VideoToMp3;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.elberio.utils.MediaUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: small media files made with ffmpeg, MediaStore rows, and waiting for the app. */
final class Media {
    private Media() {
    }

    /**
     * Directories live under MediaUtils.ROOT_PATH. mkdirs' result is ignored, so an existing
     * directory is reused.
     */
    static File dir(String name) {
        File dir = new File(MediaUtils.ROOT_PATH, name);
        dir.mkdirs();
        return dir;
    }

    private static void ffmpeg(String... args) throws Exception {
        // The four fixed arguments go in front of the caller's: for example, three arguments make
        // a seven-element command.
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        // -y lets ffmpeg overwrite an existing output without asking, which a rerun needs.
        command[1] = "-y";
        command[2] = "-loglevel";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        // inheritIO puts ffmpeg's errors in the test log. Any non-zero exit fails the calling test
        // here.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** A small video whose sound is MP3, so that Copy can take it as it is. */
    static File video(File dir, String name, int seconds) throws Exception {
        File file = new File(dir, name);
        // A 64x48 test pattern at 5 fps with a 440 Hz tone, cut to the given seconds. +faststart
        // puts the index at the front of the file, so a reader that can't seek, such as one fed by
        // slowPipe, can still read it.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x48:rate=5", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=44100", "-t", String.valueOf(seconds),
                "-c:v", "mpeg4", "-c:a", "libmp3lame", "-movflags", "+faststart",
                file.getPath());
        return file;
    }

    static File mp3(File dir, String name, int seconds, String title) throws Exception {
        File file = new File(dir, name);
        // A 660 Hz tone with the given title and the fixed artist Tester, which AppClassesTest and
        // insertAudio both rely on.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=660:sample_rate=44100", "-t",
                String.valueOf(seconds), "-c:a", "libmp3lame", "-metadata", "title=" + title,
                "-metadata", "artist=Tester", file.getPath());
        return file;
    }

    /** The length in seconds that ffprobe reads, or -1 when it can't read the file. */
    static double seconds(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", file.getPath()).start();
        // Output is read to the end before waitFor, so ffprobe can't block on a full pipe. csv=p=0
        // makes it print only the number.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        // A zero exit with output that isn't a number still throws from parseDouble.
        return p.waitFor() == 0 ? Double.parseDouble(out) : -1;
    }

    /** A named pipe that gets the file's bytes over about three seconds, as a slow source. */
    static File slowPipe(final File source) throws Exception {
        final File fifo = new File(source.getPath() + ".fifo");
        // Any pipe left from an earlier run is removed first, because mkfifo fails on an existing
        // path.
        fifo.delete();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // Opening a FIFO for writing blocks until a reader opens it, so the feeding runs on its
        // own thread and starts only when the app reads.
        Thread feeder = new Thread(() -> {
            // About 1/30 of the file per chunk, with 100 ms between chunks, gives roughly three
            // seconds. A 30,000-byte file gets a 1001-byte buffer and 30 reads. The +1 keeps the
            // buffer non-empty for files under 30 bytes.
            byte[] buffer = new byte[(int) (source.length() / 30 + 1)];
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(fifo)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {
                // the reader went away (a cancelled conversion)
            }
        });
        // A daemon thread can't keep the JVM alive if nothing ever opens the pipe.
        feeder.setDaemon(true);
        feeder.start();
        return fifo;
    }

    /**
     * Fills the MediaStore columns by their raw names. bucket_id and bucket_display_name group
     * rows into albums, and datetaken is the value the date sort sees.
     */
    static Uri insertVideo(File file, long bucketId, String bucket, long taken) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", file.getName());
        values.put("_size", file.length());
        // Milliseconds from ffprobe's seconds. A file ffprobe can't read gives -1000.
        values.put("duration", (int) (seconds(file) * 1000));
        values.put("bucket_id", bucketId);
        values.put("bucket_display_name", bucket);
        values.put("datetaken", taken);
        // Returns the Uri of the new row.
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * album and date_added are the values the album and default orderings of MergeSelectActivity
     * see. The artist is fixed to Tester.
     */
    static void insertAudio(File file, String title, String album, long added) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", title);
        values.put("artist", "Tester");
        values.put("album", album);
        values.put("duration", (int) (seconds(file) * 1000));
        values.put("date_added", added);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the host and the main looper until the condition holds, for at most 60 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // A 60,000 ms deadline, polling every 50 ms.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // The condition is checked only after a pump and a looper idle, so even a condition
            // that is already true goes through one round.
            Host.pump();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible before
        // returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that {@code parent} started last, checking its class. */
    static <T extends Activity> T launchNext(Activity parent, Class<T> type) {
        // Peeks rather than removes, so the same intent is still queued when returnResult later
        // takes it with getNextStartedActivity.
        Intent intent = shadowOf(parent).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Hands the finished child's result to the parent that started it. */
    static void returnResult(Activity parent, Activity child) {
        // The child must have called finish(); its result code and intent are then handed back
        // against the parent's started intent.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivity(),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Picks an entry of the bitrate dialog and confirms it. */
    static AlertDialog chooseBitrate(int index) throws Exception {
        AlertDialog dialog = awaitDialog(AlertDialog.class);
        ListView list = dialog.getListView();
        // getView builds the row at index, so the click reaches the list's item listener just as a
        // tap would.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returned so awaitNextAlert can tell it apart from the dialog that follows.
        return dialog;
    }

    /** Waits for the next alert dialog after {@code previous}. */
    static AlertDialog awaitNextAlert(AlertDialog previous) throws Exception {
        // The latest dialog must be an AlertDialog, a different one from previous, and showing, so
        // the confirmed bitrate dialog itself is never returned.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog of that class to be the latest one shown. */
    static <T extends Dialog> T awaitDialog(final Class<T> type) throws Exception {
        // Only the latest shown dialog counts. An older dialog of the same class that is still
        // open doesn't satisfy the wait.
        await(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }
}
