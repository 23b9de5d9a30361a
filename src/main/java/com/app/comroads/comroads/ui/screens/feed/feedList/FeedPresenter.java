package com.app.comroads.comroads.ui.screens.feed.feedList;

import android.arch.b.g;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.s;

import com.app.comroads.comroads.domain.comments.CommentRepository;
import com.app.comroads.comroads.domain.comments.Content;

/**
 * Holds the repository's feed LiveData, and every getFeed call returns that same instance.
 */
public class FeedPresenter extends s {

    private final CommentRepository              repository;
    private final LiveData<g<Content>> feedLiveData;

    public FeedPresenter() {
        repository = CommentRepository.getInstance();
        feedLiveData = repository.getComments();
    }

    LiveData<g<Content>> getFeed() {
        return feedLiveData;
    }

    void refresh() {
        // This only clears the repository's comments. No reload is started here.
        repository.clearComments();
    }

    void toggleLike(Content content) {
        // The repository call depends on the item's current like state. Both branches pass null as
        // the second argument.
        if (content.isLiked()) {
            repository.toggleReaction(content.getContentId(),
                    null);
        } else {
            repository.toggleVote(content.getContentId(), null);
        }
    }
}
