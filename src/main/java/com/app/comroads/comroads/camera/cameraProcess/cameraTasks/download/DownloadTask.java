/*
 * Downloads an event's clips from a dashcam over HTTP and turns them into one MP4 in the public
 * Movies directory. doWork is the entry point: it checks for abort and timeout, downloads each
 * clip, merges them, reports stats, makes a thumbnail, then reports success or a numeric failure
 * code to the callback. downloadClip copies each clip's video track into a sources directory named
 * after the SSID and event start, and mergeClips concatenates every file there in name order,
 * copies the result out and deletes the directory. Every handled outcome calls the work-finish
 * listener before the callback. Progress is given as an overall percentage weighted by clip
 * duration.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks.download;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.util.Pair;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.camera.CameraFile;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraTask2;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.CameraWifiUtils;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.events.ClipDescriptor;
import com.app.comroads.comroads.utils.FileUtils;
import com.app.comroads.comroads.utils.Mp4Concatenator;
import com.app.comroads.comroads.utils.VideoThumbnails;

import logging.core.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class DownloadTask extends CameraTask {

    /**
     * Produces yyyyMMdd_HHmmss stamps, used both for the per-event directory name and for the
     * renamed clip descriptors, so both derive from the same event start.
     */
    public static final DateFormat fileNameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    private final DownloadData data;
    private final DownloadCallback callback;

    /**
     * The result is the event start date, the same value used to key progress and abort checks.
     */
    @Override
    public Object getResult() {
        return getEventDate();
    }

    /**
     * The one callback serves as the base task's callback and receives progress, stats, success
     * and failure from this task.
     */
    public DownloadTask(DownloadData data, DownloadCallback callback) {
        super(data.getSsid(), data.getPassword(), callback);
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void doWork(WorkFinishListener workFinishListener) {
        // Checked before any network work; 300 means aborted and 301 means timed out, codes reused
        // at every later checkpoint.
        if (isAborted(callback)) {
            workFinishListener.onWorkFinished();
            callback.onFailure(300);
            return;
        }
        if (isTimedOut()) {
            workFinishListener.onWorkFinished();
            callback.onFailure(301);
            return;
        }

        final List<ClipDescriptor> clips = data.getDescriptors();
        Date eventDate = data.getEventStart();

        final List<ClipResult> results;
        // Each download failure maps to its own code: 306 communication, 307 processing, 305 file
        // not found, 300 aborted, 101 SSID changed while opening the output, 301 timeout.
        try {
            results = downloadClips(clips, eventDate, data.getUserId(), data.getSsid(), callback);
        } catch (DownloadCommunicationError downloadCommunicationError) {
            workFinishListener.onWorkFinished();
            callback.onFailure(306);
            return;
        } catch (DownloadProcessingError downloadProcessingError) {
            workFinishListener.onWorkFinished();
            callback.onFailure(307);
            return;
        } catch (DownloadFileNotFoundError downloadFileNotFoundError) {
            workFinishListener.onWorkFinished();
            callback.onFailure(305);
            return;
        } catch (CameraAbortedEventException e) {
            workFinishListener.onWorkFinished();
            callback.onFailure(300);
            return;
        } catch (NotYetConnectedException notYetConnected) {
            workFinishListener.onWorkFinished();
            callback.onFailure(101);
            return;
        } catch (CameraTimeOutException timeOutError) {
            workFinishListener.onWorkFinished();
            callback.onFailure(301);
            return;
        }

        // Downloading can take minutes, so abort and timeout are checked again before starting the
        // merge.
        if (isAborted(callback)) {
            workFinishListener.onWorkFinished();
            callback.onFailure(300);
            return;
        }
        if (isTimedOut()) {
            workFinishListener.onWorkFinished();
            callback.onFailure(301);
            return;
        }
        Logger.debug("All clips downloaded");

        // Relies on downloadClips having renamed the first descriptor to
        // COMR_<userId>_<stamp>_0.mp4; splitting on "_0." gives COMR_<userId>_<stamp>, so the
        // merged file is COMR_<userId>_<stamp>.mp4. The clip list must not be empty.
        String clipFileName = clips.get(0).getName();
        String filename = clipFileName.split("_0\\.")[0] + ".mp4";
        final File file;
        try {
            Logger.debug("Starting merge");
            // Merge failures map to 308 when the copy fails, 309 when there is too little space
            // and 310 when concatenation fails.
            file = mergeClips(filename, data.getSsid(), eventDate);
        } catch (CopyFailedError copyFailedError) {
            workFinishListener.onWorkFinished();
            callback.onFailure(308);
            return;
        } catch (NoSpaceException noSpaceError) {
            workFinishListener.onWorkFinished();
            callback.onFailure(309);
            return;
        } catch (MergeFailedError mergeFailedError) {
            workFinishListener.onWorkFinished();
            callback.onFailure(310);
            return;
        }

        if (isAborted(callback)) {
            workFinishListener.onWorkFinished();
            callback.onFailure(300);
            return;
        }

        Logger.debug("Merge clips complete");

        // Stats compare the merged file's real length with the sum of the per-clip expected sizes.
        reportStats(results, file, filename);

        VideoThumbnails.createMovieThumbnail(filename);

        // The listener is told the work is finished before the last verdict; abort wins over
        // timeout, and only when neither applies does the callback get the event date and merged
        // file name.
        workFinishListener.onWorkFinished();
        if (isAborted(callback)) {
            callback.onFailure(300);
        } else {
            if (isTimedOut()) {
                callback.onFailure(301);
            } else {
                callback.onSuccess(Pair.create(eventDate, filename));
            }
        }
    }


    public Date getEventDate() {
        return data.getEventStart();
    }

    @Override
    public Date getStartDate() {
        return data.getEventStart();
    }

    @Override
    public String toString() {
        return "DownloadTask{" +
                "data=" + data +
                ", callback=" + callback +
                '}';
    }

    /**
     * A download counts as aborted if the task itself was cancelled or the callback reports this
     * event start as aborted.
     */
    private boolean isAborted(CameraTask2.Callback abortCheck) {
        return super.isCancelled() || abortCheck.isAborted(data.getEventStart());
    }
    /**
     * Downloads the clips in order, making up to three attempts per clip, and returns one
     * ClipResult per clip. Abort and timeout are checked both before and after each pause. After
     * the third failure the last error is rethrown. NotYetConnectedException is not caught here,
     * so it ends the whole download at once. Each descriptor in the caller's list is renamed in
     * place once its clip succeeds.
     */
    private List<ClipResult> downloadClips(List<ClipDescriptor> clips, Date eventDate, int userId, String clientSsid, CameraTask2.Callback<Pair<Date, String>, Pair<Date, Integer>> callback) throws CameraAbortedEventException, CameraTimeOutException, DownloadCommunicationError, DownloadFileNotFoundError, DownloadProcessingError {
        final List<ClipResult> results = new ArrayList<>();
        long totalCurrDownloadedSize = 0;

        // The total is measured in clip durations, not bytes, so progress is weighted by how long
        // each clip is.
        long totalSize = sumClipSizes(clips);

        for (int z = 0; z < clips.size(); z++) {
            ClipDescriptor currClip = clips.get(z);
            ClipResult result = null;



            int numRetries = 0;
            while (result == null) {
                if(isAborted(callback)) {
                    throw new CameraAbortedEventException();
                }
                if (isTimedOut()) {
                    throw new CameraTimeOutException();
                }
                // The 5-second pause comes before every attempt except the very first: clip 0's
                // first try starts at once, while clip 0's retries and every later clip's first
                // try wait.
                if (z > 0 || numRetries > 0) {
                    try {
                        Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
                    } catch (InterruptedException e) {
                        Logger.debug(e);
                    }
                }

                if(isAborted(callback)) {
                    throw new CameraAbortedEventException();
                }
                if (isTimedOut()) {
                    throw new CameraTimeOutException();
                }
                try {
                    result = downloadClip(currClip, clientSsid, totalCurrDownloadedSize, totalSize, callback);
                } catch (DownloadCommunicationError | DownloadFileNotFoundError | DownloadProcessingError e) {
                    numRetries += 1;
                    // numRetries counts failed attempts, so the error is rethrown on the third
                    // failure.
                    if (numRetries >= 3) {
                        throw e;
                    }
                }
            }

            // The running total of durations becomes the next clip's starting progress.
            totalCurrDownloadedSize += currClip.getDuration();

            results.add(result);

            String fileName = fileNameDateFormat.format(eventDate);

            ClipDescriptor descriptor = clips.get(z);
            // Example: user 7, clip index 2 gives COMR_7_<stamp>_2.mp4; doWork later derives the
            // merged name from index 0.
            descriptor.setName("COMR_" + userId + "_" + fileName + "_" + z + ".mp4");
            Logger.debug("after download %d", z + 1);
        }

        return results;
    }

    private long sumClipSizes(List<ClipDescriptor> clips) {
        long totalSize = 0;
        for (int z = 0; z < clips.size(); z++) {
            ClipDescriptor currClip = clips.get(z);
            totalSize += currClip.getDuration();
        }
        return totalSize;
    }

    /**
     * Opens the camera file with MediaExtractor, copies its video track samples within the clip's
     * start and end offsets into an MP4 in the sources directory, and reports progress as it goes.
     * The result holds a "height:frameRate" label, an expected byte size taken from the clip
     * weight, and the bytes actually read. When a read fails, a listing of the camera's files
     * decides whether it is a communication error or a missing file.
     */
    private ClipResult downloadClip(ClipDescriptor currClip, String clientSsid, long totalCurrDownloadedSize, long totalSize, CameraTask2.Callback<Pair<Date, String>, Pair<Date, Integer>> callback) throws CameraAbortedEventException, CameraTimeOutException, DownloadCommunicationError, DownloadFileNotFoundError, DownloadProcessingError {
        // Example: durations 10, 20 and 30 give a total of 60; for the second clip,
        // downloadedProgress is 10/60 ≈ 0.167 and clipProgress is 20/60 ≈ 0.333.
        float downloadedProgress = totalCurrDownloadedSize * 1.0f / (totalSize * 1.0f);
        float clipProgress = currClip.getDuration() * 1.0f / (totalSize * 1.0f);

        Logger.debug("EventsProcessing - initial downloaded progress %f%% | current clip weight %f%%", downloadedProgress * 100, clipProgress * 100);

        String srcPath = CameraType.url("http://192.168.1.254") + currClip.getCameraFile();


        // The directory is keyed by the event date, so the merge finds every clip.
        File clipDir = getSourcesDir(clientSsid, data.getEventStart());

        final File dstFile = new File(clipDir, currClip.getLocalFile());


        Logger.debug("Current clip will be saved to %s", currClip.getLocalFile());


        // Removes any file left by an earlier failed attempt at this clip.
        if (dstFile.exists()) {
            dstFile.delete();
        }

        int startMs = (int) currClip.getStartOffset();
        int endMs = (int) currClip.getEndOffset();
        Logger.debug("srcPath = %s", srcPath);
        MediaExtractor extractor = new MediaExtractor();
        try {
            // If opening the source fails, the clip is looked up on the camera: present means a
            // communication error (retried), absent means file not found, and a failed listing
            // also ends as a communication error.
            extractor.setDataSource(srcPath);
        } catch (IOException e) {
            Logger.error(e);
            try {
                if (isClipOnCamera(currClip)) {
                    throw new DownloadCommunicationError();
                } else {
                    throw new DownloadFileNotFoundError();
                }
            } catch (DownloadCommunicationError communicationError) {
                Logger.error(communicationError);
                throw new DownloadCommunicationError();
            }
        }

        int trackCount = extractor.getTrackCount();
        // Set up MediaMuxer for the destination.
        MediaMuxer muxer;
        try {
            // If the output cannot be created, the extractor is released first. A changed SSID
            // ends the download with NotYetConnectedException; otherwise a clip still on the
            // camera is a processing error and a missing clip is not found.
            muxer = new MediaMuxer(dstFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Logger.debug(e);
            extractor.release();
            if (!callback.isSsidCurrent(clientSsid)) {
                throw new NotYetConnectedException();
            }
            try {
                if (isClipOnCamera(currClip)) {
                    throw new DownloadProcessingError();
                } else {
                    throw new DownloadFileNotFoundError();
                }
            } catch (DownloadCommunicationError communicationError) {
                Logger.error(communicationError);
                throw new DownloadCommunicationError();
            }

        }

        // Set up the tracks.
        HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>(trackCount);
        int width = 0;
        int height = 0;
        long inputDuration = 0;
        int frameRate = 0;
        int bufferSize = -1;
        // Only video tracks are selected and added to the muxer, so audio is dropped. Width,
        // height, duration and frame rate come from the last video track seen, and the buffer is
        // sized to the largest declared maximum input size.
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);

            boolean selectCurrentTrack = false;
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                width = getIntOrZero(format, MediaFormat.KEY_WIDTH);
                height = getIntOrZero(format, MediaFormat.KEY_HEIGHT);
                inputDuration = getLongOrZero(format, MediaFormat.KEY_DURATION);
                frameRate = getIntOrZero(format, MediaFormat.KEY_FRAME_RATE);
                Logger.debug("zzz = %d", inputDuration);
                selectCurrentTrack = true;

            }
            if (selectCurrentTrack) {
                extractor.selectTrack(i);
                int dstIndex = muxer.addTrack(format);
                indexMap.put(i, dstIndex);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    int newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    bufferSize = newSize > bufferSize ? newSize : bufferSize;
                }
            }
        }

        Logger.debug("== Muxer 1 ==");

        // Falls back to a 100000-byte buffer when no selected track declares a maximum input size.
        if (bufferSize < 0) {
            bufferSize = 100000;
        }
        muxer.setOrientationHint(0);

        Logger.debug("== Muxer 2 ==");

        // Set up the starting time for extractor.
        if (startMs > 0) {
            // Offsets are in milliseconds but seekTo takes microseconds; seeking lands on the
            // nearest sync sample, so output can start slightly off the offset.
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        ByteBuffer dstBuf = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.offset = 0;

        float currDownloadedSize = 0;
        float expectedSize = 0;

        // A zero duration (no video track or no duration key) skips copying entirely, and the clip
        // is reported with zero sizes.
        if (inputDuration != 0) {
            long trimEndMs = endMs > 0 ? endMs : inputDuration / 1000;
            // The weight is treated as megabytes for the whole input, scaled to the trimmed span.
            // Example: weight 50, duration 60000 ms, trim 0 to 30000 ms gives 30000 × 52428800 /
            // 60000 = 26214400 bytes.
            expectedSize = (float) ((trimEndMs - startMs) * (currClip.getWeight() * 1024.0 * 1024 / (inputDuration / 1000)));
            Logger.debug("== Muxer 3 ==");
            Logger.debug("Size - %f", expectedSize);
            try {
                muxer.start();
                int lastPromilleProgress = -1;
                boolean isFirstIteration = true;
                // Copy the selected track sample by sample until the trim end, the expected size or the end of stream.
                while (true) {
                    if(isAborted(callback)) {
                        throw new CameraAbortedEventException();
                    }
                    if (isTimedOut()) {
                        throw new CameraTimeOutException();
                    }
                    bufferInfo.offset = 0;

                    // The fraction of this clip's expected bytes read so far is scaled by the
                    // clip's share of the total duration.
                    float progress = currDownloadedSize / expectedSize;

                    float calculatedProgress = progress * clipProgress;

                    Logger.debug("EventsProcessing - current clip progress %f%% | weighted progress %f%%", progress * 100, calculatedProgress * 100);

                    // The value is an overall percentage from 0 to 100, sent only when it changes.
                    // Example: halfway through the second clip above gives (0.167 + 0.5 × 0.333) ×
                    // 100 ≈ 33.
                    int promilleProgress = (int) ((downloadedProgress + calculatedProgress) * 100);
                    if (lastPromilleProgress != promilleProgress) {
                         Pair result = Pair.create(data.getEventStart(), promilleProgress);
                        callback.onProgress(result);
                        lastPromilleProgress = promilleProgress;
                    }

                    // After the first sample, if the extractor's cache is at end of stream it
                    // polls up to 20 times, 300 ms apart (about 6 s), giving the camera time to
                    // deliver more data.
                    if (!isFirstIteration) {
                        if (extractor.hasCacheReachedEndOfStream()) {
                            for (int x = 0; x < 20; x++) {
                                Logger.debug("== hasCacheReachedEndOfStream %d ==", x);
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (extractor.hasCacheReachedEndOfStream()) {
                                    continue;
                                }
                                break;
                            }
                        }
                    } else {
                        isFirstIteration = false;
                    }

                    int res = -1;
                    boolean ok = false;
                    // A negative read (no sample) is retried up to 10 times with 300 ms pauses; an
                    // exception while reading is classified through the camera listing, like a
                    // failed open.
                    for (int i = 0; i < 10; i++) {
                        try {
                            res = extractor.readSampleData(dstBuf, bufferInfo.offset);
                            bufferInfo.size = res;
                        } catch (Exception e) {
                            Logger.error(e);
                            try {
                                if (isClipOnCamera(currClip)) {
                                    throw new DownloadCommunicationError();
                                } else {
                                    throw new DownloadFileNotFoundError();
                                }
                            } catch (DownloadCommunicationError communicationError) {
                                Logger.error(communicationError);
                                throw new DownloadCommunicationError();
                            }

                        }
                        if (res >= 0) {
                            ok = true;
                            break;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (i > 1) {
                            Logger.debug("== RetryExtractorRead %d ==", i);
                        }
                    }

                    // When every read came back empty, the input is treated as ended and the copy
                    // loop stops.
                    if (!ok) {
                        Logger.debug("==Saw input EOS.");
                    } else {
                        currDownloadedSize += res;

                        int trackIndex = extractor.getSampleTrackIndex();
                        if (trackIndex >= 0) {
                            bufferInfo.presentationTimeUs = extractor.getSampleTime();
                            // A sample within the trim end and below the expected size is written
                            // and the loop continues. The first sample past either limit is still
                            // written, and then the copy stops. A negative track index writes
                            // nothing and stops.
                            if ((endMs <= 0 || bufferInfo.presentationTimeUs <= (endMs * 1000))) {
                                if (!(currDownloadedSize >= expectedSize)) {
                                    bufferInfo.flags = extractor.getSampleFlags();
                                    muxer.writeSampleData(indexMap.get(trackIndex), dstBuf, bufferInfo);
                                    extractor.advance();
                                    continue;
                                } else {
                                    Logger.debug("==The current sample is over the trim end time.");
                                    bufferInfo.flags = extractor.getSampleFlags();
                                    muxer.writeSampleData(indexMap.get(trackIndex), dstBuf, bufferInfo);
                                }
                            } else {
                                Logger.debug("==The current sample is over the trim end time.");
                                bufferInfo.flags = extractor.getSampleFlags();
                                muxer.writeSampleData(indexMap.get(trackIndex), dstBuf, bufferInfo);
                            }
                        }
                    }
                    Logger.debug("==downloaded - %f", currDownloadedSize);
                    break;
                }
                Logger.debug("== Muxer 4 ==");
                // Stopping the muxer finalises the MP4; an IllegalStateException from the muxer
                // becomes a processing error, and the finally block releases both objects on every
                // path.
                muxer.stop();
                Logger.debug("== Muxer stop===");

            } catch (IllegalStateException e) {
                Logger.error(e);
                releaseResources(muxer, extractor);
                throw new DownloadProcessingError();
            } finally {
                releaseResources(muxer, extractor);
                Logger.debug("== Muxer 5 ==");
            }
            // The final report uses the bytes actually read, so it can go past this clip's share
            // if more than the expected size was read.
            float currentProgress = currDownloadedSize / (float) expectedSize;
            float calculatedProgress = currentProgress * clipProgress;
            int promilleProgress = (int) ((downloadedProgress + calculatedProgress) * 100);
            Pair result = Pair.create(data.getEventStart(), promilleProgress);
            callback.onProgress(result);
        } else {
            releaseResources(muxer, extractor);
            currDownloadedSize = 0;
            expectedSize = 0;
        }

        // Example: a track of height 1080 at 30 frames per second gives "1080:30", stored in the
        // field named frameRate.
        final String requestedRes = String.valueOf(height) + ":" + frameRate;
        return new ClipResult(requestedRes, (long) expectedSize, (long) currDownloadedSize);
    }

    /**
     * Lists the camera's files and reports whether one has exactly the clip's camera path. An
     * IOException, a null listing or an empty listing throws DownloadCommunicationError, since
     * none of these can show the clip is missing.
     */
    private boolean isClipOnCamera(ClipDescriptor clip) throws DownloadCommunicationError {
        List<CameraFile> clips = null;
        try {
            clips = CameraWifiUtils.listFiles(data.getCamera());
        } catch (IOException e) {
            throw new DownloadCommunicationError();
        }
        if (clips == null || clips.size() == 0) {
            throw new DownloadCommunicationError();
        }
        boolean clipFound = false;
        for (int i = 0; i < clips.size(); i++) {
            if (clips.get(i).getPath().equals(clip.getCameraFile())) {
                clipFound = true;
                break;
            }
        }
        return clipFound;
    }

    /**
     * Falls back to 0 when reading the key throws NullPointerException; other exceptions still
     * propagate.
     */
    private int getIntOrZero(MediaFormat mf, String key) {
        int res = 0;
        try {
            res = mf.getInteger(key);
        } catch (NullPointerException e) {
            Logger.error(e);
        }
        return res;
    }

    /**
     * Same fallback as getIntOrZero, for long-valued keys such as the duration.
     */
    private long getLongOrZero(MediaFormat mf, String key) {
        long res = 0;
        try {
            res = mf.getLong(key);
        } catch (NullPointerException e) {
            Logger.error(e);
        }
        return res;
    }

    /**
     * Releases each object on its own, logging IllegalStateException, so a failed muxer release
     * still lets the extractor be released.
     */
    private void releaseResources(MediaMuxer muxer, MediaExtractor extractor) {
        try {
            muxer.release();
        } catch (IllegalStateException e) {
            Logger.error(e);
        }
        try {
            extractor.release();
        } catch (IllegalStateException e) {
            Logger.error(e);
        }
    }

    /**
     * Per-clip outcome; reportStats sums the expected sizes and takes the label of the first clip.
     */
    private static class ClipResult {
        private final String frameRate;
        private final long expectedSize;
        private final long downloadedSize;

        ClipResult(String frameRate, long expectedSize, long downloadedSize) {
            this.frameRate = frameRate;
            this.expectedSize = expectedSize;
            this.downloadedSize = downloadedSize;
        }

        String getFrameRate() {
            return frameRate;
        }

        long getExpectedSize() {
            return expectedSize;
        }
    }

    /**
     * Resolves <filesDir>/<ssid>/<stamp>/sources and creates it if needed. mergeClips merges every
     * file found here, so it must hold only this event's clips.
     */
    private File getSourcesDir(String clientSsid, Date eventDate) {
        File clipDir = getClipDir(clientSsid, eventDate);
        File sourcesDir = new File(clipDir, "sources");
        sourcesDir.mkdirs();
        return sourcesDir;
    }

    /**
     * The per-event directory is keyed by SSID and the formatted event start, so downloadClip and
     * mergeClips resolve the same path.
     */
    private File getClipDir(String clientSsid, Date eventDate) {
        File parentDir = AppController.getInstance().getFilesDir();
        File clipParentDir = new File(parentDir, clientSsid);
        File clipDir = new File(clipParentDir, fileNameDateFormat.format(eventDate));
        clipDir.mkdirs();
        return clipDir;
    }

    /**
     * Merges the sources into one file and copies it to Movies/<filename>. A single source is used
     * as it is. Otherwise the sources are sorted by name and merged pairwise through
     * working/merged, with each result renamed to working/working. Each merge is tried three
     * times, 5 s apart. After the copy, the whole per-event directory is deleted, and the Movies
     * file is returned.
     */
    private File mergeClips(String filename, String clientSsid, Date eventDate) throws CopyFailedError, MergeFailedError, NoSpaceException {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!movies.exists()) {
            movies.mkdir();
        }

        File dstFile2 = new File(movies, filename);

        File clipDir = getClipDir(clientSsid, eventDate);

        List<File> arr = Arrays.asList(getSourcesDir(clientSsid, eventDate).listFiles());

        Logger.debug("Merging %d clips", arr.size());

        final File outputFile;
        if (arr.size() == 1) {
            outputFile = arr.get(0);
            // do nothing, the job is done
        } else {
            // The sort is by plain string comparison of file names, so the concatenation order
            // follows the order of the names.
            Collections.sort(arr, (file1, file2) -> file1.getName().compareTo(file2.getName()));

            Logger.debug("Merge clip[0] = %s", arr.get(0).getName());
            File workingDir = new File(clipDir, "working");
            workingDir.mkdirs();

            File tempOutputFile = new File(workingDir, "merged");
            outputFile = new File(workingDir, "working");
            if (outputFile.exists()) {
                outputFile.delete();
            }


            // Example with sources a, b, c: step 1 merges a + b into merged, renamed to working;
            // step 2 merges working + c into merged, renamed to working, which is the final
            // output.
            for (int i = 1; i < arr.size(); i++) {
                Logger.debug("Merging clip[%d] = %s", i, arr.get(i).getName());

                if (tempOutputFile.exists()) {
                    tempOutputFile.delete();
                }

                File v1;
                if (i == 1) {
                    // this is the first iteration. It is the first merge.
                    // We must set the first source.

                    v1 = arr.get(0);
                } else {
                    // the output from the last iteration should now be considered
                    // as the source. All clips are merged into one
                    v1 = outputFile;
                }

                File v2 = arr.get(i);
                boolean ok = false;
                for (int j = 0; j < 3; j++) {
                    try {
                        Mp4Concatenator.concatenate(v1.toString(), v2.toString(), tempOutputFile.toString());
                        ok = true;
                        break;
                    } catch (IOException e) {
                        Logger.error(e);
                        try {
                            Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
                        } catch (InterruptedException ie) {
                            Logger.error(e);
                        }
                    }
                }
                if (!ok) {
                    // After three failed merges, free space decides the error: too little for 110%
                    // of both inputs gives NoSpaceException, otherwise MergeFailedError.
                    if (!hasEnoughSpace(Arrays.asList(v1, v2), tempOutputFile)) {
                        throw new NoSpaceException();
                    } else {
                        throw new MergeFailedError();
                    }
                }

                // The old result is replaced by the new one, so the next step concatenates onto
                // the latest merge.
                outputFile.delete();
                tempOutputFile.renameTo(outputFile);

                // this file is merged at this point
                // we do not need it anymore, so it can be deleted
                // later when cleaning the dir
                tempOutputFile = new File(workingDir, "merged");
            }
        }

        Logger.debug("Copying merged video to movies directory");

        int count = 0;

        boolean copied = false;
        // An IOException fails with NoSpaceException when space is short. Otherwise it waits 5 s
        // and retries, throwing CopyFailedError when the fourth failure pushes the count above 3.
        while (!copied) {
            try {
                copied = FileUtils.copyFile(outputFile, dstFile2);
            } catch (IOException e) {
                Logger.error(e);
                if (!hasEnoughSpace(Arrays.asList(outputFile), dstFile2)) {
                    throw new NoSpaceException();
                }
                count += 1;
                try {
                    Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
                } catch (InterruptedException ie) {
                    Logger.error(e);
                }
                if (count > 3) {
                    throw new CopyFailedError();
                }
            }
        }

        // The sources and working files are deleted only after a successful copy; any earlier
        // failure leaves them on disk.
        FileUtils.deleteRecursively(clipDir);

        return dstFile2;
    }

    /**
     * Requires free space strictly above 110% of the summed source sizes. Example: sources of 100
     * MB and 50 MB need more than 165 MB free on the output's partition.
     */
    private boolean hasEnoughSpace(List<File> sources, File output) {
        long filesSize = 0;
        for (int i = 0; i < sources.size(); i++) {
            File f = sources.get(i);
            filesSize += f.length();
        }
        // free space is read from the containing directory, since the output file may not exist yet
        File partition = output.getParentFile() != null ? output.getParentFile() : output;
        long freeSpace = partition.getFreeSpace();

        Logger.debug("Required space: %.2f bytes   |   Available space: %d bytes", filesSize * 1.1, freeSpace);

        return freeSpace > filesSize * 1.1;
    }


    /**
     * The results list must not be empty, because the label is taken from its first entry.
     */
    private void reportStats(List<ClipResult> results, File file,
                             String filename) {
        long expectedSize = 0;
        for (int i = 0; i < results.size(); i++) {
            ClipResult result = results.get(i);
            expectedSize += result.getExpectedSize();
        }
        String frameRate = results.get(0).getFrameRate();
        long downloadedSize = file.length();
        Logger.debug("Downloaded %d bytes out of expected %d bytes | FrameRate %s", downloadedSize, expectedSize, frameRate);
        callback.reportDownload(filename, expectedSize, downloadedSize, frameRate);
    }

    /**
     * Inputs for one download. The descriptor list is shared with the caller, and downloadClips
     * renames its entries.
     */
    public static class DownloadData {
        private final String ssid;
        private final String password;
        private final CameraType camera;
        private final int userId;
        private final List<ClipDescriptor> descriptors;
        private final Date eventStart;

        public DownloadData(String ssid, String password, CameraType camera, int userId, List<ClipDescriptor> descriptors, Date eventStart) {
            this.ssid = ssid;
            this.password = password;
            this.camera = camera;
            this.userId = userId;
            this.descriptors = descriptors;
            this.eventStart = eventStart;
        }

        public String getPassword() {
            return password;
        }

        public int getUserId() {
            return userId;
        }

        public CameraType getCamera() {
            return camera;
        }

        public List<ClipDescriptor> getDescriptors() {
            return descriptors;
        }

        public Date getEventStart() {
            return eventStart;
        }

        public String getSsid() {
            return ssid;
        }

        @Override
        public String toString() {
            return "DownloadData{" +
                    "ssid='" + ssid + '\'' +
                    ", password='" + password + '\'' +
                    ", userId=" + userId +
                    ", descriptors=" + descriptors +
                    ", eventStart=" + eventStart +
                    '}';
        }
    }

    /**
     * Thrown when the camera cannot be reached or its listing fails; the clip is retried and, if
     * it keeps failing, reported as 306.
     */
    public static class DownloadCommunicationError extends Exception {

    }

    /**
     * Thrown when the camera listing no longer contains the clip; reported as 305 after the
     * retries are used up.
     */
    public static class DownloadFileNotFoundError extends Exception {

    }

    /**
     * Thrown when the output cannot be created or muxing fails while the clip is still on the
     * camera; reported as 307.
     */
    public static class DownloadProcessingError extends Exception {

    }
}
