/*
 * Shows gallery items as RecyclerView rows and updates them field by field: lists are diffed by
 * item date, and each changed field is carried in a Bundle payload so a row rebinds only the views
 * that changed. Each row's clicks, long clicks, cloud-icon clicks and popup-menu choices become Rx
 * streams that feed four shared processors, which the screen reads through read-only Flowables.
 * updateEvent patches one item of the last submitted list from an EventProgress and notifies the
 * row where it is currently shown. It shares one lock with submitList, so a patch never runs while
 * the list reference is being replaced. ItemHolder applies either a whole item or the keys of a
 * payload Bundle to its cached views.
 */
package com.app.comroads.comroads.ui.screens.library.gallery;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.utils.EqualityUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;
import io.reactivex.ObservableSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * getItem reads the list ListAdapter is currently displaying, while the items field holds the list
 * last passed to submitList; during an async diff the two can differ.
 */
public class GalleryAdapter extends android.support.v7.recyclerview.extensions.ListAdapter<GalleryViewState.GalleryItem, GalleryAdapter.ItemHolder> {

    /**
     * Produced only by toMenuAction, from the id of the popup menu entry that was clicked.
     */
    public enum MenuAction {
        DELETE, SHARE, EDIT_TITLE
    }

    /**
     * Row identity is the item date, so dates must be non-null and unique within a list; getItemId
     * and updateEvent rely on the same key.
     */
    private static final android.support.v7.util.DiffUtil.ItemCallback<GalleryViewState.GalleryItem> DIFF_CALLBACK = new android.support.v7.util.DiffUtil.ItemCallback<GalleryViewState.GalleryItem>() {
        @Override
        public boolean areItemsTheSame(GalleryViewState.GalleryItem oldItem, GalleryViewState.GalleryItem newItem) {
            return oldItem.getDate().equals(newItem.getDate());
        }

        @Override
        public boolean areContentsTheSame(GalleryViewState.GalleryItem oldItem, GalleryViewState.GalleryItem newItem) {
            // Compares the same ten fields that getChangePayload writes into the bundle, and these
            // two methods must stay in step: a field checked here but not written there would make
            // the payload null and force a full rebind, while the reverse case would never be
            // noticed as a change. getAction is called with equals, so both actions must be
            // non-null.
            return EqualityUtils.areEqual(oldItem.formatDate(), newItem.formatDate())
                    && oldItem.isSelected() == newItem.isSelected()
                    && EqualityUtils.areEqual(oldItem.getStatus(), newItem.getStatus())
                    && EqualityUtils.areEqual(oldItem.getTransfer(), newItem.getTransfer())
                    && oldItem.isHighlighted() == newItem.isHighlighted()
                    && oldItem.getProgress() == newItem.getProgress()
                    && EqualityUtils.areEqual(oldItem.getFileName(), newItem.getFileName())
                    && EqualityUtils.areEqual(oldItem.getLocation(), newItem.getLocation())
                    && oldItem.getAction().equals(newItem.getAction())
                    && EqualityUtils.areEqual(oldItem.getErrorMessage(), newItem.getErrorMessage());
        }

        @Override
        public Object getChangePayload(GalleryViewState.GalleryItem oldItem, GalleryViewState.GalleryItem newItem) {
            // Each key holds only the new value; ItemHolder.bind(item, payloads) decodes it, for
            // example an isSelected flip from false to true gives {"selected_change": true}.
            Bundle bundle = new Bundle();
            if (!EqualityUtils.areEqual(oldItem.formatDate(), newItem.formatDate()))
                bundle.putString("date_change", newItem.formatDate());
            if (oldItem.isSelected() != newItem.isSelected())
                bundle.putBoolean("selected_change", newItem.isSelected());

            // && binds tighter than ||, and the tail reads (old == null) != (new == null), so the
            // icon is sent when both are non-null and differ or when exactly one is null; old
            // PENDING and new null puts null, which the holder turns into a hidden icon.
            if (oldItem.getStatus() != null && newItem.getStatus() != null
                    && !oldItem.getStatus().equals(newItem.getStatus())
                    || oldItem.getStatus() == null != (newItem.getStatus() == null))
                bundle.putSerializable("event_icon_change", newItem.getStatus());

            if (oldItem.isHighlighted() != newItem.isHighlighted())
                bundle.putBoolean("privacy_visibility_change", newItem.isHighlighted());

            // Same null-aware test as the status above; a null transfer in the bundle hides the
            // cloud icon.
            if (oldItem.getTransfer() != null && newItem.getTransfer() != null
                    && !oldItem.getTransfer().equals(newItem.getTransfer())
                    || oldItem.getTransfer() == null != (newItem.getTransfer() == null))
                bundle.putSerializable("cloud_process_change", newItem.getTransfer());

            // The key contains a space, and the case label in ItemHolder.bind must match it
            // character for character.
            if (oldItem.getProgress() != newItem.getProgress())
                bundle.putInt("progress change", newItem.getProgress());

            if (!EqualityUtils.areEqual(oldItem.getFileName(), newItem.getFileName()))
                bundle.putString("file_name_change", newItem.getFileName());

            if (!EqualityUtils.areEqual(oldItem.getLocation(), newItem.getLocation()))
                bundle.putString("address_change", newItem.getLocation());

            if (!oldItem.getAction().equals(newItem.getAction()))
                bundle.putSerializable("thumb_action_change", newItem.getAction());

            // The error message travels under "title_change" because the holder shows it in the
            // title view.
            if (!EqualityUtils.areEqual(oldItem.getErrorMessage(), newItem.getErrorMessage()))
                bundle.putString("title_change", newItem.getErrorMessage());

            // With no tracked difference the callback returns null, and RecyclerView then rebinds
            // with an empty payload list, which falls back to the full bind.
            return bundle.isEmpty() ? null : bundle;
        }
    };

