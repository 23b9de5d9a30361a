package com.app.comroads.comroads.utils.messages;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;
import timber.log.Timber;

/**
 * Process-wide event bus. Anything posted reaches the current subscribers of its class; nothing is
 * replayed to later subscribers. The several post and listen names are the same bus.
 */
public final class RxBus {

    private static volatile RxBus instance;

    private final FlowableProcessor<Object> bus = PublishProcessor.create().toSerialized();

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    private RxBus() {
    }

    public void post(Object event) {
        Timber.d("RxBus post %s", event);
        bus.onNext(event);
    }

    public void send(Object event) {
        post(event);
    }

    /**
     * Events of the given class (and its subclasses) posted from now on. Slow subscribers keep
     * the latest event only.
     */
    public <T> Flowable<T> observe(Class<T> eventType) {
        return bus.ofType(eventType).onBackpressureLatest();
    }

    public <T> Flowable<T> toObservable(Class<T> eventType) {
        return observe(eventType);
    }

    public <T> Flowable<T> on(Class<T> eventType) {
        return observe(eventType);
    }

    public <T> Flowable<T> listen(Class<T> eventType) {
        return observe(eventType);
    }

    public <T> Flowable<T> ofType(Class<T> eventType) {
        return observe(eventType);
    }
}
