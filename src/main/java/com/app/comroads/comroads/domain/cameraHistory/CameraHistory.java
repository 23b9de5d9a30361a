/*
 * Holds one camera-history record: an SSID, a user id and a date string. The two-argument
 * constructor stamps the current time on a new record, while the no-argument constructor and the
 * setters let the DAO rebuild rows read from the database.
 */
package com.app.comroads.comroads.domain.cameraHistory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CameraHistory {

    private int userId;

    private String ssid;

    public CameraHistory(String ssid, int userId) {
        this.ssid = ssid;
        this.userId = userId;
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        Date date = new Date();
        // Formatting in UTC with a US locale gives the same text whatever the device's zone and
        // locale.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.date = format.format(date);
    }

    public CameraHistory() {
    }

    private String date;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
