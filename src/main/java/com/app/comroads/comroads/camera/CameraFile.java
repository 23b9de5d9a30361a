/*
 * Immutable record of one file listed from a camera: its path, camera name, created and modified
 * dates, size in MB, index and sequence. The file name is derived once in the constructor from the
 * path. compareTo orders files by modified date only, while equals and hashCode use camera name
 * plus path. Two different files with the same modified date therefore compare as 0. getLocalFile
 * maps the entry to a JPEG path under external storage.
 */
package com.app.comroads.comroads.camera;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class CameraFile implements Comparable {
    private final String path;
    private final String fileName;
    private final String cameraName;
    private final Date createdDate;
    private final Date modifiedDate; // date used for sorting
    private final double sizeMb;
    private final int index;
    private final int sequence;

    public CameraFile(int index, String cameraName, final String path, final Date createdDate, final Date modifiedDate, final double sizeMb, final int sequence) {
        this.index = index;
        this.cameraName = cameraName;
        this.path = path;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.sizeMb = sizeMb;
        this.sequence = sequence;

        // Takes the segment after the last slash: "/DCIM/Movie/CLIP0001.MP4" gives "CLIP0001.MP4",
        // and a path with no slash is used whole.
        String[] tokens = path.split("/");
        this.fileName = tokens[tokens.length - 1];
    }

    public String getPath() {
        return path;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getModifiedDate() { return modifiedDate; }

    public double getSizeMb() { return sizeMb; }

    public int getSequence() { return sequence; }

    public String getFileName() {
        return fileName;
    }

    public File getLocalFile() {
        // Keeps only the text before the first dot, so "CLIP0001.MP4" becomes "CLIP0001.jpg" and
        // "a.b.mp4" becomes "a.jpg". The folder is req_images/<cameraName> under external storage.
        String jpeg = fileName.split("\\.")[0] + ".jpg";
        File folder = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "req_images" + File.separator + cameraName);
        return new File(folder, jpeg);
    }

    public int compareByModified(final CameraFile another) {
        return this.modifiedDate.compareTo(another.modifiedDate);
    }

    @Override
    public int compareTo(Object o) {
        // A non-CameraFile argument throws ClassCastException, and a null modifiedDate on either
        // side throws NullPointerException.
        final CameraFile another = (CameraFile) o;
        return compareByModified(another);
    }

    @Override
    public String toString() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        // Shows createdDate, not the modifiedDate used for ordering.
        String dateString = formatter.format(createdDate);
        return "fileName: \"" + path + "\" | fileDate: " + dateString + " | fileSize: " + sizeMb + " (MB)";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CameraFile cameraFile = (CameraFile) o;

        if (!cameraName.equals(cameraFile.cameraName)) return false;
        return path.equals(cameraFile.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cameraName, path);
    }
}
