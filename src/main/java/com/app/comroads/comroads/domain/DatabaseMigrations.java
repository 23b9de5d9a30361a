/*
 * Defines the Room migrations that step the app's SQLite schema from version 6 up to 17, each
 * applied to the database handle Room passes for its version range. Changes to primary keys,
 * column types or NOT NULL constraints rebuild the table: create a temporary table with the new
 * schema, copy the rows, drop the old table and rename the temporary one. This is needed because
 * SQLite's ALTER TABLE cannot alter those. Migrations that add a userId column read the current
 * user id from AppPreferences and put it into the column default, so existing rows are assigned to
 * that user. A version 13 database can reach 15 either directly or through 14, with the same
 * resulting schema.
 */
package com.app.comroads.comroads.domain;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;
import android.database.sqlite.SQLiteConstraintException;

import timber.log.Timber;

final class DatabaseMigrations {
  /**
   * Existing rows get NULL in the new nullable source column.
   */
  final static Migration MIGRATION_6_7 = new Migration(6, 7) {

    @Override
    public void migrate(SupportSQLiteDatabase database) {

      database.execSQL("ALTER TABLE EventStatus  ADD COLUMN source TEXT");
      Timber.d("DB Migration 6->7 Done");
    }
  };

  final static Migration MIGRATION_7_8 = new Migration(7, 8) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {

      Timber.d("DB Migration 7->8 Started");

      // Rebuilds cameraConfig with ssid as a NOT NULL primary key. An old row with a null or
      // repeated ssid makes the INSERT below fail with a constraint error, and the migration
      // throws.
      database
          .execSQL("CREATE TABLE camera_config_temp (ssid TEXT NOT NULL, password TEXT, PRIMARY KEY(ssid))");
      // Only ssid and password are carried into the new table.
      database.execSQL("INSERT INTO camera_config_temp(ssid, password) SELECT ssid, password FROM cameraConfig");
      database.execSQL("DROP TABLE cameraConfig");
      database.execSQL("ALTER TABLE camera_config_temp RENAME TO cameraConfig");

      Timber.d("DB Migration 7->8 Done");
    }
  };

  final static Migration MIGRATION_8_9 = new Migration(8, 9) {

    @Override
    public void migrate(SupportSQLiteDatabase database) {

      // Existing rows get NULL in the new cloudState column.
      database.execSQL("ALTER TABLE EventStatus  ADD COLUMN cloudState TEXT");
      Timber.d("DB add column complete");

      // The Clip table is dropped without copying, so its rows are lost.
      database.execSQL("DROP TABLE Clip");
      Timber.d("DB remove Clip complete");

      // TripData starts empty at this version.
      database.execSQL(
          "CREATE TABLE TripData (tripId INTEGER PRIMARY KEY NOT NULL, userId INTEGER NOT NULL, timeStart TEXT, timeEnd TEXT, southEastLatitude REAL, southEastLongitude REAL, northWestLatitude REAL, northWestLongitude REAL, distance INTEGER NOT NULL)");

      Timber.d("DB Migration 8->9 Done");
    }
  };

  final static Migration MIGRATION_9_10 = new Migration(9, 10) {

    @Override
    public void migrate(SupportSQLiteDatabase database) {

      // Same columns in the same order as the 8→9 TripData, except that distance becomes REAL and
      // the four bound coordinates become NOT NULL. Any row with a null coordinate makes the copy
      // fail.
      database.execSQL("CREATE TABLE TripDataTemp (tripId INTEGER PRIMARY KEY NOT NULL, userId INTEGER NOT NULL, timeStart TEXT, timeEnd TEXT, southEastLatitude REAL NOT NULL, southEastLongitude REAL NOT NULL, northWestLatitude REAL NOT NULL, northWestLongitude REAL NOT NULL, distance REAL NOT NULL)");

      // SELECT * maps columns by position, so the temporary table must list them in TripData's
      // order.
      database.execSQL("INSERT INTO TripDataTemp SELECT * FROM TripData");

      database.execSQL("DROP TABLE TripData");

      database.execSQL("ALTER TABLE TripDataTemp RENAME TO TripData");

      Timber.d("DB Migration 9->10 Done");
    }
  };

  final static Migration MIGRATION_10_11 = new Migration(10, 11) {

    @Override
    public void migrate(SupportSQLiteDatabase database) {

      // Existing camera rows get NULL in cameraType.
      database.execSQL("ALTER TABLE cameraConfig  ADD COLUMN cameraType INTEGER");
      Timber.d("DB Migration 10->11 Done");
    }
  };

  final static Migration MIGRATION_11_12 = new Migration(11, 12) {

    @Override
    public void migrate(SupportSQLiteDatabase database) {

      // Each file row belongs to a camera through ssid. With foreign keys enforced, deleting a
      // cameraConfig row also deletes its files.
      database.execSQL("CREATE TABLE CameraFile(cameraSsid TEXT NOT NULL REFERENCES cameraConfig(ssid) ON DELETE CASCADE, fileName TEXT NOT NULL, fileDate INTEGER, fileStart INTEGER, sizeMB REAL NOT NULL, durationSeconds INTEGER NOT NULL, trimFileName TEXT, PRIMARY KEY (cameraSsid, fileName))");
      // Indexing the child column of the foreign key lets the cascade find a camera's files
      // without scanning the whole table.
      database.execSQL("CREATE INDEX index_CameraFile_cameraSsid ON CameraFile(cameraSsid)");
      Timber.d("DB Migration 11->12 Done");
    }
  };

  final static Migration MIGRATION_12_13 = new Migration(12, 13) {

    @Override
    public void migrate(SupportSQLiteDatabase database) {

      // Event replaces EventStatus and is keyed by startDate alone at this version. EventStatus
      // rows are not copied and are lost when that table is dropped below.
      database.execSQL("CREATE TABLE Event(startDate INTEGER PRIMARY KEY, userId INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, duration INTEGER NOT NULL, source TEXT, connectedSSID TEXT, communitySharing INTEGER DEFAULT 0 NOT NULL, address TEXT, trimFileName TEXT, cloudComplete INTEGER DEFAULT 0 NOT NULL, failureType TEXT)");
      // One event owns many clip rows through eventStartDate, and deleting the event cascades to
      // them.
      database.execSQL("CREATE TABLE ClipDescriptor(clipDesciptorId INTEGER PRIMARY KEY NOT NULL, eventStartDate INTEGER REFERENCES Event(startDate) ON DELETE CASCADE, fileName TEXT, downloadedFileName TEXT, trimmedFile TEXT, startPosition INTEGER NOT NULL, endPosition INTEGER NOT NULL, fileSize REAL NOT NULL)");

      database.execSQL("CREATE INDEX index_ClipDescriptor_eventStartDate ON ClipDescriptor(eventStartDate)");
      database.execSQL("DROP TABLE EventStatus");

      Timber.d("DB Migration 12->13 Done");
    }
  };

  final static Migration MIGRATION_13_14 = new Migration(13, 14) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // When nobody is signed in, getUserId returns 0, so every copied row is assigned userId 0.
      int userId = AppPreferences.getInstance().getUserId();

      // The key becomes (startDate, userId), so two users can each hold an event with the same
      // start time.
      database.execSQL("CREATE TABLE EventTemp(startDate INTEGER NOT NULL, userId INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, duration INTEGER NOT NULL, source TEXT, connectedSSID TEXT, communitySharing INTEGER DEFAULT 0 NOT NULL, address TEXT, trimFileName TEXT, cloudComplete INTEGER DEFAULT 0 NOT NULL, failureType TEXT, PRIMARY KEY (startDate, userId) )");
      // SELECT * relies on EventTemp listing its columns in the 12→13 Event order; userId already
      // exists there.
      database.execSQL("INSERT INTO EventTemp SELECT * FROM Event");
      database.execSQL("DROP TABLE Event");
      database.execSQL("ALTER TABLE EventTemp RENAME TO Event");

      // The id is concatenated into the DEFAULT clause. With user id 42 the column reads "userId
      // INTEGER NOT NULL DEFAULT 42", and because the copy below leaves userId out, each old clip
      // gets 42. The composite foreign key matches Event's new two-column key.
      database.execSQL("CREATE TABLE ClipDescriptorTemp(userId INTEGER NOT NULL DEFAULT " + userId + ", eventStartDate INTEGER NOT NULL, fileName TEXT NOT NULL, downloadedFileName TEXT, trimmedFile TEXT, startPosition INTEGER NOT NULL, endPosition INTEGER NOT NULL, fileSize REAL NOT NULL, PRIMARY KEY (userId, eventStartDate, fileName), FOREIGN KEY (userId, eventStartDate) REFERENCES Event(userId, startDate) ON DELETE CASCADE)");
      // The index is created on the temporary table, and SQLite keeps it attached to the table
      // through the rename.
      database.execSQL("CREATE INDEX index_ClipDescriptor_eventStartDate_userId ON ClipDescriptorTemp(eventStartDate, userId)");
      // clipDesciptorId is not carried over. fileName is now NOT NULL and part of the key, so an
      // old clip with a null fileName, or a repeat of the same (eventStartDate, fileName) pair,
      // makes the insert fail.
      database.execSQL("INSERT INTO ClipDescriptorTemp(eventStartDate, fileName, downloadedFileName, trimmedFile, startPosition, endPosition, fileSize) SELECT eventStartDate, fileName, downloadedFileName, trimmedFile, startPosition, endPosition, fileSize FROM ClipDescriptor");
      database.execSQL("DROP TABLE ClipDescriptor");
      database.execSQL("ALTER TABLE ClipDescriptorTemp RENAME TO ClipDescriptor");

      // The key names the column as userid; SQLite identifiers are case-insensitive, so it refers
      // to userId.
      database.execSQL("CREATE TABLE camera_config_temp(userId INTEGER NOT NULL DEFAULT " + userId + ", ssid TEXT NOT NULL, password TEXT, cameraType INTEGER, PRIMARY KEY(userid, ssid))");
      database.execSQL("INSERT INTO camera_config_temp(ssid, password, cameraType) SELECT ssid, password, cameraType FROM cameraConfig");
      database.execSQL("DROP TABLE cameraConfig");
      database.execSQL("ALTER TABLE camera_config_temp RENAME TO cameraConfig");

      // CameraHistory becomes keyed by (userId, date).
      database.execSQL("CREATE TABLE CameraHistoryTemp(userId INTEGER NOT NULL DEFAULT " + userId + ", SSID TEXT, date TEXT NOT NULL, PRIMARY KEY (userId, date) )");
      try {
        // Every copied row gets the same userId, so the key comes down to date alone. OR IGNORE
        // skips a later row with a repeated or null date instead of failing. The catch logs any
        // constraint error still raised, so the drop and rename below still run.
        database.execSQL("INSERT OR IGNORE INTO CameraHistoryTemp(SSID, date) SELECT ssid, date FROM CameraHistory");
      } catch (SQLiteConstraintException e) {
        Timber.d(e, "Couldnt migrate camera history data");
      }

      database.execSQL("DROP TABLE CameraHistory");
      database.execSQL("ALTER TABLE CameraHistoryTemp RENAME TO CameraHistory");

      // TripData's key widens from tripId alone to (tripId, userId).
      database.execSQL("CREATE TABLE TripDataTemp (tripId INTEGER NOT NULL, userId INTEGER NOT NULL, timeStart TEXT, timeEnd TEXT, southEastLatitude REAL NOT NULL, southEastLongitude REAL NOT NULL, northWestLatitude REAL NOT NULL, northWestLongitude REAL NOT NULL, distance REAL NOT NULL, PRIMARY KEY (tripId, userId))");
      // SELECT * relies on matching column order; userId already exists in TripData.
      database.execSQL("INSERT INTO TripDataTemp SELECT * FROM TripData");
      database.execSQL("DROP TABLE TripData");
      database.execSQL("ALTER TABLE TripDataTemp RENAME TO TripData");

      // CameraFile is dropped with no replacement, so its rows are lost.
      database.execSQL("DROP TABLE CameraFile");

      Timber.d("DB Migration 13->14 Done");
    }
  };

  /**
   * Repeats every step of MIGRATION_13_14 to take a version 13 database straight to 15. Because
   * MIGRATION_14_15 changes nothing, both routes end with the same schema.
   */
  final static Migration MIGRATION_13_15 = new Migration(13, 15) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      int userId = AppPreferences.getInstance().getUserId();

      database.execSQL("CREATE TABLE EventTemp(startDate INTEGER NOT NULL, userId INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, duration INTEGER NOT NULL, source TEXT, connectedSSID TEXT, communitySharing INTEGER DEFAULT 0 NOT NULL, address TEXT, trimFileName TEXT, cloudComplete INTEGER DEFAULT 0 NOT NULL, failureType TEXT, PRIMARY KEY (startDate, userId) )");
      database.execSQL("INSERT INTO EventTemp SELECT * FROM Event");
      database.execSQL("DROP TABLE Event");
      database.execSQL("ALTER TABLE EventTemp RENAME TO Event");

      database.execSQL("CREATE TABLE ClipDescriptorTemp(userId INTEGER NOT NULL DEFAULT " + userId + ", eventStartDate INTEGER NOT NULL, fileName TEXT NOT NULL, downloadedFileName TEXT, trimmedFile TEXT, startPosition INTEGER NOT NULL, endPosition INTEGER NOT NULL, fileSize REAL NOT NULL, PRIMARY KEY (userId, eventStartDate, fileName), FOREIGN KEY (userId, eventStartDate) REFERENCES Event(userId, startDate) ON DELETE CASCADE)");
      database.execSQL("CREATE INDEX index_ClipDescriptor_eventStartDate_userId ON ClipDescriptorTemp(eventStartDate, userId)");
      database.execSQL("INSERT INTO ClipDescriptorTemp(eventStartDate, fileName, downloadedFileName, trimmedFile, startPosition, endPosition, fileSize) SELECT eventStartDate, fileName, downloadedFileName, trimmedFile, startPosition, endPosition, fileSize FROM ClipDescriptor");
      database.execSQL("DROP TABLE ClipDescriptor");
      database.execSQL("ALTER TABLE ClipDescriptorTemp RENAME TO ClipDescriptor");

      database.execSQL("CREATE TABLE camera_config_temp(userId INTEGER NOT NULL DEFAULT " + userId + ", ssid TEXT NOT NULL, password TEXT, cameraType INTEGER, PRIMARY KEY(userid, ssid))");
      database.execSQL("INSERT INTO camera_config_temp(ssid, password, cameraType) SELECT ssid, password, cameraType FROM cameraConfig");
      database.execSQL("DROP TABLE cameraConfig");
      database.execSQL("ALTER TABLE camera_config_temp RENAME TO cameraConfig");

      database.execSQL("CREATE TABLE CameraHistoryTemp(userId INTEGER NOT NULL DEFAULT " + userId + ", SSID TEXT, date TEXT NOT NULL, PRIMARY KEY (userId, date) )");
      try {
        database.execSQL("INSERT OR IGNORE INTO CameraHistoryTemp(SSID, date) SELECT ssid, date FROM CameraHistory");
      } catch (SQLiteConstraintException e) {
        Timber.d(e, "Couldnt migrate camera history data");
      }

      database.execSQL("DROP TABLE CameraHistory");
      database.execSQL("ALTER TABLE CameraHistoryTemp RENAME TO CameraHistory");

      database.execSQL("CREATE TABLE TripDataTemp (tripId INTEGER NOT NULL, userId INTEGER NOT NULL, timeStart TEXT, timeEnd TEXT, southEastLatitude REAL NOT NULL, southEastLongitude REAL NOT NULL, northWestLatitude REAL NOT NULL, northWestLongitude REAL NOT NULL, distance REAL NOT NULL, PRIMARY KEY (tripId, userId))");
      database.execSQL("INSERT INTO TripDataTemp SELECT * FROM TripData");
      database.execSQL("DROP TABLE TripData");
      database.execSQL("ALTER TABLE TripDataTemp RENAME TO TripData");

      database.execSQL("DROP TABLE CameraFile");

      Timber.d("DB Migration 13->14 Done");
    }
  };

  /**
   * Makes no schema change; Room only records the new version after migrate returns.
   */
  static final Migration MIGRATION_14_15 = new Migration(14, 15) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      Timber.d("DB Migration 14->15 Done");
    }
  };

  static final Migration MIGRATION_15_16 = new Migration(15, 16) {

    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // internalId is a local autoincrement key, while contentId must also be unique across rows.
      database.execSQL("CREATE TABLE Content (internalId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, contentId INTEGER NOT NULL UNIQUE, videoUrl TEXT, thumbUrl TEXT, title TEXT, originator TEXT, postDate TEXT, commentCount INTEGER NOT NULL, likesCount INTEGER NOT NULL, viewsCount INTEGER NOT NULL, isLiked INTEGER NOT NULL)");
      // With this unique index, inserting a second row with an existing contentId raises a
      // constraint error.
      database.execSQL("CREATE UNIQUE INDEX index_Content_contentId ON Content(contentId)");

      Timber.d("DB Migration 15->16 Done");
    }
  };

  final static Migration MIGRATION_16_17 = new Migration(16, 17) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // The user id is read but not used by this migration
      AppPreferences.getInstance().getUserId();

      // title is placed between connectedSSID and communitySharing, so Event's column order
      // shifts.
      database.execSQL("CREATE TABLE EventTemp(startDate INTEGER NOT NULL, userId INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, duration INTEGER NOT NULL, source TEXT, connectedSSID TEXT, title TEXT DEFAULT '' NOT NULL, communitySharing INTEGER DEFAULT 0 NOT NULL, address TEXT, trimFileName TEXT, cloudComplete INTEGER DEFAULT 0 NOT NULL, failureType TEXT, PRIMARY KEY (startDate, userId) )");
      // Because title sits mid-table, the insert names the twelve target columns and SELECT *
      // fills them by position from the old Event. title is left out, so each copied row takes the
      // column default.
      database.execSQL("INSERT INTO EventTemp(startDate, userId, lat, lng, duration, source, connectedSSID, communitySharing, address, trimFileName, cloudComplete, failureType) SELECT * FROM Event");
      database.execSQL("DROP TABLE Event");
      database.execSQL("ALTER TABLE EventTemp RENAME TO Event");
    }
  };
}
