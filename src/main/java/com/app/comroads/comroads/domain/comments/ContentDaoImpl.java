/*
 * Stores Content records in the Content table of a Room SQLite database and reads them back in
 * three ways: a single record by contentId, a row count, or a paged DataSource ordered by
 * internalId. Inserts, updates and clears each run inside a database transaction, so a thrown
 * failure ends the transaction without marking it successful. The insert and update binders and
 * the two cursor readers all map the same eleven columns in the same order, so adding or renaming
 * a column means changing all four together.
 */
package com.app.comroads.comroads.domain.comments;

import android.arch.paging.DataSource;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.paging.LimitOffsetDataSource;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FeedDao's persistence operations against the given RoomDatabase. The two adapters and
 * the delete statement are built once in the constructor and reused by every call.
 */
public class ContentDaoImpl extends FeedDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter<Content> insertionAdapter;

    private final EntityDeletionOrUpdateAdapter<Content> updateAdapter;

    private final SharedSQLiteStatement deleteStatement;

    public ContentDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Content>(database) {
            @Override
            public String createQuery() {
                // internalId is bound through nullif(?, 0), so a Content whose local id is 0 is
                // inserted with NULL in that column rather than 0, and any nonzero local id is
                // stored as given. OR FAIL makes a constraint conflict, such as a duplicate
                // internalId, raise an error instead of replacing the existing row.
                return "INSERT OR FAIL INTO `Content`(`internalId`,`contentId`,`videoUrl`,`thumbUrl`,`title`,`originator`,`postDate`,`commentCount`,`likesCount`,`viewsCount`,`isLiked`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Content value) {
                // Parameter indexes are 1-based and follow the column list in the query above, so
                // index 7 is postDate and index 11 is isLiked.
                stmt.bindLong(1, value.getLocalId());
                stmt.bindLong(2, value.getContentId());

                // Each string column is bound with bindNull when its getter returns null, because
                // Android's bindString rejects a null value.
                if (value.getVideoUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getVideoUrl());
                }

                if (value.getThumbUrl() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getThumbUrl());
                }

                if (value.getTitle() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTitle());
                }

                if (value.getOriginator() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getOriginator());
                }

                if (value.getPostDate() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getPostDate());
                }

                stmt.bindLong(8, value.getCommentCount());
                stmt.bindLong(9, value.getLikesCount());
                stmt.bindLong(10, value.getViewsCount());

                // SQLite has no boolean type, so isLiked is stored as 1 for true and 0 for false.
                // Both readers treat any nonzero value as liked.
                int _tmp = value.isLiked() ? 1 : 0;
                stmt.bindLong(11, (long) _tmp);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Content>(database) {
            @Override
            public String createQuery() {
                // Every column is overwritten, including internalId itself, and the row is matched
                // by the local id. OR ABORT undoes this statement on a constraint conflict. If no
                // row has that internalId, nothing changes.
                return "UPDATE OR ABORT `Content` SET `internalId` = ?,`contentId` = ?,`videoUrl` = ?,`thumbUrl` = ?,`title` = ?,`originator` = ?,`postDate` = ?,`commentCount` = ?,`likesCount` = ?,`viewsCount` = ?,`isLiked` = ? WHERE `internalId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Content value) {
                // Indexes 1 to 11 mirror the insert binder, and index 12 binds the same local id
                // again as the WHERE key.
                stmt.bindLong(1, value.getLocalId());
                stmt.bindLong(2, value.getContentId());

                if (value.getVideoUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getVideoUrl());
                }

                if (value.getThumbUrl() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getThumbUrl());
                }

                if (value.getTitle() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTitle());
                }

                if (value.getOriginator() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getOriginator());
                }

                if (value.getPostDate() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getPostDate());
                }

                stmt.bindLong(8, value.getCommentCount());
                stmt.bindLong(9, value.getLikesCount());
                stmt.bindLong(10, value.getViewsCount());

                int _tmp = value.isLiked() ? 1 : 0;
                stmt.bindLong(11, (long) _tmp);
                // Key for the WHERE clause
                stmt.bindLong(12, value.getLocalId());
            }
        };
        // A shared statement that empties the table. acquire hands out a reusable compiled
        // statement and release takes it back.
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM Content";
            }
        };
    }

    @Override
    protected void insertOrThrow(Content content) {
        // setTransactionSuccessful is reached only if insert returns normally. On an exception,
        // endTransaction rolls the work back and the exception still propagates to the caller.
        this.database.beginTransaction();

        try {
            this.insertionAdapter.insert(content);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    void update(Content content) {
        this.database.beginTransaction();

        try {
            // handle runs the UPDATE for this one entity. A Content with no matching internalId
            // updates zero rows and raises no error.
            this.updateAdapter.handle(content);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    public void clear() {
        // The statement is acquired before the transaction and released in finally, so it returns
        // for reuse even when the delete throws.
        SupportSQLiteStatement stmt = this.deleteStatement.acquire();
        this.database.beginTransaction();

        try {
            stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteStatement.release(stmt);
        }

    }

    @Override
    DataSource.Factory<Integer, Content> getDataSourceFactory() {
        // The query is acquired once per factory and shared by every DataSource the factory
        // creates. The 0 means it has no bind parameters. Ordering by internalId ascending keeps
        // row positions stable for offset-based paging.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Content ORDER BY internalId ASC", 0);
        return new DataSource.Factory<Integer, Content>() {
            @Override
            public DataSource<Integer, Content> create() {
                return this.createDataSource();
            }

            public LimitOffsetDataSource<Content> createDataSource() {
                // LimitOffsetDataSource loads pages of this query by integer position using LIMIT
                // and OFFSET. false means the page queries are not wrapped in a transaction. The
                // "Content" table name lets the source invalidate itself when that table changes.
                return new LimitOffsetDataSource<Content>(database, _statement, false, "Content") {
                    @Override
                    protected List<Content> convertRows(Cursor cursor) {
                        // Column positions are looked up by name once per page rather than once
                        // per row. getColumnIndexOrThrow throws if a column is absent from the
                        // SELECT * result.
                        int _cursorIndexOfLocalId = cursor.getColumnIndexOrThrow("internalId");
                        int _cursorIndexOfServerId = cursor.getColumnIndexOrThrow("contentId");
                        int _cursorIndexOfVideoUrl = cursor.getColumnIndexOrThrow("videoUrl");
                        int _cursorIndexOfThumbUrl = cursor.getColumnIndexOrThrow("thumbUrl");
                        int _cursorIndexOfTitle = cursor.getColumnIndexOrThrow("title");
                        int _cursorIndexOfOriginator = cursor.getColumnIndexOrThrow("originator");
                        int _cursorIndexOfPostDate = cursor.getColumnIndexOrThrow("postDate");
                        int _cursorIndexOfCommentCount = cursor.getColumnIndexOrThrow("commentCount");
                        int _cursorIndexOfLikesCount = cursor.getColumnIndexOrThrow("likesCount");
                        int _cursorIndexOfViewsCount = cursor.getColumnIndexOrThrow("viewsCount");
                        int _cursorIndexOfIsLiked = cursor.getColumnIndexOrThrow("isLiked");
                        // The list is sized to the page's row count, so it never grows while being
                        // filled.
                        List<Content> _result = new ArrayList<>(cursor.getCount());

                        while (cursor.moveToNext()) {
                            Content _item = new Content();
                            _item.setLocalId(cursor.getInt(_cursorIndexOfLocalId));
                            _item.setContentId(cursor.getInt(_cursorIndexOfServerId));
                            // getString returns null for a NULL column, so null strings written by
                            // the binders read back as null.
                            _item.setVideoUrl(cursor.getString(_cursorIndexOfVideoUrl));
                            _item.setThumbUrl(cursor.getString(_cursorIndexOfThumbUrl));
                            _item.setTitle(cursor.getString(_cursorIndexOfTitle));
                            _item.setOriginator(cursor.getString(_cursorIndexOfOriginator));
                            _item.setPostDate(cursor.getString(_cursorIndexOfPostDate));
                            _item.setCommentCount(cursor.getInt(_cursorIndexOfCommentCount));
                            _item.setLikesCount(cursor.getInt(_cursorIndexOfLikesCount));
                            _item.setViewsCount(cursor.getInt(_cursorIndexOfViewsCount));

                            // Any nonzero stored value counts as liked: for example, 1 reads back
                            // as true and 0 as false.
                            int _tmp = cursor.getInt(_cursorIndexOfIsLiked);
                            _item.setLikedState(_tmp != 0);

                            _result.add(_item);
                        }

                        return _result;
                    }
                };
            }
        };
    }

    @Override
    int count() {
        // A Count(*) without GROUP BY yields exactly one row, so the result normally comes from
        // the early return. The fallback of 0 applies only if the cursor has no row.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT Count(*) FROM Content", 0);
        Cursor _cursor = this.database.query(_statement);

        int total;
        try {
            if (_cursor.moveToFirst()) {
                int _result = _cursor.getInt(0);
                return _result;
            }

            total = 0;
        } finally {
            // The cursor is closed and the query released on every path, including the early
            // return inside try.
            _cursor.close();
            _statement.release();
        }

        return total;
    }

    @Override
    Content findById(int id) {
        // Matches on contentId, not internalId, with one bind parameter reserved for the id.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Content WHERE contentId = ?", 1);
        _statement.bindLong(1, id);
        Cursor _cursor = this.database.query(_statement);

        try {
            int _cursorIndexOfLocalId = _cursor.getColumnIndexOrThrow("internalId");
            int _cursorIndexOfServerId = _cursor.getColumnIndexOrThrow("contentId");
            int _cursorIndexOfVideoUrl = _cursor.getColumnIndexOrThrow("videoUrl");
            int _cursorIndexOfThumbUrl = _cursor.getColumnIndexOrThrow("thumbUrl");
            int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            int _cursorIndexOfOriginator = _cursor.getColumnIndexOrThrow("originator");
            int _cursorIndexOfPostDate = _cursor.getColumnIndexOrThrow("postDate");
            int _cursorIndexOfCommentCount = _cursor.getColumnIndexOrThrow("commentCount");
            int _cursorIndexOfLikesCount = _cursor.getColumnIndexOrThrow("likesCount");
            int _cursorIndexOfViewsCount = _cursor.getColumnIndexOrThrow("viewsCount");
            int _cursorIndexOfIsLiked = _cursor.getColumnIndexOrThrow("isLiked");
            Content _result;
            // Only the first matching row is read, so if several rows share the contentId the rest
            // are ignored. With no match the method returns null, and callers must handle that.
            if (_cursor.moveToFirst()) {
                _result = new Content();
                _result.setLocalId(_cursor.getInt(_cursorIndexOfLocalId));
                _result.setContentId(_cursor.getInt(_cursorIndexOfServerId));
                _result.setVideoUrl(_cursor.getString(_cursorIndexOfVideoUrl));
                _result.setThumbUrl(_cursor.getString(_cursorIndexOfThumbUrl));
                _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _result.setOriginator(_cursor.getString(_cursorIndexOfOriginator));
                _result.setPostDate(_cursor.getString(_cursorIndexOfPostDate));
                _result.setCommentCount(_cursor.getInt(_cursorIndexOfCommentCount));
                _result.setLikesCount(_cursor.getInt(_cursorIndexOfLikesCount));
                _result.setViewsCount(_cursor.getInt(_cursorIndexOfViewsCount));

                int tmp = _cursor.getInt(_cursorIndexOfIsLiked);
                _result.setLikedState(tmp != 0);
            } else {
                _result = null;
            }

            // The finally block still runs after this return, closing the cursor and releasing the
            // statement.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
