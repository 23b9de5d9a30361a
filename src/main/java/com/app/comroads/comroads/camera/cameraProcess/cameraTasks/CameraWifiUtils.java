/*
 * Static helpers for joining a dashcam's Wi-Fi and reading its file list over HTTP; they keep no
 * state of their own. The connection helpers build a quoted WifiConfiguration, poll until an IP
 * address appears, request or find a Wi-Fi Network, and bind the process to it with retries. The
 * file helpers fetch each directory page of a CameraType and turn its HTML table rows into
 * CameraFile objects. getTimeOffset and getLatestFileDate build on that list to compare the camera
 * clock with the phone's clock or to find the newest recording. Several methods sleep between
 * attempts, so they block the calling thread for seconds.
 */
package com.app.comroads.comroads.camera.cameraProcess.cameraTasks;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.app.comroads.comroads.camera.CameraFile;
import com.app.comroads.comroads.camera.cameraProcess.cameraTasks.connection.CameraFutureDateException;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.AppPreferences;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okio.BufferedSource;
import okio.Okio;
import logging.core.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CameraWifiUtils {
    /**
     * WifiConfiguration expects an ASCII SSID and passphrase wrapped in double quotes, so both
     * values go through quote.
     */
    public static WifiConfiguration createWifiConfiguration(String ssid, String password) {
        WifiConfiguration camWifiConfig = new WifiConfiguration();

        camWifiConfig.SSID = quote(ssid);

        camWifiConfig.preSharedKey = quote(password);

        return camWifiConfig;
    }

    /**
     * After wifimanager reports a connection is established, it takes some time to actually negotiate an ip address
     * So we have to wait until we actually have a ip address
     *
     * @param wifimanager           WifiManager
     * @param networknegotiationsec Not used; the wait is limited to 30 attempts
     * @return connection success
     */
    public static boolean waitForWifi(WifiManager wifimanager, int networknegotiationsec) {
        // Polls at most 30 times, 300 ms apart, for roughly 9 seconds in all. The first pass only
        // marks negotiation as started, so an address seen on the first poll is accepted no
        // earlier than the second poll. Success adds a further 500 ms pause before returning.
        int ipaddress = -1;
        boolean startedNegotiation = false;

        for (int z = 0;
             z < 30; z++) {
            ipaddress = wifimanager.getConnectionInfo().getIpAddress();

            SupplicantState state = wifimanager.getConnectionInfo().getSupplicantState();

            Logger.log("WifiNegotiation current ipaddress: 0x%X | state = %s", ipaddress, state.toString());

            if (ipaddress > 0 && startedNegotiation) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            }
            if (!startedNegotiation) {
                Logger.log("Started WifiNegotiation");
                startedNegotiation = true;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An address of 0 means no IP has been assigned yet. After 30 polls without a positive
        // value the result is false.
        boolean networkSuccess = ipaddress > 0;

        Logger.log("Wifi negotiation %s successful", networkSuccess ? "was" : "was NOT");

        return networkSuccess;
    }

    /**
     * Requests any Wi-Fi transport network; the SSID is not part of the request. From API 26 the
     * 10 second timeout lets the system call onUnavailable when nothing matches. If the request
     * itself throws, the method scans existing networks synchronously instead: it calls
     * onAvailable with the match, or onLost with null when none is found.
     */
    public static void requestNetwork(String ssid, ConnectivityManager connectivityManager,
                                      ConnectivityManager.NetworkCallback callback) {
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectivityManager.requestNetwork(request, callback,
                        (int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS));
            } else {
                connectivityManager.requestNetwork(request, callback);
            }
        } catch (Exception e) {
            Network network = findCameraNetwork(ssid, connectivityManager);

            if (network != null) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
    }

    /**
     * Returns the first Wi-Fi network whose extra info equals the ssid. Without an exact match it
     * returns the last Wi-Fi network seen, and null only when no Wi-Fi network exists. Example:
     * for networks A ("x") and B ("y") with ssid "z", the result is B.
     */
    public static Network findCameraNetwork(String ssid, ConnectivityManager connectivityManager) {
        Network camnetwork = null;
        Network[] networks = connectivityManager.getAllNetworks();
        for (int a = 0; a < networks.length; a++) {
            NetworkInfo netInfo = connectivityManager.getNetworkInfo(networks[a]);
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (netInfo.getExtraInfo() != null && netInfo.getExtraInfo().equals(ssid)) {
                    camnetwork = networks[a];
                    break;
                }
                camnetwork = networks[a];
            }
        }
        return camnetwork;
    }

    /**
     * Matches case-insensitively after stripping every double quote from the stored SSID, so the
     * stored "\"Cam_1\"" matches "cam_1". Returns the first match's networkId, or -1 when nothing
     * matches or the configured list is null or empty.
     */
    public static int findNetworkId(WifiManager wifiManager, String networkSSID) {
        int networkId = -1;
        List<WifiConfiguration> listNetworks = wifiManager.getConfiguredNetworks();
        if (listNetworks != null && listNetworks.size() != 0) {
            int i = 0;
            while (true) {
                if (i >= listNetworks.size()) {
                    break;
                }
                WifiConfiguration network = listNetworks.get(i);
                if (network != null && network.SSID != null
                        && network.SSID.replaceAll("\"", "").toLowerCase().equals(networkSSID.toLowerCase())) {
                    networkId = network.networkId;
                    break;
                }
                i++;
            }
        }
        return networkId;
    }

    /**
     * Tries up to 30 times, 500 ms apart, for about 15 seconds. Below API 23 it uses the static
     * setProcessDefaultNetwork. The returned value is that of the last attempt.
     */
    public static boolean bindProcessToNetwork(ConnectivityManager connectivityManager, Network network) {
        boolean result = false;

        Logger.log("Attempting bind to network %s", network == null ? "null" : network.toString());

        int z = 0;
        for (; z < 30; z++) {
            Logger.log("Bind to network attempt #%d", z + 1);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                result = ConnectivityManager.setProcessDefaultNetwork(network);
            } else {
                result = connectivityManager.bindProcessToNetwork(network);
            }
            if (result) {
                break;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Fetches and parses each of the type's directories in order, appending all files to one list.
     * A directory whose fetch keeps failing aborts the whole listing and discards files already
     * collected.
     */
    public static List<CameraFile> listFiles(CameraType type) throws IOException {
        List<CameraFile> videoFiles = new ArrayList<>();

        for (int i = 0; i < type.getDirectories().size(); i++) {
            String directory = type.getDirectories().get(i);

            String html = null;

            int retries = 0;
            while (html == null) {
                try {
                    html = fetchPage(directory);
                    videoFiles.addAll(parseFileList(html, directory, type));
                } catch (IOException e) {
                    // One first try plus three retries, 5 seconds apart, gives at most 4 fetches
                    // per directory before the IOException is rethrown.
                    if (++retries > 3) {
                        throw e;
                    }
                    try {
                        Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
                    } catch (InterruptedException ie) {
                        Logger.log(ie);
                        // Restores the interrupt flag before giving up, so callers further up can
                        // still see the interrupt.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
            }
        }
        return videoFiles;
    }

    public static CameraType.SdCardStatus getCameraStatus(CameraType cameraType) throws IOException {
        return cameraType.getSdCardStatus();
    }

    /**
     * Returns phone time minus the newest file creation time in milliseconds, or 0 when the camera
     * has no files. Example: the newest file was created at 12:00:00 and the phone reads 12:00:10,
     * so the difference is 10000 ms. That exceeds 4000, so the camera clock is synced and 0 is
     * returned.
     */
    public static long getTimeOffset(CameraType type) throws IOException {
        List<CameraFile> list = CameraWifiUtils.listFiles(type);
        long timeDifference = 0;
        if (list.size() > 0) {
            Date noWTime = new Date();
            Date lastestFileDate = null;
            for (int i = 0; i < list.size(); i++) {
                CameraFile file = list.get(i);
                if (lastestFileDate == null || lastestFileDate.before(file.getCreatedDate())) {
                    lastestFileDate = file.getCreatedDate();
                }
            }
            timeDifference = noWTime.getTime() - lastestFileDate.getTime();
            // A camera clock more than 3 minutes ahead (a difference below -180000 ms) raises
            // CameraFutureDateException instead of a sync.
            if (timeDifference < -TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES)) {
                throw new CameraFutureDateException();
            }
            if (Math.abs(timeDifference) > TimeUnit.MILLISECONDS.convert(4, TimeUnit.SECONDS)) {
                type.syncTime();
                timeDifference = 0;
            }
        }
        return timeDifference;
    }

    /**
     * Picks the file with the newest creation date but returns that file's modified date, which
     * parseFileList takes from the file name. Ties keep the earlier file, because before is
     * strict. Returns null when there are no files.
     */
    public static Date getLatestFileDate(CameraType type) throws IOException {
        List<CameraFile> list = CameraWifiUtils.listFiles(type);
        Date lastestFileDate = null;
        if (list.size() > 0) {
            Date cameraDate = null;
            for (int i = 0; i < list.size(); i++) {
                CameraFile file = list.get(i);
                if (cameraDate == null || cameraDate.before(file.getCreatedDate())) {
                    cameraDate = file.getCreatedDate();
                    lastestFileDate = file.getModifiedDate();
                }
            }
        }
        return lastestFileDate;
    }

    private static String quote(String str) {
        return "\"" + str + "\"";
    }

    private static String fetchPage(String directory) throws IOException {
        // The directory path is appended to the base address as given by CameraType.url.
        URL url = new URL(CameraType.url("http://192.168.1.254") + directory);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        try {
            return readResponse(urlConnection);
        } finally {
            // Runs even when reading fails, so each attempt in listFiles gets a fresh connection.
            urlConnection.disconnect();
        }
    }

    private static String readResponse(HttpURLConnection urlConnection) throws IOException {
        // Sends the request and reads the status before the body. The status value is not checked,
        // but getInputStream throws IOException for error statuses, which lets listFiles retry.
        urlConnection.getResponseCode();

        // Reads the whole body as UTF-8. The try-with-resources block closes the stream whether or
        // not reading succeeds.
        try (BufferedSource source = Okio.buffer(Okio.source(urlConnection.getInputStream()))) {
            return source.readUtf8();
        }
    }

    /**
     * Treats each table row as one file. The first cell must be a td without colspan, which skips
     * header and spanning rows. Cells are classified in this order: text with the video extension
     * gives the path and modified date, text with a colon gives the created date, and text with "
     * MB" or " KB" gives the size. Example: "512 KB" becomes 0.512 MB. A row is kept only when all
     * four values are present and the size is positive.
     */
    private static List<CameraFile> parseFileList(String html,
                                                  String directory,
                                                  CameraType type) {
        Document document = Jsoup.parse(html);

        Logger.log("Parsing document");

        Elements rows = document.getElementsByTag("tr");
        List<CameraFile> videoFiles = new ArrayList<>();

        int appUserId = AppPreferences.getInstance().getUserId();

        // Each row starts without these values, so a row that lacks one is skipped.
        String cameraVideoFile = null;
        double cameraVideoFileSizeMB = 0;
        Date cameraCreatedDate = null;
        Date cameraModifiedDate = null;

        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            Element firstElement = row.child(0);
            if (!firstElement.tagName().equals("td") ) {
                continue;
            }
            if (firstElement.hasAttr("colspan")) {
                continue;
            }

            Elements columns = row.children();
            cameraVideoFile = null;
            cameraVideoFileSizeMB = 0;
            cameraCreatedDate = null;
            cameraModifiedDate = null;
            for (int col = 0; col < columns.size(); col++) {
                String val;

                val = columns.get(col).text();

                // The extension test comes first, so a file-name cell that also contains a colon
                // is not read as a date.
                if (val.contains(type.getVideoExtension())) {
                    cameraVideoFile = directory + File.separator + val;
                    cameraModifiedDate = type.parseTimestamp(val);
                } else if (val.contains(":")) {
                    cameraCreatedDate = parseDate(val);
                } else if (val.contains(" MB") || val.contains(" KB")) {
                    cameraVideoFileSizeMB = Double.parseDouble(val.split(" ")[0]);
                    if (val.contains("KB")) {
                        cameraVideoFileSizeMB /= 1000.0f;
                    }
                }
            }

            if (cameraVideoFile != null && !cameraVideoFile.isEmpty() && cameraCreatedDate != null
                    && cameraModifiedDate != null && cameraVideoFileSizeMB > 0.0) {

                long timediff = Math.abs(cameraCreatedDate.getTime() - cameraModifiedDate.getTime());

                // Division of longs truncates to whole seconds before rounding. Example: 59999 ms
                // becomes 59.
                int duration = Math.round(timediff / 1000L);

                String cameraName = type.getName();

                videoFiles.add(new CameraFile(appUserId, cameraName, cameraVideoFile, cameraCreatedDate,
                        cameraModifiedDate, cameraVideoFileSizeMB, duration));
            }
        }

        return videoFiles;
    }

    /**
     * A new SimpleDateFormat is built per call because instances are not safe to share between
     * threads. Text that does not fit yyyy/MM/dd HH:mm:ss is logged and yields null, which later
     * drops the row.
     */
    private static Date parseDate(String dateStr) {
        SimpleDateFormat ds = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);

        try {
            return ds.parse(dateStr);
        } catch (Exception e) {
            Logger.log(e);
        }

        return null;
    }
}
