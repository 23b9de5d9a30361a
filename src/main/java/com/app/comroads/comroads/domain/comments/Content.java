/*
 * Models one feed item as Gson parses it from JSON, plus a local id that has no JSON mapping. like
 * and unlike change the liked flag and the like count together, and unlike keeps the count from
 * going below zero. Equality and hashing compare every mapped field but leave out the local id, so
 * the same server item stored under different local ids compares equal.
 */
package com.app.comroads.comroads.domain.comments;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Content {

    /**
     * Not mapped from JSON, so a parsed item carries 0 here until it is set from a stored row, as
     * the feed DAO does before updating.
     */
    private int localId;

    @SerializedName("content_id")
    private int contentId;

    @SerializedName("video_file_url")
    private String videoUrl;

    @SerializedName("video_thumb_url")
    private String thumbUrl;

    @SerializedName("title")
    private String title;

    /**
     * Compared with List.equals, so the order of ids matters for equality.
     */
    @SerializedName("categories")
    private List<Integer> categoryIds;

    @SerializedName("originator_nickname")
    private String originator;

    @SerializedName("date")
    private String postDate;

    @SerializedName("comments_count")
    private int commentCount;

    @SerializedName("likes_count")
    private int likesCount;

    @SerializedName("views")
    private int viewsCount;

    @SerializedName("liked")
    private boolean liked;

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    public String getPostDate() {
        return postDate;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getViewsCount() {
        return viewsCount;
    }

    public void setViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Sets only the flag and leaves likesCount unchanged, unlike like() and unlike().
     */
    public void setLikedState(boolean like) {
        this.liked = like;
    }

    /**
     * Adds a like without checking the current flag, so calling it twice counts two likes.
     */
    public void like() {
        liked = true;
        likesCount++;
    }

    public void unlike() {
        liked = false;
        // Decrement, then clamp: a count of 0 stays 0 instead of becoming -1, while a count of 5
        // becomes 4.
        likesCount--;
        likesCount = Math.max(0, likesCount);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a Content.
        if (o == null || getClass() != o.getClass()) return false;

        Content content = (Content) o;

        // Primitive fields are checked first, then the nullable references, where two nulls count
        // as equal; localId is not compared.
        if (contentId != content.contentId) return false;
        if (commentCount != content.commentCount) return false;
        if (likesCount != content.likesCount) return false;
        if (viewsCount != content.viewsCount) return false;
        if (liked != content.liked) return false;
        if (videoUrl != null ? !videoUrl.equals(content.videoUrl) : content.videoUrl != null)
            return false;
        if (thumbUrl != null ? !thumbUrl.equals(content.thumbUrl) : content.thumbUrl != null)
            return false;
        if (title != null ? !title.equals(content.title) : content.title != null) return false;
        if (categoryIds != null ? !categoryIds.equals(content.categoryIds) : content.categoryIds != null)
            return false;
        if (originator != null ? !originator.equals(content.originator) : content.originator != null)
            return false;
        return postDate != null ? postDate.equals(content.postDate) : content.postDate == null;
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields that equals compares, multiplying by 31 at each step, so equal
        // items hash equal; a null reference contributes 0.
        int result = contentId;
        result = 31 * result + (videoUrl != null ? videoUrl.hashCode() : 0);
        result = 31 * result + (thumbUrl != null ? thumbUrl.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (categoryIds != null ? categoryIds.hashCode() : 0);
        result = 31 * result + (originator != null ? originator.hashCode() : 0);
        result = 31 * result + (postDate != null ? postDate.hashCode() : 0);
        result = 31 * result + commentCount;
        result = 31 * result + likesCount;
        result = 31 * result + viewsCount;
        result = 31 * result + (liked ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Leaves out localId, matching equals.
        return "Content{" +
                "contentId=" + contentId +
                ", videoUrl='" + videoUrl + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", title='" + title + '\'' +
                ", categoryIds=" + categoryIds +
                ", originator='" + originator + '\'' +
                ", postDate='" + postDate + '\'' +
                ", commentCount=" + commentCount +
                ", likesCount=" + likesCount +
                ", viewsCount=" + viewsCount +
                ", isLiked=" + liked +
                '}';
    }
}
