/*
 * Looks up the feed item at an adapter position; FeedAdapter implements it for its static row
 * holders.
 */
package com.app.comroads.comroads.ui.screens.feed.feedList;

import com.app.comroads.comroads.domain.comments.Content;

public interface FeedItemProvider {

    Content getItem(int position);

}
