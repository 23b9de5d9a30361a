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
import com.bumptech.glide.e_2;
import com.bumptech.glide.f.f;

import io.reactivex.d.j;
import io.reactivex.d_2;
import io.reactivex.g_2;
import io.reactivex.m;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GalleryAdapter extends android.support.v7.e.a.c<GalleryViewState.GalleryItem, GalleryAdapter.ItemHolder> {

    public enum MenuAction {
        DELETE, SHARE, EDIT_TITLE
    }

    /**
     * Items are matched by date alone, so two items with the same date count as one. getDate() and
     * getThumbAction() must be non-null for every item, because both are dereferenced here without
     * a null check.
     */
    private static final android.support.v7.f.c.c_2<GalleryViewState.GalleryItem> DIFF_CALLBACK = new android.support.v7.f.c.c_2<GalleryViewState.GalleryItem>() {
        @Override
        public boolean a(GalleryViewState.GalleryItem oldItem, GalleryViewState.GalleryItem newItem) {
            return oldItem.getDate().equals(newItem.getDate());
        }

        @Override
        public boolean b(GalleryViewState.GalleryItem oldItem, GalleryViewState.GalleryItem newItem) {
            return EqualityUtils.areEqual(oldItem.getDateText(), newItem.getDateText())
                    && oldItem.isSelected() == newItem.isSelected()
                    && EqualityUtils.areEqual(oldItem.getEventIcon(), newItem.getEventIcon())
                    && EqualityUtils.areEqual(oldItem.getCloudStatus(), newItem.getCloudStatus())
                    && oldItem.isPrivacyVisible() == newItem.isPrivacyVisible()
                    && oldItem.getProgress() == newItem.getProgress()
                    && EqualityUtils.areEqual(oldItem.getFileName(), newItem.getFileName())
                    && EqualityUtils.areEqual(oldItem.getAddress(), newItem.getAddress())
                    && oldItem.getThumbAction().equals(newItem.getThumbAction())
                    && EqualityUtils.areEqual(oldItem.getTitle(), newItem.getTitle());
        }

        @Override
        public Object c(GalleryViewState.GalleryItem oldItem, GalleryViewState.GalleryItem newItem) {
            Bundle bundle = new Bundle();
            if (!EqualityUtils.areEqual(oldItem.getDateText(), newItem.getDateText()))
                bundle.putString("date_change", newItem.getDateText());
            if (oldItem.isSelected() != newItem.isSelected())
                bundle.putBoolean("selected_change", newItem.isSelected());

            // True when both icons are non-null and differ, or when exactly one side is null. For
            // example, null to PENDING puts PENDING, and PENDING to null puts null, which
            // bind(item, payloads) reads as "hide the icon".
            if (oldItem.getEventIcon() != null && newItem.getEventIcon() != null
                    && !oldItem.getEventIcon().equals(newItem.getEventIcon())
                    || oldItem.getEventIcon() == null != (newItem.getEventIcon() == null))
                bundle.putSerializable("event_icon_change", newItem.getEventIcon());

            if (oldItem.isPrivacyVisible() != newItem.isPrivacyVisible())
                bundle.putBoolean("privacy_visibility_change", newItem.isPrivacyVisible());

            if (oldItem.getCloudStatus() != null && newItem.getCloudStatus() != null
                    && !oldItem.getCloudStatus().equals(newItem.getCloudStatus())
                    || oldItem.getCloudStatus() == null != (newItem.getCloudStatus() == null))
                bundle.putSerializable("cloud_process_change", newItem.getCloudStatus());

            if (oldItem.getProgress() != newItem.getProgress())
                bundle.putInt("progress change", newItem.getProgress());

            if (!EqualityUtils.areEqual(oldItem.getFileName(), newItem.getFileName()))
                bundle.putString("file_name_change", newItem.getFileName());

            if (!EqualityUtils.areEqual(oldItem.getAddress(), newItem.getAddress()))
                bundle.putString("address_change", newItem.getAddress());

            if (!oldItem.getThumbAction().equals(newItem.getThumbAction()))
                bundle.putSerializable("thumb_action_change", newItem.getThumbAction());

            if (!EqualityUtils.areEqual(oldItem.getTitle(), newItem.getTitle()))
                bundle.putString("title_change", newItem.getTitle());

            // An empty bundle is never returned.
            return bundle.isEmpty() ? null : bundle;
        }
    };

    private io.reactivex.h.c<GalleryViewState.GalleryItem> selectSubject = io.reactivex.h.c.b();
    private io.reactivex.h.c<Date> rowSubject = io.reactivex.h.c.b();
    private io.reactivex.h.c<Date> cloudSubject = io.reactivex.h.c.b();
    private io.reactivex.h.c<Pair<MenuAction, GalleryViewState.GalleryItem>> overflowSubject = io.reactivex.h.c.b();
    private List<GalleryViewState.GalleryItem> items = new ArrayList<>();
    private final Object lock = new Object();

    GalleryAdapter() {
        super(DIFF_CALLBACK);
    }

    public d_2<GalleryViewState.GalleryItem> selectClicks() {
        return selectSubject.g();
    }

    public d_2<Date> rowClicks() {
        return rowSubject.g();
    }

    public d_2<Date> cloudClicks() {
        return cloudSubject.g();
    }

    public d_2<Pair<MenuAction, GalleryViewState.GalleryItem>> overflowClicks() {
        return overflowSubject.g();
    }

    /**
     * Updates the first item whose date equals the event's date, in place and under the same lock
     * as a(List), then stops. If the rebuilt item equals the old one, nothing is touched. Only the
     * fields tested below go into the bundle; a change confined to other fields leaves it empty.
     */
    public void updateEvent(EventProgress event) {
        synchronized (lock) {
            for (int index = 0; index < items.size(); index++) {
                GalleryViewState.GalleryItem oldItem = items.get(index);
                if (oldItem.getDate().equals(event.getDate())) {
                    GalleryViewState.GalleryItem newItem = oldItem.toBuilder().applyEvent(event).build();
                    if (!oldItem.equals(newItem)) {
                        items.remove(index);
                        items.add(index, newItem);

                        Bundle bundle = new Bundle();
                        // Same null-aware test as in the diff callback. The payload keys here, in
                        // c() and in ItemHolder.bind(item, payloads) must stay identical,
                        // including "progress change" with its space; a key that matches no case
                        // there is silently ignored.
                        if (oldItem.getEventIcon() != null && newItem.getEventIcon() != null
                                && !oldItem.getEventIcon().equals(newItem.getEventIcon())
                                || oldItem.getEventIcon() == null != (newItem.getEventIcon() == null))
                            bundle.putSerializable("event_icon_change", newItem.getEventIcon());

                        if (oldItem.isPrivacyVisible() != newItem.isPrivacyVisible())
                            bundle.putBoolean("privacy_visibility_change", newItem.isPrivacyVisible());

                        if (oldItem.getCloudStatus() != null && newItem.getCloudStatus() != null
                                && !oldItem.getCloudStatus().equals(newItem.getCloudStatus())
                                || oldItem.getCloudStatus() == null != (newItem.getCloudStatus() == null))
                            bundle.putSerializable("cloud_process_change", newItem.getCloudStatus());

                        if (oldItem.getProgress() != newItem.getProgress())
                            bundle.putInt("progress change", newItem.getProgress());

                        if (!oldItem.getThumbAction().equals(newItem.getThumbAction()))
                            bundle.putSerializable("thumb_action_change", newItem.getThumbAction());

                        if (oldItem.getThumbAction().equals(GalleryViewState.GalleryItem.ThumbAction.NONE)
                                && newItem.getThumbAction().equals(GalleryViewState.GalleryItem.ThumbAction.PLAY)
                                && newItem.getProgress() == 100)
                            bundle.putString("file_name_change", newItem.getFileName()); // reload the thumbnail once the item becomes playable

                        // An empty bundle never goes out as a payload; d(index) handles that case
                        // instead.
                        if (bundle.isEmpty())
                            d(index);
                        else a(index, bundle);

                    }
                    break;
                }
            }
        }
    }

    @Override
    public void a(final List<GalleryViewState.GalleryItem> items) {
        synchronized (lock) {
            // Keeps the very list handed to super, so updateEvent later replaces elements inside
            // the caller's list. Callers should not reuse or mutate that list afterwards.
            this.items = items;
            super.a(items);
        }
    }

    @Override
    public long a_(int position) {
        // The stable id is the date in milliseconds, matching the date-based identity in the diff
        // callback. Two items with the same millisecond would share an id.
        return c(position).getDate().getTime();
    }

    @Override
    public ItemHolder b(ViewGroup container, int viewType) {
        View itemV = LayoutInflater.from(container.getContext()).inflate(R.layout.row_gallery_item, container, false);

        // The same placeholder covers all three slots set here, and loadThumbnail uses it again
        // when the file is not usable.
        f options = new f()
                .e(R.drawable.ic_movie_placeholder)
                .d(R.drawable.ic_movie_placeholder)
                .f(R.drawable.ic_movie_placeholder);

        ItemHolder holder = new ItemHolder(itemV, options);
        // Each holder's click streams are wired once here, at creation, and resolve the item from
        // the current position on every click, so a recycled holder reports whichever item it now
        // shows.
        d_2.a(holder).i(h -> bindSelectClicks(container, h)).a((g_2) selectSubject);
        d_2.a(holder).i(h -> bindRowClicks(container, h)).a((g_2) rowSubject);
        d_2.a(holder).i(h -> bindCloudClicks(container, h)).a((g_2) cloudSubject);
        d_2.a(holder).i(h -> bindOverflowClicks(container, h)).a((g_2) overflowSubject);
        return holder;
    }

    private org.a.b_2 bindSelectClicks(ViewGroup container, ItemHolder holder) {
        return com.a.a.c.a_2.b(holder.a)
                .b(com.a.a.c.a_2.b(holder.getSelectedView()))
                .d(com.a.a.c.a_2.a(container))
                .a(io.reactivex.a_2.BUFFER)
                .b(100, TimeUnit.MILLISECONDS)
                .d(o -> holder.e())
                .a((j<Integer>) integer -> integer != -1)
                .d(i -> c((int) i));
    }

    private org.a.b_2 bindRowClicks(ViewGroup container, ItemHolder holder) {
        return com.a.a.c.a_2.c(holder.a)
                .d(com.a.a.c.a_2.a(container))
                .a(io.reactivex.a_2.BUFFER)
                .b(100, TimeUnit.MILLISECONDS)
                .d(o -> holder.e())
                .a((j<Integer>) integer -> integer != -1)
                .d(integer -> dateAt(integer));
    }

    private Date dateAt(Integer integer) {
        return c(integer.intValue()).getDate();
    }

    /**
     * Uses a longer 500 ms window than the other click streams. It emits the date only for items
     * whose privacy flag is visible, so clicks on other items produce nothing.
     */
    private org.a.b_2 bindCloudClicks(ViewGroup container, ItemHolder holder) {
        return com.a.a.c.a_2.b(holder.getCloudIcon())
                .d(com.a.a.c.a_2.a(container))
                .a(io.reactivex.a_2.BUFFER)
                .b(500, TimeUnit.MILLISECONDS)
                .d(o -> holder.e())
                .a((j<Integer>) integer -> integer != -1)
                .d(i -> c((int) i))
                .a((j<GalleryViewState.GalleryItem>) GalleryViewState.GalleryItem::isPrivacyVisible)
                .d(GalleryViewState.GalleryItem::getDate);
    }

    private org.a.b_2 bindOverflowClicks(ViewGroup container, ItemHolder holder) {
        return com.a.a.c.a_2.b(holder.getOverflowIcon())
                .d(com.a.a.c.a_2.a(container))
                .a(100, TimeUnit.MILLISECONDS)
                .c(o -> holder.e())
                .a((j<Integer>) integer -> integer != -1)
                .b(integer -> showOverflowMenu(holder, integer))
                .a(io.reactivex.a_2.BUFFER)
                .d(pair -> toMenuAction(pair));
    }

    private m showOverflowMenu(ItemHolder holder, Integer integer) {
        final GalleryViewState.GalleryItem item = c(integer.intValue());
        PopupMenu popupMenu = showPopupMenu(holder.getOverflowIcon(), item);
        return com.a.a.d.d.a(popupMenu)
                .c(menuItem -> Pair.create(menuItem.getItemId(), item));
    }

    /**
     * Every item in menu_popup_gallery_item that can be picked must have a case here; any other id
     * throws and ends the overflow stream for that holder.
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

    private PopupMenu showPopupMenu(ImageView overflowIconIV, GalleryViewState.GalleryItem item) {
        final PopupMenu popupMenu = new PopupMenu(overflowIconIV.getContext(), overflowIconIV);
        popupMenu.inflate(R.menu.menu_popup_gallery_item);
        MenuItem menuItem = popupMenu.getMenu().findItem(R.id.menu_item_edit_movie_title);
        // A null or empty title offers "add", and any other title offers "edit".
        menuItem.setTitle(item.getTitle() != null && item.getTitle().length() > 0 ?
                R.string.edit_movie_title : R.string.add_movie_title);
        popupMenu.show();
        return popupMenu;
    }


    @Override
    public void a(final ItemHolder holder, final int position) {
        final GalleryViewState.GalleryItem item = c(position);
        holder.bind(item);
    }

    @Override
    public void a(final ItemHolder holder, final int position, List<Object> payloads) {
        final GalleryViewState.GalleryItem item = c(position);
        // With no payloads the whole row is rebound. Otherwise only the keys present in the
        // bundles are applied.
        if (payloads.isEmpty()) holder.bind(item);
        else holder.bind(item, payloads);
    }

    static class ItemHolder extends RecyclerView.x {
        private f glideOptions;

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

        ItemHolder(final View itemView, f glideOptions) {
            super(itemView);
            // Long-clickable is set explicitly on the row view.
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

        public void bind(GalleryViewState.GalleryItem item) {
            loadThumbnail(item.getFileName());
            setThumbAction(item.isThumbActionVisible(), item.getThumbAction());
            setProgress(item.getProgress());
            setDate(item.getDateText());
            setTitle(item.isTitleVisible(), item.getTitle());
            setLocation(item.isLocationVisible(), item.getAddress());
            setEventIcon(item.isEventIconVisible(), item.getEventIcon());
            setCloudStatus(item.isCloudStatusVisible(), item.getCloudStatus());
            setSelected(item.isSelected());
        }

        /**
         * Applies partial updates. Payloads that are not Bundles, and keys with no matching case,
         * are ignored. Bundles are applied in list order, so a later bundle overrides an earlier
         * one for the same key.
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
                                GalleryViewState.GalleryItem.CloudStatus status = (GalleryViewState.GalleryItem.CloudStatus)
                                        bundle.getSerializable("cloud_process_change");
                                // A null status hides the icon and clears its image.
                                setCloudStatus(status != null, status);
                                break;
                            }
                            case "event_icon_change": {
                                GalleryViewState.GalleryItem.EventIcon icon = (GalleryViewState.GalleryItem.EventIcon)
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
                                setLocation(GalleryViewState.GalleryItem.isValidLocation(address), address);
                                break;
                            }
                            case "thumb_action_change": {
                                GalleryViewState.GalleryItem.ThumbAction value = (GalleryViewState.GalleryItem.ThumbAction)
                                        bundle.getSerializable("thumb_action_change");
                                // The action icon is shown only for a non-null action other than
                                // NONE.
                                setThumbAction(value != null && !value.equals(GalleryViewState.GalleryItem.ThumbAction.NONE), value);
                                break;
                            }
                            case "progress change":
                                // The item's current progress is the fallback if the key holds no
                                // int.
                                setProgress(bundle.getInt("progress change", item.getProgress()));
                                break;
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
         * The file is loaded only when it is usable; otherwise the placeholder resource is loaded
         * in its place.
         */
        private void loadThumbnail(String file) {
            e_2.a(thumbnail)
                    .b(isValidFile(file) ? new File(file) : R.drawable.ic_movie_placeholder)
                    .c(glideOptions)
                    .a(thumbnail);
        }

        /**
         * Usable means a non-empty path to something that exists and is not a directory.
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

        private void setThumbAction(boolean visible, GalleryViewState.GalleryItem.ThumbAction value) {
            setActionVisible(visible);
            setActionImage(value);
        }

        private void setActionVisible(boolean visible) {
            actionIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setActionImage(GalleryViewState.GalleryItem.ThumbAction action) {
            // A null action leaves the current image as it is. This differs from event and cloud
            // icons, where null clears the image.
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
            // The bar shows only for values strictly between 0 and 100. For example, 45 shows it,
            // while 0 and 100 hide it.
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

        private void setEventIcon(boolean visible, GalleryViewState.GalleryItem.EventIcon icon) {
            setEventIconVisible(visible);
            setEventIconImage(icon);
        }

        private void setEventIconVisible(boolean visible) {
            eventIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setEventIconImage(GalleryViewState.GalleryItem.EventIcon value) {
            // A null icon clears the image so that a recycled row does not keep the previous
            // item's icon.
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

        private void setCloudStatus(boolean visible, GalleryViewState.GalleryItem.CloudStatus status) {
            setCloudVisible(visible);
            setCloudImage(status);
        }

        private void setCloudVisible(boolean visible) {
            cloudIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private void setCloudImage(GalleryViewState.GalleryItem.CloudStatus value) {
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
            selectedView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
