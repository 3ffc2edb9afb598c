/*
 * Runs one FFmpeg job at a time as a foreground service: either an MP3 extraction from a single
 * input, or a merge whose whole argument list the caller supplies. onStartCommand stores the job
 * fields and posts a message to a handler thread. Its ConversionHandler runs FFmpegWrapper under a
 * partial wake lock while a separate LogReader thread polls a logcat command to derive a
 * percentage. The volatile running flag links them: the handler clears it when FFmpeg returns, and
 * LogReader then leaves its loop and calls finishConversion, which posts a notification, reports
 * to the bound callback and kills the process. Clients bind through IConverter.
 */
package com.elberio.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.belvera.VideoToMp3.FFmpegWrapper;
import com.belvera.VideoToMp3.MainActivity;
import com.belvera.VideoToMp3.R;
import com.elberio.model.MetaInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

/**
 * A service class to perform media file conversion and merge.
 * Aware of client existence.
 */
public class ConverterService extends Service {
    /**
     * Handed to every bound client: isRunning reads the shared volatile flag, getPid returns the
     * id of the process hosting the service, and setCallback replaces the single callback used by
     * publishProgress and finishConversion, so a null argument switches reporting off.
     */
    private final IConverter.IConverterStub binder = new IConverter.IConverterStub() {
        @Override
        public boolean isRunning() throws RemoteException {
            return running;
        }

        @Override
        public int getPid() throws RemoteException {
            return android.os.Process.myPid();
        }

        @Override
        public void setCallback(IConverterResult callback) throws RemoteException {
            resultCallback = callback;
        }
    };

    /**
     * Created in onCreate, acquired at the start of each job in handleMessage, released in that
     * method's finally and again in onDestroy if still held.
     */
    private PowerManager.WakeLock wakeLock = null;
    private NotificationManager notificationManager;
    private ConversionHandler handler;

    /**
     * Complete FFmpeg argument array for a merge job; buildCommandArgs passes it through
     * unchanged.
     */
    private String[] mergeFiles;
    /**
     * For merges inputPath holds the string ACTION_START_MERGE, which buildCommandArgs and
     * finishConversion test to tell the two job kinds apart.
     */
    private String inputPath, outputPath, bitrate, bitrateMode;
    /**
     * Total input length in milliseconds, used as the progress denominator; 0 if the start intent
     * omitted it.
     */
    private int durationMs;
    /**
     * running and failed are written on the handler thread and read by LogReader and binder
     * threads; singleConversion picks the notification text and whether the progress notification
     * opens the activity.
     */
    private volatile boolean running = false, failed = false, singleConversion;

    /**
     * Percentage last computed by LogReader; nothing here clamps it to 0–100.
     */
    private int progress = 0;
    /**
     * Time text cut from the latest log line and shown in the progress notification.
     */
    private String lastTimeText = "";
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One Runnable instance, started on a new thread for each job.
     */
    private LogReader logReader = new LogReader();
    private IConverterResult resultCallback = null;
    /**
     * Set only by ACTION_START; when non-null it is written into the output after a successful job
     * and carried in both activity intents.
     */
    private MetaInfo metaInfo = null;

