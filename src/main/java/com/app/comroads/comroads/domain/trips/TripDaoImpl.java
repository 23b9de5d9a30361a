/*
 * Implements TripDao on a Room database against the TripData table. Writes go through one
 * insertion adapter and one shared delete statement, each wrapped in a transaction. replaceTrips
 * opens an outer transaction so its delete and insert commit or roll back together.
 * observeUserTrips returns a Flowable that Room re-queries whenever TripData changes, so writes
 * from replaceTrips reach existing subscribers without further calls.
 */
package com.app.comroads.comroads.domain.trips;

import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TripDaoImpl extends TripDao {
  private final android.arch.persistence.room.RoomDatabase __db;

  private final EntityInsertionAdapter<Trip> __insertionAdapterOfTrip;

  /**
   * Compiled once and handed out by acquire; each use must release it so later deletes can reuse
   * it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteUserTrips;

  public TripDaoImpl(android.arch.persistence.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrip = new EntityInsertionAdapter<Trip>(__db) {
      @Override
      public String createQuery() {
        // A row that conflicts on a unique key is replaced rather than rejected, so reinserting a
        // known trip updates it. The column order fixes the bind indexes 1 to 9 below.
        return "INSERT OR REPLACE INTO `TripData`(`tripId`,`userId`,`timeStart`,`timeEnd`,`southEastLatitude`,`southEastLongitude`,`northWestLatitude`,`northWestLongitude`,`distance`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, Trip value) {
        stmt.bindLong(1, value.tripId);
        stmt.bindLong(2, value.userId);
        // Null strings go through bindNull rather than bindString.
        if (value.timeStart == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.timeStart);
        }
        if (value.timeEnd == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.timeEnd);
        }
        stmt.bindDouble(5, value.southEastLatitude);
        stmt.bindDouble(6, value.southEastLongitude);
        stmt.bindDouble(7, value.northWestLatitude);
        stmt.bindDouble(8, value.northWestLongitude);
        stmt.bindDouble(9, value.distance);
      }
    };
    this.__preparedStmtOfDeleteUserTrips = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TripData WHERE userId = ?";
        return _query;
      }
    };
  }

  @Override
  protected void insertTrips(List<Trip> trips) {
    // If insert throws, endTransaction runs without setTransactionSuccessful and the whole batch
    // rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrip.insert(trips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void replaceTrips(List<Trip> trips) {
    __db.beginTransaction();
    try {
      // The inner delete and insert transactions nest inside this one, so a failed insert also
      // undoes the delete and the user's old trips stay.
      super.replaceTrips(trips);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  protected void deleteUserTrips(int userId) {
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUserTrips.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, userId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, even on failure, so the shared statement goes back
      // for reuse.
      __preparedStmtOfDeleteUserTrips.release(_stmt);
    }
  }

  @Override
  Flowable<List<Trip>> observeUserTrips(int userId) {
    // timeStart is text, but the "yyyy-MM-dd HH:mm:ss" format sorts lexically in time order, e.g.
    // "09:30:00" before "10:05:00" on the same day, so DESC puts the newest trip first.
    final String _sql = "SELECT * FROM TripData WHERE userId = ? ORDER BY timeStart DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // The Callable runs once on subscription and again after every invalidation of TripData,
    // reusing the same bound statement.
    return RxRoom.createFlowable(__db,new String[]{"TripData"},new Callable<List<Trip>>() {
      @Override
      public List<Trip> call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up once per query; getColumnIndexOrThrow throws if the
          // table lacks a column.
          final int _cursorIndexOfTripId = _cursor.getColumnIndexOrThrow("tripId");
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
          final int _cursorIndexOfTimeStart = _cursor.getColumnIndexOrThrow("timeStart");
          final int _cursorIndexOfTimeEnd = _cursor.getColumnIndexOrThrow("timeEnd");
          final int _cursorIndexOfSouthEastLatitude = _cursor.getColumnIndexOrThrow("southEastLatitude");
          final int _cursorIndexOfSouthEastLongitude = _cursor.getColumnIndexOrThrow("southEastLongitude");
          final int _cursorIndexOfNorthWestLatitude = _cursor.getColumnIndexOrThrow("northWestLatitude");
          final int _cursorIndexOfNorthWestLongitude = _cursor.getColumnIndexOrThrow("northWestLongitude");
          final int _cursorIndexOfDistance = _cursor.getColumnIndexOrThrow("distance");
          final List<Trip> _result = new ArrayList<Trip>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Trip _item;
            final int _tmpTripId;
            _tmpTripId = _cursor.getInt(_cursorIndexOfTripId);
            final int _tmpUserId;
            _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
            final String _tmpTimeStart;
            _tmpTimeStart = _cursor.getString(_cursorIndexOfTimeStart);
            final String _tmpTimeEnd;
            _tmpTimeEnd = _cursor.getString(_cursorIndexOfTimeEnd);
            final double _tmpSouthEastLatitude;
            _tmpSouthEastLatitude = _cursor.getDouble(_cursorIndexOfSouthEastLatitude);
            final double _tmpSouthEastLongitude;
            _tmpSouthEastLongitude = _cursor.getDouble(_cursorIndexOfSouthEastLongitude);
            final double _tmpNorthWestLatitude;
            _tmpNorthWestLatitude = _cursor.getDouble(_cursorIndexOfNorthWestLatitude);
            final double _tmpNorthWestLongitude;
            _tmpNorthWestLongitude = _cursor.getDouble(_cursorIndexOfNorthWestLongitude);
            final double _tmpDistance;
            _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
            // Rows always come back unselected; TripsRepo.mergeTrips adds selection from
            // TripListCache.
            _item = new Trip(_tmpTripId,_tmpUserId,_tmpTimeStart,_tmpTimeEnd,_tmpSouthEastLatitude,_tmpSouthEastLongitude,_tmpNorthWestLatitude,_tmpNorthWestLongitude,_tmpDistance);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when the Callable is garbage-collected, since every
      // re-query reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
