/*
 * Finds Wi-Fi networks that could belong to a camera being added. scanAndFilter combines live scan
 * results with the saved camera configs, drops networks already saved, removes duplicate SSIDs and
 * sorts by SSID. scanWifi then narrows that list by the camera type's vendor name and wraps it in
 * WifiResults. findSingleMatch takes only the first such list and reports a network only when
 * exactly one remains. A scan is requested when scanWifi is called and again after every emitted
 * list, so results keep refreshing while subscribed.
 */
package com.app.comroads.comroads.domain.camera;

import android.net.wifi.ScanResult;

import com.app.comroads.comroads.camera.CameraTypes;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.utils.CollectionUtils;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class WifiMatcher {

    private final WifiMonitor scanner;
    private final CameraConfigRepository store;

    public WifiMatcher(
            final WifiMonitor scanner,
            final CameraConfigRepository store,
            final DrivingOverrides driving) {
        this.scanner = scanner;
        this.store = store;
    }

    /**
     * Completes after one item. With one network left it carries that network; with zero or
     * several it carries null, so check hasNetwork first.
     */
    public Flowable<SingleNetworkMatch> findSingleMatch(CameraType type) {
        return scanWifi(type)
                .take(1)
                .map(WifiMatcher::toSingleMatch);
    }

    private static SingleNetworkMatch toSingleMatch(WifiMatcher.WifiResults results) {
        return results.getNetworks().size() == 1
                ? new SingleNetworkMatch(results.getNetworks().get(0))
                : new SingleNetworkMatch(null);
    }

    /**
     * startScan runs as soon as scanWifi is called, before any subscription exists.
     */
    public Flowable<WifiResults> scanWifi(CameraType cam) {
        scanner.startScan();
        return scanAndFilter()
                .compose(filterFor(cam))
                .doOnNext(this::logResults)
                .map(WifiResults::new);
    }

    /**
     * Requests the next scan after each emitted list; the list itself is not used here.
     */
    private void logResults(List<ScanResult> wifis) {
        scanner.startScan();
    }

    private FlowableTransformer<List<ScanResult>, List<ScanResult>>
    filterFor(CameraType cam) {
        return upstream -> filterByCamera(cam, upstream);
    }

    private Publisher filterByCamera(final CameraType cam, final Flowable<List<ScanResult>> scan) {
        return scan.map(wifis -> matchCamera(cam, wifis));
    }

    // narrows the scan to the camera's vendor networks when that match is unambiguous
    private List matchCamera(CameraType cam, List<ScanResult> wifis) {
        // A dummy camera type always gets the full list.
        if (cam instanceof CameraType.DummyCameraType) {
            return wifis;
        } else {
            List<ScanResult> matches = filterBySsid(wifis, cam);
            // Cases for a vendor name: no SSID contains it, so the whole list is kept; two or more
            // contain it, so only those are kept; exactly one contains it, so it is kept after the
            // vendor check.
            if (matches.size() == 0) {
                return wifis;
            } else if (matches.size() > 1) {
                return matches;
            } else {
                ScanResult single = matches.get(0);
                String name = single.SSID.toLowerCase();
                if (name.contains(CameraTypes.vendorName(cam).toLowerCase())) {
                    return matches;
                }
            }
        }
        return wifis;
    }

    private List<ScanResult> filterBySsid(final List<ScanResult> scans, final CameraType camera) {
        final List<ScanResult> matches = new ArrayList<>();
        String vendor = CameraTypes.vendorName(camera);
        // With no vendor name there are no matches, which matchCamera treats as keeping every
        // network.
        if (!vendor.isEmpty()) {
            for (int i = 0; i < scans.size(); i++) {
                ScanResult scan = scans.get(i);
                String ssid = scan.SSID;
                // Case-insensitive substring test: vendor "Abc" matches the SSID "my-ABC-cam".
                if (ssid.toLowerCase().contains(vendor.toLowerCase())) {
                    matches.add(scan);
                }
            }
        }
        return matches;
    }

    private Flowable<List<ScanResult>> scanAndFilter() {
        // combineLatest recomputes on every new scan list and every change to the saved cameras,
        // after both have emitted once. retry(1) resubscribes once after an error, and a second
        // error becomes an empty list that completes the stream. share() lets several subscribers
        // of this Flowable use one upstream subscription.
        return Flowable.combineLatest(
                scanner.observeScanResults(),
                store.observeAll(),
                WifiMatcher::excludeKnown)
                .subscribeOn(Schedulers.io())
                .map(list -> dedupeOrEmpty(list))
                .map(list -> sortBySsid(list))
                .retry(1)
                .onErrorReturnItem(Collections.emptyList())
                .share();
    }

    // keeps only the networks that are not saved as cameras yet
    private static ArrayList excludeKnown(final List<ScanResult> scans,
                                          final List<CameraConfig> configs) {
        // SSIDs are compared exactly and case-sensitively; the cost is scans times configs
        // comparisons.
        ArrayList<ScanResult> unknown = new ArrayList<>(scans.size());
        for (int i = 0; i < scans.size(); i++) {
            ScanResult scan = scans.get(i);
            boolean exists = false;
            for (int k = 0; k < configs.size(); k++) {
                CameraConfig config = configs.get(k);
                if (scan.SSID.equals(config.getSsid())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) unknown.add(scan);
        }
        return unknown;
    }

    /**
     * Keeps the first scan seen for each SSID, in list order, and drops later duplicates; for
     * example A, B, A becomes A, B.
     */
    private static List distinctBySsid(List<ScanResult> scans) {
        Set<String> foundSsids = new HashSet<>(scans.size());
        ArrayList<ScanResult> distinctScans = new ArrayList<>(scans.size());

        for (int i = 0; i < scans.size(); i++) {
            ScanResult scan = scans.get(i);
            if(!foundSsids.contains(scan.SSID)) {
                distinctScans.add(scan);
            }
            foundSsids.add(scan.SSID);
        }

        return distinctScans;
    }

    private static List dedupeOrEmpty(final List scans) {
        // A non-empty list is deduplicated, an empty list is returned as it is, and null becomes
        // an empty list, so sortBySsid never receives null.
        return CollectionUtils.isNotEmpty(scans) ? distinctBySsid(scans) : scans != null ? scans : Collections.emptyList();
    }

    /**
     * Sorts a copy, so the incoming list is not reordered. String.compareTo orders by character
     * code, so uppercase letters sort before lowercase ones.
     */
    private static List<ScanResult> sortBySsid(final List scans) {
        List list = new ArrayList(scans);
        Collections.sort(list, (first, second) -> {
            return compareSsid((ScanResult)first, (ScanResult)second);
        });

        return list;
    }

    private static int compareSsid(final ScanResult first, final ScanResult second) {
        return first.SSID.compareTo(second.SSID);
    }

    /**
     * equals compares the network lists, so two scans with equal lists produce equal results.
     */
    public static class WifiResults implements EventResult {
        private final List<ScanResult> networks;

        public WifiResults(List<ScanResult> networks) {
            this.networks = networks;
        }

        public List<ScanResult> getNetworks() {
            return networks;
        }

        @Override
        public String toString() {
            return "WifiResults{" +
                    "availableWifis size=" + networks.size() +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WifiResults results = (WifiResults) o;
            return Objects.equals(networks, results.networks);
        }

        @Override
        public int hashCode() {
            return Objects.hash(networks);
        }
    }

    /**
     * A null network means zero or several candidates; toString prints "false" in that case.
     */
    public static class SingleNetworkMatch implements EventResult {
        private final ScanResult network;

        public SingleNetworkMatch(ScanResult network) {
            this.network = network;
        }

        public boolean hasNetwork() {
            return network != null;
        }

        public ScanResult getNetwork() {
            return network;
        }

        @Override
        public String toString() {
            return "HasExactlyOneMatchingNetwork{ " +
                    (network == null ? "false" : network.SSID) +
                    " }";
        }
    }
}
