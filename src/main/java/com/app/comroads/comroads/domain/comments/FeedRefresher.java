/*
 * Fills the local feed table from the server, page by page, whenever the paged list reaches its
 * last item or loads empty. Each request reads the stored row count on the disk executor to choose
 * the range, calls the comments API asynchronously, and stores any returned items, again on the
 * disk executor. A loading flag shared by these steps holds off new requests while one is in
 * flight.
 */
package com.app.comroads.comroads.domain.comments;

import android.arch.lifecycle.MutableLiveData;
import android.arch.paging.PagedList;

import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.network.ServiceLocator;
import com.app.comroads.comroads.utils.AppExecutors;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedRefresher extends PagedList.BoundaryCallback<Content> {

    FeedDao dao;
    private CommentsApi api;
    private int webId;
    AtomicBoolean loading;

    /** Posted each time a page request has answered: stored, refused or failed. */
    public final MutableLiveData<Boolean> idle = new MutableLiveData<>();

    public FeedRefresher() {
        // The web id is read once here, so a later change in preferences is not seen by this
        // instance.
        webId = AppPreferences.getInstance().getWebId();
        dao = AppDatabase.getInstance().contentDao();
        api = ServiceLocator.getCommentsApi();
        loading = new AtomicBoolean(false);
    }

    @Override
    public void onItemAtEndLoaded(Content itemAtEnd) {
        onItemLoaded(itemAtEnd);
    }

    @Override
    public void onZeroItemsLoaded() {
        requestPage();
    }

    public void onItemLoaded(Content item) {
        requestPage();
    }

    private void requestPage() {
        // A call made while a request is in flight is dropped, not queued.
        if(loading.get())
            return;

        loading.set(true);
        AppExecutors.getInstance().getDiskExecutor().execute(()->fetchPage());
    }

    private void fetchPage() {
        final int count = dao.count();
        final int start = count;
        // An empty table asks for 0 to 60; otherwise the range starts at the stored count and
        // spans 20, so 60 stored rows give 60 to 80.
        final int end = count==0?60:count+20;

        api.getFeedList(webId,"public",start,end)
                .enqueue(new Callback<FeedResponse>() {
                    @Override
                    public void onResponse(Call<FeedResponse> call, Response<FeedResponse> response) {
                        loading.set(false);
                        if (response.isSuccessful() && response.body() != null) {
                            // Storing moves back onto the disk executor, so the database write
                            // does not run on the callback thread.
                            AppExecutors.getInstance().getDiskExecutor().execute(()->storeResponse(response));
                        } else {
                            idle.postValue(true);
                        }
                    }

                    private void storeResponse(Response<FeedResponse> response) {
                        dao.insertAll(response.body().getItems());
                        idle.postValue(true);
                    }

                    @Override
                    public void onFailure(Call<FeedResponse> call, Throwable t) {
                        // A failure only clears the flag and reports the request done. No retry
                        // is scheduled here.
                        loading.set(false);
                        idle.postValue(true);
                    }
                });
    }
}
