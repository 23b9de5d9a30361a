/*
 * Makes JPEG thumbnails for videos in the public Movies directory. createMovieThumbnail grabs one
 * frame with extractFrame, scales it to 320 px wide, makes sure the req_images directory on
 * external storage exists, and then has saveThumbnail write the .jpg there, replacing any earlier
 * file. movieExists checks the same Movies path.
 */
package com.app.comroads.comroads.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoThumbnails {

    public static void createMovieThumbnail(String movieName) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + movieName;

        timber.log.Timber.d("Thumbnail - start");
        Bitmap bitmap = extractFrame(path);
        timber.log.Timber.d("Thumbnail - done");

        String nameMediaDir = Environment.getExternalStorageDirectory().toString() + File.separator + "req_images";
        File mediaDir = new File(nameMediaDir);
        if (!mediaDir.exists()) {
            // A failed mkdirs is only logged; the later save then fails on the missing directory
            // and is logged as well.
            if (!mediaDir.mkdirs()) {
                timber.log.Timber.d("Couldnt create directory for movie thumbs");
            }
        }
        String noMediaDir = nameMediaDir + File.separator + ".nomedia";
        File hideDir = new File(noMediaDir);
        if (!hideDir.exists()) {
            if (!hideDir.mkdirs()) {
                timber.log.Timber.d("Couldnt create hidden directory for movie thumbs");
            }
        }
        // The name is cut at its first dot, so "trip.01.mp4" becomes "trip.jpg"; a name with no
        // dot makes substring throw.
        String imageName = movieName.substring(0, movieName.indexOf(".")) + ".jpg";

        // Nothing is written when no frame could be read, although the directories above are still
        // created.
        if (bitmap != null) {
            saveThumbnail(bitmap, mediaDir.toString(), imageName);
        }

    }

    public static boolean movieExists(String movieName) {
        // Matches "mp4" anywhere in the name, not only as the extension.
        if (!movieName.contains("mp4")) {
            return false;
        }

        String mediaPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + movieName;

        return new File(mediaPath).exists();

    }

    private static Bitmap extractFrame(String path) {
        Bitmap frame;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            // A negative time lets the retriever pick a representative frame.
            frame = mmr.getFrameAtTime(-1);
        } catch (RuntimeException e) {
            // A bad path or unreadable file makes setDataSource throw; that yields null, and
            // release still runs in finally.
            return null;
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                // Ignore failures while cleaning up.
            }
        }
        if (frame == null) {
            return null;
        } else {
            int horwidth = frame.getWidth();
            int width = 320;
            // Height keeps the aspect ratio: a 1920x1080 frame becomes 320x180.
            int h = Math.round(frame.getHeight() * (320 * 1.0f / (horwidth * 1.0f)));
            return Bitmap.createScaledBitmap(frame, width, h, true);
        }
    }

    private static void saveThumbnail(Bitmap frame, String mediaDir, String imageName) {
        File file = new File(mediaDir, imageName);
        timber.log.Timber.d("saving thumbnail: %s", file);

        if (file.exists()) {
            boolean deleted = file.delete();
            if (!deleted) {
                timber.log.Timber.d("Delete previous thumbnail %s failed", file);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG quality setting.
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            timber.log.Timber.d(e, "VideoUtils");
        }

    }

}
