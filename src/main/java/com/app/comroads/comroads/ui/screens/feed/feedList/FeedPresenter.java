/*
 * ViewModel that builds the paged feed once from CommentRepository, using its own FeedRefresher.
 * The refresher's idle LiveData is what the screen uses to stop its loading indicators. refresh
 * clears the repository's comments. toggleLike calls toggleReaction for liked items and toggleVote
 * otherwise, passing the content id each time.
 */
package com.app.comroads.comroads.ui.screens.feed.feedList;

import android.arch.paging.PagedList;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.app.comroads.comroads.domain.comments.CommentRepository;
import com.app.comroads.comroads.domain.comments.Content;
import com.app.comroads.comroads.domain.comments.FeedRefresher;

public class FeedPresenter extends ViewModel {

    private final CommentRepository              repository;
    private final LiveData<PagedList<Content>> feedLiveData;
    private final FeedRefresher refresher = new FeedRefresher();

    public FeedPresenter() {
        repository = CommentRepository.getInstance();
        feedLiveData = repository.getComments(refresher);
    }

    LiveData<PagedList<Content>> getFeed() {
        return feedLiveData;
    }

    LiveData<Boolean> getFeedIdle() {
        return refresher.idle;
    }

    void refresh() {
        repository.clearComments();
    }

    void toggleLike(Content content) {
        if (content.isLiked()) {
            repository.toggleReaction(content.getContentId(),
                    null);
        } else {
            repository.toggleVote(content.getContentId(), null);
        }
    }
}
