/*
 * Implements the camera-history DAO over a Room database with hand-written statements. Inserts go
 * through an insertion adapter, and the user-id change through a shared update statement; both are
 * built once in the constructor and reused, and each write runs in its own transaction. Lookups
 * acquire a pooled query, copy each cursor row into a new record through its setters, then close
 * the cursor and release the query.
 */
package com.app.comroads.comroads.domain.cameraHistory;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CameraHistoryDaoImpl implements CameraHistoryDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<CameraHistory> insertionAdapter;
    private final SharedSQLiteStatement updateStatement;

    public CameraHistoryDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<CameraHistory>(database) {
            @Override
            public String createQuery() {
                // On a conflict the existing row is replaced, so the insert does not fail.
                return "INSERT OR REPLACE INTO `CameraHistory`(`userId`,`SSID`,`date`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CameraHistory value) {
                stmt.bindLong(1, value.getUserId());
                // Nulls go through bindNull, because bindString does not accept a null value.
                if (value.getSsid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getSsid());
                }
                if (value.getDate() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDate());
                }
            }
        };
        this.updateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Only rows still carrying user id 0 change, so records saved before a real id was
                // known get that id and rows with any other id keep theirs; updateUserId(42) turns
                // every row with userId 0 into 42.
                return "UPDATE CameraHistory SET userId = ? WHERE userId = 0";
            }
        };
    }

    @Override
    public void insert(CameraHistory history) {
        // The work commits only if setTransactionSuccessful is reached; if insert throws,
        // endTransaction rolls it back.
        database.beginTransaction();
        try {
            insertionAdapter.insert(history);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void updateUserId(int userId) {
        // The shared statement is acquired before the transaction and released in finally, so the
        // next call can reuse it even when the update throws.
        SupportSQLiteStatement stmt = updateStatement.acquire();
        database.beginTransaction();
        try {
            stmt.bindLong(1, userId);
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateStatement.release(stmt);
        }
    }

    @Override
    public List<CameraHistory> findByUserId(int userId) {
        // Pooled query sized for one bind argument; it must be released, which the finally block
        // does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM CameraHistory WHERE userId = ?", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, userId);

        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
            final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("SSID");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            // Sized to the row count; when no rows match, the result is an empty list, not null.
            final List<CameraHistory> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CameraHistory _item;
                _item = new CameraHistory();
                final int _tmpUserId;
                _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                _item.setUserId(_tmpUserId);
                final String _tmpSsid;
                _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                _item.setSsid(_tmpSsid);
                final String _tmpDate;
                _tmpDate = _cursor.getString(_cursorIndexOfDate);
                _item.setDate(_tmpDate);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
