/*
 * Controls a YI dashcam over HTTP. Jsoup GETs go to CameraType.url with custom=1&cmd=... queries,
 * each reading the status text of the first Function element. Clock sync, recording start and
 * card-status reads each begin with queryConnectionStatus. Later requests run only while the
 * previous status is "0". Clock sync and recording start finish with a cmd=8002 request whose
 * status is read but not used for the result. The segment length is fixed rather than queried.
 */
package com.app.comroads.comroads.camera.dashcam;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import logging.core.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class YiCameraType extends CameraType {

    public YiCameraType(String name) {
        super(name);
    }

    public YiCameraType() {
        super();
    }

    @Override
    public boolean syncTime() {
        Date dt = new Date();
        // Date and time go in one string joined by "_" and are sent in a single request, unlike
        // the separate date and time requests of the VIOFO models.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US);
        String currentTime = sdf.format(dt);

        String yiCameraConnectStatus = queryConnectionStatus();
        // An empty string means the connection query failed or returned no Function element. A
        // non-empty status other than "0" also ends in false, through the final return.
        if (yiCameraConnectStatus.isEmpty())
            return false;

        if (yiCameraConnectStatus.equals("0")) {
            String status;
            try {
                Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3001&par=1").get();
                Logger.log("Parsing sync document");
                // With no Function element, eq(0) gives empty text, so the status is "" and the
                // time request is skipped.
                status = doc.select("Function").eq(0).select("status").text();
            } catch (IOException ex) {
                Logger.log(ex, "doc sync parsing");
                return false;
            }

            if (status.equals("0")) {
                try {
                    Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3034&str=" + currentTime).get();
                    Logger.log("Parsing time set document");
                    status = doc.select("Function").eq(0).select("status").text();
                } catch (IOException ex) {
                    Logger.log(ex, "doc time set parsing");
                    return false;
                }

                // The cmd=8002 request below is sent whatever the time-set status was. Its own
                // status is not kept, but if it fails or returns no Function element, the method
                // returns false even when the time was set.
                Logger.log("status = %s", status);

                try {
                    Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=8002").get();
                    Logger.log("Parsing camera connect document");
                    Elements function = doc.select("Function");
                    if (function.isEmpty()) {
                        Logger.warn("doc camera connect  empty");
                        return false;
                    }

                    function.get(0).select("status").text();
                } catch (IOException ex) {
                    Logger.log(ex, "doc camera connect  parsing");
                    return false;
                }

                // The result is the status of the time-set request.
                return status.equals("0");
            }
        }

        return false;
    }

    /**
     * Returns "" both on an IOException and on a reply without a Function element, so callers
     * treat "" as "no answer". Otherwise it returns the raw status text.
     */
    private String queryConnectionStatus() {
        String status = "";
        try {
            Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=8001").get();
            Logger.log("Parsing camera connect document");
            Elements function = doc.select("Function");
            if (function.isEmpty()) {
                Logger.warn("doc camera connect  empty");
                return "";
            }

            status = function.get(0).select("status").text();
        } catch (IOException ex) {
            Logger.log(ex, "doc camera connect  parsing");
            return "";
        }

        return status;
    }

    @Override
    public List<String> getDirectories() {
        List<String> dir = Arrays.asList(
                "/YICARCAM/MOVIE",
                "/YICARCAM/EMR"
        );
        return dir;
    }

    @Override
    public boolean startRecording() {
        String status;
        // Up to five steps run in order: the connection query, cmd=3001 with par=2, cmd=3010 with
        // par=1, cmd=3001 with par=1, and cmd=8002. Each later step runs only while the status is
        // "0". A non-"0" status skips the rest and leads to false.
        status = queryConnectionStatus();
        if (status.isEmpty())
            return false;

        if (status.equals("0")) {
            try {
                Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3001&par=2").get();
                Logger.log("Parsing camera connect document");
                Elements function = doc.select("Function");
                if (function.isEmpty()) {
                    Logger.warn("doc camera mode set  empty");
                    return false;
                }

                status = function.get(0).select("status").text();
            } catch (IOException ex) {
                Logger.log(ex, "doc camera mode set  parsing");
                return false;
            }
        }

        if (status.equals("0")) {
            try {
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
        }

        if (status.equals("0")) {
            try {
                Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3001&par=1").get();
                Logger.log("Parsing camera connect document");
                Elements function = doc.select("Function");
                if (function.isEmpty()) {
                    Logger.warn("doc camera connect  empty");
                    return false;
                }

                status = function.get(0).select("status").text();
            } catch (IOException ex) {
                Logger.log(ex, "doc camera mode set  parsing");
                return false;
            }
        }

        // This last request's status is not stored, so the result is the status of the preceding
        // cmd=3001 par=1 request. Only a failure or an empty reply here changes the outcome, to
        // false.
        if (status.equals("0")) {
            try {
                Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=8002").get();
                Logger.log("Parsing camera connect document");
                Elements function = doc.select("Function");
                if (function.isEmpty()) {
                    Logger.warn("doc camera connect  empty");
                    return false;
                }
                function.get(0).select("status").text();
            } catch (IOException ex) {
                Logger.log(ex, "doc camera disconnect  parsing");
                return false;
            }
        }

        return status.equals("0");
    }

    @Override
    public int getSegmentDuration() {
        // Converts a fixed 3 minutes to seconds, which gives 180, without asking the camera.
        return (int) TimeUnit.SECONDS.convert(3, TimeUnit.MINUTES);
    }

    @Override
    public SdCardStatus getSdCardStatus() throws IOException {
        // The connection query runs first. If it gives no answer, IOException is thrown before the
        // card request is sent.
        if (queryConnectionStatus().isEmpty()) {
            throw new IOException();
        }

        Document doc = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3024").get();

        Elements function = doc.select("Function");
        String status = function.get(0).select("status").text();

        // Only status "0" with value 0, 1 or 2 maps to a card state. Any other reply throws
        // IOException.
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
        // This is the same as the video extension, so event clips are told apart by folder,
        // /YICARCAM/EMR, rather than by extension.
        return ".MP4";
    }

    @Override
    public String getPassword() {
        return "1234567890";
    }

    @Override
    public String toString() {
        return "YI Dashcam";
    }
}