    /**
     * Each holder's click stream is subscribed into one of these in onCreateViewHolder; hide()
     * keeps consumers from pushing values. A PublishProcessor that receives onError is terminated,
     * after which no row's clicks of that kind reach subscribers.
     */
    private io.reactivex.processors.PublishProcessor<GalleryViewState.GalleryItem> selectSubject = io.reactivex.processors.PublishProcessor.create();
    private io.reactivex.processors.PublishProcessor<Date> rowSubject = io.reactivex.processors.PublishProcessor.create();
    private io.reactivex.processors.PublishProcessor<Date> cloudSubject = io.reactivex.processors.PublishProcessor.create();
    private io.reactivex.processors.PublishProcessor<Pair<MenuAction, GalleryViewState.GalleryItem>> overflowSubject = io.reactivex.processors.PublishProcessor.create();
    /**
     * Replaced by submitList and patched by updateEvent; every access goes through lock.
     */
    private List<GalleryViewState.GalleryItem> items = new ArrayList<>();
    private final Object lock = new Object();

    GalleryAdapter() {
        super(DIFF_CALLBACK);
    }

    public Flowable<GalleryViewState.GalleryItem> selectClicks() {
        return selectSubject.hide();
    }

    public Flowable<Date> rowClicks() {
        return rowSubject.hide();
    }

    public Flowable<Date> cloudClicks() {
        return cloudSubject.hide();
    }

    public Flowable<Pair<MenuAction, GalleryViewState.GalleryItem>> overflowClicks() {
        return overflowSubject.hide();
    }

