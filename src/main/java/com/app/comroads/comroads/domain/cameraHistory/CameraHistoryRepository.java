/*
 * Static entry points for saving camera-history records and reassigning their user id.
 * saveInBackground queues the insert on the disk executor and returns at once, while updateUserId
 * runs the update on the caller's thread.
 */
package com.app.comroads.comroads.domain.cameraHistory;

import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.utils.AppExecutors;

public class CameraHistoryRepository {

    public static void saveInBackground(String ssid, int userId) {
        AppExecutors.getInstance().getDiskExecutor().execute(()->{
            save(ssid, userId);
        });
    }

    private static void save(String ssid, int userId) {
        AppDatabase.getInstance().cameraHistoryDao().insert(new CameraHistory(ssid, userId));
    }

    public static void updateUserId(int userId) {
        AppDatabase.getInstance().cameraHistoryDao().updateUserId(userId);
    }
}
