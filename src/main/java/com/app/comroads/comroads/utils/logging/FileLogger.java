/*
 * Timber tree that appends formatted entries to a per-day text file on a background disk executor
 * and, on request, moves all log files into an uploads folder, zips them and sends them through
 * the transfer utility from AwsClients. While an upload batch is in progress, the uploading flag
 * holds writes back; entries collect in buffer and are flushed by the first write after the flag
 * clears. The main process and the camera process share the folder, but each one writes and prunes
 * only files of its own naming.
 */
package com.app.comroads.comroads.utils.logging;

import okio.BufferedSink;
import okio.Okio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.transfer.UploadListener;
import com.app.comroads.comroads.utils.AppExecutors;
import com.app.comroads.comroads.utils.AwsClients;
import com.app.comroads.comroads.utils.BuildUtils;
import com.app.comroads.comroads.utils.PermissionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import timber.log.Timber;

public class FileLogger extends Timber.DebugTree {

    private static final String TAG = "a";

    /**
     * Set by uploadLogs while files are moved and sent; writeLog skips the file write while it is
     * true, and it clears only when no upload is pending and none are still being queued.
     */
    AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * Names of files handed to uploadFile and not yet confirmed; read and changed only under the
     * FileLogger monitor.
     */
    Set<String> pendingUploads;
    /**
     * True while uploadLogs is still queueing files, so an early onUploadDone cannot clear
     * uploading before the whole batch is queued.
     */
    private boolean addingUploads;

    /**
     * Entries not yet written to disk; it is emptied only after a successful append, so a failed
     * or skipped write keeps them for the next one.
     */
    private StringBuilder buffer = new StringBuilder();

    private AppExecutors executor;
    private File logDir;
    private DeleteFilter deleteFilter;
    private boolean external;
    private boolean permissionsGranted;
    private final boolean excludeCamera;

    public FileLogger(AppController application, RootDirProvider rootDirProvider, DeleteFilter deleteFilter) {
        this.executor = AppExecutors.getInstance();
        this.logDir = rootDirProvider.provideRootDirData().getDir();
        this.external = rootDirProvider.provideRootDirData().isExternal();
        this.deleteFilter = deleteFilter;
        // True only in the main process. The camera process writes and prunes files whose names
        // contain ":camera".
        this.excludeCamera = !BuildUtils.isCameraProcess(application);
    }