    /**
     * Finds the first item whose date equals the event's start date, rebuilds it from the event
     * and, when the result differs, stores it and notifies the shown row. Only status, highlight,
     * transfer, progress and action are compared here, so a change to any other field yields an
     * empty bundle and a full rebind.
     */
    public void updateEvent(EventProgress event) {
        synchronized (lock) {
            for (int index = 0; index < items.size(); index++) {
                GalleryViewState.GalleryItem oldItem = items.get(index);
                if (oldItem.getDate().equals(event.getStartDate())) {
                    // The original item stays untouched; the builder produces a separate item with
                    // the event applied.
                    GalleryViewState.GalleryItem newItem = oldItem.builder().applyEvent(event).build();
                    // An unchanged item causes neither a store nor a notification; the loop still
                    // stops at the break below.
                    if (!oldItem.equals(newItem)) {
                        items.set(index, newItem);

                        Bundle bundle = new Bundle();
                        if (oldItem.getStatus() != null && newItem.getStatus() != null
                                && !oldItem.getStatus().equals(newItem.getStatus())
                                || oldItem.getStatus() == null != (newItem.getStatus() == null))
                            bundle.putSerializable("event_icon_change", newItem.getStatus());

                        if (oldItem.isHighlighted() != newItem.isHighlighted())
                            bundle.putBoolean("privacy_visibility_change", newItem.isHighlighted());

                        if (oldItem.getTransfer() != null && newItem.getTransfer() != null
                                && !oldItem.getTransfer().equals(newItem.getTransfer())
                                || oldItem.getTransfer() == null != (newItem.getTransfer() == null))
                            bundle.putSerializable("cloud_process_change", newItem.getTransfer());

                        if (oldItem.getProgress() != newItem.getProgress())
                            bundle.putInt("progress change", newItem.getProgress());

                        if (!oldItem.getAction().equals(newItem.getAction()))
                            bundle.putSerializable("thumb_action_change", newItem.getAction());

                        // The thumbnail is requested again when an item goes from NONE to PLAY
                        // with progress at exactly 100; NONE to PLAY at 99 adds no file key.
                        if (oldItem.getAction().equals(GalleryViewState.GalleryItem.ItemAction.NONE)
                                && newItem.getAction().equals(GalleryViewState.GalleryItem.ItemAction.PLAY)
                                && newItem.getProgress() == 100)
                            bundle.putString("file_name_change", newItem.getFileName()); // reload the thumbnail once the item becomes playable

                        // While a submitted list is still being diffed, the rows shown are the
                        // previous list's, so the row is refreshed where it is shown. An empty
                        // bundle never goes out as a payload; d(index) handles that case instead.
                        int shown = shownPosition(newItem.getDate());
                        // When the date is not among the displayed rows, items keeps the new value
                        // but no row is notified; a later submitList or diff makes it visible.
                        if (shown < 0)
                            break;
                        if (bundle.isEmpty())
                            notifyItemChanged(shown);
                        else notifyItemChanged(shown, bundle);

                    }
                    // Stops after the first date match, so any later item with the same date is
                    // never patched.
                    break;
                }
            }
        }
    }

    /**
     * Linear scan over the displayed list, not over items; returns -1 when no displayed row has
     * this date.
     */
    private int shownPosition(Date date) {
        for (int position = 0; position < getItemCount(); position++) {
            if (getItem(position).getDate().equals(date))
                return position;
        }
        return -1;
    }

    @Override
    public void submitList(final List<GalleryViewState.GalleryItem> items) {
        synchronized (lock) {
            this.items = items;
            super.submitList(items);
        }
    }

