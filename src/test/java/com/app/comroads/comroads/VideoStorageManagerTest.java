/*
 * Checks that the storage manager keeps Movies/ under its size cap by deleting the recordings
 * whose file-name date is oldest. This happens both when the manager is built and each time a file
 * is registered. A recording deleted through the manager no longer counts, and a file named
 * without a date does not stop the cleanup.
 */
package com.app.comroads.comroads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

/** Movies/ is kept under the 512 MB cap by deleting the oldest recordings first. */
@RunWith(RobolectricTestRunner.class)
public class VideoStorageManagerTest {

    /**
     * Each recording reports 200,000,000 bytes, so three make 600,000,000, over the cap, while two
     * make 400,000,000, under it.
     */
    private static File recording(String date) throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File file = new File(movies, "COMR_7_" + date + ".mp4");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(200_000_000L); // sparse: its length counts, no disk is used
        }
        return file;
    }

    @Test
    public void oldestRecordingsGoWhenMoviesExceedsTheCap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Made out of date order, so the deletion must follow the date in the name: with three
        // files, the manager built below drops only the one dated 20190501.
        File second = recording("20190502_120000");
        File first = recording("20190501_120000");
        File third = recording("20190503_120000");

        VideoStorageManager storage = new VideoStorageManager();
        assertFalse(first.exists());
        assertTrue(second.exists() && third.exists());

        // a video downloaded from the cloud joins the store
        File fourth = recording("20190504_120000");
        storage.registerExistingFile(fourth.getName());
        assertFalse(second.exists());
        assertTrue(third.exists() && fourth.exists());
    }

    @Test
    public void aFileWithoutADateIsSkippedAndADeletedRecordingLeavesTheStore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File first = recording("20190501_120000");
        File second = recording("20190502_120000");
        new File(first.getParentFile(), "COMR_7.mp4").createNewFile();

        VideoStorageManager storage = new VideoStorageManager();
        // After this, only the second recording and the empty dateless file remain. Adding the
        // third brings the total to 400,000,000 bytes, and the fourth pushes it to 600,000,000, so
        // the second, now the oldest stored, goes. Had the deleted first stayed in the store, it
        // would be picked instead.
        assertTrue(storage.deleteRecording(first.getName()));

        File third = recording("20190503_120000");
        storage.registerExistingFile(third.getName());
        File fourth = recording("20190504_120000");
        storage.registerExistingFile(fourth.getName());
        assertFalse(second.exists());
        assertTrue(third.exists() && fourth.exists());
    }
}
