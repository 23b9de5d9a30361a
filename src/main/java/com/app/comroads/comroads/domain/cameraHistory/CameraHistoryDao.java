/*
 * Declares the storage operations for camera-history records: insert, user-id reassignment and
 * lookup by user.
 */
package com.app.comroads.comroads.domain.cameraHistory;

import java.util.List;

public interface CameraHistoryDao {
    void insert(CameraHistory history);

    void updateUserId(int userId);

    List<CameraHistory> findByUserId(int userId);
}