    /**
     * Uses the date in milliseconds, the same key as the diff identity; RecyclerView uses it only
     * when stable ids are enabled.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getDate().getTime();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup container, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View itemV = LayoutInflater.from(container.getContext()).inflate(R.layout.row_gallery_item, container, false);

        // One drawable covers loading, a failed load and a null model, so a row never shows an
        // empty thumbnail.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .fallback(R.drawable.ic_movie_placeholder);

        ItemHolder holder = new ItemHolder(itemV, options);
        // The four subscriptions are made once per holder, not on each bind; the position is read
        // at click time through getAdapterPosition, so a recycled holder reports the item it
        // currently shows.
        Flowable.just(holder).switchMap(h -> bindSelectClicks(container, h)).subscribe(selectSubject::onNext, selectSubject::onError);
        Flowable.just(holder).switchMap(h -> bindRowClicks(container, h)).subscribe(rowSubject::onNext, rowSubject::onError);
        Flowable.just(holder).switchMap(h -> bindCloudClicks(container, h)).subscribe(cloudSubject::onNext, cloudSubject::onError);
        Flowable.just(holder).switchMap(h -> bindOverflowClicks(container, h)).subscribe(overflowSubject::onNext, overflowSubject::onError);
        return holder;
    }

    /**
     * Taps on the row and on its selection overlay are merged, end when the container detaches,
     * and are throttled to one per 100 ms: taps at 0, 40 and 150 ms let 0 and 150 through. A
     * position of -1 (no position, for example while the row is being removed) is dropped before
     * getItem.
     */
    private Flowable<GalleryViewState.GalleryItem> bindSelectClicks(ViewGroup container, ItemHolder holder) {
        return com.jakewharton.rxbinding2.view.RxView.clicks(holder.itemView)
                .mergeWith(com.jakewharton.rxbinding2.view.RxView.clicks(holder.getSelectedView()))
                .takeUntil(com.jakewharton.rxbinding2.view.RxView.detaches(container))
                .toFlowable(io.reactivex.BackpressureStrategy.BUFFER)
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .map(o -> holder.getAdapterPosition())
                .filter((Predicate<Integer>) integer -> integer != -1)
                .map(i -> getItem((int) i));
    }

    /**
     * Long clicks emit only the item date, under the same throttle and position filter as
     * selection clicks.
     */
    private Flowable<Date> bindRowClicks(ViewGroup container, ItemHolder holder) {
        return com.jakewharton.rxbinding2.view.RxView.longClicks(holder.itemView)
                .takeUntil(com.jakewharton.rxbinding2.view.RxView.detaches(container))
                .toFlowable(io.reactivex.BackpressureStrategy.BUFFER)
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .map(o -> holder.getAdapterPosition())
                .filter((Predicate<Integer>) integer -> integer != -1)
                .map(integer -> dateAt(integer));
    }

    /**
     * Resolves the position against the displayed list at the moment of the click.
     */
    private Date dateAt(Integer integer) {
        return getItem(integer.intValue()).getDate();
    }

    /**
     * The throttle is 500 ms here, so rapid taps on the cloud icon give at most one event per half
     * second, and only items with isHighlighted set emit their date.
     */
    private Flowable<Date> bindCloudClicks(ViewGroup container, ItemHolder holder) {
        return com.jakewharton.rxbinding2.view.RxView.clicks(holder.getCloudIcon())
                .takeUntil(com.jakewharton.rxbinding2.view.RxView.detaches(container))
                .toFlowable(io.reactivex.BackpressureStrategy.BUFFER)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .map(o -> holder.getAdapterPosition())
                .filter((Predicate<Integer>) integer -> integer != -1)
                .map(i -> getItem((int) i))
                .filter((Predicate<GalleryViewState.GalleryItem>) GalleryViewState.GalleryItem::isHighlighted)
                .map(GalleryViewState.GalleryItem::getDate);
    }

    /**
     * Throttling and the position filter run on the Observable before it becomes a Flowable.
     * switchMap drops the previous popup's item clicks once the overflow icon is clicked again, so
     * only the newest menu can emit.
     */
    private Flowable<Pair<MenuAction, GalleryViewState.GalleryItem>> bindOverflowClicks(ViewGroup container, ItemHolder holder) {
        return com.jakewharton.rxbinding2.view.RxView.clicks(holder.getOverflowIcon())
                .takeUntil(com.jakewharton.rxbinding2.view.RxView.detaches(container))
                .throttleFirst(100, TimeUnit.MILLISECONDS)
                .map(o -> holder.getAdapterPosition())
                .filter((Predicate<Integer>) integer -> integer != -1)
                .switchMap(integer -> showOverflowMenu(holder, integer))
                .toFlowable(io.reactivex.BackpressureStrategy.BUFFER)
                .map(pair -> toMenuAction(pair));
    }

