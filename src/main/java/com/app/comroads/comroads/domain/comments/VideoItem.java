/*
 * Flat view model for a comment or reply, built from API comment data by static factories. Its
 * place in the tree comes from two counters: categoryCount 0 marks a root, a positive
 * categoryCount with childCount 0 marks a leaf, and a positive childCount means it has children.
 * Identity rests only on id and those two counters, so changing likes does not affect equality.
 */
package com.app.comroads.comroads.domain.comments;

public class VideoItem {
    private int id;
    private int categoryCount;
    private int childCount;
    private String title;
    private int likeCount;
    private boolean liked;
    private String originator;
    private int postCount;
    private String postDate;

    /**
     * Sets both counters to 0, so the result is always a root.
     */
    public static VideoItem fromComment(CommentsApi.CommentsResponse.CommentData comment) {
        return new VideoItem(comment.getCommentId(),
                0,
                0,
                comment.getText(),
                comment.getLikes(),
                comment.isLiked(),
                comment.getDate(),
                comment.getOriginatorUid(),
                comment.getOriginator());
    }

    /**
     * Puts the reply id into categoryCount and 0 into childCount, so a reply with a positive id is
     * a leaf.
     */
    public static VideoItem fromReply(CommentsApi.CommentsResponse.ReplyData reply) {
        return new VideoItem(0,
                reply.getReplyId(),
                0,
                reply.getText(),
                reply.getLikes(),
                reply.isLiked(),
                reply.getDate(),
                reply.getOriginatorUid(),
                reply.getOriginator());
    }

    /**
     * Same as fromReply but puts the parent id into childCount, so a positive parent id makes
     * hasChildren true and isLeaf false.
     */
    public static VideoItem fromReplyWithParent(CommentsApi.CommentsResponse.ReplyData reply) {

        return new VideoItem(0,
                reply.getReplyId(),
                reply.getParentId(),
                reply.getText(),
                reply.getLikes(),
                reply.isLiked(),
                reply.getDate(),
                reply.getOriginatorUid(),
                reply.getOriginator());
    }

    public VideoItem(int id, int categoryCount, int childCount, String title, int likeCount, boolean liked, String originator, int postCount, String postDate) {
        this.id = id;
        this.categoryCount = categoryCount;
        this.childCount = childCount;
        this.title = title;
        this.likeCount = likeCount;
        this.liked = liked;
        this.originator = originator;
        this.postCount = postCount;
        this.postDate = postDate;
    }

    public int getId() {
        return id;
    }

    public int getCategoryCount() {
        return categoryCount;
    }

    public String getTitle() {
        return title;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public String getOriginator() {
        return originator;
    }

    public int getPostCount() {
        return postCount;
    }

    public String getPostDate() {
        return postDate;
    }

    /**
     * Moves the count by one in the given direction even when the flag already had that value,
     * then clamps at 0: unliking at 0 stays 0, and liking at 3 gives 4.
     */
    public void setLiked(boolean liked) {

        this.liked = liked;
        if (liked == true) {
            likeCount++;
        } else {
            likeCount--;
        }
        likeCount = Math.max(0, likeCount);
    }

    public boolean isRoot() {
        return categoryCount == 0;
    }

    /**
     * A root never counts as a leaf, since a leaf needs a positive categoryCount.
     */
    public boolean isLeaf() {
        return categoryCount > 0 && childCount == 0;
    }

    public boolean hasChildren() {
        return childCount > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoItem videoItem = (VideoItem) o;

        if (id != videoItem.id) return false;
        if (categoryCount != videoItem.categoryCount) return false;
        return childCount == videoItem.childCount;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + categoryCount;
        result = 31 * result + childCount;
        return result;
    }
}
