package com.app.comroads.comroads.domain;

import android.database.sqlite.SQLiteConstraintException;

final class DatabaseMigrations {
  final static android.arch.persistence.room.a.a_2 MIGRATION_6_7 = new android.arch.persistence.room.a.a_2(6, 7) {

    @Override
    public void a(android.arch.persistence.a.b_2 database) {

      database.c("ALTER TABLE EventStatus  ADD COLUMN source TEXT");
      b.a.a_2.b("DB Migration 6->7 Done");
    }
  };

  final static android.arch.persistence.room.a.a_2 MIGRATION_7_8 = new android.arch.persistence.room.a.a_2(7, 8) {
    @Override
    public void a(android.arch.persistence.a.b_2 database) {

      b.a.a_2.b("DB Migration 7->8 Started");

      database
          .c("CREATE TABLE camera_config_temp (ssid TEXT NOT NULL, password TEXT, PRIMARY KEY(ssid))");
      database.c("INSERT INTO camera_config_temp(ssid, password) SELECT ssid, password FROM cameraConfig");
      database.c("DROP TABLE cameraConfig");
      database.c("ALTER TABLE camera_config_temp RENAME TO cameraConfig");

      b.a.a_2.b("DB Migration 7->8 Done");
    }
  };

  final static android.arch.persistence.room.a.a_2 MIGRATION_8_9 = new android.arch.persistence.room.a.a_2(8, 9) {

    @Override
    public void a(android.arch.persistence.a.b_2 database) {

      database.c("ALTER TABLE EventStatus  ADD COLUMN cloudState TEXT");
      b.a.a_2.b("DB add column complete");

      database.c("DROP TABLE Clip");
      b.a.a_2.b("DB remove Clip complete");

      database.c(
          "CREATE TABLE TripData (tripId INTEGER PRIMARY KEY NOT NULL, userId INTEGER NOT NULL, timeStart TEXT, timeEnd TEXT, southEastLatitude REAL, southEastLongitude REAL, northWestLatitude REAL, northWestLongitude REAL, distance INTEGER NOT NULL)");

      b.a.a_2.b("DB Migration 8->9 Done");
    }
  };

  final static android.arch.persistence.room.a.a_2 MIGRATION_9_10 = new android.arch.persistence.room.a.a_2(9, 10) {

    @Override
    public void a(android.arch.persistence.a.b_2 database) {

      database.c("CREATE TABLE TripDataTemp (tripId INTEGER PRIMARY KEY NOT NULL, userId INTEGER NOT NULL, timeStart TEXT, timeEnd TEXT, southEastLatitude REAL NOT NULL, southEastLongitude REAL NOT NULL, northWestLatitude REAL NOT NULL, northWestLongitude REAL NOT NULL, distance REAL NOT NULL)");

      database.c("INSERT INTO TripDataTemp SELECT * FROM TripData");

      database.c("DROP TABLE TripData");

      database.c("ALTER TABLE TripDataTemp RENAME TO TripData");

      b.a.a_2.b("DB Migration 9->10 Done");
    }
  };

  final static android.arch.persistence.room.a.a_2 MIGRATION_10_11 = new android.arch.persistence.room.a.a_2(10, 11) {

    @Override
    public void a(android.arch.persistence.a.b_2 database) {

      database.c("ALTER TABLE cameraConfig  ADD COLUMN cameraType INTEGER");
      b.a.a_2.b("DB Migration 10->11 Done");
    }
  };

  final static android.arch.persistence.room.a.a_2 MIGRATION_11_12 = new android.arch.persistence.room.a.a_2(11, 12) {

    @Override
    public void a(android.arch.persistence.a.b_2 database) {

      database.c("CREATE TABLE CameraFile(cameraSsid TEXT NOT NULL REFERENCES cameraConfig(ssid) ON DELETE CASCADE, fileName TEXT NOT NULL, fileDate INTEGER, fileStart INTEGER, sizeMB REAL NOT NULL, durationSeconds INTEGER NOT NULL, trimFileName TEXT, PRIMARY KEY (cameraSsid, fileName))");
      database.c("CREATE INDEX index_CameraFile_cameraSsid ON CameraFile(cameraSsid)");
      b.a.a_2.b("DB Migration 11->12 Done");
    }
  };

