package com.app.comroads.comroads.utils.rx;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;

/**
 * A thread-safe map, in insertion order, whose {@link #changes()} emits a snapshot of its content
 * now and after every change. keySet, values and entrySet are snapshots too, so a loop over them
 * may remove entries.
 */
public class ReactiveMap<K, V> implements Map<K, V> {

    private final Map<K, V> map = new LinkedHashMap<>();
    private final BehaviorProcessor<Map<K, V>> changes =
            BehaviorProcessor.createDefault(Collections.<K, V>emptyMap());

    /** The current content, then the content after each change. */
    public Flowable<Map<K, V>> changes() {
        return changes.hide();
    }

    // Called with the lock held, so snapshots are emitted in the order of the changes.
    private void publish() {
        changes.onNext(Collections.unmodifiableMap(new LinkedHashMap<>(map)));
    }

    @Override
    public synchronized int size() {
        return map.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public synchronized boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public synchronized V get(Object key) {
        return map.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        V previous = map.put(key, value);
        publish();
        return previous;
    }

    @Override
    public synchronized V remove(Object key) {
        if (!map.containsKey(key)) {
            return null;
        }
        V previous = map.remove(key);
        publish();
        return previous;
    }

    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> entries) {
        map.putAll(entries);
        publish();
    }

    @Override
    public synchronized void clear() {
        if (!map.isEmpty()) {
            map.clear();
            publish();
        }
    }

    @Override
    public synchronized Set<K> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(map.keySet()));
    }

    @Override
    public synchronized Collection<V> values() {
        return Collections.unmodifiableList(new java.util.ArrayList<>(map.values()));
    }

    @Override
    public synchronized Set<Entry<K, V>> entrySet() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(map)).entrySet();
    }

    @Override
    public synchronized String toString() {
        return map.toString();
    }
}
