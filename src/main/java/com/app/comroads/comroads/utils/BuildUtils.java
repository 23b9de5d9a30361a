package com.app.comroads.comroads.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Tells the app's processes apart. The camera process (":camera") only reports crashes and writes
 * its own log files; the main process runs the app's work.
 */
public final class BuildUtils {

    private static final String CAMERA_PROCESS_SUFFIX = ":camera";

    private BuildUtils() {
    }

    /**
     * True in the ":camera" process, false in the main process (and when the name can't be found).
     */
    public static boolean isCameraProcess(Context context) {
        String name = findProcessName(context);
        return name != null && name.endsWith(CAMERA_PROCESS_SUFFIX);
    }

    private static String findProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        // Fall back to the process's own command line
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int length = in.read(buffer);
            int end = 0;
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return length > 0 ? new String(buffer, 0, end, Charset.forName("UTF-8")) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
