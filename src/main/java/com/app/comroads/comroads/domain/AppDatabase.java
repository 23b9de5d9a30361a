/*
 * Holds the single Room database for the app, stored in a file named "comroads", and hands out the
 * DAOs for events, camera configs, camera history, trips and feed content. The instance is built
 * once, when the class is first initialised, with AppController.getInstance() as its context, so
 * that controller must already exist before anything touches this class.
 */
package com.app.comroads.comroads.domain;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistoryDao;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigDao;
import com.app.comroads.comroads.domain.comments.FeedDao;
import com.app.comroads.comroads.domain.events.EventDataSource;
import com.app.comroads.comroads.domain.trips.TripDao;

/**
 * This is the DB singleton, use getInstance()
 */
public abstract class AppDatabase extends RoomDatabase {

    public abstract CameraConfigDao cameraConfigDao();

    public abstract TripDao tripDao();

    public abstract FeedDao contentDao();

    public abstract EventDataSource eventDao();

    public abstract CameraHistoryDao cameraHistoryDao();

    /**
     * Every call returns the same object, which was created during class initialisation.
     */
    public static AppDatabase getInstance() {
        return instance;
    }

    /**
     * Here we create the singleton instance
     */
    private static AppDatabase instance = Room.databaseBuilder(AppController.getInstance(), AppDatabase.class, "comroads")
            .addMigrations(
                    DatabaseMigrations.MIGRATION_6_7,
                    DatabaseMigrations.MIGRATION_7_8,
                    DatabaseMigrations.MIGRATION_8_9,
                    DatabaseMigrations.MIGRATION_9_10,
                    DatabaseMigrations.MIGRATION_10_11,
                    DatabaseMigrations.MIGRATION_11_12,
                    DatabaseMigrations.MIGRATION_12_13,
                    DatabaseMigrations.MIGRATION_13_14,
                    DatabaseMigrations.MIGRATION_13_15,
                    DatabaseMigrations.MIGRATION_14_15,
                    DatabaseMigrations.MIGRATION_15_16,
                    DatabaseMigrations.MIGRATION_16_17
            )
            .build();


}
