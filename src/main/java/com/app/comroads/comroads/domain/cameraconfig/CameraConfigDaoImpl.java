/*
 * Stores CameraConfig rows in the Room table cameraConfig. Writes use either the insertion adapter
 * or a shared pre-compiled statement that is acquired, bound, run inside a transaction and
 * released. Reads walk a cursor and rebuild each CameraConfig, turning the stored integer camera
 * type back into a CameraType through DomainConverters. getAll and count block the calling thread.
 * getConfigsForUser, getConfig and countForUser are wrapped by RxRoom.createFlowable, which
 * re-runs their query each time Room reports that cameraConfig changed.
 */
package com.app.comroads.comroads.domain.cameraconfig;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.DomainConverters;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class CameraConfigDaoImpl extends CameraConfigDao {
    /**
     * Room database that owns the connection, the transactions and the change notifications the
     * Flowable queries listen to.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfCameraConfig;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfCameraConfig;
    /**
     * A SharedSQLiteStatement reuses one compiled statement, so every acquire must be paired with
     * a release, or later callers get a new statement.
     */
    private final SharedSQLiteStatement __updateCameraTypeStatement;
    private final SharedSQLiteStatement __deleteStatement;
    private final SharedSQLiteStatement __updateUserIdStatement;

    public CameraConfigDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Binds the four columns in the order the INSERT lists them. OR REPLACE means a row that
        // would break a uniqueness constraint is replaced instead of raising an error.
        this.__insertionAdapterOfCameraConfig = new EntityInsertionAdapter<CameraConfig>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `cameraConfig`(`userId`,`ssid`,`password`,`cameraType`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CameraConfig value) {
                stmt.bindLong(1, value.getUserId());
                // Null strings are bound as SQL NULL because bindString does not accept null.
                if (value.getSsid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getSsid());
                }
                if (value.getPassword() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getPassword());
                }

                Integer _tmp;
                // The camera type is stored as the Integer DomainConverters returns; a null result
                // is written as a NULL column.
                _tmp = DomainConverters.fromCameraModel(value.getCameraType());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
            }
        };
        this.__updateAdapterOfCameraConfig = new EntityDeletionOrUpdateAdapter<CameraConfig>(__db) {
            @Override
            public String createQuery() {
                // Parameters 1 to 4 set the new values and 5 and 6 find the row by the entity's
                // own userId and ssid. Because both pairs come from the same object, an update can
                // change only the password and camera type of an existing row.
                return "UPDATE OR REPLACE `cameraConfig` SET `userId` = ?,`ssid` = ?,`password` = ?,`cameraType` = ? WHERE `userId` = ? AND `ssid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CameraConfig value) {
                stmt.bindLong(1, value.getUserId());
                if (value.getSsid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getSsid());
                }
                if (value.getPassword() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getPassword());
                }

                Integer _tmp;
                _tmp = DomainConverters.fromCameraModel(value.getCameraType());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }

                // Parameters 5 and 6 repeat userId and ssid for the WHERE clause.
                stmt.bindLong(5, value.getUserId());
                if (value.getSsid() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getSsid());
                }
            }
        };
        this.__updateCameraTypeStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Parameters in order: new camera type, ssid, userId.
                final String _query = "UPDATE cameraConfig SET cameraType = ? WHERE ssid = ? AND userId = ?";
                return _query;
            }
        };
        this.__deleteStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Matches on both ssid and userId, so the same SSID saved under another user is
                // left in place.
                final String _query = "DELETE FROM cameraConfig WHERE ssid = ? AND userId = ?";
                return _query;
            }
        };
        this.__updateUserIdStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Takes the target user id as its only parameter and moves every row owned by user
                // 0 to it. For example, reassignUserId(42) turns each row with userId 0 into a row
                // with userId 42.
                final String _query = "UPDATE cameraConfig SET userId = ? WHERE userId = 0";
                return _query;
            }
        };
    }

    @Override
    public long insert(CameraConfig cameraConfig) {
        __db.beginTransaction();
        try {
            // Returns the new row id. If the insert throws, setTransactionSuccessful is skipped
            // and endTransaction rolls the insert back.
            long _result = __insertionAdapterOfCameraConfig.insertAndReturnId(cameraConfig);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }


    @Override
    public void delete(String ssid, int userId) {
        // The statement is acquired outside the try block but released in finally after
        // endTransaction, so it goes back to the pool even when the delete fails.
        final SupportSQLiteStatement _stmt = __deleteStatement.acquire();
        __db.beginTransaction();
        try {
            // Index 1 is ssid and index 2 is userId, matching the placeholder order in the DELETE.
            int _argIndex = 1;
            if (ssid == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, ssid);
            }
            _argIndex = 2;
            _stmt.bindLong(_argIndex, userId);
            // The affected-row count is discarded, so deleting a row that does not exist completes
            // without error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __deleteStatement.release(_stmt);
        }
    }

    @Override
    public void reassignUserId(int userId) {
        // Follows the same acquire, transaction and release order as delete.
        final SupportSQLiteStatement _stmt = __updateUserIdStatement.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            _stmt.bindLong(_argIndex, userId);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __updateUserIdStatement.release(_stmt);
        }
    }

    @Override
    public Flowable<List<CameraConfig>> getConfigsForUser(int userId) {
        final String _sql = "SELECT * FROM cameraConfig WHERE userId = ?";
        // The query is bound once here. The same RoomSQLiteQuery object is then re-run on every
        // table change, so it is released only in the callable's finalize and not after each run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, userId);
        // Room calls this callable whenever cameraConfig is invalidated, so subscribers get a
        // fresh list after each insert, delete or reassignment.
        return RxRoom.createFlowable(__db, new String[]{"cameraConfig"}, new Callable<List<CameraConfig>>() {
            @Override
            public List<CameraConfig> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Column positions are looked up by name on each run; getColumnIndexOrThrow
                    // throws IllegalArgumentException if a column is missing.
                    final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
                    final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
                    final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
                    final int _cursorIndexOfCameraType = _cursor.getColumnIndexOrThrow("cameraType");
                    // The list is presized to the row count; a user with no rows gets an empty
                    // list, not null.
                    final List<CameraConfig> _result = new ArrayList<CameraConfig>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final CameraConfig _item;
                        final int _tmpUserId;
                        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                        final String _tmpSsid;
                        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                        final String _tmpPassword;
                        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                        final CameraType _tmpCameraType;
                        final Integer _tmp;
                        // A NULL camera type is passed on as a null Integer instead of calling
                        // getInt, because Cursor leaves getInt's result on NULL to the
                        // implementation.
                        if (_cursor.isNull(_cursorIndexOfCameraType)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(_cursorIndexOfCameraType);
                        }
                        _tmpCameraType = DomainConverters.toCameraModel(_tmp);
                        // health is not a column, so every loaded config starts with health false.
                        _item = new CameraConfig(_tmpUserId,_tmpSsid,_tmpPassword,_tmpCameraType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed per run; the bound statement stays alive for the
                    // next re-query.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the query to Room's pool once the callable is garbage-collected.
                _statement.release();
            }
        });
    }

    @Override
    public List<CameraConfig> getAll() {
        final String _sql = "SELECT * FROM cameraConfig";
        // This one-shot query takes no arguments, so it is released in the same finally block as
        // its cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
            final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
            final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
            final int _cursorIndexOfCameraType = _cursor.getColumnIndexOrThrow("cameraType");
            // Returns every user's rows, including guest rows with userId 0; an empty table yields
            // an empty list.
            final List<CameraConfig> _result = new ArrayList<CameraConfig>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final CameraConfig _item;
                final int _tmpUserId;
                _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                final String _tmpSsid;
                _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                final String _tmpPassword;
                _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                final CameraType _tmpCameraType;
                final Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfCameraType)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfCameraType);
                }
                _tmpCameraType = DomainConverters.toCameraModel(_tmp);
                _item = new CameraConfig(_tmpUserId,_tmpSsid,_tmpPassword,_tmpCameraType);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Flowable<CameraConfig> getConfig(String ssid, int userId) {
        final String _sql = "SELECT * FROM cameraConfig WHERE ssid = ? AND userId = ?";
        // Binds ssid at index 1, with NULL when ssid is null, and userId at index 2.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (ssid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, ssid);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, userId);
        return RxRoom.createFlowable(__db, new String[]{"cameraConfig"}, new Callable<CameraConfig>() {
            @Override
            public CameraConfig call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
                    final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
                    final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
                    final int _cursorIndexOfCameraType = _cursor.getColumnIndexOrThrow("cameraType");
                    final CameraConfig _result;
                    // Only the first matching row is used. When no row matches, the callable
                    // returns null instead of a config.
                    if(_cursor.moveToFirst()) {
                        final int _tmpUserId;
                        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                        final String _tmpSsid;
                        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                        final String _tmpPassword;
                        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                        final CameraType _tmpCameraType;
                        final Integer _tmp;
                        if (_cursor.isNull(_cursorIndexOfCameraType)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(_cursorIndexOfCameraType);
                        }
                        _tmpCameraType = DomainConverters.toCameraModel(_tmp);
                        _result = new CameraConfig(_tmpUserId,_tmpSsid,_tmpPassword,_tmpCameraType);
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

    @Override
    public Flowable<Integer> countForUser(int userId) {
        final String _sql = "SELECT COUNT(*) FROM cameraConfig WHERE userId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, userId);
        return RxRoom.createFlowable(__db, new String[]{"cameraConfig"}, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    final Integer _result;
                    // COUNT(*) yields exactly one row, so the result is the number of rows for the
                    // user, or 0 when the user has none.
                    if(_cursor.moveToFirst()) {
                        final Integer _tmp;
                        // A NULL in column 0 becomes a null Integer instead of a number.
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
                _statement.release();
            }
        });
    }

    @Override
    public int count() {
        final String _sql = "SELECT COUNT(*) FROM cameraConfig";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            // Falls back to 0 if the cursor has no row. This count covers all users, not just one.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