    /**
     * Constructs {@link Intent} to redirect to {@link MainActivity}
     *
     * @param isFailed {@code true} if conversion failed
     * @return redirect(Pending) {@link Intent}
     */
    private Intent createResultIntent(boolean isFailed) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("ACTION_COMPLETED");
        intent.putExtra("EXTRA_I_DURATION", durationMs);
        intent.putExtra("EXTRA_I_PATH", inputPath);
        intent.putExtra("EXTRA_META", metaInfo);
        intent.putExtra("EXTRA_O_FILE", outputPath);
        // The extra is the inverse of the argument, so true means the conversion succeeded.
        intent.putExtra("EXTRA_IS_SUCCESS", !isFailed);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP hands
        // the intent to an existing MainActivity at the top of the stack instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Stops, finalizes, and un-initializes each of object.
     */
    private void shutdown() {
        // Clearing running first ends LogReader's loop if it is still polling; killProcess then
        // ends every thread in this process, including the handler thread.
        running = false;
        stopForeground(true);
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Gets random request code
     *
     * @return request code from 0 to 99
     */
    private int randomRequestCode() {
        // A fresh request code per PendingIntent makes it less likely that the system matches an
        // earlier one with the same target, whose extras flag 0 would keep; two calls can still
        // draw the same value.
        return new Random().nextInt(100);
    }

    /**
     * Destroys process if it's still alive.
     *
     * @param process to be killed
     */
    private static void destroyProcess(Process process) {
        if (process != null) {
            try {
                // exitValue throws IllegalThreadStateException while the process is alive, which
                // is how a live process is told from a finished one; a finished process is left
                // alone.
                process.exitValue();
            } catch (IllegalThreadStateException e) {
                // Process is still running
                process.destroy();
            }
        }
    }

    /**
     * Shows foreground conversion notification.
     */
    private void showForegroundNotification() {
        // Notification channels exist only from Android O; re-creating a channel with the same id
        // on each job is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("elberio_converter",
                            getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // The channel id must match the one created above on Android O and later.
        notificationBuilder = new NotificationCompat.Builder(this,
                "elberio_converter");
        notificationBuilder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Single conversions start with a determinate bar at 0 and a tap opens MainActivity with
        // ACTION_RESUME; merges get neither a bar nor a tap action at first.
        if (singleConversion) {
            notificationBuilder.setProgress(100, 0, false)
                    .setTicker(getString(R.string.app_name) + " - "
                            + getString(R.string.noti_ticker_text))
                    .setContentText(getString(R.string.noti_content_text))
                    .setContentIntent(PendingIntent.getActivity(this,
                            randomRequestCode(),
                            createResumeIntent(),
                            0));
        } else {
            notificationBuilder.setTicker(getString(R.string.app_name) + " - "
                    + getString(R.string.noti_ticker_text_merging))
                    .setContentText(getString(R.string.noti_content_text_merging));
        }
        // Id 100 is the progress notification: publishProgress updates it, and finishConversion
        // and onDestroy cancel it.
        startForeground(100, notificationBuilder.build());
    }

    /**
     * Creates redirect intent to {@link MainActivity}
     * to resume on conversion progress.
     *
     * @return resume {@link Intent}
     */
    private Intent createResumeIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // Carries the same job extras as createResultIntent, without the success flag, so
        // MainActivity can reattach to the running job.
        intent.setAction("ACTION_RESUME");
        intent.putExtra("EXTRA_I_DURATION", durationMs);
        intent.putExtra("EXTRA_I_PATH", inputPath);
        intent.putExtra("EXTRA_META", metaInfo);
        intent.putExtra("EXTRA_O_FILE", outputPath);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Updates conversion progress.
     */
    private void publishProgress() {
        // notificationBuilder stays null until a job has shown its notification; for a merge the
        // first call here adds the progress bar. The text reads as the content string, " : ", the
        // time text, then the percentage in brackets.
        if (notificationBuilder != null) {
            notificationBuilder
                    .setProgress(100, progress, false)
                    .setContentText(getString(singleConversion ? R.string.noti_content_text
                            : R.string.noti_content_text_merging) + " : "
                            + lastTimeText + "(" + progress + "%)");
            notificationManager.notify(100, notificationBuilder.build());
        }

        // Callback failures, such as a RemoteException from a client that has died, are only
        // logged, so polling carries on.
        if (resultCallback != null) {
            try {
                resultCallback.onProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does finishing process after the conversion is finished.
     * Shows the result notification for a single conversion,
     * reports the result to the client and shuts the service down.
     */
    private void finishConversion() {
        // Only single conversions drop the foreground notification here and post a result
        // notification; merges, marked in inputPath, report only through the callback before
        // shutdown.
        if (!inputPath.equals("ACTION_START_MERGE")) {
            stopForeground(true);
            notificationManager.cancel(100);

            String finishTitle;
            // A failure uses a fixed error title; a success formats outputPath into the success
            // string.
            if (failed) {
                finishTitle = getString(R.string.error_convertion);
            } else {
                finishTitle = String.format(getString(R.string.success_convertion),
                        outputPath);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        new NotificationChannel("elberio_converter",
                                getString(R.string.app_name),
                                NotificationManager.IMPORTANCE_LOW);
                channel.setLightColor(Color.BLUE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }

            // A new builder replaces the progress one; id 101 keeps the result apart from the
            // progress id 100 and is cancelled when the next job starts.
            notificationBuilder = new NotificationCompat.Builder(this,
                    "elberio_converter");
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_notification)
                    .setTicker(finishTitle)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(finishTitle)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this,
                            randomRequestCode(),
                            createResultIntent(failed),
                            0));
            notificationManager.notify(101, notificationBuilder.build());
        }

        if (resultCallback != null) {
            try {
                // Status 1 means success and 0 failure.
                resultCallback.onFinished(failed ? 0 : 1, outputPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on the LogReader thread; shutdown kills the process, so this is the last step of
        // every job that reaches here.
        shutdown();
    }

    /**
     * Prepares arguments for {@link FFmpegWrapper#executeCommand(String[])}
     *
     * @return arguments
     */
    private String[] buildCommandArgs() {
        String[] result;
        // Merges pass the caller's array as is; single conversions build one from the stored
        // fields.
        if (inputPath.equals("ACTION_START_MERGE")) {
            result = mergeFiles;
        } else {
            ArrayList<String> args = new ArrayList<>();
            // -y overwrites an existing output, -i names the input, -vn drops video and -acodec
            // chooses the audio codec.
            args.add("-y");
            args.add("-i");
            args.add(inputPath);
            args.add("-vn");
            args.add("-acodec");
            // With a bitrate the audio is re-encoded by libmp3lame, CBR using -ab and any other
            // mode -aq; for bitrate 192k and mode CBR the result is -y -i in -vn -acodec
            // libmp3lame -ab 192k out. Without one the audio stream is copied. bitrateMode must be
            // non-null whenever bitrate is set.
            if (bitrate != null) {
                args.add("libmp3lame");
                if (bitrateMode.equals("CBR")) {
                    args.add("-ab");
                } else {
                    args.add("-aq");
                }
                args.add(bitrate);
            } else {
                args.add("copy");
            }
            args.add(outputPath);
            result = args.toArray(new String[args.size()]);
        }
        return result;
    }

    /**
     * Deletes corrupted output file.
     */
    private void deleteOutputFile() {
        // Called after a failed job and on ACTION_STOP; isFile skips directories, and any
        // exception, such as a null outputPath before any job started, is swallowed.
        try {
            File output = new File(outputPath);
            if (output.isFile() && output.exists()) {
                // noinspection ResultOfMethodCallIgnored
                output.delete();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder instance, so all of them share one callback slot.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is only created here,
        // not acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ConverterServiceLock");
        stopForeground(true);

        // Jobs run on this background-priority looper so onStartCommand returns at once; with one
        // looper, messages are handled one after another.
        HandlerThread thread = new HandlerThread("ServiceStart",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new ConversionHandler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        // The held check avoids releasing a lock that the finished job already released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        running = false;
        stopForeground(true);
        notificationManager.cancel(100);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or one without an action returns START_NOT_STICKY
        // and starts nothing.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("ACTION_START_MERGE")) {
                // A start while a job runs is ignored with START_NOT_STICKY; otherwise the
                // previous result notification, id 101, is cleared.
                if (!running) {
                    notificationManager.cancel(101);
                    mergeFiles = intent.getStringArrayExtra("EXTRA_MERGE_FILES");
                    inputPath = "ACTION_START_MERGE";
                    durationMs = intent.getIntExtra("EXTRA_I_DURATION", 0);
                    outputPath = intent.getStringExtra("EXTRA_O_FILE");
                    // running is set before posting, so a second start that arrives before the
                    // handler runs is rejected.
                    running = true;
                    singleConversion = false;
                    showForegroundNotification();
                    handler.sendEmptyMessage(0);
                } else return START_NOT_STICKY;
            } else if (intent.getAction().equals("ACTION_START")) {
                if (!running) {
                    notificationManager.cancel(101);
                    metaInfo = intent.getParcelableExtra("EXTRA_META");
                    inputPath = intent.getStringExtra("EXTRA_I_PATH");
                    durationMs = intent.getIntExtra("EXTRA_I_DURATION", 0);
                    outputPath = intent.getStringExtra("EXTRA_O_FILE");
                    bitrate = intent.getStringExtra("EXTRA_BITRATE");
                    bitrateMode = intent.getStringExtra("EXTRA_TYPE");
                    running = true;
                    singleConversion = true;
                    showForegroundNotification();
                    handler.sendEmptyMessage(0);
                } else return START_NOT_STICKY;
            } else if (intent.getAction().equals("ACTION_STOP")) {
                // Stop deletes the partial output and then kills this process, whether or not a
                // job is running.
                deleteOutputFile();
                shutdown();
            }
            // Handled and unrecognised actions alike return START_STICKY.
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    // Background conversion thread handler
    private final class ConversionHandler extends Handler {
        public ConversionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // acquire() without a timeout keeps the lock until the release in finally below.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            // Both flags are reset per job, so a failure from an earlier job does not carry over.
            running = true;
            failed = false;

            // LogReader starts before FFmpeg so it polls during the call; it exits once running
            // turns false at the end of this method.
            new Thread(logReader).start();
            try {
                // The boolean returned by executeCommand is taken as the outcome: false or any
                // exception marks the job failed.
                if (!FFmpegWrapper.getInstance().executeCommand(buildCommandArgs())) {
                    failed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            } finally {
                if (failed) {
                    // A failed job's partial output is removed, so neither a result file nor a
                    // media scan is left behind.
                    deleteOutputFile();
                } else {
                    // On success, metadata from ACTION_START is written into the output, with
                    // errors only logged, and the file is handed to the media scanner as audio.
                    if (metaInfo != null) {
                        try {
                            MediaUtils.saveMetaInfo(
                                    ConverterService.this,
                                    null,
                                    outputPath,
                                    metaInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    MediaUtils.scanMediaFiles(ConverterService.this, new String[]{outputPath},
                            new String[]{"audio/*"});
                }

                // Releasing before clearing running leaves the lock free by the time LogReader
                // sees running false and calls finishConversion.
                wakeLock.release();
                running = false;
            }
        }
    }

    // A background logcat progress reader and updater
    private class LogReader implements Runnable {
        @Override
        public void run() {
            Process logProcess = null;
            BufferedReader reader;
            // Both commands come from string resources; Runtime.exec splits each string on
            // whitespace into arguments.
            String logCommand = getString(R.string.logcat_info_command);
            String clearCommand = getString(R.string.logcat_clear_command);
            String line;

            // Each pass reads the command's output, then publishes and sleeps about a second; the
            // loop ends once running is false.
            while (running) {
                try {
                    logProcess = Runtime.getRuntime().exec(logCommand);
                    reader = new BufferedReader(new InputStreamReader(logProcess.getInputStream()));
                    while ((line = reader.readLine()) != null) {
                        // lastTimeText takes whatever the helper cuts from the line using the
                        // markers " time=" and "."; only a positive seconds value updates
                        // progress, so other lines leave the last percentage.
                        lastTimeText = MediaUtils.substringBetween(line, " time=", ".");
                        int seconds = MediaUtils.parseDurationSeconds(lastTimeText);
                        if (seconds > 0) {
                            // Example: durationMs 240000 gives 240 whole seconds, and a parsed 60
                            // seconds gives 60 / 240 * 100 = 25 percent.
                            progress = (int) ((float) seconds / (durationMs / 1000) * 100.0F);
                        }
                    }

                    // Clear Logs
                    reader.close();
                    // After each pass the reader is closed, the process destroyed if still alive,
                    // and the clear command run and awaited before the next pass.
                    destroyProcess(logProcess);
                    Runtime.getRuntime().exec(clearCommand).waitFor();
                } catch (IOException | InterruptedException ignored) {
                } finally {
                    // Progress is published after every pass, including one whose command failed.
                    publishProgress();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
            }
            // Reached once per job, after the handler clears running; finishConversion ends in
            // shutdown, so this thread does not return normally.
            finishConversion();
        }
    }

}
