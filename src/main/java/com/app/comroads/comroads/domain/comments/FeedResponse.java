/*
 * Gson model of one feed page: the server's count, its start and end positions, and the list of
 * items. The refresher reads only the items.
 */
package com.app.comroads.comroads.domain.comments;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class FeedResponse {
    @SerializedName("count")
    private int count;

    @SerializedName("start_position")
    private int startPosition;

    @SerializedName("end_position")
    private int endPosition;

    @SerializedName("data")
    private List<Content> items;

    public List<Content> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "Feed{" +
                "count=" + count +
                ", startPosition=" + startPosition +
                ", endPosition=" + endPosition +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FeedResponse feed = (FeedResponse) o;

        // Equality and hashing use only the three numbers, so two pages with the same bounds
        // compare equal whatever items they hold; toString leaves the items out too.
        return count == feed.count &&
                startPosition == feed.startPosition &&
                endPosition == feed.endPosition;
    }

    @Override
    public int hashCode() {
        return Objects.hash(count, startPosition, endPosition);
    }
}