    @SuppressLint("LogNotTimber")
    @Override protected void log(final int priority, final String tag, final String message, final Throwable t) {
        // For an external directory the permissions are rechecked on every call, so logging stops
        // and resumes as storage access is revoked or granted.
        if (external) {
            permissionsGranted = PermissionUtils.hasPermissions(AppController.getInstance(),
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (external && !permissionsGranted) {
            //не пишу логи, если разрешения нет
            return;
        }
        executor.getDiskExecutor().execute(() -> writeLog(priority, tag, message));
    }

    private void writeLog(int priority, String tag, String message) {
        try {
            if (!logDir.exists()) {
                Timber.d("dir created: %b", logDir.mkdir());
            }
            Date today = new Date();
            String debugLevel = levelName(priority);
            SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS z", Locale.US);
            String dateString = format.format(today);
            // An entry is the timestamp from the pattern above, directly followed by the level
            // letter, a slash, the tag, a colon and the message, ending in a newline.
            String entry = dateString + debugLevel + "/" + tag + ": " + message + "\n";

            buffer.append(entry);

            SimpleDateFormat fileFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // The name is an optional R, then yyyyMMdd, then ":camera" in the camera process,
            // then ".txt".
            String fileName = new StringBuilder().append(isReleaseLog() ? "R" : "").append(fileFormatter.format(new Date())).append(excludeCamera ? "" : ":camera").append(".txt").toString();


            // During an upload the entry stays in buffer; it reaches the file only when a later
            // call finds uploading false.
            if (!uploading.get()) {
                File newFile = new File(logDir, fileName);
                if (!newFile.exists()) {
                    newFile.createNewFile();
                }
                if (newFile.exists()) {
                    // appendingSink adds to the day's file, and all buffered entries are written
                    // in one go; if the write or close throws, the catch below leaves buffer
                    // intact.
                    BufferedSink fileOutputStream = Okio.buffer(Okio.appendingSink(newFile));
                    try {
                        fileOutputStream.write(buffer.toString().getBytes());
                    } finally {
                        fileOutputStream.close();
                    }
                    buffer.setLength(0);
                }
                // Pruning runs after every completed write, not on a timer.
                deleteExpiredFiles();
            }
        } catch (Exception e) {
            // Reported with Log.e rather than Timber, so the error does not come back into this
            // tree and queue another write.
            Log.e(TAG, "Error while logging into file : " + e);
        }
    }

    private void deleteExpiredFiles() {
        File[] files = logDir.listFiles();
        // listFiles returns null when the directory cannot be listed; the resulting exception is
        // caught by the handler in writeLog.
        for (int i = files.length - 1; i >= 0; i--) {
            File f = files[i];
            // проверяются только файлы своего вида: с ":camera" или без
            if ((excludeCamera && !f.toString().contains(":camera")) || (!excludeCamera && f.toString().contains(":camera"))) {
                if (deleteFilter.shouldDelete(f)) {
                    f.delete();
                }
            }
        }
    }

    public boolean isReleaseLog(){
        String str = logDir.toString();
        // Release logs are detected by the directory path containing releaseLogs; the result adds
        // an R prefix to both file names and upload keys.
        return logDir.toString().contains("releaseLogs");
    }

    public void scheduleUpload() {
        Log.d(TAG, "Scheduling log upload");
        // Runs on the same disk executor that performs the file writes.
        AppExecutors.getInstance().getDiskExecutor().execute(this::uploadLogs);
    }

    private void uploadLogs() {
        File[] uploaded;
        File uploadDir = new File(logDir, "uploads");
        if (!uploadDir.exists()) {
            uploadDir.mkdir();
        }

        // The uploads folder lives inside logDir, so once it exists this listing is never empty
        // and uploading is raised; the check on uploaded decides whether the batch ends at once.
        File[] files = logDir.listFiles();
        if (files != null && files.length > 0) {
            uploading.set(true);
            Timber.d("Log uploads started");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isFile()) {
                    // Every regular file, from either process, is moved, so the next writeLog
                    // starts a fresh day file. Files left in uploads by an earlier batch are sent
                    // again below.
                    file.renameTo(new File(uploadDir, file.getName()));
                }
            }

            if ((uploaded = uploadDir.listFiles()) != null && uploaded.length > 0) {
                synchronized (this) {
                    pendingUploads = new HashSet<>(uploaded.length);
                    addingUploads = true;
                }
                for (int i = 0; i < uploaded.length; i++) {
                    File file = uploaded[i];
                    String s = null;
                    // Existing zips, such as those left by an earlier batch, are sent under their
                    // own name.
                    if (!file.getName().contains(".zip")) {
                        // For example, R<yyyyMMdd>:camera.txt in a release directory becomes the
                        // base name RLOGS_<userId>_R<yyyyMMdd>:camera_<HHmmss>.
                        String nameKey = file.getName().replace(".txt", "").replace(".tmp", "");
                        String logFileName = new StringBuilder().append(isReleaseLog() ? "R" : "").append("LOGS_")
                                .append(AppPreferences.getInstance().getUserId())
                                .append("_").append(nameKey)
                                .append("_").append(timeFormat.format(new Date()))
                                .toString();
                        final long length = file.length();
                        Timber.d("Original file size: %d bytes", length);
                        File zipFile = null;
                        try {
                            zipFile = new File(uploadDir, logFileName + ".zip");
                            zipFiles(zipFile, file);
                        } catch (IOException e) {
                            Timber.d(e);
                            zipFile.delete();
                        }
                        if (zipFile.exists() && zipFile.length() > 0) {
                            file.delete();
                            file = zipFile;
                            s = logFileName + ".zip";
                            final long zippedLength = file.length();
                            Timber.d("Zipped file size: %d bytes", zippedLength);
                            // Skipped for an empty file to avoid dividing by zero; 10000 bytes
                            // zipped to 1500 logs 15%.
                            if (length != 0){
                                Timber.d("Zipped size percent %d%%", ( 100 * zippedLength / length));
                            }
                        } else {
                            s = logFileName + ".txt";
                        }
                    } else {
                        s = file.getName();
                    }
                    // Recorded before uploadFile starts, so a fast completion callback finds the
                    // name to remove.
                    synchronized (this) {
                        pendingUploads.add(file.getName());
                    }
                    uploadFile(s, file);
                }
                // uploading stays true only while some upload of this batch has not yet reported
                // success.
                synchronized (this) {
                    addingUploads = false;
                    uploading.set(pendingUploads.size() > 0);
                }
            } else {
                uploading.set(false);
            }
        }
    }

