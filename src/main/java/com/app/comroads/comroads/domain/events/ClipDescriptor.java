/*
 * Holds one clip's metadata for an event: its index, time, the file name on the camera and its
 * local copy, an optional name, start and end offsets and a weight. Getters and setters expose
 * each field, and the duration is derived from the two offsets rather than stored.
 */
package com.app.comroads.comroads.domain.events;

import java.util.Date;

public class ClipDescriptor {
    private int index;
    private Date time;
    private String cameraFile;
    private String localFile;

    private String name;

    private long startOffset;
    private long endOffset;
    private double weight;

    public ClipDescriptor(int index, Date time, String cameraFile, String localFile, long startOffset, long endOffset, double weight) {
        this.index = index;
        this.time = time;
        this.cameraFile = cameraFile;
        this.localFile = localFile;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.weight = weight;
    }

    /**
     * Leaves every field at its default (0, null, 0.0), so a descriptor built this way must be
     * filled through the setters; name can only be set that way, even with the other constructor.
     */
    public ClipDescriptor() {
    }

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    public Date getTime() { return time; }

    public void setTime(Date time) { this.time = time; }

    public String getCameraFile() { return cameraFile; }

    public void setCameraFile(String cameraFile) { this.cameraFile = cameraFile; }

    public String getLocalFile() { return localFile; }

    public void setLocalFile(String localFile) { this.localFile = localFile; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public long getStartOffset() { return startOffset; }

    public void setStartOffset(long startOffset) { this.startOffset = startOffset; }

    public long getEndOffset() { return endOffset; }

    public void setEndOffset(long endOffset) { this.endOffset = endOffset; }

    public double getWeight() { return weight; }

    public void setWeight(double weight) { this.weight = weight; }

    /**
     * Computed on each call as endOffset minus startOffset in the offsets' own unit, e.g. 4000 and
     * 9500 give 5500; the result is negative if the end precedes the start.
     */
    public long getDuration(){
        return endOffset - startOffset;
    }
}
