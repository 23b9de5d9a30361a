/*
 * Base for a feed DAO: subclasses supply the abstract queries, and the concrete methods build an
 * insert-or-update on top of them. Each item is inserted first; if that hits a constraint, the
 * stored row's local id is copied onto the item and the row is updated instead, and insertAll does
 * this item by item in list order.
 */
package com.app.comroads.comroads.domain.comments;

import android.arch.paging.DataSource;
import android.database.sqlite.SQLiteConstraintException;

import java.util.List;

public abstract class FeedDao {
    void insertOrReplace(Content content) {
        try {
            insertOrThrow(content);
        } catch (SQLiteConstraintException ex) {
            content.setLocalId(findById(content.getContentId()).getLocalId());   // update() matches rows by local id
            update(content);
        }
    }

    void insertAll(List<Content> items) {
        for(int i = 0; i < items.size(); ++i) {
            insertOrReplace(items.get(i));
        }
    }

    protected abstract void insertOrThrow(Content content);

    abstract void update(Content content);

    abstract int count();

    public abstract void clear();

    abstract DataSource.Factory<Integer, Content> getDataSourceFactory();

    abstract Content findById(int id);
}
