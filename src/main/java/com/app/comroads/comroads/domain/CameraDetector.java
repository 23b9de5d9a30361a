/*
 * Tracks whether one of the user's saved cameras is within Wi-Fi range. matchNearbyCameras pairs
 * the latest saved configs with the latest scan results and emits the strongest match; each match
 * also stamps a shared detection time. isCameraNearby turns that time into true or false by
 * checking whether it is under 90 seconds old.
 */
package com.app.comroads.comroads.domain;

import android.net.wifi.ScanResult;

import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.wifi.WifiMonitor;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Central place for detecting if a Camera is nearby
 */
public class CameraDetector {

    private static final long windowMillis = TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS);
    /**
     * Starts at the epoch, so before the first detection the elapsed time is huge and
     * isCameraNearby reports false. The processor replays its latest value to each new subscriber.
     */
    private static final io.reactivex.processors.BehaviorProcessor<Date> lastDetectionTime = io.reactivex.processors.BehaviorProcessor.createDefault(new Date(0));
    private static final io.reactivex.processors.BehaviorProcessor<CameraConfig> lastCamera = io.reactivex.processors.BehaviorProcessor.createDefault(CameraConfig.createDummy());

    /**
     * Determines if one of the cameras the user set up is nearby
     */
    public static io.reactivex.Flowable<CameraConfig> matchNearbyCameras(
            CameraConfigRepository cameraConfigRepository,
            WifiMonitor wifiMonitor) {

        // combineLatest emits nothing until both sources have produced a value, and after that it
        // emits again on every new config list or scan result.
        return io.reactivex.Flowable.combineLatest(
                cameraConfigRepository.observeAll(),
                wifiMonitor.observeScanResults(),
                CameraDetector::pickStrongestCamera
        );

    }

    /**
     * Compares SSIDs ignoring case and keeps the config whose matching network has the highest
     * level. For example, configs seen at -70 and -55 give the -55 one. Because the test is
     * strictly greater, the earlier match wins on equal levels.
     */
    private static CameraConfig pickStrongestCamera(List<CameraConfig> cameraConfigs, List<ScanResult> scanResults) {
        CameraConfig bestCandidate = null;
        int bestSignalStrength = Integer.MIN_VALUE;
        for (int i=0; i< cameraConfigs.size(); i++) {
            CameraConfig cameraConfig = cameraConfigs.get(i);
            String cameraSSID = cameraConfig.getSsid();

            for (int k=0; k< scanResults.size(); k++) {
                ScanResult scanResult = scanResults.get(k);

                if (scanResult.SSID.toLowerCase().equals(cameraSSID.toLowerCase())) {
                    if (scanResult.level > bestSignalStrength) {
                        bestCandidate = cameraConfig;
                        bestSignalStrength = scanResult.level;
                    }
                }
            }
        }

        // Update signals, and return best candidate while at it
        if (bestSignalStrength > Integer.MIN_VALUE) {
            lastCamera.onNext(bestCandidate);
            lastDetectionTime.onNext(new Date());
            return bestCandidate;

        } else {
            // Re-emits the unchanged time, so isCameraNearby subscribers recompute against the
            // current clock and turn false once the window has passed.
            refreshLastDetection();
            // Return an empty config
            return CameraConfig.createDummy();
        }
    }

    /**
     * Emits the last time a camera was detected
     */
    private static io.reactivex.Flowable<Date> getLastDetectionTime() {
        // hide() stops callers from pushing values into the processor, and onBackpressureLatest
        // keeps only the newest time for a slow subscriber.
        return lastDetectionTime.hide().onBackpressureLatest();
    }

    /**
     * Tells if we've recently been nearby a camera, i.e. within "windowMillis" of our last camera detection time
     */
    public static io.reactivex.Flowable<Boolean> isCameraNearby() {
        return getLastDetectionTime().map(CameraDetector::isWithinWindow);
    }

    private static Boolean isWithinWindow(Date lastCameraTime) {
        long msSinceLastDetection = (new Date().getTime() - lastCameraTime.getTime());
        timber.log.Timber.d("++ Last time we detected a camera was %d millis ago", msSinceLastDetection);
        // For example, a detection 60000 ms ago gives true, and one 100000 ms ago gives false.
        return msSinceLastDetection < windowMillis;
    }

    public static void refreshLastDetection() {
        Date oldDate = lastDetectionTime.getValue();
        if (oldDate != null) {
            lastDetectionTime.onNext(oldDate);
        }
    }

    public static void resetLastDetection() {
        lastDetectionTime.onNext(new Date(0));
    }
}
