/*
 * Immutable snapshot of the network selection screen: an optional single matched network, the
 * scanned networks, and whether the single-match lookup has reported. Each with-method returns a
 * new instance and leaves the old one unchanged.
 */
package com.app.comroads.comroads.ui.screens.addCamera.selectNetwork;

import android.net.wifi.ScanResult;

import java.util.Collections;
import java.util.List;

public class SelectNetworkViewState {

    private final ScanResult singleResult;
    private final List<ScanResult> networks;

    private final boolean singleResultMode;

    private SelectNetworkViewState(ScanResult singleResult, List<ScanResult> networks, boolean singleResultMode) {
        this.singleResult = singleResult;
        this.networks = networks;
        this.singleResultMode = singleResultMode;
    }

    public static SelectNetworkViewState empty() {
        return new SelectNetworkViewState(null, Collections.emptyList(), false);
    }

    /**
     * Turns the mode on even when scanResult is null, and keeps the current network list.
     */
    public SelectNetworkViewState withSingleResult(ScanResult scanResult) {
        return new SelectNetworkViewState(scanResult, networks, true);
    }

    public SelectNetworkViewState withNetworks(List<ScanResult> networks) {
        // Drops any single result but keeps the mode, so a scan arriving after a match yields a
        // list state.
        return new SelectNetworkViewState(null, networks, singleResultMode);
    }

    public boolean hasSingleResult() {
        return singleResult != null;
    }

    public ScanResult getSingleResult() {
        return singleResult;
    }

    public List<ScanResult> getNetworks() {
        return networks;
    }

    public boolean isSingleResultMode() {
        return singleResultMode;
    }

    @Override
    public String toString() {
        // Prints "false" instead of an SSID when there is no single result.
        return "SelectNetworksViewState{" +
                "singleResult=" + (singleResult == null ? "false" : singleResult.SSID) +
                ", availableWifisSize=" + networks.size() +
                '}';
    }
}
