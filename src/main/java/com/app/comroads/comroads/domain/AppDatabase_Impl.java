/*
 * Implements the database declared in AppDatabase on top of a support SQLite helper.
 * createOpenHelper supplies the version-17 schema: it creates six tables on a fresh install,
 * switches on foreign keys and table-change tracking each time the file is opened, and after a
 * migration compares every table with its expected shape, throwing on any difference. The DAO
 * getters build each implementation lazily and cache it in a volatile field, so all callers of one
 * database instance share one object per DAO. clearAllTables empties all six tables in one
 * transaction and then compacts the file.
 */
package com.app.comroads.comroads.domain;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.app.comroads.comroads.domain.cameraconfig.CameraConfigDao;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigDaoImpl;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistoryDao;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistoryDaoImpl;
import com.app.comroads.comroads.domain.comments.ContentDaoImpl;
import com.app.comroads.comroads.domain.comments.FeedDao;
import com.app.comroads.comroads.domain.events.EventDaoImpl;
import com.app.comroads.comroads.domain.events.EventDataSource;
import com.app.comroads.comroads.domain.trips.TripDao;
import com.app.comroads.comroads.domain.trips.TripDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is set only once, under the instance lock, by its getter.
   * Making it volatile lets the unlocked first check in the getter see a fully built object.
   */
  private volatile EventDataSource eventDao;

  private volatile CameraConfigDao cameraConfigDao;

  private volatile CameraHistoryDao cameraHistoryDao;

  private volatile TripDao tripDao;

  private volatile FeedDao contentDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 17. Room checks the stored identity_hash against the two
    // hash strings passed after the delegate when the file is opened; the first of these strings
    // equals the one inserted into room_master_table below.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(17) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Event rows are keyed by the pair (startDate, userId), which is the pair that
        // ClipDescriptor references in the next statement.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`userId` INTEGER NOT NULL, `startDate` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `duration` INTEGER NOT NULL, `source` TEXT, `connectedSSID` TEXT, `title` TEXT NOT NULL, `communitySharing` INTEGER NOT NULL, `address` TEXT, `trimFileName` TEXT, `cloudComplete` INTEGER NOT NULL, `failureType` TEXT, PRIMARY KEY(`startDate`, `userId`))");
        // Each clip references its event through (userId, eventStartDate) → (userId, startDate).
        // ON DELETE CASCADE removes an event's clips along with it, but only on connections where
        // onOpen has switched foreign keys on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ClipDescriptor` (`userId` INTEGER NOT NULL, `eventStartDate` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `downloadedFileName` TEXT, `trimmedFile` TEXT, `startPosition` INTEGER NOT NULL, `endPosition` INTEGER NOT NULL, `fileSize` REAL NOT NULL, PRIMARY KEY(`userId`, `eventStartDate`, `fileName`), FOREIGN KEY(`userId`, `eventStartDate`) REFERENCES `Event`(`userId`, `startDate`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the foreign-key columns, in the same column order that validateMigration
        // expects.
        _db.execSQL("CREATE  INDEX `index_ClipDescriptor_eventStartDate_userId` ON `ClipDescriptor` (`eventStartDate`, `userId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `cameraConfig` (`userId` INTEGER NOT NULL, `ssid` TEXT NOT NULL, `password` TEXT, `cameraType` INTEGER, PRIMARY KEY(`userId`, `ssid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CameraHistory` (`userId` INTEGER NOT NULL, `SSID` TEXT, `date` TEXT NOT NULL, PRIMARY KEY(`userId`, `date`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TripData` (`tripId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `timeStart` TEXT, `timeEnd` TEXT, `southEastLatitude` REAL NOT NULL, `southEastLongitude` REAL NOT NULL, `northWestLatitude` REAL NOT NULL, `northWestLongitude` REAL NOT NULL, `distance` REAL NOT NULL, PRIMARY KEY(`tripId`, `userId`))");
        // internalId is a local autoincrement key. The unique index on contentId in the next
        // statement keeps one row per contentId, so an insert that repeats a contentId hits that
        // index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Content` (`internalId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contentId` INTEGER NOT NULL, `videoUrl` TEXT, `thumbUrl` TEXT, `title` TEXT, `originator` TEXT, `postDate` TEXT, `commentCount` INTEGER NOT NULL, `likesCount` INTEGER NOT NULL, `viewsCount` INTEGER NOT NULL, `isLiked` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX `index_Content_contentId` ON `Content` (`contentId`)");
        // Room's bookkeeping table holds one row, with id 42, that carries the schema identity
        // hash. INSERT OR REPLACE keeps it at that single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"36c5d6914a78bce76ab690044230ab2c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the six entity tables only; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `Event`");
        _db.execSQL("DROP TABLE IF EXISTS `ClipDescriptor`");
        _db.execSQL("DROP TABLE IF EXISTS `cameraConfig`");
        _db.execSQL("DROP TABLE IF EXISTS `CameraHistory`");
        _db.execSQL("DROP TABLE IF EXISTS `TripData`");
        _db.execSQL("DROP TABLE IF EXISTS `Content`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards the create event to any callbacks registered on the builder. AppDatabase
        // registers none, so this list may be null or empty.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Records the open connection on the database object before the tracker set-up and the
        // callbacks below run.
        AppDatabase_Impl.this.mDatabase = _db;
        // SQLite leaves foreign keys off on each connection unless they are enabled. Without this
        // statement the cascade from Event to ClipDescriptor would not run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the invalidation tracker on this connection, so that observers of the tables
        // named in createInvalidationTracker are told of changes.
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each table's expected columns, foreign keys and indices are built here and compared with
        // what TableInfo.read finds in the file; the first mismatch throws, with both shapes in
        // the message. The last number in each Column is its position within the primary key, and
        // 0 means the column is not part of the key. For example, Event has startDate at 1 and
        // userId at 2, which matches PRIMARY KEY(`startDate`, `userId`) in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsEvent = new HashMap<String, TableInfo.Column>(13);
        _columnsEvent.put("userId", new TableInfo.Column("userId", "INTEGER", true, 2));
        _columnsEvent.put("startDate", new TableInfo.Column("startDate", "INTEGER", true, 1));
        _columnsEvent.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
        _columnsEvent.put("lng", new TableInfo.Column("lng", "REAL", true, 0));
        _columnsEvent.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsEvent.put("source", new TableInfo.Column("source", "TEXT", false, 0));
        _columnsEvent.put("connectedSSID", new TableInfo.Column("connectedSSID", "TEXT", false, 0));
        _columnsEvent.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsEvent.put("communitySharing", new TableInfo.Column("communitySharing", "INTEGER", true, 0));
        _columnsEvent.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsEvent.put("trimFileName", new TableInfo.Column("trimFileName", "TEXT", false, 0));
        _columnsEvent.put("cloudComplete", new TableInfo.Column("cloudComplete", "INTEGER", true, 0));
        _columnsEvent.put("failureType", new TableInfo.Column("failureType", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvent = new TableInfo("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        final TableInfo _existingEvent = TableInfo.read(_db, "Event");
        if (! _infoEvent.equals(_existingEvent)) {
          throw new IllegalStateException("Migration didn't properly handle Event(com.app.comroads.comroads.domain.events.Event).\n"
                  + " Expected:\n" + _infoEvent + "\n"
                  + " Found:\n" + _existingEvent);
        }
        final HashMap<String, TableInfo.Column> _columnsClipDescriptor = new HashMap<String, TableInfo.Column>(8);
        _columnsClipDescriptor.put("userId", new TableInfo.Column("userId", "INTEGER", true, 1));
        _columnsClipDescriptor.put("eventStartDate", new TableInfo.Column("eventStartDate", "INTEGER", true, 2));
        _columnsClipDescriptor.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 3));
        _columnsClipDescriptor.put("downloadedFileName", new TableInfo.Column("downloadedFileName", "TEXT", false, 0));
        _columnsClipDescriptor.put("trimmedFile", new TableInfo.Column("trimmedFile", "TEXT", false, 0));
        _columnsClipDescriptor.put("startPosition", new TableInfo.Column("startPosition", "INTEGER", true, 0));
        _columnsClipDescriptor.put("endPosition", new TableInfo.Column("endPosition", "INTEGER", true, 0));
        _columnsClipDescriptor.put("fileSize", new TableInfo.Column("fileSize", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysClipDescriptor = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns. userId maps to userId and eventStartDate maps
        // to startDate, as in the CREATE statement.
        _foreignKeysClipDescriptor.add(new TableInfo.ForeignKey("Event", "CASCADE", "NO ACTION", Arrays.asList("userId", "eventStartDate"), Arrays.asList("userId", "startDate")));
        final HashSet<TableInfo.Index> _indicesClipDescriptor = new HashSet<TableInfo.Index>(1);
        // false marks this index as non-unique. Its column order must match the CREATE INDEX
        // statement, or the comparison fails.
        _indicesClipDescriptor.add(new TableInfo.Index("index_ClipDescriptor_eventStartDate_userId", false, Arrays.asList("eventStartDate", "userId")));
        final TableInfo _infoClipDescriptor = new TableInfo("ClipDescriptor", _columnsClipDescriptor, _foreignKeysClipDescriptor, _indicesClipDescriptor);
        final TableInfo _existingClipDescriptor = TableInfo.read(_db, "ClipDescriptor");
        if (! _infoClipDescriptor.equals(_existingClipDescriptor)) {
          throw new IllegalStateException("Migration didn't properly handle ClipDescriptor(com.app.comroads.comroads.domain.events.ClipDescriptor).\n"
                  + " Expected:\n" + _infoClipDescriptor + "\n"
                  + " Found:\n" + _existingClipDescriptor);
        }
        final HashMap<String, TableInfo.Column> _columnsCameraConfig = new HashMap<String, TableInfo.Column>(4);
        _columnsCameraConfig.put("userId", new TableInfo.Column("userId", "INTEGER", true, 1));
        // ssid is the second part of the (userId, ssid) key, so one user can keep several camera
        // configs, one per SSID.
        _columnsCameraConfig.put("ssid", new TableInfo.Column("ssid", "TEXT", true, 2));
        _columnsCameraConfig.put("password", new TableInfo.Column("password", "TEXT", false, 0));
        _columnsCameraConfig.put("cameraType", new TableInfo.Column("cameraType", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCameraConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCameraConfig = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCameraConfig = new TableInfo("cameraConfig", _columnsCameraConfig, _foreignKeysCameraConfig, _indicesCameraConfig);
        final TableInfo _existingCameraConfig = TableInfo.read(_db, "cameraConfig");
        if (! _infoCameraConfig.equals(_existingCameraConfig)) {
          throw new IllegalStateException("Migration didn't properly handle cameraConfig(com.app.comroads.comroads.domain.cameraConfig.CameraConfig).\n"
                  + " Expected:\n" + _infoCameraConfig + "\n"
                  + " Found:\n" + _existingCameraConfig);
        }
        final HashMap<String, TableInfo.Column> _columnsCameraHistory = new HashMap<String, TableInfo.Column>(3);
        _columnsCameraHistory.put("userId", new TableInfo.Column("userId", "INTEGER", true, 1));
        _columnsCameraHistory.put("SSID", new TableInfo.Column("SSID", "TEXT", false, 0));
        // date is part of the key and SSID is not, so two rows for the same user and date collide
        // even when their SSIDs differ.
        _columnsCameraHistory.put("date", new TableInfo.Column("date", "TEXT", true, 2));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCameraHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCameraHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCameraHistory = new TableInfo("CameraHistory", _columnsCameraHistory, _foreignKeysCameraHistory, _indicesCameraHistory);
        final TableInfo _existingCameraHistory = TableInfo.read(_db, "CameraHistory");
        if (! _infoCameraHistory.equals(_existingCameraHistory)) {
          throw new IllegalStateException("Migration didn't properly handle CameraHistory(com.app.comroads.comroads.domain.cameraHistory.CameraHistory).\n"
                  + " Expected:\n" + _infoCameraHistory + "\n"
                  + " Found:\n" + _existingCameraHistory);
        }
        final HashMap<String, TableInfo.Column> _columnsTripData = new HashMap<String, TableInfo.Column>(9);
        // The key order (tripId, userId) follows the PRIMARY KEY clause in createAllTables.
        _columnsTripData.put("tripId", new TableInfo.Column("tripId", "INTEGER", true, 1));
        _columnsTripData.put("userId", new TableInfo.Column("userId", "INTEGER", true, 2));
        _columnsTripData.put("timeStart", new TableInfo.Column("timeStart", "TEXT", false, 0));
        _columnsTripData.put("timeEnd", new TableInfo.Column("timeEnd", "TEXT", false, 0));
        _columnsTripData.put("southEastLatitude", new TableInfo.Column("southEastLatitude", "REAL", true, 0));
        _columnsTripData.put("southEastLongitude", new TableInfo.Column("southEastLongitude", "REAL", true, 0));
        _columnsTripData.put("northWestLatitude", new TableInfo.Column("northWestLatitude", "REAL", true, 0));
        _columnsTripData.put("northWestLongitude", new TableInfo.Column("northWestLongitude", "REAL", true, 0));
        _columnsTripData.put("distance", new TableInfo.Column("distance", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTripData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTripData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTripData = new TableInfo("TripData", _columnsTripData, _foreignKeysTripData, _indicesTripData);
        final TableInfo _existingTripData = TableInfo.read(_db, "TripData");
        if (! _infoTripData.equals(_existingTripData)) {
          throw new IllegalStateException("Migration didn't properly handle TripData(com.app.comroads.comroads.domain.trips.TripData).\n"
                  + " Expected:\n" + _infoTripData + "\n"
                  + " Found:\n" + _existingTripData);
        }
        final HashMap<String, TableInfo.Column> _columnsContent = new HashMap<String, TableInfo.Column>(11);
        // Only internalId belongs to the primary key. The uniqueness of contentId comes from the
        // index added below, where true marks that index as unique.
        _columnsContent.put("internalId", new TableInfo.Column("internalId", "INTEGER", true, 1));
        _columnsContent.put("contentId", new TableInfo.Column("contentId", "INTEGER", true, 0));
        _columnsContent.put("videoUrl", new TableInfo.Column("videoUrl", "TEXT", false, 0));
        _columnsContent.put("thumbUrl", new TableInfo.Column("thumbUrl", "TEXT", false, 0));
        _columnsContent.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsContent.put("originator", new TableInfo.Column("originator", "TEXT", false, 0));
        _columnsContent.put("postDate", new TableInfo.Column("postDate", "TEXT", false, 0));
        _columnsContent.put("commentCount", new TableInfo.Column("commentCount", "INTEGER", true, 0));
        _columnsContent.put("likesCount", new TableInfo.Column("likesCount", "INTEGER", true, 0));
        _columnsContent.put("viewsCount", new TableInfo.Column("viewsCount", "INTEGER", true, 0));
        _columnsContent.put("isLiked", new TableInfo.Column("isLiked", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContent = new HashSet<TableInfo.Index>(1);
        _indicesContent.add(new TableInfo.Index("index_Content_contentId", true, Arrays.asList("contentId")));
        final TableInfo _infoContent = new TableInfo("Content", _columnsContent, _foreignKeysContent, _indicesContent);
        final TableInfo _existingContent = TableInfo.read(_db, "Content");
        if (! _infoContent.equals(_existingContent)) {
          throw new IllegalStateException("Migration didn't properly handle Content(com.app.comroads.comroads.domain.feed.Content).\n"
                  + " Expected:\n" + _infoContent + "\n"
                  + " Found:\n" + _existingContent);
        }
      }
    }, "36c5d6914a78bce76ab690044230ab2c", "7eaa4566959270ffb1e67cb952f84f6f");
    // Builds the SQLite helper from the caller's context and the database file name, with the
    // callback above attached. The factory held in the configuration decides which concrete helper
    // class is used.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These table names must match the created tables exactly. A table left out of this list would
    // not notify observers when it changes.
    return new InvalidationTracker(this, "Event","ClipDescriptor","cameraConfig","CameraHistory","TripData","Content");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls made on the main thread, because the deletes, the checkpoint and the VACUUM
    // below all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Defers foreign-key checks until commit, so the order of the deletes inside the
        // transaction cannot break a constraint.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deleting Event first also cascades away its ClipDescriptor rows when foreign keys are on.
      // The next statement clears any clip rows that are left.
      _db.execSQL("DELETE FROM `Event`");
      _db.execSQL("DELETE FROM `ClipDescriptor`");
      _db.execSQL("DELETE FROM `cameraConfig`");
      _db.execSQL("DELETE FROM `CameraHistory`");
      _db.execSQL("DELETE FROM `TripData`");
      _db.execSQL("DELETE FROM `Content`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws. The transaction is ended, which rolls it back unless it
      // was marked successful, and on older devices foreign keys are switched back on.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // Forces a full WAL checkpoint so the cleared pages reach the main file, and closes the
      // returned cursor at once. VACUUM, which SQLite refuses inside a transaction, is skipped if
      // a transaction is still open on this connection.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EventDataSource eventDao() {
    // Double-checked locking: the common path reads the volatile field without taking the lock.
    // The second null check, made under the lock, stops two threads that both saw null from each
    // building an EventDaoImpl. The other four getters follow the same pattern.
    if (eventDao != null) {
      return eventDao;
    } else {
      synchronized(this) {
        if(eventDao == null) {
          eventDao = new EventDaoImpl(this);
        }
        return eventDao;
      }
    }
  }

  @Override
  public CameraConfigDao cameraConfigDao() {
    if (cameraConfigDao != null) {
      return cameraConfigDao;
    } else {
      synchronized(this) {
        if(cameraConfigDao == null) {
          cameraConfigDao = new CameraConfigDaoImpl(this);
        }
        return cameraConfigDao;
      }
    }
  }

  @Override
  public CameraHistoryDao cameraHistoryDao() {
    if (cameraHistoryDao != null) {
      return cameraHistoryDao;
    } else {
      synchronized(this) {
        if(cameraHistoryDao == null) {
          cameraHistoryDao = new CameraHistoryDaoImpl(this);
        }
        return cameraHistoryDao;
      }
    }
  }

  @Override
  public TripDao tripDao() {
    if (tripDao != null) {
      return tripDao;
    } else {
      synchronized(this) {
        if(tripDao == null) {
          tripDao = new TripDaoImpl(this);
        }
        return tripDao;
      }
    }
  }

  @Override
  public FeedDao contentDao() {
    if (contentDao != null) {
      return contentDao;
    } else {
      synchronized(this) {
        if(contentDao == null) {
          // The feed DAO is backed by ContentDaoImpl. Like the other DAOs, it receives this
          // database and is built at most once per instance.
          contentDao = new ContentDaoImpl(this);
        }
        return contentDao;
      }
    }
  }
}