  final static android.arch.persistence.room.a.a_2 MIGRATION_12_13 = new android.arch.persistence.room.a.a_2(12, 13) {

    @Override
    public void a(android.arch.persistence.a.b_2 database) {

      database.c("CREATE TABLE Event(startDate INTEGER PRIMARY KEY, userId INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, duration INTEGER NOT NULL, source TEXT, connectedSSID TEXT, communitySharing INTEGER DEFAULT 0 NOT NULL, address TEXT, trimFileName TEXT, cloudComplete INTEGER DEFAULT 0 NOT NULL, failureType TEXT)");
      database.c("CREATE TABLE ClipDescriptor(clipDesciptorId INTEGER PRIMARY KEY NOT NULL, eventStartDate INTEGER REFERENCES Event(startDate) ON DELETE CASCADE, fileName TEXT, downloadedFileName TEXT, trimmedFile TEXT, startPosition INTEGER NOT NULL, endPosition INTEGER NOT NULL, fileSize REAL NOT NULL)");

      database.c("CREATE INDEX index_ClipDescriptor_eventStartDate ON ClipDescriptor(eventStartDate)");
      database.c("DROP TABLE EventStatus");

      b.a.a_2.b("DB Migration 12->13 Done");
    }
  };

  final static android.arch.persistence.room.a.a_2 MIGRATION_13_14 = new android.arch.persistence.room.a.a_2(13, 14) {
    @Override
    public void a(android.arch.persistence.a.b_2 database) {
      int userId = AppPreferences.getInstance().getUserId();

      database.c("CREATE TABLE EventTemp(startDate INTEGER NOT NULL, userId INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, duration INTEGER NOT NULL, source TEXT, connectedSSID TEXT, communitySharing INTEGER DEFAULT 0 NOT NULL, address TEXT, trimFileName TEXT, cloudComplete INTEGER DEFAULT 0 NOT NULL, failureType TEXT, PRIMARY KEY (startDate, userId) )");
      database.c("INSERT INTO EventTemp SELECT * FROM Event");
      database.c("DROP TABLE Event");
      database.c("ALTER TABLE EventTemp RENAME TO Event");

      database.c("CREATE TABLE ClipDescriptorTemp(userId INTEGER NOT NULL DEFAULT " + userId + ", eventStartDate INTEGER NOT NULL, fileName TEXT NOT NULL, downloadedFileName TEXT, trimmedFile TEXT, startPosition INTEGER NOT NULL, endPosition INTEGER NOT NULL, fileSize REAL NOT NULL, PRIMARY KEY (userId, eventStartDate, fileName), FOREIGN KEY (userId, eventStartDate) REFERENCES Event(userId, startDate) ON DELETE CASCADE)");
      database.c("CREATE INDEX index_ClipDescriptor_eventStartDate_userId ON ClipDescriptorTemp(eventStartDate, userId)");
      database.c("INSERT INTO ClipDescriptorTemp(eventStartDate, fileName, downloadedFileName, trimmedFile, startPosition, endPosition, fileSize) SELECT eventStartDate, fileName, downloadedFileName, trimmedFile, startPosition, endPosition, fileSize FROM ClipDescriptor");
      database.c("DROP TABLE ClipDescriptor");
      database.c("ALTER TABLE ClipDescriptorTemp RENAME TO ClipDescriptor");

      database.c("CREATE TABLE camera_config_temp(userId INTEGER NOT NULL DEFAULT " + userId + ", ssid TEXT NOT NULL, password TEXT, cameraType INTEGER, PRIMARY KEY(userid, ssid))");
      database.c("INSERT INTO camera_config_temp(ssid, password, cameraType) SELECT ssid, password, cameraType FROM cameraConfig");
      database.c("DROP TABLE cameraConfig");
      database.c("ALTER TABLE camera_config_temp RENAME TO cameraConfig");

      database.c("CREATE TABLE CameraHistoryTemp(userId INTEGER NOT NULL DEFAULT " + userId + ", SSID TEXT, date TEXT NOT NULL, PRIMARY KEY (userId, date) )");
      try {
        database.c("INSERT INTO CameraHistoryTemp(SSID, date) SELECT ssid, date FROM CameraHistory");
      } catch (SQLiteConstraintException e) {
        b.a.a_2.b(e, "Couldnt migrate camera history data");
      }

      database.c("DROP TABLE CameraHistory");
      database.c("ALTER TABLE CameraHistoryTemp RENAME TO CameraHistory");

      database.c("CREATE TABLE TripDataTemp (tripId INTEGER NOT NULL, userId INTEGER NOT NULL, timeStart TEXT, timeEnd TEXT, southEastLatitude REAL NOT NULL, southEastLongitude REAL NOT NULL, northWestLatitude REAL NOT NULL, northWestLongitude REAL NOT NULL, distance REAL NOT NULL, PRIMARY KEY (tripId, userId))");
      database.c("INSERT INTO TripDataTemp SELECT * FROM TripData");
      database.c("DROP TABLE TripData");
      database.c("ALTER TABLE TripDataTemp RENAME TO TripData");

      database.c("DROP TABLE CameraFile");

      b.a.a_2.b("DB Migration 13->14 Done");
    }
  };