    /**
     * The item is captured when the menu opens, so the chosen action is paired with that item even
     * if the list changes while the menu is showing. Building the stream also shows the popup as a
     * side effect.
     */
    private ObservableSource<Pair<Integer, GalleryViewState.GalleryItem>> showOverflowMenu(ItemHolder holder, Integer integer) {
        final GalleryViewState.GalleryItem item = getItem(integer.intValue());
        PopupMenu popupMenu = showPopupMenu(holder.getOverflowIcon(), item);
        return com.jakewharton.rxbinding2.widget.RxPopupMenu.itemClicks(popupMenu)
                .map(menuItem -> Pair.create(menuItem.getItemId(), item));
    }

    /**
     * Maps a menu id to its MenuAction and keeps the item unchanged. Any other id throws
     * IllegalArgumentException; inside map that becomes a stream error, which is forwarded to
     * overflowSubject.onError.
     */
    private static Pair toMenuAction(Pair pair) {
        switch ((Integer) pair.first) {
            case R.id.menu_item_delete_movie:
                return Pair.create(MenuAction.DELETE, pair.second);
            case R.id.menu_item_edit_movie_title:
                return Pair.create(MenuAction.EDIT_TITLE, pair.second);
            case R.id.menu_item_share_movie:
                return Pair.create(MenuAction.SHARE, pair.second);
        }
        throw new IllegalArgumentException("Unhandled menu item");
    }

    /**
     * The edit-title entry reads "edit" when the item has a non-empty error message and "add"
     * otherwise; for example, an empty string gives "add".
     */
    private PopupMenu showPopupMenu(ImageView overflowIconIV, GalleryViewState.GalleryItem item) {
        final PopupMenu popupMenu = new PopupMenu(overflowIconIV.getContext(), overflowIconIV);
        popupMenu.inflate(R.menu.menu_popup_gallery_item);
        MenuItem menuItem = popupMenu.getMenu().findItem(R.id.menu_item_edit_movie_title);
        menuItem.setTitle(item.getErrorMessage() != null && item.getErrorMessage().length() > 0 ?
                R.string.edit_movie_title : R.string.add_movie_title);
        popupMenu.show();
        return popupMenu;
    }


    @Override
    public void onBindViewHolder(final ItemHolder holder, final int position) {
        final GalleryViewState.GalleryItem item = getItem(position);
        holder.bind(item);
    }

    /**
     * An empty payload list means a full rebind was requested (or getChangePayload returned null),
     * so every view is set from the item.
     */
    @Override
    public void onBindViewHolder(final ItemHolder holder, final int position, List<Object> payloads) {
        final GalleryViewState.GalleryItem item = getItem(position);
        if (payloads.isEmpty()) holder.bind(item);
        else holder.bind(item, payloads);
    }

    /**
     * Looks up its views once at construction and keeps the shared Glide options for thumbnail
     * loads.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        private RequestOptions glideOptions;

        private ProgressBar progressBar;
        private ImageView thumbnail;
        private ImageView actionIcon;
        private TextView titleView;
        private TextView dateView;
        private TextView locationView;
        private ImageView eventIcon;
        private ImageView cloudIcon;
        private ImageView overflowIcon;
        private View selectedView;

        ItemHolder(final View itemView, RequestOptions glideOptions) {
            super(itemView);
            // Needed so the long-click stream in bindRowClicks receives events from the row.
            itemView.setLongClickable(true);
            thumbnail = itemView.findViewById(R.id.row_gallery_item_thumbnailIV);
            actionIcon = itemView.findViewById(R.id.row_gallery_item_video_actionIV);
            progressBar = itemView.findViewById(R.id.row_gallery_itemPB);
            titleView = itemView.findViewById(R.id.row_gallery_item_titleTV);
            dateView = itemView.findViewById(R.id.row_gallery_item_date_timeTV);
            locationView = itemView.findViewById(R.id.row_gallery_item_locationTV);
            eventIcon = itemView.findViewById(R.id.row_gallery_item_event_status_iconIV);
            cloudIcon = itemView.findViewById(R.id.row_gallery_item_cloud_status_iconIV);
            overflowIcon = itemView.findViewById(R.id.row_gallery_item_overflowIV);
            selectedView = itemView.findViewById(R.id.row_gallery_item_selected);
            this.glideOptions = glideOptions;
        }

        ImageView getCloudIcon() {
            return cloudIcon;
        }

        View getSelectedView() {
            return selectedView;
        }

        ImageView getOverflowIcon() {
            return overflowIcon;
        }

        /**
         * Sets every view from the item, each setter handling both visibility and content, so a
         * recycled row keeps nothing from its previous item.
         */
        public void bind(GalleryViewState.GalleryItem item) {
            loadThumbnail(item.getFileName());
            setThumbAction(item.hasAction(), item.getAction());
            setProgress(item.getProgress());
            setDate(item.formatDate());
            setTitle(item.hasError(), item.getErrorMessage());
            setLocation(item.hasLocation(), item.getLocation());
            setEventIcon(item.hasStatus(), item.getStatus());
            setCloudStatus(item.hasTransfer(), item.getTransfer());
            setSelected(item.isSelected());
        }

