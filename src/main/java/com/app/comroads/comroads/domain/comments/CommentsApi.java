/*
 * Describes the comments-and-likes HTTP calls as a Retrofit interface, together with the JSON
 * bodies they send and receive. ServiceLocator builds its implementation on the web host's
 * Retrofit. The Gson converter there writes each request object as a JSON body keyed by its
 * @SerializedName values, and reads the fetch responses into Java objects. The three read calls
 * return parsed objects, while every write returns the raw ResponseBody for the caller to
 * interpret. Each method yields an unstarted Call that the caller must execute or enqueue, and a
 * Call can run only once.
 */
package com.app.comroads.comroads.domain.comments;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Nested classes declared in an interface are implicitly public and static, so callers create the
 * request objects directly, for example as CommentsApi.AddCommentRequest.
 */
public interface CommentsApi {

    /**
     * This overload sends no web_uid parameter at all, unlike the overload below.
     */
    @GET("api/get_comment_and_replies")
    Call<CommentsResponse> getCommentAndReplies(@Query("content_id") int contentId);
    
    /**
     * Same endpoint with web_uid added as a query parameter. Because it is a primitive int it is
     * always sent, so a 0 goes out as web_uid=0 rather than being dropped.
     */
    @GET("api/get_comment_and_replies")
    Call<CommentsResponse> getCommentAndReplies(@Query("content_id") int contentId, @Query("web_uid") int webUid);

    /**
     * Fetches the feed between two positions, both sent as ints. A null feedType makes Retrofit
     * leave the feed_type parameter out of the URL.
     */
    @GET("api/get_feed_list")
    Call<FeedResponse> getFeedList(@Query("web_uid") int webUid,
                                   @Query("feed_type") String feedType,
                                   @Query("start_position") int startPosition,
                                   @Query("end_position") int endPosition);
                          

    /**
     * The three add methods hit one endpoint and differ only in the body. AddCommentRequest sends
     * comment_id 0, AddReplyToCommentRequest sends a caller-given comment_id, and AddReplyRequest
     * sends reply_id instead of comment_id. The leading slash makes Retrofit resolve the path from
     * the host root rather than from the base URL's path. The returned ResponseBody must be closed
     * by the caller after reading.
     */
    @POST("/api/add_comments")
    Call<ResponseBody> addComment (@Body AddCommentRequest data);

    @POST("/api/add_comments")
    Call<ResponseBody> addReplyToComment (@Body AddReplyToCommentRequest body);

    @POST("/api/add_comments")
    Call<ResponseBody> addReply (@Body AddReplyRequest body);

    /**
     * Both update methods share one PUT endpoint. Besides content_id and text, the body names its
     * target with either comment_id or reply_id.
     */
    @PUT("/api/update_comments")
    Call<ResponseBody> updateComment (@Body UpdateCommentRequest data);

    @PUT("/api/update_comments")
    Call<ResponseBody> updateReply (@Body UpdateReplyRequest data);

    /**
     * Deletion goes out as a PUT with a body naming content_id and either comment_id or reply_id,
     * not as an HTTP DELETE.
     */
    @PUT("/api/delete")
    Call<ResponseBody> deleteComment (@Body DeleteCommentRequest data);

    @PUT("/api/delete")
    Call<ResponseBody> deleteReply (@Body DeleteReplyRequest data);

    /**
     * All six like and unlike calls post to one endpoint. The request class fixes like_to
     * (content, comment or reply) and like_type (like or unlike), and id carries the target's id.
     * For example, new LikeCommentRequest(7, 42) serializes to web_uid 7, like_to "comment",
     * like_type "like", id 42.
     */
    @POST("api/add_like")
    Call<ResponseBody> likeContent(@Body LikeContentRequest data);

    @POST("api/add_like")
    Call<ResponseBody> unlikeContent(@Body UnlikeContentRequest data);

    @POST("api/add_like")
    Call<ResponseBody> likeComment(@Body LikeCommentRequest data);

    @POST("api/add_like")
    Call<ResponseBody> unlikeComment(@Body UnlikeCommentRequest data);

    @POST("api/add_like")
    Call<ResponseBody> likeReply(@Body LikeReplyRequest data);

    @POST("api/add_like")
    Call<ResponseBody> unlikeReply(@Body UnlikeReplyRequest data);