  final static android.arch.persistence.room.a.a_2 MIGRATION_13_15 = new android.arch.persistence.room.a.a_2(13, 15) {
    @Override
    public void a(android.arch.persistence.a.b_2 database) {
      int userId = AppPreferences.getInstance().getUserId();

      database.c("CREATE TABLE EventTemp(startDate INTEGER NOT NULL, userId INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, duration INTEGER NOT NULL, source TEXT, connectedSSID TEXT, communitySharing INTEGER DEFAULT 0 NOT NULL, address TEXT, trimFileName TEXT, cloudComplete INTEGER DEFAULT 0 NOT NULL, failureType TEXT, PRIMARY KEY (startDate, userId) )");
      database.c("INSERT INTO EventTemp SELECT * FROM Event");
      database.c("DROP TABLE Event");
      database.c("ALTER TABLE EventTemp RENAME TO Event");

      database.c("CREATE TABLE ClipDescriptorTemp(userId INTEGER NOT NULL DEFAULT " + userId + ", eventStartDate INTEGER NOT NULL, fileName TEXT NOT NULL, downloadedFileName TEXT, trimmedFile TEXT, startPosition INTEGER NOT NULL, endPosition INTEGER NOT NULL, fileSize REAL NOT NULL, PRIMARY KEY (userId, eventStartDate, fileName), FOREIGN KEY (userId, eventStartDate) REFERENCES Event(userId, startDate) ON DELETE CASCADE)");
      database.c("CREATE INDEX index_ClipDescriptor_eventStartDate_userId ON ClipDescriptorTemp(eventStartDate, userId)");
      database.c("INSERT INTO ClipDescriptorTemp(eventStartDate, fileName, downloadedFileName, trimmedFile, startPosition, endPosition, fileSize) SELECT eventStartDate, fileName, downloadedFileName, trimmedFile, startPosition, endPosition, fileSize FROM ClipDescriptor");
      database.c("DROP TABLE ClipDescriptor");
      database.c("ALTER TABLE ClipDescriptorTemp RENAME TO ClipDescriptor");

      database.c("CREATE TABLE camera_config_temp(userId INTEGER NOT NULL DEFAULT " + userId + ", ssid TEXT NOT NULL, password TEXT, cameraType INTEGER, PRIMARY KEY(userid, ssid))");
      database.c("INSERT INTO camera_config_temp(ssid, password, cameraType) SELECT ssid, password, cameraType FROM cameraConfig");
      database.c("DROP TABLE cameraConfig");
      database.c("ALTER TABLE camera_config_temp RENAME TO cameraConfig");

      database.c("CREATE TABLE CameraHistoryTemp(userId INTEGER NOT NULL DEFAULT " + userId + ", SSID TEXT, date TEXT NOT NULL, PRIMARY KEY (userId, date) )");
      try {
        database.c("INSERT INTO CameraHistoryTemp(SSID, date) SELECT ssid, date FROM CameraHistory");
      } catch (SQLiteConstraintException e) {
        b.a.a_2.b(e, "Couldnt migrate camera history data");
      }

      database.c("DROP TABLE CameraHistory");
      database.c("ALTER TABLE CameraHistoryTemp RENAME TO CameraHistory");

      database.c("CREATE TABLE TripDataTemp (tripId INTEGER NOT NULL, userId INTEGER NOT NULL, timeStart TEXT, timeEnd TEXT, southEastLatitude REAL NOT NULL, southEastLongitude REAL NOT NULL, northWestLatitude REAL NOT NULL, northWestLongitude REAL NOT NULL, distance REAL NOT NULL, PRIMARY KEY (tripId, userId))");
      database.c("INSERT INTO TripDataTemp SELECT * FROM TripData");
      database.c("DROP TABLE TripData");
      database.c("ALTER TABLE TripDataTemp RENAME TO TripData");

      database.c("DROP TABLE CameraFile");

      b.a.a_2.b("DB Migration 13->14 Done");
    }
  };

