/*
 * Checks the release log files written through Timber to the app's "releaseLogs" folder. Each
 * process writes its own daily file, named from "R", the yyyyMMdd date and, for the camera
 * process, a ":camera" suffix. The camera process is faked by giving the activity manager shadow a
 * process with that name and this pid, then rerunning the application's onCreate. Writes are
 * asynchronous, so files are polled with await. Logging also prunes files by last-modified time.
 */
package com.app.comroads.comroads.utils.logging;

import static com.app.comroads.comroads.testing.Statics.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/** The app's and the camera process's log files, and the pruning of files older than three days. */
@RunWith(RobolectricTestRunner.class)
public class FileLoggerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File logs = new File(app.getFilesDir(), "releaseLogs");
    /**
     * Built the same way as the date in the log file names, so the expected file matches whichever
     * day the test runs.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

    @Test
    public void bothProcessesWriteTheirOwnDailyFile() throws Exception {
        Timber.i("main process line");
        File mainLog = new File(logs, "R" + today + ".txt");
        assertTrue(await(() -> contains(mainLog, "main process line")));

        ActivityManager.RunningAppProcessInfo camera = new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":camera", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(camera));
        // onCreate runs again so the logger reads the faked process name.
        app.onCreate();
        Timber.i("camera process line");
        File cameraLog = new File(logs, "R" + today + ":camera.txt");
        assertTrue(await(() -> contains(cameraLog, "camera process line")));
    }

    @Test
    public void filesOlderThanThreeDaysArePruned() throws Exception {
        // The folder must exist before the test writes its own files into it.
        logs.mkdirs();
        File old = dated("R20000101.txt", 4);
        // Only last-modified times separate these files: four days old is pruned, two days old is
        // kept, whatever the names say.
        File recent = dated("R20000105.txt", 2);

        // Writing a line is what triggers pruning.
        Timber.i("a line that prunes");

        assertTrue(await(() -> !old.exists()));
        assertTrue(recent.exists());
        // Checked after recent.exists so both states are seen after pruning has run.
        assertFalse(old.exists());
    }

    private File dated(String name, int daysAgo) throws Exception {
        File file = new File(logs, name);
        Files.write(file.toPath(), "old line\n".getBytes(StandardCharsets.UTF_8));
        // The last-modified time is pushed back by the given number of days, which is what pruning
        // reads.
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo));
        return file;
    }

    private static boolean contains(File file, String text) {
        try {
            // A missing or unreadable file counts as not containing the text, so await keeps
            // polling.
            return file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
