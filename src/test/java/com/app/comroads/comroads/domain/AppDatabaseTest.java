/*
 * Checks the app's Room database in two ways. First, the shared instance opens at version 17, and
 * its camera configs and camera history are kept per user. Second, an old SQLite file written at
 * schema 13 or 6 upgrades to 17 when Room opens it with every Migration declared in
 * DatabaseMigrations. The upgrade helper resets AppPreferences and stores user 7 before opening,
 * and the migrated rows that had no user column are looked up under 7. Queries go through offMain
 * because Room rejects database work on the main thread.
 */
package com.app.comroads.comroads.domain;

import static com.app.comroads.comroads.testing.Statics.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.dashcam.ViofoA129CameraType;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistory;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.testing.Statics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/** The app's database: schema 17, camera configs and history per user, and the upgrades from schemas 13 and 6. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void opensAtSchema17AndKeepsCamerasAndHistoryPerUser() {
        // This is the shared singleton, so its rows stay visible to other tests using it in the
        // same run.
        AppDatabase db = AppDatabase.getInstance();
        List<CameraConfig> configs = offMain(() -> {
            db.cameraConfigDao().insert(new CameraConfig(9101, "CAM_A", "pw-a", new ViofoA129CameraType()));
            // The same ssid is stored for another user with a null type, so the lookup for 9101
            // below must not return it.
            db.cameraConfigDao().insert(new CameraConfig(9102, "CAM_A", "pw-b", null));
            db.cameraHistoryDao().insert(new CameraHistory("CAM_A", 9101));
            // blockingFirst takes the first emission of the DAO stream.
            return db.cameraConfigDao().getConfigsForUser(9101).blockingFirst();
        });

        // The version is read from the open SQLite file, which confirms the schema number Room
        // opened.
        assertEquals(17, (int) offMain(() -> db.getOpenHelper().getReadableDatabase().getVersion()));
        assertEquals(1, configs.size());
        assertEquals("pw-a", configs.get(0).getPassword());
        // The camera type is stored as the id that typeId gives, and it comes back as the same
        // type.
        assertEquals(3, CameraType.typeId(configs.get(0).getCameraType()));
        List<CameraHistory> history = offMain(() -> db.cameraHistoryDao().findByUserId(9101));
        assertEquals(1, history.size());
        assertEquals("CAM_A", history.get(0).getSsid());
    }

    @Test
    public void schema13MigratesTo17KeepingItsRows() throws Exception {
        // These are the schema-13 tables: cameraConfig is keyed by ssid alone and carries no user
        // column.
        AppDatabase db = upgrade("comroads-13", 13, old -> {
            old.execSQL("CREATE TABLE cameraConfig (ssid TEXT NOT NULL, password TEXT, cameraType INTEGER, PRIMARY KEY(ssid))");
            old.execSQL("CREATE TABLE CameraHistory (ssid TEXT, date TEXT)");
            old.execSQL("CREATE TABLE TripData (tripId INTEGER PRIMARY KEY NOT NULL, userId INTEGER NOT NULL, timeStart TEXT, timeEnd TEXT, southEastLatitude REAL NOT NULL, southEastLongitude REAL NOT NULL, northWestLatitude REAL NOT NULL, northWestLongitude REAL NOT NULL, distance REAL NOT NULL)");
            old.execSQL("CREATE TABLE CameraFile(cameraSsid TEXT NOT NULL REFERENCES cameraConfig(ssid) ON DELETE CASCADE, fileName TEXT NOT NULL, fileDate INTEGER, fileStart INTEGER, sizeMB REAL NOT NULL, durationSeconds INTEGER NOT NULL, trimFileName TEXT, PRIMARY KEY (cameraSsid, fileName))");
            old.execSQL("CREATE TABLE Event(startDate INTEGER PRIMARY KEY, userId INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, duration INTEGER NOT NULL, source TEXT, connectedSSID TEXT, communitySharing INTEGER DEFAULT 0 NOT NULL, address TEXT, trimFileName TEXT, cloudComplete INTEGER DEFAULT 0 NOT NULL, failureType TEXT)");
            old.execSQL("CREATE TABLE ClipDescriptor(clipDesciptorId INTEGER PRIMARY KEY NOT NULL, eventStartDate INTEGER REFERENCES Event(startDate) ON DELETE CASCADE, fileName TEXT, downloadedFileName TEXT, trimmedFile TEXT, startPosition INTEGER NOT NULL, endPosition INTEGER NOT NULL, fileSize REAL NOT NULL)");
            old.execSQL("INSERT INTO cameraConfig VALUES (?, ?, ?)", new Object[] {"CAM_OLD", "secret", 3});
            old.execSQL("INSERT INTO CameraHistory VALUES (?, ?)", new Object[] {"CAM_OLD", "2019-05-01 10:00:00"});
            // a second camera seen at the same second: the new table keys history by date
            old.execSQL("INSERT INTO CameraHistory VALUES (?, ?)", new Object[] {"CAM_OLD2", "2019-05-01 10:00:00"});
            old.execSQL("INSERT INTO TripData VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {55, 7, "2019-05-01T10:00:00.000Z", "2019-05-01T10:30:00.000Z", 1.0, 2.0, 3.0, 4.0, 12.5});
            old.execSQL("INSERT INTO Event VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {1556704800000L, 7, 32.1, 34.8, 30, "BUTTON", "CAM_OLD", 1, "Main St", "", 0, null});
            old.execSQL("INSERT INTO ClipDescriptor VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {1, 1556704800000L, "clip1.mp4", "local1.mp4", "trim1.mp4", 0, 60, 30.5});
        });

        // The old row had no user, yet it is found under 7, the id that upgrade stored in
        // AppPreferences.
        CameraConfig config = offMain(() -> db.cameraConfigDao().getConfig("CAM_OLD", 7).blockingFirst());
        assertEquals("secret", config.getPassword());
        // Of the two history rows sharing one date, CAM_OLD is the one read first.
        assertEquals("CAM_OLD", offMain(() -> db.cameraHistoryDao().findByUserId(7)).get(0).getSsid());
        Event event = offMain(() -> db.eventDao().getEvent(new Date(1556704800000L), 7));
        // The event's connectedSSID column is read back as the camera id.
        assertEquals("CAM_OLD", event.getCameraId());
        assertEquals("Main St", event.getTrimFileName());
        // Raw SQL reads columns that no entity getter is used for here, and both cursors close at
        // the end of the try block.
        try (Cursor trips = offMain(() -> db.query("SELECT tripId, userId, distance FROM TripData", null));
             Cursor clips = offMain(() -> db.query("SELECT userId, fileName, trimmedFile FROM ClipDescriptor", null))) {
            assertTrue(trips.moveToFirst() && clips.moveToFirst());
            assertEquals(55, trips.getInt(0));
            assertEquals(12.5, trips.getDouble(2), 0.0);
            // ClipDescriptor gains a userId column, which is filled with 7 for the old row.
            assertEquals(7, clips.getInt(0));
            assertEquals("trim1.mp4", clips.getString(2));
        }
        // This database is a separate instance from the singleton, so the test closes it itself.
        db.close();
    }

    /** Schema 6 takes the earlier steps (7 to 13): only cameras and their history outlive them. */
    @Test
    public void schema6MigratesTo17KeepingCamerasAndHistory() throws Exception {
        // Schema 6 has only these four tables, and the cameraConfig table lacks the cameraType
        // column.
        AppDatabase db = upgrade("comroads-6", 6, old -> {
            old.execSQL("CREATE TABLE EventStatus (startDate INTEGER PRIMARY KEY NOT NULL, status TEXT)");
            old.execSQL("CREATE TABLE Clip (fileName TEXT PRIMARY KEY NOT NULL, eventStartDate INTEGER)");
            old.execSQL("CREATE TABLE cameraConfig (ssid TEXT NOT NULL PRIMARY KEY, password TEXT)");
            old.execSQL("CREATE TABLE CameraHistory (ssid TEXT, date TEXT)");
            old.execSQL("INSERT INTO cameraConfig VALUES (?, ?)", new Object[] {"CAM_V6", "pw6"});
            old.execSQL("INSERT INTO CameraHistory VALUES (?, ?)", new Object[] {"CAM_V6", "2018-01-01 09:00:00"});
        });

        assertEquals("pw6", offMain(() -> db.cameraConfigDao().getConfig("CAM_V6", 7).blockingFirst()).getPassword());
        assertEquals("CAM_V6", offMain(() -> db.cameraHistoryDao().findByUserId(7)).get(0).getSsid());
        db.close();
    }

    /** Writes a database of the given old schema, then opens it as the app does, with every DatabaseMigrations step. */
    private static AppDatabase upgrade(String name, int version, Consumer<SQLiteDatabase> schema) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The AppPreferences singleton field is cleared, so getInstance builds a fresh one before
        // user 7 is stored.
        Statics.clear(AppPreferences.class, "instance");
        AppPreferences.getInstance().setUserId(7);
        File file = app.getDatabasePath(name);
        // The databases directory may not exist yet, and openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        schema.accept(old);
        // This sets SQLite's user_version, which Room reads to choose the migration path up to 17.
        old.setVersion(version);
        old.close();

        RoomDatabase.Builder<AppDatabase> builder = Room.databaseBuilder(app, AppDatabase.class, name);
        // Every declared field of DatabaseMigrations is read as a static Migration; a field of any
        // other type would make the cast fail.
        for (Field field : DatabaseMigrations.class.getDeclaredFields()) {
            builder.addMigrations((Migration) field.get(null));
        }
        AppDatabase db = builder.build();
        // build does not open the file, but asking for a writable database runs the migrations and
        // proves the result reached 17.
        assertEquals(17, (int) offMain(() -> db.getOpenHelper().getWritableDatabase().getVersion()));
        return db;
    }
}
