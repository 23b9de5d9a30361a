/*
 * Singleton that turns each batch of telematics samples into a numbered report and hands it to
 * TelematicsUploader. Before that, batches of three or more samples are checked for repeated
 * non-zero speeds, and any hits are flagged to Analytics. It also stores the last known location,
 * which other callers read through the getter.
 */
package com.app.comroads.comroads.domain.telematics;

import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.telematics.BoundingBox;
import com.app.comroads.comroads.telematics.TelematicsSample;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.AppShutdown;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelematicsReporter {
    private volatile static TelematicsReporter instance;

    public static TelematicsReporter getInstance() {
        if (instance == null) {
            synchronized (TelematicsUploader.class) {
                if (instance == null) {
                    instance = new TelematicsReporter(TelematicsUploader.getInstance());
                }
            }
        }
        return instance;
    }

    private TelematicsUploader uploader;
    private int sequence = 0;
    private LatLng lastLocation = new LatLng(0, 0);
    private Map<Float, Integer> speedCounts = new HashMap<>(10);

    private TelematicsReporter(TelematicsUploader uploader) {
        this.uploader = uploader;
    }

    /**
     * An empty batch returns before anything else, so it uses no sequence number and triggers no
     * re-login.
     */
    public void submitSamples(List<TelematicsSample> samples, BoundingBox geoBox, boolean authorized) {
        if (samples.size() == 0) return;

        // The map is kept across calls, so it must be cleared before this batch is counted.
        speedCounts.clear();
        if (samples.size() >= 3) {
            // count how often each speed value occurs in the batch
            for (int i = 0; i < samples.size(); i++) {
                float currentSpeed = samples.get(i).getSpeed();

                if (!speedCounts.containsKey(currentSpeed))
                    speedCounts.put(currentSpeed, 1);
                else {
                    int occurrences = speedCounts.get(currentSpeed) + 1;
                    speedCounts.put(currentSpeed, occurrences);
                }
            }

            // Examples: speeds 5,5,5 give one positive key and the all-equal event; 0,0,0 give
            // nothing; 5,5,5,7 give the three-equal event for key 5. The event is sent once per
            // qualifying key, so 5,5,5,7,7,7 sends it twice.
            if (speedCounts.size() == 1) {
                float speed = speedCounts.keySet().iterator().next();
                if (speed > 0) Analytics.getInstance().trackTelematicsAllSpeedsEqual();
            } else {
                for (float key : speedCounts.keySet()) {
                    int count = speedCounts.get(key);
                    if (key > 0 && count >= 3) Analytics.getInstance().trackTelematicsThreeSpeedsEqual();
                }

            }
        }

        int userId = AppPreferences.getInstance().getUserId();
        // A user id of 0 without authorization forces a new login and drops the batch; an
        // authorized caller still uploads with id 0.
        if (userId == 0 && !authorized) {
            AppShutdown.forceReLogin();
            return;
        }

        // Post-increment, so the first report gets index 0. The samples are copied into a new
        // list, so later changes to the caller's list do not change the list in the body.
        ReportService.ReportBody body = new ReportService.ReportBody(
                sequence++,
                geoBox,
                new ArrayList<>(samples),
                userId
        );
        uploader.enqueue(body);
    }

    public LatLng getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(LatLng lastLocation) {
        this.lastLocation = lastLocation;
    }
}
