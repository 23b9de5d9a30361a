/*
 * Maps Event rows and their ClipDescriptor rows to and from a Room database for one
 * EventDataSource. Writes go through two insert-or-replace adapters and eight shared statements
 * (seven UPDATEs and one DELETE). Each write runs inside its own transaction on __db, so a failure
 * rolls the whole call back. Reads either query once and return, or wrap a pooled query in an
 * RxRoom Flowable that re-runs it whenever the watched tables change. Several Event properties are
 * stored in columns with other names, and every reader that builds an Event reverses the same
 * mapping, so the writer and the readers must change together. loadRawEvents creates per-event
 * descriptor lists and fills them through attachClipDescriptors.
 */
package com.app.comroads.comroads.domain.events;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import com.app.comroads.comroads.domain.DomainConverters;
import com.app.comroads.comroads.domain.events.model.EventData;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * All fields are final and set once in the constructor. Each call acquires the statement or query
 * it needs and gives it back: synchronous calls return it before they return, and Flowables return
 * it when their callable is finalized.
 */
public class EventDaoImpl extends EventDataSource {
  /**
   * Every transaction, query and table-change watch in this class runs against this one database.
   */
  private final RoomDatabase __db;
  /**
   * Inserts Event objects with INSERT OR REPLACE, so a row that collides with an existing one on a
   * unique key replaces it instead of throwing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfEvent;
  /**
   * Applies the same insert-or-replace behaviour to ClipDescriptor rows, which saveClips writes
   * and attachClipDescriptors reads back.
   */
  private final EntityInsertionAdapter __insertionAdapterOfClipDescriptor;
  /**
   * Each SharedSQLiteStatement hands out its compiled SQL through acquire. Every caller below
   * releases it in a finally block after ending its transaction, so the next call can reuse it
   * even when the update throws.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateAddress;
  private final SharedSQLiteStatement __preparedStmtOfUpdateTrimFileName;
  private final SharedSQLiteStatement __preparedStmtOfSetCommunitySharing;
  private final SharedSQLiteStatement __preparedStmtOfClearCommunitySharing;
  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudComplete;
  private final SharedSQLiteStatement __preparedStmtOfUpdateFailureType;
  private final SharedSQLiteStatement __preparedStmtOfUpdateTitle;
  private final SharedSQLiteStatement __preparedStmtOfDeleteEvent;

  /**
   * Builds the two insertion adapters and eight shared statements once against the given database.
   * The read queries are built per call inside each read method instead.
   */
  public EventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // The thirteen columns are listed in the order bind fills placeholders 1 to 13. Adding a
        // column means updating this list, bind and every reader together.
        return "INSERT OR REPLACE INTO `Event`(`userId`,`startDate`,`lat`,`lng`,`duration`,`source`,`connectedSSID`,`title`,`communitySharing`,`address`,`trimFileName`,`cloudComplete`,`failureType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        // Binding goes by position, not by name. Placeholder 8 (title) takes getAddress, 10
        // (address) takes getTrimFileName and 11 (trimFileName) takes getDownloadPath, and the
        // readers below reverse exactly this mapping.
        stmt.bindLong(1, value.getUserId());
        Long _tmp;
        // The converter turns the Date into a Long timestamp. A null Long is bound as SQL NULL
        // rather than unboxed for bindLong, which would throw.
        _tmp = DomainConverters.toTimestamp(value.getStartDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        // Latitude, longitude and duration are bound directly, with no null check.
        stmt.bindDouble(3, value.getLatitude());
        stmt.bindDouble(4, value.getLongitude());
        stmt.bindLong(5, value.getDurationSeconds());
        // Strings are tested for null first and bound as SQL NULL when missing, because bindString
        // does not accept null.
        if (value.getSource() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSource());
        }
        // getCameraId is stored in connectedSSID, the column that countEvents, loadClipsByCamera
        // and loadRawEvents filter on.
        if (value.getCameraId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCameraId());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAddress());
        }
        final int _tmp_1;
        // isSelected becomes 1 or 0 in communitySharing. Readers treat any non-zero value as true,
        // so true round-trips as 1 and back to true.
        _tmp_1 = value.isSelected() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
        if (value.getTrimFileName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getTrimFileName());
        }
        if (value.getDownloadPath() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getDownloadPath());
        }
        // cloudComplete is stored as 1 or 0 in the same way. loadEventsByStatus selects only rows
        // where it is 0.
        final int _tmp_2;
        _tmp_2 = value.isCloudComplete() ? 1 : 0;
        stmt.bindLong(12, _tmp_2);
        final String _tmp_3;
        // The failure type is stored as the string the converter produces. When the converter
        // yields null the column is NULL, which is the state the failureType IS NULL filters in
        // the readers select.
        _tmp_3 = DomainConverters.fromEventFailureType(value.getFailureType());
        if (_tmp_3 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_3);
        }
      }
    };
    this.__insertionAdapterOfClipDescriptor = new EntityInsertionAdapter<ClipDescriptor>(__db) {
      @Override
      public String createQuery() {
        // Eight columns, again matched to placeholders by position.
        return "INSERT OR REPLACE INTO `ClipDescriptor`(`userId`,`eventStartDate`,`fileName`,`downloadedFileName`,`trimmedFile`,`startPosition`,`endPosition`,`fileSize`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ClipDescriptor value) {
        // The mapping is positional here too. getIndex fills userId, getCameraFile fills fileName,
        // getLocalFile fills downloadedFileName, getName fills trimmedFile, the two offsets fill
        // startPosition and endPosition, and getWeight fills fileSize. attachClipDescriptors reads
        // them back the same way.
        stmt.bindLong(1, value.getIndex());
        Long _tmp;
        // getTime fills eventStartDate. That column links a descriptor to an Event's startDate in
        // loadClipsByCamera, loadRawEvents and attachClipDescriptors.
        _tmp = DomainConverters.toTimestamp(value.getTime());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.getCameraFile() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCameraFile());
        }
        if (value.getLocalFile() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLocalFile());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        stmt.bindLong(6, value.getStartOffset());
        stmt.bindLong(7, value.getEndOffset());
        stmt.bindDouble(8, value.getWeight());
      }
    };
    // The placeholders here run address, userId, startDate. The other statements put startDate
    // before userId, so setVideoName must bind in this statement's own order.
    this.__preparedStmtOfUpdateAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET address = ? WHERE userId = ? AND startDate = ?";
        return _query;
      }
    };
    // Writes the trimFileName column, which the readers load into downloadPath. The placeholders
    // are value, startDate, userId.
    this.__preparedStmtOfUpdateTrimFileName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET trimFileName = ? WHERE startDate = ? AND userId = ?";
        return _query;
      }
    };
    // This and the statements below choose the target row by startDate and userId together, in
    // that order. They are placeholders 1 and 2, or 2 and 3 when a value is bound first.
    this.__preparedStmtOfSetCommunitySharing = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET communitySharing = 1 WHERE startDate = ? AND userId = ?";
        return _query;
      }
    };
    // The 0 is a constant in the SQL, so only the two keys are bound.
    this.__preparedStmtOfClearCommunitySharing = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET communitySharing = 0 WHERE startDate = ? AND userId = ?";
        return _query;
      }
    };
    // Only ever writes 1. Within this class, the only way cloudComplete becomes 0 is an insert of
    // an Event whose isCloudComplete is false.
    this.__preparedStmtOfUpdateCloudComplete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET cloudComplete = 1 WHERE startDate = ? AND userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFailureType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Event SET failureType = ? WHERE startDate = ? AND userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateTitle = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names are case-insensitive, so EVENT names the same Event table the other
        // statements use.
        final String _query = "UPDATE EVENT SET title = ? WHERE startDate = ? AND userId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteEvent = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes the rows matching both keys. If no row matches, this is not an error: zero rows
        // are affected.
        final String _query = "DELETE FROM Event WHERE startDate = ? AND userId = ?";
        return _query;
      }
    };
  }

  @Override
  void saveEvents(Event... events) {
    // The varargs batch goes in one transaction. If any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of the batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEvent.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void saveEvent(Event event) {
    // Uses the same begin, mark-successful, end pattern as saveEvents, for a single row.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void saveClips(List<ClipDescriptor> clips) {
    // All clips in the list commit together or not at all. The list goes straight to the adapter,
    // which inserts each element.
    __db.beginTransaction();
    try {
      __insertionAdapterOfClipDescriptor.insert(clips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void setVideoName(Date eventDate, String address, int userId) {
    // acquire comes before beginTransaction, and release follows endTransaction in the finally
    // block. The shared statement is therefore returned even when binding or the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAddress.acquire();
    __db.beginTransaction();
    try {
      // Writes the address column, which readers load into trimFileName, not the title column that
      // getAddress maps to. Whether this column is empty decides if an event shows in
      // loadClipSummaries (empty) or in loadClipsByCamera and loadRawEvents (non-empty).
      int _argIndex = 1;
      if (address == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, address);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, userId);
      _argIndex = 3;
      final Long _tmp;
      // A null eventDate binds NULL. Because startDate = NULL is never true in SQL, the update
      // then changes no row.
      _tmp = DomainConverters.toTimestamp(eventDate);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      // executeUpdateDelete returns how many rows changed, and that count is dropped. A call for
      // an event that does not exist does nothing and reports nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAddress.release(_stmt);
    }
  }

  @Override
  void markUploaded(Date time, String trimmSeq, int userId) {
    // A non-empty value here removes the event from countEvents, loadClipsByCamera and
    // loadRawEvents. It also puts the event into loadEventsByStatus for as long as cloudComplete
    // is 0 and failureType is NULL.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTrimFileName.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (trimmSeq == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, trimmSeq);
      }
      _argIndex = 2;
      final Long _tmp;
      _tmp = DomainConverters.toTimestamp(time);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      _argIndex = 3;
      _stmt.bindLong(_argIndex, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTrimFileName.release(_stmt);
    }
  }

  /**
   * Sets communitySharing to 1, the column that isSelected reads from. clearCommunitySharing sets it
   * back to 0.
   */
  @Override
  void setCommunitySharing(Date eventStartDate, int userId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetCommunitySharing.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final Long _tmp;
      _tmp = DomainConverters.toTimestamp(eventStartDate);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, userId);
      // Setting a flag that is already set just writes 1 again; no other column changes.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetCommunitySharing.release(_stmt);
    }
  }

  @Override
  void clearCommunitySharing(Date eventStartDate, int userId) {
    // Mirrors setCommunitySharing with the constant 0. A missing row is ignored the same way.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearCommunitySharing.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final Long _tmp;
      _tmp = DomainConverters.toTimestamp(eventStartDate);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearCommunitySharing.release(_stmt);
    }
  }

  /**
   * Sets cloudComplete = 1 on the matching row. No row is removed.
   * deleteEventRow is the method that issues DELETE.
   */
  @Override
  void markCloudComplete(Date time, int userId) {
    // Once this is set, the row drops out of loadEventsByStatus, which selects only cloudComplete
    // = 0.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCloudComplete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final Long _tmp;
      _tmp = DomainConverters.toTimestamp(time);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCloudComplete.release(_stmt);
    }
  }

  @Override
  void updateEventState(Date time, Event.EventFailureType eventType, int userId) {
    // The failure type is placeholder 1, ahead of startDate and userId. A non-null stored value
    // hides the row from countEvents, loadClipSummaries, loadClipsByCamera, loadRawEvents and
    // loadEventsByStatus. loadEvents still lists it unless it is one of the three DELETED strings,
    // and loadEventDates picks it up when the string is ABORT.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFailureType.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final String _tmp;
      _tmp = DomainConverters.fromEventFailureType(eventType);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _tmp);
      }
      _argIndex = 2;
      final Long _tmp_1;
      _tmp_1 = DomainConverters.toTimestamp(time);
      if (_tmp_1 == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp_1);
      }
      _argIndex = 3;
      _stmt.bindLong(_argIndex, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFailureType.release(_stmt);
    }
  }

  /**
   * Writes title into the title column, which is the column that getAddress and setAddress map
   * to on reads.
   */
  @Override
  void setTitle(Date time, int userId, String title) {
    // The title is placeholder 1, followed by startDate and userId as in the other update methods.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTitle.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (title == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, title);
      }
      _argIndex = 2;
      final Long _tmp;
      _tmp = DomainConverters.toTimestamp(time);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      _argIndex = 3;
      _stmt.bindLong(_argIndex, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateTitle.release(_stmt);
    }
  }

  @Override
  void deleteEventRow(Date eventStartDate, int userId) {
    // Uses the same acquire, transaction, release pattern as the updates, with the two keys as the
    // only bound values.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEvent.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final Long _tmp;
      _tmp = DomainConverters.toTimestamp(eventStartDate);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteEvent.release(_stmt);
    }
  }

  @Override
  Flowable<Integer> countEvents(String ssid, int userId) {
    // Counts the user's events whose connectedSSID equals ssid, whose trimFileName is unset and
    // whose failureType is NULL. NULL and the empty string both count as an unset trimFileName.
    final String _sql = "SELECT count(*) FROM Event WHERE userId = ? AND (trimFileName IS NULL OR trimFileName = '') AND failureType IS NULL AND connectedSSID = ?";
    // The second argument of acquire is the number of placeholders, 2 here. The pooled query is
    // kept until the callable is finalized, because the Flowable re-runs it on every change.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    // A null ssid binds NULL. connectedSSID = NULL is never true, so the count is then 0.
    if (ssid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ssid);
    }
    // RxRoom runs the callable when subscribed and again each time a write invalidates the Event
    // table, and each run produces a fresh count.
    return RxRoom.createFlowable(__db, new String[]{"Event"}, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement goes back to RoomSQLiteQuery's pool only when the callable is
        // garbage-collected, since every run of the Flowable reuses it.
        _statement.release();
      }
    });
  }

  @Override
  Flowable<List<Event>> loadEvents(int userId) {
    // Lists all of the user's events, newest startDate first, except those whose failureType is
    // one of the three DELETED strings. Rows with any other failure type, such as ABORT, are
    // included.
    final String _sql = "SELECT * FROM Event WHERE userId = ? AND (failureType IS NULL OR (failureType <> 'DELETED' AND failureType <> 'DELETED_DESCRIPTORS_NO_FILE' AND failureType <> 'DELETED_DOWNLOAD_NO_FILE') ) ORDER BY startDate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // Watches only the Event table. Each run builds the whole list again from scratch.
    return RxRoom.createFlowable(__db, new String[]{"Event"}, new Callable<List<Event>>() {
      @Override
      public List<Event> call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up by name once per run. getColumnIndexOrThrow fails at once
          // if a listed column is missing from the result.
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
          final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("lng");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
          final int _cursorIndexOfCameraId = _cursor.getColumnIndexOrThrow("connectedSSID");
          // These name pairs follow the insert's positional mapping: title feeds address, address
          // feeds trimFileName and trimFileName feeds downloadPath.
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("communitySharing");
          final int _cursorIndexOfTrimFileName = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfDownloadPath = _cursor.getColumnIndexOrThrow("trimFileName");
          final int _cursorIndexOfIsCloudComplete = _cursor.getColumnIndexOrThrow("cloudComplete");
          final int _cursorIndexOfFailureType = _cursor.getColumnIndexOrThrow("failureType");
          // getCount sets the list's starting capacity, and the loop then maps each row into a new
          // Event.
          final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Event _item;
            _item = new Event();
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            _item.setUserId(_tmpUserId);
            final Date _tmpStartDate;
            final Long _tmp;
            // startDate is read as a nullable Long, so a NULL column reaches the converter as null
            // rather than being read as a number.
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            _tmpStartDate = DomainConverters.toDate(_tmp);
            _item.setStartDate(_tmpStartDate);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.setLatitude(_tmpLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.setLongitude(_tmpLongitude);
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            _item.setDurationSeconds(_tmpDurationSeconds);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            _item.setSource(_tmpSource);
            final String _tmpCameraId;
            _tmpCameraId = _cursor.getString(_cursorIndexOfCameraId);
            _item.setCameraId(_tmpCameraId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _item.setAddress(_tmpAddress);
            final boolean _tmpIsSelected;
            final int _tmp_1;
            // Any non-zero integer reads as true, so the 1 written by the insert comes back as
            // isSelected true.
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSelected);
            _tmpIsSelected = _tmp_1 != 0;
            _item.setSelected(_tmpIsSelected);
            final String _tmpTrimFileName;
            _tmpTrimFileName = _cursor.getString(_cursorIndexOfTrimFileName);
            _item.setTrimFileName(_tmpTrimFileName);
            final String _tmpDownloadPath;
            _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
            _item.setDownloadPath(_tmpDownloadPath);
            final boolean _tmpIsCloudComplete;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsCloudComplete);
            _tmpIsCloudComplete = _tmp_2 != 0;
            _item.setCloudComplete(_tmpIsCloudComplete);
            final Event.EventFailureType _tmpFailureType;
            final String _tmp_3;
            // The stored failure string goes back through the converter. A NULL column reaches it
            // as a null String.
            _tmp_3 = _cursor.getString(_cursorIndexOfFailureType);
            _tmpFailureType = DomainConverters.toEventType(_tmp_3);
            _item.setFailureType(_tmpFailureType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  Flowable<List<EventData.EventSample>> loadClipSummaries(int userId) {
    // Returns the start date and coordinates, oldest first, of the user's events whose address
    // column is empty and whose failureType is NULL. Filling address through setVideoName moves an
    // event out of this list.
    final String _sql = "SELECT startDate, lat, lng FROM Event WHERE userId = ? AND (address IS NULL OR address = '') AND failureType IS NULL ORDER BY startDate ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    return RxRoom.createFlowable(__db, new String[]{"Event"}, new Callable<List<EventData.EventSample>>() {
      @Override
      public List<EventData.EventSample> call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("lng");
          final List<EventData.EventSample> _result = new ArrayList<EventData.EventSample>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final EventData.EventSample _item;
            final Date _tmpDate;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            _tmpDate = DomainConverters.toDate(_tmp);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            // Each EventSample is built straight from the three selected columns; no Event object
            // is created.
            _item = new EventData.EventSample(_tmpDate,_tmpLatitude,_tmpLongitude);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  Flowable<List<EventData.EventDate>> loadClipsByCamera(String ssid, int userId) {
    // Returns start dates, oldest first, of events that match ssid and have an address but no
    // failure type and no trimFileName. It also requires that no ClipDescriptor row shares the
    // event's start date. Matching is on the start timestamp alone, so descriptors saved through
    // saveClips for that timestamp remove the event from this list.
    final String _sql = "SELECT startDate FROM Event WHERE userId = ? AND (address IS NOT NULL AND address <> '') AND failureType IS NULL AND (trimFileName IS NULL OR trimFileName = '')AND connectedSSID = ? AND NOT EXISTS (SELECT eventStartDate, fileName FROM ClipDescriptor WHERE ClipDescriptor.eventStartDate = Event.startDate) ORDER BY startDate ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    if (ssid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ssid);
    }
    // Both tables are watched because inserting ClipDescriptor rows changes the NOT EXISTS result
    // without touching Event.
    return RxRoom.createFlowable(__db, new String[]{"Event","ClipDescriptor"}, new Callable<List<EventData.EventDate>>() {
      @Override
      public List<EventData.EventDate> call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("startDate");
          final List<EventData.EventDate> _result = new ArrayList<EventData.EventDate>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final EventData.EventDate _item;
            final Date _tmpDate;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpDate = DomainConverters.toDate(_tmp);
            _item = new EventData.EventDate(_tmpDate);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  protected Flowable<List<EventWithDescriptors>> loadRawEvents(String ssid, int userId) {
    // Uses loadClipsByCamera's filter with EXISTS in place of NOT EXISTS. It returns whole Event
    // rows and attaches each event's descriptors.
    final String _sql = "SELECT * FROM Event WHERE userId = ? AND (address IS NOT NULL AND address <> '') AND failureType IS NULL AND (trimFileName IS NULL OR trimFileName = '') AND connectedSSID = ? AND EXISTS (SELECT eventStartDate, fileName FROM ClipDescriptor WHERE eventStartDate = startDate) ORDER BY startDate ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    if (ssid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ssid);
    }
    // Watches both tables because each result item carries a descriptor list as well as an event.
    return RxRoom.createFlowable(__db, new String[]{"ClipDescriptor","Event"}, new Callable<List<EventWithDescriptors>>() {
      @Override
      public List<EventWithDescriptors> call() {
        // The event query and the descriptor queries in attachClipDescriptors run in one
        // transaction. It is marked successful only after the descriptors have been attached.
        __db.beginTransaction();
        try {
          final Cursor _cursor = __db.query(_statement);
          try {
            // Maps a raw start timestamp to the list that will receive that event's descriptors.
            // The lists are created empty during the row loop and filled afterwards by
            // attachClipDescriptors.
            final ArrayMap<Long, ArrayList<ClipDescriptor>> _collectionClipdescriptors = new ArrayMap<Long, ArrayList<ClipDescriptor>>();
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
            final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("lat");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("lng");
            final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("duration");
            final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
            final int _cursorIndexOfCameraId = _cursor.getColumnIndexOrThrow("connectedSSID");
            final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("communitySharing");
            final int _cursorIndexOfTrimFileName = _cursor.getColumnIndexOrThrow("address");
            final int _cursorIndexOfDownloadPath = _cursor.getColumnIndexOrThrow("trimFileName");
            final int _cursorIndexOfIsCloudComplete = _cursor.getColumnIndexOrThrow("cloudComplete");
            final int _cursorIndexOfFailureType = _cursor.getColumnIndexOrThrow("failureType");
            final List<EventWithDescriptors> _result = new ArrayList<EventWithDescriptors>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final EventWithDescriptors _item;
              final Event _tmpEvent;
              // A row whose columns are all null carries no event
              if(! (_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfStartDate) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfDurationSeconds) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfCameraId) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfIsSelected) && _cursor.isNull(_cursorIndexOfTrimFileName) && _cursor.isNull(_cursorIndexOfDownloadPath) && _cursor.isNull(_cursorIndexOfIsCloudComplete) && _cursor.isNull(_cursorIndexOfFailureType))) {
                // Otherwise the Event is built with the same column-to-property pairs as
                // loadEvents.
                _tmpEvent = new Event();
                final int _tmpUserId;
                _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                _tmpEvent.setUserId(_tmpUserId);
                final Date _tmpStartDate;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfStartDate)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getLong(_cursorIndexOfStartDate);
                }
                _tmpStartDate = DomainConverters.toDate(_tmp);
                _tmpEvent.setStartDate(_tmpStartDate);
                final double _tmpLatitude;
                _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                _tmpEvent.setLatitude(_tmpLatitude);
                final double _tmpLongitude;
                _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                _tmpEvent.setLongitude(_tmpLongitude);
                final int _tmpDurationSeconds;
                _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
                _tmpEvent.setDurationSeconds(_tmpDurationSeconds);
                final String _tmpSource;
                _tmpSource = _cursor.getString(_cursorIndexOfSource);
                _tmpEvent.setSource(_tmpSource);
                final String _tmpCameraId;
                _tmpCameraId = _cursor.getString(_cursorIndexOfCameraId);
                _tmpEvent.setCameraId(_tmpCameraId);
                final String _tmpAddress;
                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                _tmpEvent.setAddress(_tmpAddress);
                final boolean _tmpIsSelected;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsSelected);
                _tmpIsSelected = _tmp_1 != 0;
                _tmpEvent.setSelected(_tmpIsSelected);
                final String _tmpTrimFileName;
                _tmpTrimFileName = _cursor.getString(_cursorIndexOfTrimFileName);
                _tmpEvent.setTrimFileName(_tmpTrimFileName);
                final String _tmpDownloadPath;
                _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
                _tmpEvent.setDownloadPath(_tmpDownloadPath);
                final boolean _tmpIsCloudComplete;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsCloudComplete);
                _tmpIsCloudComplete = _tmp_2 != 0;
                _tmpEvent.setCloudComplete(_tmpIsCloudComplete);
                final Event.EventFailureType _tmpFailureType;
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfFailureType);
                _tmpFailureType = DomainConverters.toEventType(_tmp_3);
                _tmpEvent.setFailureType(_tmpFailureType);
              }  else  {
                // The item is still created and added to the result, with a null event.
                _tmpEvent = null;
              }
              _item = new EventWithDescriptors();
              final Long _tmpKey;
              // The key is the raw startDate Long, not the converted Date, so it compares directly
              // with the eventStartDate values read from ClipDescriptor.
              if (_cursor.isNull(_cursorIndexOfStartDate)) {
                _tmpKey = null;
              } else {
                _tmpKey = _cursor.getLong(_cursorIndexOfStartDate);
              }
              // A NULL startDate gets no list, and setDescriptors is not called for that item.
              if (_tmpKey != null) {
                // Rows with the same startDate share one list object, so they end up with the same
                // descriptors.
                ArrayList<ClipDescriptor> _tmpClipdescriptorsCollection = _collectionClipdescriptors.get(_tmpKey);
                if (_tmpClipdescriptorsCollection == null) {
                  _tmpClipdescriptorsCollection = new ArrayList<ClipDescriptor>();
                  _collectionClipdescriptors.put(_tmpKey, _tmpClipdescriptorsCollection);
                }
                _item.setDescriptors(_tmpClipdescriptorsCollection);
              }
              _item.setEvent(_tmpEvent);
              _result.add(_item);
            }
            // Runs after the loop, once every key is known, so descriptors for all events are
            // fetched in as few queries as possible. The lists already held by the result items
            // are filled in place.
            attachClipDescriptors(_collectionClipdescriptors);
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  Flowable<List<Date>> loadEventDates(int userId) {
    // Returns the start dates of the user's events whose stored failure string is exactly ABORT.
    // There is no ORDER BY, so the order is not guaranteed.
    final String _sql = "SELECT startDate FROM Event WHERE failureType = 'ABORT' AND userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // Re-emits whenever Event changes, including updateEventState writes that set or replace an
    // ABORT value.
    return RxRoom.createFlowable(__db, new String[]{"Event"}, new Callable<List<Date>>() {
      @Override
      public List<Date> call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          final List<Date> _result = new ArrayList<Date>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Date _item;
            final Long _tmp;
            // Only startDate is selected, so column 0 is read directly without a name lookup.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _item = DomainConverters.toDate(_tmp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  Flowable<List<Event>> loadEventsByStatus(int userId) {
    // Selects the user's events that have a non-empty trimFileName, cloudComplete still 0 and no
    // failure type. markUploaded puts an event into this set; markCloudComplete, or
    // updateEventState with a non-null type, takes it out. There is no ORDER BY, so row order is
    // not guaranteed.
    final String _sql = "SELECT * FROM Event WHERE userId = ? AND (trimFileName IS NOT NULL AND trimFileName <> '') AND cloudComplete = 0 AND failureType IS NULL ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // Because it watches Event, each markUploaded, markCloudComplete or updateEventState call
    // leads to a fresh list.
    return RxRoom.createFlowable(__db, new String[]{"Event"}, new Callable<List<Event>>() {
      @Override
      public List<Event> call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
          final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("lng");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
          final int _cursorIndexOfCameraId = _cursor.getColumnIndexOrThrow("connectedSSID");
          // Uses the same shifted column-to-property pairs as the other Event readers.
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("communitySharing");
          final int _cursorIndexOfTrimFileName = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfDownloadPath = _cursor.getColumnIndexOrThrow("trimFileName");
          final int _cursorIndexOfIsCloudComplete = _cursor.getColumnIndexOrThrow("cloudComplete");
          final int _cursorIndexOfFailureType = _cursor.getColumnIndexOrThrow("failureType");
          final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Event _item;
            _item = new Event();
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            _item.setUserId(_tmpUserId);
            final Date _tmpStartDate;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfStartDate);
            }
            _tmpStartDate = DomainConverters.toDate(_tmp);
            _item.setStartDate(_tmpStartDate);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.setLatitude(_tmpLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.setLongitude(_tmpLongitude);
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            _item.setDurationSeconds(_tmpDurationSeconds);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            _item.setSource(_tmpSource);
            final String _tmpCameraId;
            _tmpCameraId = _cursor.getString(_cursorIndexOfCameraId);
            _item.setCameraId(_tmpCameraId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _item.setAddress(_tmpAddress);
            final boolean _tmpIsSelected;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSelected);
            _tmpIsSelected = _tmp_1 != 0;
            _item.setSelected(_tmpIsSelected);
            final String _tmpTrimFileName;
            _tmpTrimFileName = _cursor.getString(_cursorIndexOfTrimFileName);
            _item.setTrimFileName(_tmpTrimFileName);
            final String _tmpDownloadPath;
            _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
            _item.setDownloadPath(_tmpDownloadPath);
            final boolean _tmpIsCloudComplete;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsCloudComplete);
            _tmpIsCloudComplete = _tmp_2 != 0;
            _item.setCloudComplete(_tmpIsCloudComplete);
            final Event.EventFailureType _tmpFailureType;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfFailureType);
            _tmpFailureType = DomainConverters.toEventType(_tmp_3);
            _item.setFailureType(_tmpFailureType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  Event.EventFailureType getEventState(Date eventStartDate, int userId) {
    // Reads synchronously on the caller's thread. If several rows match, only the first is read;
    // no matching row gives null without calling the converter.
    final String _sql = "SELECT failureType FROM Event WHERE startDate = ? AND userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = DomainConverters.toTimestamp(eventStartDate);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final Event.EventFailureType _result;
      if(_cursor.moveToFirst()) {
        final String _tmp_1;
        _tmp_1 = _cursor.getString(0);
        _result = DomainConverters.toEventType(_tmp_1);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Synchronous queries release the pooled statement in finally right after closing the
      // cursor, since nothing else reuses it.
      _statement.release();
    }
  }

  @Override
  List<Event> loadEventsSync(int userId) {
    // Returns every Event row for the user, read on the calling thread, with no failure-type
    // filter and no ordering.
    final String _sql = "SELECT * FROM Event WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("lng");
      final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
      final int _cursorIndexOfCameraId = _cursor.getColumnIndexOrThrow("connectedSSID");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("communitySharing");
      final int _cursorIndexOfTrimFileName = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfDownloadPath = _cursor.getColumnIndexOrThrow("trimFileName");
      final int _cursorIndexOfIsCloudComplete = _cursor.getColumnIndexOrThrow("cloudComplete");
      final int _cursorIndexOfFailureType = _cursor.getColumnIndexOrThrow("failureType");
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Event _item;
        _item = new Event();
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final Date _tmpStartDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStartDate = DomainConverters.toDate(_tmp);
        _item.setStartDate(_tmpStartDate);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        final int _tmpDurationSeconds;
        _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
        _item.setDurationSeconds(_tmpDurationSeconds);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _item.setSource(_tmpSource);
        final String _tmpCameraId;
        _tmpCameraId = _cursor.getString(_cursorIndexOfCameraId);
        _item.setCameraId(_tmpCameraId);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        _item.setAddress(_tmpAddress);
        final boolean _tmpIsSelected;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSelected);
        _tmpIsSelected = _tmp_1 != 0;
        _item.setSelected(_tmpIsSelected);
        final String _tmpTrimFileName;
        _tmpTrimFileName = _cursor.getString(_cursorIndexOfTrimFileName);
        _item.setTrimFileName(_tmpTrimFileName);
        final String _tmpDownloadPath;
        _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        _item.setDownloadPath(_tmpDownloadPath);
        final boolean _tmpIsCloudComplete;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCloudComplete);
        _tmpIsCloudComplete = _tmp_2 != 0;
        _item.setCloudComplete(_tmpIsCloudComplete);
        final Event.EventFailureType _tmpFailureType;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfFailureType);
        _tmpFailureType = DomainConverters.toEventType(_tmp_3);
        _item.setFailureType(_tmpFailureType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Event getEvent(Date startDate, int userId) {
    // Looks the row up by both keys and maps only the first match. Unlike the other overrides,
    // this one is public.
    final String _sql = "SELECT * FROM Event WHERE startDate = ? AND userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = DomainConverters.toTimestamp(startDate);
    // A null startDate binds NULL, which matches no row, so the method then returns null.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("lat");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("lng");
      final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
      final int _cursorIndexOfCameraId = _cursor.getColumnIndexOrThrow("connectedSSID");
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("communitySharing");
      final int _cursorIndexOfTrimFileName = _cursor.getColumnIndexOrThrow("address");
      final int _cursorIndexOfDownloadPath = _cursor.getColumnIndexOrThrow("trimFileName");
      final int _cursorIndexOfIsCloudComplete = _cursor.getColumnIndexOrThrow("cloudComplete");
      final int _cursorIndexOfFailureType = _cursor.getColumnIndexOrThrow("failureType");
      final Event _result;
      // moveToFirst returns false when nothing matched, and the result is then null.
      if(_cursor.moveToFirst()) {
        _result = new Event();
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final Date _tmpStartDate;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStartDate = DomainConverters.toDate(_tmp_1);
        _result.setStartDate(_tmpStartDate);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.setLatitude(_tmpLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.setLongitude(_tmpLongitude);
        final int _tmpDurationSeconds;
        _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
        _result.setDurationSeconds(_tmpDurationSeconds);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _result.setSource(_tmpSource);
        final String _tmpCameraId;
        _tmpCameraId = _cursor.getString(_cursorIndexOfCameraId);
        _result.setCameraId(_tmpCameraId);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        _result.setAddress(_tmpAddress);
        final boolean _tmpIsSelected;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsSelected);
        _tmpIsSelected = _tmp_2 != 0;
        _result.setSelected(_tmpIsSelected);
        final String _tmpTrimFileName;
        _tmpTrimFileName = _cursor.getString(_cursorIndexOfTrimFileName);
        _result.setTrimFileName(_tmpTrimFileName);
        final String _tmpDownloadPath;
        _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        _result.setDownloadPath(_tmpDownloadPath);
        final boolean _tmpIsCloudComplete;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCloudComplete);
        _tmpIsCloudComplete = _tmp_3 != 0;
        _result.setCloudComplete(_tmpIsCloudComplete);
        final Event.EventFailureType _tmpFailureType;
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfFailureType);
        _tmpFailureType = DomainConverters.toEventType(_tmp_4);
        _result.setFailureType(_tmpFailureType);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  Flowable<Event> observeEvent(Date startDate, int userId) {
    // Runs the same single-row query as getEvent, again after every Event table change. When the
    // row is gone, the callable returns null.
    final String _sql = "SELECT * FROM Event WHERE startDate = ? AND userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final Long _tmp;
    _tmp = DomainConverters.toTimestamp(startDate);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, userId);
    // Each run builds a new Event object from the current row.
    return RxRoom.createFlowable(__db, new String[]{"Event"}, new Callable<Event>() {
      @Override
      public Event call() {
        // The cursor is closed in finally on every run, while the statement stays acquired across
        // runs.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
          final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("startDate");
          final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("lat");
          final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("lng");
          final int _cursorIndexOfDurationSeconds = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
          final int _cursorIndexOfCameraId = _cursor.getColumnIndexOrThrow("connectedSSID");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfIsSelected = _cursor.getColumnIndexOrThrow("communitySharing");
          final int _cursorIndexOfTrimFileName = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfDownloadPath = _cursor.getColumnIndexOrThrow("trimFileName");
          final int _cursorIndexOfIsCloudComplete = _cursor.getColumnIndexOrThrow("cloudComplete");
          final int _cursorIndexOfFailureType = _cursor.getColumnIndexOrThrow("failureType");
          final Event _result;
          if(_cursor.moveToFirst()) {
            _result = new Event();
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            _result.setUserId(_tmpUserId);
            final Date _tmpStartDate;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfStartDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfStartDate);
            }
            _tmpStartDate = DomainConverters.toDate(_tmp_1);
            _result.setStartDate(_tmpStartDate);
            final double _tmpLatitude;
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _result.setLatitude(_tmpLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _result.setLongitude(_tmpLongitude);
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            _result.setDurationSeconds(_tmpDurationSeconds);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            _result.setSource(_tmpSource);
            final String _tmpCameraId;
            _tmpCameraId = _cursor.getString(_cursorIndexOfCameraId);
            _result.setCameraId(_tmpCameraId);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _result.setAddress(_tmpAddress);
            final boolean _tmpIsSelected;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsSelected);
            _tmpIsSelected = _tmp_2 != 0;
            _result.setSelected(_tmpIsSelected);
            final String _tmpTrimFileName;
            _tmpTrimFileName = _cursor.getString(_cursorIndexOfTrimFileName);
            _result.setTrimFileName(_tmpTrimFileName);
            final String _tmpDownloadPath;
            _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
            _result.setDownloadPath(_tmpDownloadPath);
            final boolean _tmpIsCloudComplete;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsCloudComplete);
            _tmpIsCloudComplete = _tmp_3 != 0;
            _result.setCloudComplete(_tmpIsCloudComplete);
            final Event.EventFailureType _tmpFailureType;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfFailureType);
            _tmpFailureType = DomainConverters.toEventType(_tmp_4);
            _result.setFailureType(_tmpFailureType);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Fills the lists in _map with ClipDescriptor rows whose eventStartDate equals a key. It returns
   * at once on an empty map, so loadRawEvents with no rows issues no second query.
   */
  private void attachClipDescriptors(ArrayMap<Long, ArrayList<ClipDescriptor>> _map) {
    final Set<Long> _keySet = _map.keySet();
    if (_keySet.isEmpty()) {
      return;
    }
    final int _mapSize = _map.size();
    // Large key sets are queried in batches of at most 999 keys
    if (_mapSize > 999) {
      // Keys are split by position: keys 0 to 998 go to the first sub-map, 999 to 1997 to the
      // next, and so on. Each sub-map holds the same list objects as _map, so filling it fills the
      // caller's lists. For 2500 keys this gives calls with 999, 999 and 502 keys, the last one
      // made after the loop.
      ArrayMap<Long, ArrayList<ClipDescriptor>> _tmpCollection = new ArrayMap<Long, ArrayList<ClipDescriptor>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _mapSize;
      while (_mapIndex < _limit) {
        _tmpCollection.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _tmpIndex++;
        if (_tmpIndex == 999) {
          // Each recursive call receives exactly 999 keys, so it takes the single-query path below
          // instead of splitting again.
          attachClipDescriptors(_tmpCollection);
          _tmpCollection = new ArrayMap<Long, ArrayList<ClipDescriptor>>(999);
          _tmpIndex = 0;
        }
        _mapIndex++;
      }
      if (_tmpIndex > 0) {
        attachClipDescriptors(_tmpCollection);
      }
      return;
    }
    // Builds SELECT ... WHERE eventStartDate IN (?,?,...) with one placeholder per key. For three
    // keys the clause is IN (?,?,?) and _argCount is 3.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("`userId`,`eventStartDate`,`fileName`,`downloadedFileName`,`trimmedFile`,`startPosition`,`endPosition`,`fileSize`");
    // Descriptors are matched by eventStartDate alone. Their userId column is read but takes no
    // part in the filter.
    _stringBuilder.append(" FROM `ClipDescriptor` WHERE `eventStartDate` IN (");
    final int _inputSize = _keySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final int _argCount = 0 + _inputSize;
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in key-set iteration order, starting at index 1. For IN the order does not
    // matter, only that each key gets exactly one placeholder.
    for (Long _item : _keySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_stmt);
    try {
      // getColumnIndex returns -1 instead of throwing when the column is missing, and the method
      // then attaches nothing.
      final int _itemKeyIndex = _cursor.getColumnIndex("eventStartDate");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfEventStartDate = _cursor.getColumnIndexOrThrow("eventStartDate");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("fileName");
      final int _cursorIndexOfDownloadedFileName = _cursor.getColumnIndexOrThrow("downloadedFileName");
      final int _cursorIndexOfTrimmedFile = _cursor.getColumnIndexOrThrow("trimmedFile");
      final int _cursorIndexOfStartOffset = _cursor.getColumnIndexOrThrow("startPosition");
      final int _cursorIndexOfEndOffset = _cursor.getColumnIndexOrThrow("endPosition");
      final int _cursorIndexOfWeight = _cursor.getColumnIndexOrThrow("fileSize");
      while(_cursor.moveToNext()) {
        final Long _tmpKey;
        if (_cursor.isNull(_itemKeyIndex)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getLong(_itemKeyIndex);
        }
        // Rows whose eventStartDate is NULL, or whose key has no list in _map, are skipped.
        if (_tmpKey != null) {
          final ArrayList<ClipDescriptor> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final ClipDescriptor _item_1;
            _item_1 = new ClipDescriptor();
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            // These pairs mirror the ClipDescriptor insert. userId becomes index, fileName becomes
            // cameraFile, downloadedFileName becomes localFile and trimmedFile becomes name.
            // startPosition and endPosition become the two offsets, and fileSize becomes weight.
            _item_1.setIndex(_tmpUserId);
            final Date _tmpTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfEventStartDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfEventStartDate);
            }
            // eventStartDate is converted back to a Date for the descriptor's time; it is the same
            // value used above as the map key.
            _tmpTime = DomainConverters.toDate(_tmp);
            _item_1.setTime(_tmpTime);
            final String _tmpCameraFile;
            _tmpCameraFile = _cursor.getString(_cursorIndexOfFileName);
            _item_1.setCameraFile(_tmpCameraFile);
            final String _tmpLocalFile;
            _tmpLocalFile = _cursor.getString(_cursorIndexOfDownloadedFileName);
            _item_1.setLocalFile(_tmpLocalFile);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfTrimmedFile);
            _item_1.setName(_tmpName);
            final long _tmpStartOffset;
            _tmpStartOffset = _cursor.getLong(_cursorIndexOfStartOffset);
            _item_1.setStartOffset(_tmpStartOffset);
            final long _tmpEndOffset;
            _tmpEndOffset = _cursor.getLong(_cursorIndexOfEndOffset);
            _item_1.setEndOffset(_tmpEndOffset);
            final double _tmpWeight;
            _tmpWeight = _cursor.getDouble(_cursorIndexOfWeight);
            _item_1.setWeight(_tmpWeight);
            // Appends the descriptor to the list owned by the matching EventWithDescriptors, in
            // cursor order. That order is not guaranteed, since the query has no ORDER BY.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
