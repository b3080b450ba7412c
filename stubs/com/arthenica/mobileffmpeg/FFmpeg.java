// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg) FFmpeg: runs the requested command with an ffmpeg
// executable found on the PATH and returns its exit code; without one it fails with a non-zero code.
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;
    private static final String TAG = "mobile-ffmpeg";

    private FFmpeg() {
    }

    public static int execute(String[] arguments) {
        String binary = findBinary();
        if (binary == null) {
            Log.e(TAG, "ffmpeg executable not available; cannot run " + Arrays.toString(arguments));
            return 1;
        }
        List<String> command = new ArrayList<>();
        command.add(binary);
        // mobile-ffmpeg passes the arguments as given, but this stub always adds -y, so ffmpeg
        // overwrites existing output files without asking.
        command.add("-y");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return RETURN_CODE_CANCEL;
        } catch (Exception e) {
            Log.e(TAG, "ffmpeg failed", e);
            return 1;
        }
    }

    private static String findBinary() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File f = new File(dir, "ffmpeg");
            if (f.canExecute()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }
}
