/*
 * Controls a VIOFO A129 dashcam over HTTP. Each operation sends a Jsoup GET with a
 * custom=1&cmd=... query to CameraType.url, takes the first Function element of the reply and
 * reads its status text. "0" counts as success. The two-request operations, setting the clock and
 * starting recording, send the second request only after the first returned "0". The record-time
 * setting is fetched once and kept in cachedSegmentDuration.
 */
package com.app.comroads.comroads.camera.dashcam;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import logging.core.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ViofoA129CameraType extends CameraType {

    /**
     * -1 means "not fetched". A failed or unmatched lookup also yields -1, so such a result is
     * effectively not cached, and the next call asks the camera again.
     */
    private int cachedSegmentDuration = -1;

    public ViofoA129CameraType() { }

    public ViofoA129CameraType(String name) {
        super(name);
    }

    @Override
    public boolean syncTime() {
        // Date and time come from one Date, so both requests describe the same instant. The date
        // is sent first, and the time is sent only if the date reply's status is "0".
        Date dt = new Date();
        SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm:ss", Locale.US);
        SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currentDate = sdfdate.format(dt);
        String currentTime = sdftime.format(dt);

        String status;

        try {
            Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3005&str=" + currentDate).get();
            Logger.log("Parsing sync document");

            Elements function = doc.select("Function");
            // If the reply has no Function element, eq(0) gives an empty selection whose text is
            // "", so the method returns false instead of throwing.
            status = function.eq(0).select("status").text();
        } catch (IOException ex) {
            Logger.log(ex, "doc sync parsing");
            return false;
        }

        if (status.equals("0")) {

            try {
                Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3006&str=" + currentTime).get();
                Logger.log("Parsing time set document");
                Elements function = doc.select("Function");
                status = function.eq(0).select("status").text();
            } catch (IOException ex) {
                Logger.log(ex, "doc time set parsing");
                return false;
            }

            Logger.log("staus = %s", status);
            // The result depends only on the status of the time request.
            return status.equals("0");
        }

        return false;
    }

    @Override
    public List<String> getDirectories() {
        // Arrays.asList gives a fixed-size list that is built anew on each call, so callers cannot
        // add or remove folders from it.
        List<String> dir = Arrays.asList(
                "/DCIM/MOVIE",
                "/DCIM/MOVIE/RO"
        );
        return dir;
    }

    @Override
    public boolean startRecording() {
        String status;
        try {
            // If this reply's status is not "0", the second request is skipped, and the unchanged
            // status makes the method return false.
            Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3010&par=1").get();
            Logger.log("Parsing camera connect document");
            Elements function = doc.select("Function");
            if (function.isEmpty()) {
                Logger.warn("doc camera format SD  empty");
                return false;
            }

            status = function.get(0).select("status").text();
        } catch (IOException ex) {
            Logger.log(ex, "doc camera format SD  parsing");
            return false;
        }


        if (status.equals("0")) {
            try {
                // This request runs only after the first one succeeded, and its status becomes the
                // result.
                Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=2001&par=1").get();
                Logger.log("Parsing camera connect document");
                Elements function = doc.select("Function");
                if (function.isEmpty()) {
                    Logger.warn("doc camera movie record");
                    return false;
                }

                status = function.get(0).select("status").text();
            } catch (IOException ex) {
                Logger.log(ex, "doc camera format SD  parsing");
                return false;
            }
        }

        return status.equals("0");
    }

    @Override
    public int getSegmentDuration() {
        if (cachedSegmentDuration != -1)
            return cachedSegmentDuration;

        String sdc_maxRecordTime = "";
        // Minutes per record-time setting index
        int[] mRecTime = {0, 1, 2, 3, 5, 10};
        int maxRecordTime = -1;
        Logger.log("Get Camera directory");
        try {
            final Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3014").get();

            final Elements function = doc.select("Function");
            for (int i = 0; i < function.size(); i++) {
                if (function.isEmpty()) {
                    Logger.warn("doc camera movie record");
                    return -1;
                }

                final Elements status = function.get(0).select("status");
                final Elements status2 = function.get(0).select("Cmd");
                status.text();
                // Cmd and status elements are paired by position: the status at the same index as
                // the Cmd whose text is "2003" is taken as the record-time setting.
                for (int j = 0; j < status2.size(); j++)
                    if (status2.get(j).text().equals("2003")) {
                        sdc_maxRecordTime = status.get(j).text();
                        break;
                    }

                // The setting is used as an index into mRecTime and converted to seconds. For
                // example, "4" gives 5 minutes, which is 300 seconds, and "0" gives 0.
                if (!sdc_maxRecordTime.equals(""))
                    maxRecordTime = mRecTime[Integer.parseInt(sdc_maxRecordTime)] * 60;
            }

        } catch (IOException ex) {
            Logger.log(ex, "doc get status");
            // On a failed request this returns -1 and leaves the cache untouched.
            return maxRecordTime;
        }

        cachedSegmentDuration = maxRecordTime;
        return maxRecordTime;
    }

    @Override
    public SdCardStatus getSdCardStatus() throws IOException {
        Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3024").get();

        Elements function = doc.select("Function");
        String status = function.get(0).select("status").text();

        // A result comes only from status "0" with value 0, 1 or 2. Any other reply throws a plain
        // IOException, the same type a failed request throws.
        if (status.equals("0")) {
            String value = function.get(0).select("value").text();
            switch (value) {
                case "0":
                    return SdCardStatus.SdCardRemoved;
                case "1":
                    return SdCardStatus.SdCardInserted;
                case "2":
                    return SdCardStatus.SdCardLocked;
            }
        }

        throw new IOException();
    }

    @Override
    public String getVideoExtension() {
        return ".MP4";
    }

    @Override
    public String getEventExtension() {
        // Event names end with "F.MP4", which also ends with the video extension ".MP4", so a
        // suffix test for the video extension matches event files too.
        return "F.MP4";
    }

    @Override
    public String getPassword() {
        return "12345678";
    }

    @Override
    public String toString() {
        return "VIOFO A129 Dashcam";
    }
}