        /**
         * Several bundles can arrive together when changes pile up before the next layout; they
         * are applied in list order, so a later bundle's value for a key overwrites an earlier
         * one. Non-Bundle payloads and unknown keys are ignored.
         */
        public void bind(GalleryViewState.GalleryItem item, List<Object> payloads) {
            for (int pind = 0; pind < payloads.size(); pind++)
                if (payloads.get(pind) instanceof Bundle) {
                    Bundle bundle = (Bundle) payloads.get(pind);
                    for (String key : bundle.keySet()) {
                        switch (key) {
                            case "date_change":
                                setDate(bundle.getString("date_change"));
                                break;
                            case "cloud_process_change": {
                                GalleryViewState.GalleryItem.TransferState2 status = (GalleryViewState.GalleryItem.TransferState2)
                                        bundle.getSerializable("cloud_process_change");
                                // The bundle carries only the value, so visibility is derived from
                                // whether it is null, the same rule hasTransfer would give in a
                                // full bind.
                                setCloudStatus(status != null, status);
                                break;
                            }
                            case "event_icon_change": {
                                GalleryViewState.GalleryItem.ItemStatus icon = (GalleryViewState.GalleryItem.ItemStatus)
                                        bundle.getSerializable("event_icon_change");
                                setEventIcon(icon != null, icon);
                                break;
                            }
                            case "selected_change":
                                setSelected(bundle.getBoolean("selected_change"));
                                break;
                            case "file_name_change":
                                loadThumbnail(bundle.getString("file_name_change"));
                                break;
                            case "address_change": {
                                String address = bundle.getString("address_change");
                                // Visibility is decided by the item class's own location check, so
                                // the payload path and the full bind agree.
                                setLocation(GalleryViewState.GalleryItem.isValidLocation(address), address);
                                break;
                            }
                            case "thumb_action_change": {
                                GalleryViewState.GalleryItem.ItemAction value = (GalleryViewState.GalleryItem.ItemAction)
                                        bundle.getSerializable("thumb_action_change");
                                // Both null and NONE hide the action icon; setActionImage leaves
                                // the drawable alone for null.
                                setThumbAction(value != null && !value.equals(GalleryViewState.GalleryItem.ItemAction.NONE), value);
                                break;
                            }
                            case "progress change":
                                // The default argument is used only when the key holds no int;
                                // otherwise the payload value wins over the item's.
                                setProgress(bundle.getInt("progress change", item.getProgress()));
                                break;
                            // A null or empty message hides the title view, while any text shows
                            // it.
                            case "title_change": {
                                String value = bundle.getString("title_change");
                                setTitle(value != null && value.length() > 0, value);
                                break;
                            }
                        }
                    }
                }
        }

        /**
         * Loads the file when it names an existing non-directory path, otherwise the placeholder
         * drawable; an empty or null name gives the placeholder.
         */
        private void loadThumbnail(String file) {
            Glide.with(thumbnail)
                    .load(isValidFile(file) ? new File(file) : R.drawable.ic_movie_placeholder)
                    .apply(glideOptions)
                    .into(thumbnail);
        }

