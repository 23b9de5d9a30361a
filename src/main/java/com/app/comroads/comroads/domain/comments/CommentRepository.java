/*
 * Fetches, caches and changes comments for a content item through the comments web API and a local
 * DAO. getComments exposes the cached rows as a paged LiveData, while loadComments fetches
 * comments and replies from the network and flattens them with toCommentList into one
 * display-ordered list for a listener. toggleVote and toggleReaction change the cached row first
 * on the disk executor, then send the request and undo the cached change if it does not succeed.
 * The remaining operations each send one request and report the outcome through their callback
 * without touching the cache. Every network method reads the user's web id from AppPreferences at
 * the time it is called.
 */
package com.app.comroads.comroads.domain.comments;

import android.arch.lifecycle.LiveData;
import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;

import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.network.ServiceLocator;
import com.app.comroads.comroads.utils.AppExecutors;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import logging.core.Logger;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentRepository {
    /**
     * Declared volatile so the double-checked lock in getInstance hands other threads a fully
     * constructed repository.
     */
    private static volatile CommentRepository instance;

    /**
     * Resolved when the repository is constructed, so AppDatabase.getInstance must already be
     * usable before the first getInstance or constructor call.
     */
    private FeedDao commentDao = AppDatabase.getInstance().contentDao();
    /**
     * Built once in the constructor and shared by every LiveData that getComments creates.
     */
    private PagedList.Config pageConfig;

    public interface CommentsLoadedListener {
        void onCommentsLoaded(boolean isLiked, int likeCount, List<VideoItem> comments, int commentCount);
    }

    /**
     * The outer null check skips locking once the instance exists; the inner check inside the lock
     * makes sure only the first thread to get there creates it.
     */
    public static CommentRepository getInstance() {
        if (instance == null) {
            synchronized (CommentRepository.class) {
                if (instance == null) {
                    instance = new CommentRepository();
                }
            }
        }

        return instance;
    }

    public CommentRepository() {
        // Pages hold 10 items and more are fetched when the user is within 10 items of a loaded
        // edge; the first load asks for 40 items, four pages. With placeholders off, the list only
        // grows as pages arrive instead of reporting unloaded rows.
        this.pageConfig = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPrefetchDistance(10)
                .setPageSize(10)
                .setInitialLoadSizeHint(40)
                .build();
    }

    /**
     * Each call builds a new LiveData with the given FeedRefresher boundary callback, so repeated
     * calls with their own refreshers do not share paging state.
     */
    public LiveData<PagedList<Content>> getComments(FeedRefresher refresher) {
        // Rows come from the DAO's data source factory; the refresher, as boundary callback, is
        // told by the paging library when the cache is empty or an end of the loaded rows is
        // reached.
        return new LivePagedListBuilder<>(commentDao.getDataSourceFactory(), pageConfig)
                .setBoundaryCallback(refresher)
                .build();
    }

    /**
     * The listener is called only for a successful response with a body; an error status, a
     * missing body or a network failure is just logged, so callers must not wait on the listener
     * in those cases.
     */
    public void loadComments(int contentId, CommentsLoadedListener listener) {
        // A web id of zero or below is treated below as no signed-in user.
        int userId = AppPreferences.getInstance().getWebId();

        Callback<CommentsApi.CommentsResponse> commentLoaded = new Callback<CommentsApi.CommentsResponse>() {
            @Override
            public void onResponse(Call<CommentsApi.CommentsResponse> call, Response<CommentsApi.CommentsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    boolean isLiked =  response.body().isLiked();
                    int likeCount = response.body().getLikeCount();
                    List<VideoItem> comments = toCommentList(response.body());
                    // Counted from the raw comments list, so this is the number of top-level
                    // comments only, while the list passed beside it also holds the replies.
                    int numComments = response.body().getComments().size();

                    listener.onCommentsLoaded(isLiked, likeCount, comments, numComments);
                } else {
                    Logger.warn("not successful");
                }
            }

            @Override
            public void onFailure(Call<CommentsApi.CommentsResponse> call, Throwable t) {
                Logger.error(t, "failure");
            }
        };

        // With a positive id the user id is sent along with the content id; otherwise the overload
        // taking only the content id is used.
        if (userId > 0) {
            ServiceLocator.getCommentsApi().getCommentAndReplies(contentId, userId).enqueue(commentLoaded);
        } else {
            ServiceLocator.getCommentsApi().getCommentAndReplies(contentId).enqueue(commentLoaded);
        }

    }

    private void clearCachedComments() {
        commentDao.clear();
    }

    /**
     * The DAO clear runs on the disk executor, so this returns before the rows are actually
     * removed.
     */
    public void clearComments() {
        AppExecutors.getInstance().getDiskExecutor().execute(this::clearCachedComments);
    }

    /**
     * Reports the comment id a toggleVote request was for; the callback itself is optional there.
     */
    public interface CommentIdCallback {
        void onSuccess(int commentId);
        void onFailure(int commentId);
    }

    /**
     * Calls like() on the cached row and writes it back; an id with no cached row is ignored. Only
     * toggleVote calls this, and only on the disk executor.
     */
    private void unmarkComment(int commentId) {
        Content comment = commentDao.findById(commentId);

        if (comment != null) {
            comment.like();
            commentDao.update(comment);
        }
    }

    /**
     * Flow: the cached row gets like() at once, then likeContent is sent with the user and comment
     * ids. On an error status or a failed call the callback hears onFailure and the row gets
     * unlike() again. The callback may be null.
     */
    public void toggleVote(int commentId, CommentIdCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        // The cached item is updated right away and rolled back if the request does not succeed
        AppExecutors.getInstance().getDiskExecutor().execute(() -> unmarkComment(commentId));

        CommentsApi.LikeContentRequest request = new CommentsApi.LikeContentRequest(userId, commentId);

        ServiceLocator.getCommentsApi().likeContent(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any status outside 200 to 299 counts as unsuccessful here, even though the
                // server did answer.
                if (!response.isSuccessful()) {
                    if (callback != null) {
                        // Failure is reported before the rollback has run, since that is only
                        // queued on the disk executor, so a listener that rereads the cache at
                        // once may still see the changed row.
                        callback.onFailure(commentId);
                    }

                    AppExecutors.getInstance().getDiskExecutor().execute(() -> this.rollbackOnUnsuccessful(commentId));
                } else if (callback != null) {
                    callback.onSuccess(commentId);
                }
            }

            // Reverses unmarkComment by calling unlike() on the same cached row, skipping ids that
            // are no longer cached.
            private void rollbackOnUnsuccessful(int commentId) {
                Content comment = commentDao.findById(commentId);

                if (comment != null) {
                    comment.unlike();
                    commentDao.update(comment);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(commentId);
                }

                AppExecutors.getInstance().getDiskExecutor().execute(() -> this.rollbackOnFailure(commentId));
            }

            // Same steps as rollbackOnUnsuccessful, kept separate for the failed-call path.
            private void rollbackOnFailure(int commentId) {
                Content comment = commentDao.findById(commentId);

                if (comment != null) {
                    comment.unlike();
                    commentDao.update(comment);
                }
            }

        });

    }

    /**
     * Same shape as CommentIdCallback; used by toggleReaction and also optional there.
     */
    public interface CommentIdListener {
        void onSuccess(int commentId);
        void onFailure(int commentId);
    }

    /**
     * Calls unlike() on the cached row and writes it back; missing rows are ignored. Only
     * toggleReaction calls this, on the disk executor.
     */
    private void markComment(int commentId) {
        Content comment = commentDao.findById(commentId);

        if (comment != null) {
            comment.unlike();
            commentDao.update(comment);
        }
    }

    /**
     * Mirror of toggleVote: the cached row gets unlike() at once, unlikeContent is sent, and
     * like() is applied again if the request does not succeed.
     */
    public void toggleReaction(int commentId, CommentIdListener listener) {
        int userId = AppPreferences.getInstance().getWebId();

        // The cached item is updated right away and rolled back if the request does not succeed
        AppExecutors.getInstance().getDiskExecutor().execute(() -> markComment(commentId));

        CommentsApi.UnlikeContentRequest request = new CommentsApi.UnlikeContentRequest(userId, commentId);

        ServiceLocator.getCommentsApi().unlikeContent(request).enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    if (listener != null) {
                        listener.onFailure(commentId);
                    }

                    AppExecutors.getInstance().getDiskExecutor().execute(() -> this.rollbackOnUnsuccessful(commentId));
                } else if (listener != null) {
                    listener.onSuccess(commentId);
                }
            }

            // Restores the row with like(), undoing markComment; the failed-call path below does
            // the same.
            private void rollbackOnUnsuccessful(int commentId) {
                Content comment = commentDao.findById(commentId);

                if (comment != null) {
                    comment.like();
                    commentDao.update(comment);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (listener != null) {
                    listener.onFailure(commentId);
                }

                AppExecutors.getInstance().getDiskExecutor().execute(() -> this.rollbackOnFailure(commentId));
            }

            private void rollbackOnFailure(int commentId) {
                Content comment = commentDao.findById(commentId);

                if (comment != null) {
                    comment.like();
                    commentDao.update(comment);
                }
            }

        });
    }

    /**
     * Callback type taken by reportComment; it hands back the same VideoItem that was passed in.
     */
    public interface CommentCallback {
        void onSuccess(VideoItem comment);
        void onFailure(VideoItem comment);
    }

    /**
     * Sends a LikeCommentRequest built from the user id and comment.getId() to the likeComment
     * endpoint and changes no cached row. Both comment and callback must be non-null, since getId
     * and the callback are used without checks.
     */
    public void deleteComment(VideoItem comment, CommentDeleteCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.LikeCommentRequest request = new CommentsApi.LikeCommentRequest(userId, comment.getId());

        ServiceLocator.getCommentsApi().likeComment(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    callback.onFailure(comment);
                } else {
                    callback.onSuccess(comment);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure(comment);
            }

        });
    }

    public interface CommentDeleteCallback {
        void onSuccess(VideoItem comment);
        void onFailure(VideoItem comment);
    }

    /**
     * Sends an UnlikeCommentRequest keyed by comment.getId() to the unlikeComment endpoint, with
     * the same non-null contract as deleteComment.
     */
    public void likeComment(VideoItem comment, CommentLikeCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.UnlikeCommentRequest request = new CommentsApi.UnlikeCommentRequest(userId, comment.getId());

        ServiceLocator.getCommentsApi().unlikeComment(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    callback.onFailure(comment);
                } else {
                    callback.onSuccess(comment);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure(comment);
            }

        });
    }

    public interface CommentLikeCallback {
        void onSuccess(VideoItem comment);
        void onFailure(VideoItem comment);
    }

    /**
     * This request is keyed by comment.getCategoryCount() rather than getId(), the same value
     * toCommentList matches against reply parent ids.
     */
    public void dislikeComment(VideoItem comment, CommentDislikeCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.LikeReplyRequest request = new CommentsApi.LikeReplyRequest(userId, comment.getCategoryCount());

        ServiceLocator.getCommentsApi().likeReply(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    callback.onFailure(comment);
                } else {
                    callback.onSuccess(comment);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure(comment);
            }

        });
    }

    public interface CommentDislikeCallback {
        void onSuccess(VideoItem comment);
        void onFailure(VideoItem comment);
    }

    /**
     * Like dislikeComment, but sends an UnlikeReplyRequest keyed by getCategoryCount() to
     * unlikeReply.
     */
    public void reportComment(VideoItem comment, CommentCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.UnlikeReplyRequest request = new CommentsApi.UnlikeReplyRequest(userId, comment.getCategoryCount());

        ServiceLocator.getCommentsApi().unlikeReply(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    callback.onFailure(comment);
                } else {
                    callback.onSuccess(comment);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure(comment);
            }

        });
    }

    /**
     * Callback with no payload, used by the post, update and delete methods below; none of them
     * null-checks it.
     */
    public interface OperationCallback {
        void onSuccess();
        void onFailure();
    }


    /**
     * Sends an AddCommentRequest with the user id, content id and text. Any status from 200 to 299
     * is a success; the response body is never read.
     */
    public void postComment(int contentId, String comment, OperationCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.AddCommentRequest request = new CommentsApi.AddCommentRequest(userId, contentId, comment);

        ServiceLocator.getCommentsApi().addComment(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Sends an AddReplyToCommentRequest naming the comment being answered, and reports the result
     * the same way as postComment.
     */
    public void replyToComment(int contentId, int commentId, String comment, OperationCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.AddReplyToCommentRequest request = new CommentsApi.AddReplyToCommentRequest(userId, contentId, commentId, comment);

        ServiceLocator.getCommentsApi().addReplyToComment(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Sends an AddReplyRequest carrying replyId and the text through addReply rather than an
     * update call; the outcome is reported as in postComment.
     */
    public void editComment(int contentId, int replyId, String comment, OperationCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.AddReplyRequest request = new CommentsApi.AddReplyRequest(userId, contentId, replyId, comment);

        ServiceLocator.getCommentsApi().addReply(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Sends an UpdateCommentRequest carrying commentId and the text through updateComment.
     */
    public void rateComment(int contentId, int commentId, String comment, OperationCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.UpdateCommentRequest request = new CommentsApi.UpdateCommentRequest(userId, contentId, commentId, comment);

        ServiceLocator.getCommentsApi().updateComment(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Sends an UpdateReplyRequest carrying replyId and the text through updateReply.
     */
    public void flagComment(int contentId, int replyId, String comment, OperationCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.UpdateReplyRequest request = new CommentsApi.UpdateReplyRequest(userId, contentId, replyId, comment);

        ServiceLocator.getCommentsApi().updateReply(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Sends a DeleteCommentRequest whose third value is currentRating, through deleteComment.
     */
    public void setRating(int contentId, int currentRating, OperationCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.DeleteCommentRequest request = new CommentsApi.DeleteCommentRequest(userId, contentId, currentRating);

        ServiceLocator.getCommentsApi().deleteComment(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Sends a DeleteReplyRequest whose third value is previousRating, through deleteReply.
     */
    public void clearRating(int contentId, int previousRating, OperationCallback callback) {
        int userId = AppPreferences.getInstance().getWebId();

        CommentsApi.DeleteReplyRequest request = new CommentsApi.DeleteReplyRequest(userId, contentId, previousRating);

        ServiceLocator.getCommentsApi().deleteReply(request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onFailure();
            }
        });
    }

    /**
     * Builds the display order: comments sorted by comment id, then replies with a comment id
     * placed after their root comment, then the rest placed after their parent entry. Both lists
     * are sorted in place, and entries are removed from the replies list while it is being placed.
     */
    List<VideoItem> toCommentList(CommentsApi.CommentsResponse response) {
        List<CommentsApi.CommentsResponse.CommentData> comments = response.getComments();
        List<CommentsApi.CommentsResponse.ReplyData> replies = response.getReplies();

        // Sorting puts comments in ascending comment id order before any reply is placed.
        Collections.sort(comments, (l, r) -> compareComments(l, r));

        // Replies are placed in ascending reply id order, so each placement sees the ones with
        // lower ids already in the output.
        Collections.sort(replies, (l, r) -> compareEntries(l, r));

        int numComments = comments.size();
        int numReplies = replies.size();

        // Positional get and add are used below; on a LinkedList each of them walks the list from
        // one end.
        LinkedList<VideoItem> output = new LinkedList<>();

        for (CommentsApi.CommentsResponse.CommentData comment : comments) {
            VideoItem item = VideoItem.fromComment(comment);
            output.add(item);
        }

        // Replies with a comment id are inserted before the first entry with a positive id
        // that follows their comment, or appended when there is no such entry
        for(Iterator<CommentsApi.CommentsResponse.ReplyData> iter = replies.iterator(); iter.hasNext();) {
            CommentsApi.CommentsResponse.ReplyData reply = iter.next();

            // Replies without a positive comment id are left in the list for the parent-id pass
            // below.
            if (reply.getCommentId() <= 0) {
                continue;
            }

            // Removed before placement, so when this loop ends only replies without a positive
            // comment id remain.
            iter.remove();

            int index = 0;
            int rootIndex = -1;

            // Example: output ids [5, 9] and a reply for comment 5. Index 0 matches the root, so
            // rootIndex becomes 0; index 1 holds 9, a positive id after the root, so the loop
            // stops and the reply is inserted at 1, giving [5, reply, 9].
            while (index < output.size()) {
                VideoItem candidate = output.get(index);

                // Entries with ids of zero or below are never roots or stop points, so a reply
                // also lands after any such entries that follow its root.
                if (candidate.getId() <= 0) {
                    ++index;
                    continue;
                }

                if (rootIndex < 0) {
                    if (candidate.getId() == reply.getCommentId()) {
                        rootIndex = index;
                    }

                    ++index;
                } else {
                    break;
                }
            }

            // Reaching the end means either the root was not found or no positive-id entry follows
            // it; both cases append. With ids [5, 9] and a reply for comment 9, the root is at 1
            // and index reaches 2, the size, so the reply is appended.
            if (index == output.size()) {
                index = -1;
            }

            if (index == -1) {
                output.add(VideoItem.fromReply(reply));
            } else {
                output.add(index, VideoItem.fromReply(reply));
            }
        }

        // The remaining replies are placed the same way, matched by their parent id
        while(replies.size() > 0) {
            Iterator<CommentsApi.CommentsResponse.ReplyData> iter = replies.iterator();

            for (; iter.hasNext(); ) {
                CommentsApi.CommentsResponse.ReplyData reply = iter.next();

                int index = 0;
                int parentIndex = -1;

                while (index < output.size()) {
                    VideoItem candidate = output.get(index);

                    // Before the parent is found, entries whose getCategoryCount is zero or below
                    // are skipped; once it is found, this check no longer applies.
                    if (candidate.getCategoryCount() <= 0 && parentIndex < 0) {
                        ++index;
                        continue;
                    }

                    if (parentIndex < 0) {
                        // Parent ids are matched against getCategoryCount of the entries, the same
                        // value dislikeComment and reportComment send.
                        if (candidate.getCategoryCount() == reply.getParentId()) {
                            parentIndex = index;
                        }

                        ++index;
                    } else if (candidate.hasChildren()) {
                        // Steps over the nested replies already placed, keeping them in id order.
                        ++index;
                    } else {
                        // Example: output [P, A, B] where P matches and A reports children but B
                        // does not; the scan stops at index 2 and the reply goes between A and B.
                        break;
                    }
                }

                // A parent that is never found, or one whose run of entries reaches the end, makes
                // the reply go to the end of the list.
                if (index == output.size()) {
                    index = -1;
                }

                // Removing through the iterator keeps the loop going and leaves every visited
                // reply out of the list.
                iter.remove();

                if (index == -1) {
                    output.add(VideoItem.fromReplyWithParent(reply));
                } else {
                    output.add(index, VideoItem.fromReplyWithParent(reply));
                }
            }
        }

        return output;
    }

    private static int compareEntries(CommentsApi.CommentsResponse.ReplyData l, CommentsApi.CommentsResponse.ReplyData r) {
        // Integer.compare avoids the overflow that subtracting two ids of opposite sign could
        // cause.
        return Integer.compare(l.getReplyId(), r.getReplyId());
    }

    private static int compareComments(CommentsApi.CommentsResponse.CommentData l, CommentsApi.CommentsResponse.CommentData r) {
        // Orders comments by comment id, smallest first, also through Integer.compare.
        return Integer.compare(l.getCommentId(), r.getCommentId());
    }
}
