// Stand-in for android.arch.paging 1.x (android.arch.paging:runtime), which no registry serves here.
// Only the members the app calls.
package android.arch.paging;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;

/**
 * LiveData of PagedLists: each invalidation of the current DataSource (Room: a write to its table)
 * builds a new source and a new list on the IO thread, loading at least as many items as were
 * loaded before.
 */
public final class LivePagedListBuilder<Key, Value> {

    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final PagedList.Config config;
    private PagedList.BoundaryCallback<Value> boundaryCallback;

    public LivePagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, PagedList.Config config) {
        this.dataSourceFactory = dataSourceFactory;
        this.config = config;
    }

    public LivePagedListBuilder<Key, Value> setBoundaryCallback(PagedList.BoundaryCallback<Value> boundaryCallback) {
        this.boundaryCallback = boundaryCallback;
        return this;
    }

    public LiveData<PagedList<Value>> build() {
        return new ComputableLiveData<PagedList<Value>>(ArchTaskExecutor.getIOThreadExecutor()) {
            private PagedList<Value> list;
            private DataSource<Key, Value> dataSource;
            private final DataSource.InvalidatedCallback onInvalidated = this::invalidate;

            @Override
            protected PagedList<Value> compute() {
                int loadSize = config.initialLoadSizeHint;
                if (list != null) {
                    loadSize = Math.max(loadSize, list.size());
                }
                do {
                    if (dataSource != null) {
                        dataSource.removeInvalidatedCallback(onInvalidated);
                    }
                    dataSource = dataSourceFactory.create();
                    dataSource.addInvalidatedCallback(onInvalidated);
                    list = new PagedList<>(dataSource, config, boundaryCallback,
                            ArchTaskExecutor.getMainThreadExecutor(), ArchTaskExecutor.getIOThreadExecutor(), loadSize);
                } while (list.isDetached());
                return list;
            }
        }.getLiveData();
    }
}
