/*
 * Declares the camera-config storage operations: blocking insert, read-all, count, delete and
 * guest reassignment, plus per-user Flowable queries that the implementation re-runs when the
 * table changes.
 */
package com.app.comroads.comroads.domain.cameraconfig;

import io.reactivex.Flowable;

import java.util.List;

public abstract class CameraConfigDao {
    public abstract long insert(CameraConfig cameraConfig);

    public abstract Flowable<List<CameraConfig>> getConfigsForUser(int userId);

    public abstract List<CameraConfig> getAll();

    public abstract int count();

    public abstract Flowable<Integer> countForUser(int userId);

    public abstract void delete(String ssid, int userId);

    public abstract Flowable<CameraConfig> getConfig(String ssid, int userId);

    public abstract void reassignUserId(int userId);
}
