/*
 * Tracks COMR .mp4 recordings in the public Movies directory and deletes the oldest once their
 * total passes 512000000 bytes. The constructor scans that directory only with write storage
 * permission; each accepted file goes through addRecording, which parses a timestamp from its
 * name, inserts it oldest-first, requests a media scan and trims. cacheSize is raised by init and
 * registerExistingFile and lowered with each removed entry; the static moviesPath is set only by
 * init.
 */
package com.app.comroads.comroads;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import timber.log.Timber;

public class VideoStorageManager {
    private List<RecordingEntry> recordings = new ArrayList<>();
    private long cacheSize;
    private static String moviesPath;

    private boolean hasStoragePermission(){

        int hasStoragePermission = android.support.v4.app.ActivityCompat.checkSelfPermission(AppController.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(hasStoragePermission != PackageManager.PERMISSION_GRANTED){
            Timber.d("WRITE_EXTERNAL_STORAGE - False");
            return false;
        }else{
            Timber.d("WRITE_EXTERNAL_STORAGE - True");
            return true;

        }
    }

    public VideoStorageManager(){
        // Without the permission nothing is scanned and the list stays empty.
        if(this.hasStoragePermission()){
            init();
        }
    }

    private void init(){

        Timber.d("Init Started");

        //get movies directory
        moviesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
        Timber.d("Path: %s", moviesPath);
        File f = new File(moviesPath);
        File[] files = f.listFiles();
        Timber.d("Size: %s", files == null ? "0" : String.valueOf(files.length));
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (name.contains("COMR") && name.contains(".mp4")) {
                    long s = files[i].length();
                    // The size is counted before addRecording, so it stays in cacheSize even if
                    // the name's date fails to parse.
                    cacheSize += s;
                    addRecording(name, s);
                }
            }
        }
        Timber.d("Init Completed");
        Timber.d("Cache Size: %d", cacheSize);
    }

    public void registerExistingFile(String filename) {
        File f = new File(moviesPath + File.separator + filename);
        cacheSize += f.length();
        this.addRecording(filename, f.length());
    }

    public void addRecording(String filename, long size) {
        // The name before the first dot is split on underscores, and fields 2 and 3 are rejoined
        // and parsed as yyyyMMdd_HHmmss, as in COMR_A_yyyyMMdd_HHmmss.mp4. Fewer than four fields
        // or a bad date throws, which is logged and ends the call with nothing added.
        String[] split = filename.split("\\.");
        String[] unix = split[0].split("_");
        SimpleDateFormat fm = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String dateFormatted;
        Date date;

        //if filename not correct format, return
        try {
            dateFormatted = unix[2] + "_" + unix[3];
            date = fm.parse(dateFormatted);
        } catch (Exception e) {
            Timber.d(e);
            return;
        }

        RecordingEntry entry = new RecordingEntry(filename, date.getTime(), size);
        // Insertion is before the first strictly later entry, so with [10, 20, 30] a new 20 lands
        // at index 2, after the old 20; with one entry, a tie goes in front.
        int len = recordings.size();

        // keep the list sorted by timestamp, oldest first
        if (len == 0) {
            recordings.add(entry);
        }
        else if (len == 1) {
            if (entry.timestamp > recordings.get(0).timestamp) {
                recordings.add(entry);
            }
            else {
                recordings.add(0, entry);
            }
        }
        else {
            for (int i = 0; i < len; i++) {
                if (entry.timestamp < recordings.get(i).timestamp) {
                    recordings.add(i, entry);
                    break;
                }
                else if (i == len-1) {
                    recordings.add(entry);
                    break;
                }
            }
        }

        String path = moviesPath + File.separator + filename;
        File f = new File(path);

        AppController.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));

        // Trimming follows every add, so an add may delete older recordings, or the new one if it
        // is the oldest.
        this.trimCache();
    }

    public boolean deleteRecording(String filename){
        //delete thumb .jpg
        this.deleteThumbnail(filename);

        //delete video .mp4
        boolean result = this.deleteFile(filename);
        // The entry and its size are removed only if the video file was deleted, and only the
        // first entry with that name; the thumbnail was deleted regardless.
        if (result) {
            for (int i = 0; i < recordings.size(); i++) {
                if (recordings.get(i).name.equals(filename)) {
                    cacheSize -= recordings.get(i).size;
                    recordings.remove(i);
                    break;
                }
            }
        }
        return result;


    }

    //delete this particular file from the movies directory
    private boolean deleteFile(String filename){
        String path = moviesPath + File.separator + filename;
        File f = new File(path);
        if(f.exists()){
            boolean result = f.delete();
            Timber.d("File %s Deleted %s", filename, String.valueOf(result));

            if (result) {
                AppController.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
            }
            return result;
        }
        else{
            Timber.d("Could Not delete" + filename);
            return false;
        }
    }


    private void deleteThumbnail(String movieFileName){
        // The thumbnail is the name before the first dot plus .jpg, in req_images under the
        // external storage root.
        String jpgFileName = movieFileName.split("\\.")[0] + ".jpg";
        String path = Environment.getExternalStorageDirectory() + File.separator + "req_images";

        File thumbnail = new File(path, jpgFileName);
        if(thumbnail.exists()){
            boolean result = thumbnail.delete();
            if(result){Timber.d("delete thumbnail for movie %s successful", movieFileName);}
            else{Timber.d("delete thumbnail for movie %s NOT successful", movieFileName);}
        }
        else{
            Timber.d("cant find thumbnail for movie %s", movieFileName);
        }
    }

    // check the cache size and while it is over 512000000 bytes the oldest recording is deleted
    private int trimCache() {
        // Example: 600000000 bytes with a 100000000-byte oldest file drops to 500000000 and ends
        // the loop. Returns the removed count, which addRecording ignores.
        int i = 0;
        while(cacheSize > 512000000L && !recordings.isEmpty()) {
            Timber.d("HHH: %d", cacheSize);
            // deleteFile returns false for a missing file, so the exists check still drops entries
            // whose file is gone; a present file that fails to delete stops the loop, leaving the
            // total above the cap.
            if (this.deleteFile(recordings.get(0).name)
                    || !new File(moviesPath + File.separator + recordings.get(0).name).exists()) {
                cacheSize -= recordings.get(0).size;
                recordings.remove(0);
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * timestamp is milliseconds from the parsed name, size is bytes, name is the bare filename
     * under moviesPath.
     */
    class RecordingEntry {
        String name;
        long timestamp;
        long size;

        RecordingEntry(String name, long timestamp, long size) {
            this.name = name;
            this.timestamp = timestamp;
            this.size = size;
        }
    }
}
