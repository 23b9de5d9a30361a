// Stand-in for android.arch.paging 1.x (android.arch.paging:common), which no registry serves here.
// Only the members the app calls: a contiguous list without placeholders over a PositionalDataSource.
package android.arch.paging;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Items loaded so far from one DataSource. The initial range is loaded by the constructor (on the
 * builder's background thread); loadAround near the loaded end fetches the next page on the fetch
 * executor and appends it on the main thread. Once the source has no more items, accessing the
 * last item tells the BoundaryCallback (as does an empty initial load).
 */
public class PagedList<T> extends AbstractList<T> {

    public static class Config {
        public final int pageSize;
        public final int prefetchDistance;
        public final boolean enablePlaceholders;
        public final int initialLoadSizeHint;

        Config(int pageSize, int prefetchDistance, boolean enablePlaceholders, int initialLoadSizeHint) {
            this.pageSize = pageSize;
            this.prefetchDistance = prefetchDistance;
            this.enablePlaceholders = enablePlaceholders;
            this.initialLoadSizeHint = initialLoadSizeHint;
        }

        public static final class Builder {
            private int pageSize = -1;
            private int prefetchDistance = -1;
            private boolean enablePlaceholders = true;
            private int initialLoadSizeHint = -1;

            public Builder setPageSize(int pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            public Builder setPrefetchDistance(int prefetchDistance) {
                this.prefetchDistance = prefetchDistance;
                return this;
            }

            public Builder setEnablePlaceholders(boolean enablePlaceholders) {
                this.enablePlaceholders = enablePlaceholders;
                return this;
            }

            public Builder setInitialLoadSizeHint(int initialLoadSizeHint) {
                this.initialLoadSizeHint = initialLoadSizeHint;
                return this;
            }

            public Config build() {
                if (pageSize < 1) {
                    throw new IllegalArgumentException("Page size must be a positive number");
                }
                return new Config(pageSize,
                        prefetchDistance < 0 ? pageSize : prefetchDistance,
                        enablePlaceholders,
                        initialLoadSizeHint < 0 ? pageSize * 3 : initialLoadSizeHint);
            }
        }
    }

    /** Told when the source runs out: nothing at all, or the last (first) item was reached. */
    public abstract static class BoundaryCallback<T> {
        public void onZeroItemsLoaded() {
        }

        public void onItemAtFrontLoaded(T itemAtFront) {
        }

        public void onItemAtEndLoaded(T itemAtEnd) {
        }
    }

    /** Told of changes to this list (pages appended), on the main thread. */
    public abstract static class Callback {
        public abstract void onChanged(int position, int count);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);
    }

    private final PositionalDataSource<T> dataSource;
    private final Config config;
    private final BoundaryCallback<T> boundaryCallback;
    private final Executor mainThreadExecutor;
    private final Executor fetchExecutor;
    private final List<T> items = new ArrayList<>();
    private final List<WeakReference<Callback>> callbacks = new ArrayList<>();
    private boolean loading;
    private boolean endReached;
    private boolean endBoundaryTold;
    private int lastAccessed;

    @SuppressWarnings("unchecked")
    PagedList(DataSource<?, T> dataSource, Config config, BoundaryCallback<T> boundaryCallback,
              Executor mainThreadExecutor, Executor fetchExecutor, int initialLoadSize) {
        if (!(dataSource instanceof PositionalDataSource)) {
            throw new IllegalArgumentException("This paging stand-in supports PositionalDataSource only");
        }
        this.dataSource = (PositionalDataSource<T>) dataSource;
        this.config = config;
        this.boundaryCallback = boundaryCallback;
        this.mainThreadExecutor = mainThreadExecutor;
        this.fetchExecutor = fetchExecutor;
        this.dataSource.loadInitial(
                new PositionalDataSource.LoadInitialParams(0, initialLoadSize, config.pageSize, false),
                new PositionalDataSource.LoadInitialCallback<T>() {
                    @Override
                    public void onResult(List<T> data, int position, int totalCount) {
                        items.addAll(data);
                    }

                    @Override
                    public void onResult(List<T> data, int position) {
                        items.addAll(data);
                    }
                });
        endReached = items.size() < initialLoadSize;
        if (items.isEmpty() && boundaryCallback != null && !isDetached()) {
            mainThreadExecutor.execute(boundaryCallback::onZeroItemsLoaded);
        }
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public Config getConfig() {
        return config;
    }

    public DataSource<?, T> getDataSource() {
        return dataSource;
    }

    /** True once the source is invalidated: this list then loads nothing more. */
    public boolean isDetached() {
        return dataSource.isInvalid();
    }

    /** Called on the main thread with the position shown; loads the next page when near the end. */
    public void loadAround(int index) {
        lastAccessed = index;
        if (loading || isDetached() || items.isEmpty()) {
            return;
        }
        if (!endReached) {
            if (index >= items.size() - 1 - config.prefetchDistance) {
                loadNextPage();
            }
        } else if (index >= items.size() - 1 - config.prefetchDistance && !endBoundaryTold
                && boundaryCallback != null) {
            endBoundaryTold = true;
            T last = items.get(items.size() - 1);
            mainThreadExecutor.execute(() -> boundaryCallback.onItemAtEndLoaded(last));
        }
    }

    private void loadNextPage() {
        loading = true;
        final int start = items.size();
        fetchExecutor.execute(() -> {
            if (isDetached()) {
                return;
            }
            dataSource.loadRange(new PositionalDataSource.LoadRangeParams(start, config.pageSize),
                    new PositionalDataSource.LoadRangeCallback<T>() {
                        @Override
                        public void onResult(List<T> data) {
                            mainThreadExecutor.execute(() -> onPageLoaded(data));
                        }
                    });
        });
    }

    private void onPageLoaded(List<T> data) {
        loading = false;
        if (data.size() < config.pageSize) {
            endReached = true;
        }
        if (!data.isEmpty()) {
            int position = items.size();
            items.addAll(data);
            for (WeakReference<Callback> ref : new ArrayList<>(callbacks)) {
                Callback callback = ref.get();
                if (callback != null) {
                    callback.onInserted(position, data.size());
                }
            }
        }
        loadAround(lastAccessed);
    }

    /** previousSnapshot is ignored: this list only grows at its end, and tells each append. */
    public void addWeakCallback(List<T> previousSnapshot, Callback callback) {
        callbacks.add(new WeakReference<>(callback));
    }

    public void removeWeakCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            Callback existing = callbacks.get(i).get();
            if (existing == null || existing == callback) {
                callbacks.remove(i);
            }
        }
    }
}
