package com.belvera.VideoToMp3;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the ffmpeg executable found on the PATH. Each line it prints goes to the log under the
 * tag "FFmpeg", where ConverterService's LogReader reads the " time=" progress lines.
 */
public class FFmpegWrapper {
    private static final String TAG = "FFmpeg";
    private static FFmpegWrapper instance;

    public static synchronized FFmpegWrapper getInstance() {
        if (instance == null) {
            instance = new FFmpegWrapper();
        }
        return instance;
    }

    /**
     * @param args ffmpeg's arguments, without the program name
     * @return {@code true} when ffmpeg exits with 0
     */
    public boolean executeCommand(String[] args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectInput(new File("/dev/null"))
                .start();
        // ffmpeg ends its progress lines with '\r', which readLine also takes as a line end.
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            Log.i(TAG, line);
        }
        reader.close();
        return process.waitFor() == 0;
    }
}
