/*
 * Holds one telematics sample for Gson under the shown field names. The acceleration average and
 * peak are fixed at construction, while latitude, longitude and speed start at 0 and can only be
 * set from this package.
 */
package com.app.comroads.comroads.telematics;

public class TelematicsSample {

    @com.google.gson.annotations.SerializedName("latitude")
    private float latitude;

    @com.google.gson.annotations.SerializedName("longitude")
    private float longitude;

    @com.google.gson.annotations.SerializedName("speed")
    private float speed;

    @com.google.gson.annotations.SerializedName("accelAvgX")
    private final float accelAvgX;

    @com.google.gson.annotations.SerializedName("accelAvgY")
    private final float accelAvgY;

    @com.google.gson.annotations.SerializedName("accelAvgZ")
    private final float accelAvgZ;

    @com.google.gson.annotations.SerializedName("accelPeakX")
    private final float accelPeakX;

    @com.google.gson.annotations.SerializedName("accelPeakY")
    private final float accelPeakY;

    @com.google.gson.annotations.SerializedName("accelPeakZ")
    private final float accelPeakZ;

    /**
     * Copies the first three entries of each array, so the sample stays unchanged when
     * GravityTracker later clears or updates its arrays; both arrays need at least three elements.
     */
    TelematicsSample(float[] avg, float[] max) {
        accelAvgX = avg[0];
        accelAvgY = avg[1];
        accelAvgZ = avg[2];
        accelPeakX = max[0];
        accelPeakY = max[1];
        accelPeakZ = max[2];
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    void setSpeed(float speed) {
        this.speed = speed;
    }
}