  static final android.arch.persistence.room.a.a_2 MIGRATION_14_15 = new android.arch.persistence.room.a.a_2(14, 15) {
    @Override
    public void a(android.arch.persistence.a.b_2 database) {
      b.a.a_2.b("DB Migration 14->15 Done");
    }
  };

  static final android.arch.persistence.room.a.a_2 MIGRATION_15_16 = new android.arch.persistence.room.a.a_2(15, 16) {

    @Override
    public void a(android.arch.persistence.a.b_2 database) {
      database.c("CREATE TABLE Content (internalId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, contentId INTEGER NOT NULL UNIQUE, videoUrl TEXT, thumbUrl TEXT, title TEXT, originator TEXT, postDate TEXT, commentCount INTEGER NOT NULL, likesCount INTEGER NOT NULL, viewsCount INTEGER NOT NULL, isLiked INTEGER NOT NULL)");
      database.c("CREATE UNIQUE INDEX index_Content_contentId ON Content(contentId)");

      b.a.a_2.b("DB Migration 15->16 Done");
    }
  };

  final static android.arch.persistence.room.a.a_2 MIGRATION_16_17 = new android.arch.persistence.room.a.a_2(16, 17) {
    @Override
    public void a(android.arch.persistence.a.b_2 database) {
      // The user id is read but not used by this migration
      AppPreferences.getInstance().getUserId();

      database.c("CREATE TABLE EventTemp(startDate INTEGER NOT NULL, userId INTEGER NOT NULL, lat REAL NOT NULL, lng REAL NOT NULL, duration INTEGER NOT NULL, source TEXT, connectedSSID TEXT, title TEXT DEFAULT '' NOT NULL, communitySharing INTEGER DEFAULT 0 NOT NULL, address TEXT, trimFileName TEXT, cloudComplete INTEGER DEFAULT 0 NOT NULL, failureType TEXT, PRIMARY KEY (startDate, userId) )");
      database.c("INSERT INTO EventTemp(startDate, userId, lat, lng, duration, source, connectedSSID, communitySharing, address, trimFileName, cloudComplete, failureType) SELECT * FROM Event");
      database.c("DROP TABLE Event");
      database.c("ALTER TABLE EventTemp RENAME TO Event");
    }
  };
}
