/*
 * Callback a host implements to hear that comments changed.
 */
package com.app.comroads.comroads.ui.screens.feed;

public interface CommentListChangedCallback {
    void onCommentListChanged();
}