    private static String levelName(int level) {
        String debugLevel;
        switch (level) {
            case Log.DEBUG:
                debugLevel = "D";
                break;
            case Log.INFO:
                debugLevel = "I";
                break;
            case Log.WARN:
                debugLevel = "W";
                break;
            case Log.ERROR:
                debugLevel = "E";
                break;
            case Log.ASSERT:
                debugLevel = "A";
                break;
            case Log.VERBOSE:
                debugLevel = "V";
                break;
            default:
                // Any priority outside the six Log constants gets WTF.
                debugLevel = "WTF";
        }
        return debugLevel;
    }

    /**
     * Missing files and directories are ignored. A success drops the name from pendingUploads;
     * each failure schedules another attempt 30000 ms later, with no limit on attempts.
     */
    void uploadFile(String key, File file) {
        if (file == null || file.isDirectory() || !file.exists()) {
            return;
        }

        final UploadListener listener = new UploadListener(file,
                new UploadListener.UploadCallback() {
                    @Override
                    public void onUploadDone(File file) {
                        synchronized (FileLogger.this) {
                            pendingUploads.remove(file.getName());
                            uploading.set(addingUploads || pendingUploads.size() > 0);
                        }
                    }

                    @Override
                    public void onUploadFailed(File failedFile) {
                        // new Handler() binds to the Looper of the thread that delivers this
                        // callback, so that thread must have one.
                        Timber.d("Log upload error, retrying");
                        //повтор через 30 секунд
                        new Handler().postDelayed(() -> retryUpload(key, file),
                                TimeUnit.MILLISECONDS.convert(30L, TimeUnit.SECONDS));
                    }

                    private void retryUpload(String key, File file) {
                        uploadFile(key, file);
                    }
                });

        AwsClients.getTransferUtility(AppController.getInstance())
                .upload("logs.example", key, file).setTransferListener(listener);
    }

    /**
     * Writes each given file as one entry named by its last path segment, copying in BUFFER_SIZE
     * chunks; both streams are closed even when copying throws.
     */
    private void zipFiles(File zipFileName, File... files) throws IOException {
        final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
        try {
            byte data[] = new byte[BUFFER_SIZE];
            for (int i = 0; i < files.length; i++) {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(files[i]),
                        BUFFER_SIZE);
                String absPath = files[i].getAbsolutePath();
                try {
                    ZipEntry entry = new ZipEntry(absPath.substring(absPath.lastIndexOf("/") + 1));
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
                        zos.write(data, 0, count);
                    }
                } finally {
                    bis.close();
                }
            }
        } finally {
            zos.close();
        }
    }

    @Override
    protected String createStackElementTag(StackTraceElement element) {
        // Tags get the caller's source line appended after a dash, e.g. MainActivity - 42.
        return super.createStackElementTag(element) + " - " + element.getLineNumber();
    }

    private static int BUFFER_SIZE = 2048;

    /**
     * Consulted during pruning only for files of this process's kind; returning true deletes the
     * file.
     */
    public interface DeleteFilter {
        boolean shouldDelete(File file);
    }

    public interface RootDirProvider {
        RootDirData provideRootDirData();
    }

    /**
     * Log directory plus whether it sits on external storage; an external directory makes every
     * log call check the storage permissions.
     */
    public static class RootDirData {
        private final File dir;
        private final boolean external;

        public RootDirData(final File dir, final boolean external) {
            this.dir = dir;
            this.external = external;
        }

        public File getDir() {
            return dir;
        }

        public boolean isExternal() {
            return external;
        }
    }
}