    /**
     * Gson fills these private fields by reflection. A key missing from the JSON leaves the field
     * at its default, so either list can come back null, the count 0 and the flag false.
     */
    class CommentsResponse {
        @SerializedName("comments")
        private List<CommentData> comments;
        
        @SerializedName("replies")
        private List<ReplyData> replies;

        /**
         * These top-level likes and liked values sit beside the two lists and are separate from
         * the per-comment and per-reply fields that use the same keys.
         */
        @SerializedName("likes")
        private int likeCount;
        
        @SerializedName("liked")
        private boolean liked;
        
        public int getLikeCount() {
            return likeCount;
        }
        
        public boolean isLiked() {
            return liked;
        }

        public List<CommentData> getComments() {
            return comments;
        }

        public List<ReplyData> getReplies() {
            return replies;
        }
        
        /**
         * One comment as the server sends it. The date stays an unparsed string, so any date
         * handling happens in the caller.
         */
        public static class CommentData {
            @SerializedName("comment_id")
            private int commentId;
            
            @SerializedName("text")
            private String text;
            
            @SerializedName("likes")
            private int likes;
            
            @SerializedName("liked")
            private boolean liked;
            
            @SerializedName("date")
            private String date;
            
            @SerializedName("originator_uid")
            private int originatorUid;
            
            @SerializedName("originator")
            private String originator;

            public int getCommentId() {
                return commentId;
            }

            public String getText() {
                return text;
            }

            public int getLikes() {
                return likes;
            }

            public boolean isLiked() {
                return liked;
            }

            public String getDate() {
                return date;
            }

            public int getOriginatorUid() {
                return originatorUid;
            }

            public String getOriginator() {
                return originator;
            }
        }
        
        /**
         * Replies arrive in their own flat list, not nested under comments. comment_id and
         * parent_id are the only links the payload gives for placing each reply.
         */
        public static class ReplyData {
            @SerializedName("reply_id")
            private int replyId;

            @SerializedName("comment_id")
            private int commentId;

            @SerializedName("parent_id")
            private int parentId;

            @SerializedName("text")
            private String text;
            
            @SerializedName("likes")
            private int likes;
            
            @SerializedName("liked")
            private boolean liked;
            
            @SerializedName("date")
            private String date;
            
            @SerializedName("originator_uid")
            private int originatorUid;
            
            @SerializedName("originator")
            private String originator;

            public int getReplyId() {
                return replyId;
            }

            public int getCommentId() {
                return commentId;
            }

            public int getParentId() {
                return parentId;
            }

            public String getText() {
                return text;
            }

            public int getLikes() {
                return likes;
            }

            public boolean isLiked() {
                return liked;
            }

            public String getDate() {
                return date;
            }

            public int getOriginatorUid() {
                return originatorUid;
            }

            public String getOriginator() {
                return originator;
            }
        }
    }

    /**
     * Gson serializes final fields too, so the request classes need no getters. Every field,
     * including constants set in a constructor, ends up in the JSON body.
     */
    class AddCommentRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("comment_id")
        private final int commentId;

        @SerializedName("post_id")
        private final int postId;

        @SerializedName("text")
        private final String text;