        /**
         * Checks the file system on every call, so each bind or payload with a file name performs
         * an exists and isDirectory lookup.
         */
        private boolean isValidFile(String file) {
            if (TextUtils.isEmpty(file)) {
                return false;
            } else {
                final File f = new File(file);
                if (!f.exists()) {
                    return false;
                } else {
                    return !f.isDirectory();
                }
            }
        }

        private void setThumbAction(boolean visible, GalleryViewState.GalleryItem.ItemAction value) {
            setActionVisible(visible);
            setActionImage(value);
        }

        private void setActionVisible(boolean visible) {
            actionIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setActionImage(GalleryViewState.GalleryItem.ItemAction action) {
            // A null action leaves the previous drawable in place, while NONE clears it
            // explicitly.
            if (action == null) return;

            switch (action) {
                case NONE:
                    actionIcon.setImageDrawable(null);
                    break;
                case PLAY:
                    actionIcon.setImageResource(R.drawable.ic_play_circle);
                    break;
                case DOWNLOAD:
                    actionIcon.setImageResource(R.drawable.ic_cloud_download_circle_white);
                    break;
            }
        }

        private void setProgress(int value) {
            // Shown only strictly between 0 and 100: 0 and 100 hide the bar, 42 shows it at 42.
            progressBar.setVisibility(value > 0 && value < 100 ? View.VISIBLE : View.GONE);
            progressBar.setProgress(value);
        }

        private void setDate(String date) {
            dateView.setText(date);
        }

        private void setLocation(boolean visible, String text) {
            setLocationVisible(visible);
            setLocationText(text);
        }

        private void setLocationVisible(boolean visible) {
            locationView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setLocationText(String text) {
            locationView.setText(text);
        }

        private void setTitle(boolean visible, String title) {
            setTitleVisible(visible);
            setTitleText(title);
        }

        private void setTitleVisible(boolean visible) {
            titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setTitleText(String title) {
            titleView.setText(title);
        }

        private void setEventIcon(boolean visible, GalleryViewState.GalleryItem.ItemStatus icon) {
            setEventIconVisible(visible);
            setEventIconImage(icon);
        }

        private void setEventIconVisible(boolean visible) {
            eventIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setEventIconImage(GalleryViewState.GalleryItem.ItemStatus value) {
            // A null status clears the drawable, so a row recycled from an item with a status
            // shows no stale icon.
            if (value == null) {
                eventIcon.setImageDrawable(null);
                return;
            }
            switch (value) {
                case ERROR:
                    eventIcon.setImageResource(R.drawable.ic_camera_attention_black_24dp);
                    break;
                case PENDING:
                    eventIcon.setImageResource(R.drawable.ic_camera_pending);
                    break;
                case DELAY:
                    eventIcon.setImageResource(R.drawable.ic_camera_delay);
                    break;
                case DOWNLOADING:
                    eventIcon.setImageResource(R.drawable.ic_camera_download);
                    break;
            }
        }

        private void setCloudStatus(boolean visible, GalleryViewState.GalleryItem.TransferState2 status) {
            setCloudVisible(visible);
            setCloudImage(status);
        }

        private void setCloudVisible(boolean visible) {
            cloudIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setCloudImage(GalleryViewState.GalleryItem.TransferState2 value) {
            // A null transfer clears the drawable, in the same way as the event icon.
            if (value == null) {
                cloudIcon.setImageDrawable(null);
                return;
            }
            switch (value) {
                case PENDING:
                    cloudIcon.setImageResource(R.drawable.ic_cloud_pending);
                    break;
                case PENDING_WIFI:
                    cloudIcon.setImageResource(R.drawable.ic_cloud_pending_wifi);
                    break;
                case UPDLOADING:
                    cloudIcon.setImageResource(R.drawable.ic_cloud_upload);
                    break;
                case COMPLETE:
                    cloudIcon.setImageResource(R.drawable.ic_cloud_complete);
                    break;
            }
        }

        private void setSelected(boolean isSelected) {
            // The selection overlay is its own view, which is why its clicks are merged into the
            // selection stream.
            selectedView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
