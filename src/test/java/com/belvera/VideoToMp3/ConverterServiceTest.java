/*
 * Runs ConverterService the way the app starts it: a startService intent with action ACTION_START
 * and path, duration, output, bitrate and type extras. A callback registered on the object
 * Host.converter() returns in setUp appends every progress value and records the finish code.
 * convert then waits until a code arrives. The tests check that code, the output file and, on
 * success, the notification that leads back to MainActivity.
 */
package com.belvera.VideoToMp3;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elberio.utils.ConverterService;
import com.elberio.utils.IConverterResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ConverterService run as the app starts it, with a client's callback registered. */
@RunWith(RobolectricTestRunner.class)
public class ConverterServiceTest {
    /**
     * Filled by the callback and read by the test while conversion runs, hence a list that
     * tolerates concurrent access.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * Stays -1 until onFinished reports. convert waits for any value of 0 or more.
     */
    private volatile int status = -1;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install();
        // Registered before any start, so no progress or finish event can be missed.
        Host.converter().setCallback(new IConverterResult.IConverterResultStub() {
            @Override
            public void onProgress(int value) {
                progress.add(value);
            }

            @Override
            public void onFinished(int result, String oFile) {
                status = result;
            }
        });
    }

    private void convert(String input, File output, int durationMs) throws Exception {
        // Bitrate "4" and an empty type are passed as the raw extra strings. durationMs is the
        // length the service is told, not one it measures.
        app.startService(new Intent(app, ConverterService.class).setAction("ACTION_START")
                .putExtra("EXTRA_I_PATH", input).putExtra("EXTRA_I_DURATION", durationMs)
                .putExtra("EXTRA_O_FILE", output.getPath()).putExtra("EXTRA_BITRATE", "4")
                .putExtra("EXTRA_TYPE", ""));
        // Returns only after onFinished has run, whether the run succeeded or failed.
        Media.await(() -> status >= 0);
    }

    @Test
    public void failedRunReportsZeroAndLeavesNoOutput() throws Exception {
        File output = new File(Media.dir("service"), "missing.mp3");
        // The input doesn't exist, so the run must fail.
        convert(new File(Media.dir("service"), "missing.mp4").getPath(), output, 1000);
        // 0 is the failure code, and the missing output shows nothing was left behind.
        assertEquals(0, status);
        assertFalse(output.exists());
    }

    @Test
    public void progressRisesWhileConvertingAndTheResultNotificationOpensMainActivity()
            throws Exception {
        File video = Media.video(Media.dir("service"), "twenty.mp4", 20);
        File output = new File(Media.dir("service"), "twenty.mp3");
        // The slow pipe stretches reading over about three seconds, so progress events arrive
        // before the finish. The 20000 ms duration is what progress is measured against.
        convert(Media.slowPipe(video).getPath(), output, 20000);

        // 1 is the success code. It is paired with a length of 20 s within 0.5 s.
        assertEquals(1, status);
        assertTrue("progress " + progress, Collections.max(progress) > 0);
        assertEquals(20, Media.seconds(output), 0.5);
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 101 is the id the result notification is posted under.
        Notification result = shadowOf(manager).getNotification(101);
        // The notification's content intent must open MainActivity with ACTION_COMPLETED and the
        // success flag.
        Intent tap = shadowOf(result.contentIntent).getSavedIntent();
        assertEquals("ACTION_COMPLETED", tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("EXTRA_IS_SUCCESS", false));
    }
}
