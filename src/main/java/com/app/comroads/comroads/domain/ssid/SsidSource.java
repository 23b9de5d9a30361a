/*
 * Singleton holding the current SSID in a BehaviorProcessor that starts as an empty string.
 * observeSsid hides the processor, so callers cannot push values into it. It filters out empty
 * strings, so the initial default never reaches subscribers, and it keeps only the latest SSID
 * when a subscriber is slower than the emitter.
 */
package com.app.comroads.comroads.domain.ssid;

import com.app.comroads.comroads.domain.network.ServiceLocator;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;

public class SsidSource {

    private volatile static SsidSource instance;

    public static SsidSource getInstance() {
        if (instance == null) {
            synchronized (SsidSource.class) {
                if (instance == null) {
                    instance = new SsidSource(ServiceLocator.getInfoService());
                }
            }
        }
        return instance;
    }

    private final BehaviorProcessor<String> ssid = BehaviorProcessor.createDefault("");

    private final SsidProvider provider;

    private SsidSource(SsidProvider provider) {
        this.provider = provider;
    }

    public Flowable<String> observeSsid() {
        return ssid.hide().filter(SsidSource::isNonEmpty).onBackpressureLatest();
    }

    private static boolean isNonEmpty(String ssid) {
        return !ssid.isEmpty();
    }
}