        public AddCommentRequest(int webUid, int postId, String text) {
            // The constructor takes no comment id, so comment_id is always 0. The key is still
            // written, because Gson emits an int field whatever its value.
            this.commentId = 0;
            this.webUid = webUid;
            this.postId = postId;
            this.text = text;
        }
    }

    /**
     * Same keys as AddCommentRequest, but comment_id comes from the caller instead of being fixed
     * at 0.
     */
    class AddReplyToCommentRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("comment_id")
        private final int commentId;

        @SerializedName("post_id")
        private final int postId;

        @SerializedName("text")
        private final String text;

        public AddReplyToCommentRequest(int webUid, int postId, int commentId, String text) {
            this.webUid = webUid;
            this.postId = postId;
            this.commentId = commentId;
            this.text = text;
        }
    }

    /**
     * Swaps comment_id for reply_id, so the body has web_uid, reply_id, post_id and text, and no
     * comment_id key.
     */
    class AddReplyRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("reply_id")
        private final int replyId;

        @SerializedName("post_id")
        private final int postId;

        @SerializedName("text")
        private final String text;

        public AddReplyRequest(int webUid, int postId, int replyId, String text) {
            this.webUid = webUid;
            this.postId = postId;
            this.replyId = replyId;
            this.text = text;
        }
    }

    /**
     * Names the item with content_id plus comment_id, whereas the add bodies use post_id.
     */
    class UpdateCommentRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("content_id")
        private final int contentId;

        @SerializedName("comment_id")
        private final int commentId;

        @SerializedName("text")
        private final String text;

        public UpdateCommentRequest(int webUid, int contentId, int commentId, String text) {
            this.webUid = webUid;
            this.contentId = contentId;
            this.commentId = commentId;
            this.text = text;
        }
    }

    /**
     * Mirrors UpdateCommentRequest, with reply_id in place of comment_id.
     */
    class UpdateReplyRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("content_id")
        private final int contentId;

        @SerializedName("reply_id")
        private final int replyId;

        @SerializedName("text")
        private final String text;

        public UpdateReplyRequest(int webUid, int contentId, int replyId, String text) {
            this.webUid = webUid;
            this.contentId = contentId;
            this.replyId = replyId;
            this.text = text;
        }
    }

    /**
     * Carries no text; only the user, content and comment ids are sent.
     */
    class DeleteCommentRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("content_id")
        private final int contentId;

        @SerializedName("comment_id")
        private final int commentId;

        public DeleteCommentRequest(int webUid, int contentId, int commentId) {
            this.webUid = webUid;
            this.contentId = contentId;
            this.commentId = commentId;
        }
    }

    class DeleteReplyRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("content_id")
        private final int contentId;

        @SerializedName("reply_id")
        private final int replyId;

        public DeleteReplyRequest(int webUid, int contentId, int replyId) {
            this.webUid = webUid;
            this.contentId = contentId;
            this.replyId = replyId;
        }
    }

    /**
     * The six like and unlike classes have identical fields and differ only in the two string
     * constants their constructors set. A new target type would need a new class with its own
     * like_to value.
     */
    class LikeContentRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("like_to")
        private final String likeTo;

        @SerializedName("like_type")
        private final String likeType;

        @SerializedName("id")
        private final int itemId;

        public LikeContentRequest(int webUid, int itemId) {
            this.likeTo = "content";
            this.likeType = "like";
            this.webUid = webUid;
            this.itemId = itemId;
        }
    }

    /**
     * Same as LikeContentRequest except that like_type is "unlike".
     */
    class UnlikeContentRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("like_to")
        private final String likeTo;

        @SerializedName("like_type")
        private final String likeType;

        @SerializedName("id")
        private final int itemId;

        public UnlikeContentRequest(int webUid, int itemId) {
            this.likeTo = "content";
            this.likeType = "unlike";
            this.webUid = webUid;
            this.itemId = itemId;
        }
    }

    class LikeCommentRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("like_to")
        private final String likeTo;

        @SerializedName("like_type")
        private final String likeType;

        @SerializedName("id")
        private final int itemId;

        public LikeCommentRequest(int webUid, int itemId) {
            this.likeTo = "comment";
            this.likeType = "like";
            this.webUid = webUid;
            this.itemId = itemId;
        }
    }

    class UnlikeCommentRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("like_to")
        private final String likeTo;

        @SerializedName("like_type")
        private final String likeType;

        @SerializedName("id")
        private final int itemId;

        public UnlikeCommentRequest(int webUid, int itemId) {
            this.likeTo = "comment";
            this.likeType = "unlike";
            this.webUid = webUid;
            this.itemId = itemId;
        }
    }

    class LikeReplyRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("like_to")
        private final String likeTo;

        @SerializedName("like_type")
        private final String likeType;

        @SerializedName("id")
        private final int itemId;

        public LikeReplyRequest(int webUid, int itemId) {
            this.likeTo = "reply";
            this.likeType = "like";
            this.webUid = webUid;
            this.itemId = itemId;
        }
    }

    class UnlikeReplyRequest {

        @SerializedName("web_uid")
        private final int webUid;

        @SerializedName("like_to")
        private final String likeTo;

        @SerializedName("like_type")
        private final String likeType;

        @SerializedName("id")
        private final int itemId;

        public UnlikeReplyRequest(int webUid, int itemId) {
            this.likeTo = "reply";
            this.likeType = "unlike";
            this.webUid = webUid;
            this.itemId = itemId;
        }
    }
}
