/*
 * Holds the gallery screen's state and rebuilds it from partial-state changes through reduce,
 * which picks a branch by the change's concrete type and returns a state of rows, selected start
 * dates and an optional progress event. Rows are GalleryItem values matched by event start date,
 * and the branches update the selected-date set and each row's selected flag together.
 * GalleryItem.fromEvent turns a domain Event into a row, deriving its status, transfer state,
 * action and location text. GalleryItemBuilder copies an item so single fields can change in the
 * copy while the original item keeps its values.
 */
package com.app.comroads.comroads.ui.screens.library.gallery;

import android.os.Environment;

import com.app.comroads.comroads.domain.DistanceFormatter;
import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.utils.EqualityUtils;
import com.app.comroads.comroads.utils.VideoThumbnails;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class GalleryViewState {

    /**
     * The selected-date set is a new instance, but the EventsList branch of reduce passes the
     * previous set on without copying it.
     */
    public static GalleryViewState empty() {
        return new GalleryViewState(Collections.<GalleryItem>emptyList(), new HashSet<Date>(), null);
    }

    /**
     * Any change type not handled below reaches the RuntimeException at the end. Only the
     * ProgressUpdate branch keeps a progress event; every other branch except NoViewChanges builds
     * its state with a null event, so the event lasts only until the next change of another kind.
     */
    public static GalleryViewState reduce(GalleryViewState previousState, GalleryPartialState changes) {
        if(changes instanceof GalleryPartialState.EventsListPartialState) {

            HashSet<Date> selected = previousState.getSelectedDates();
            List<GalleryItem> eventRows = ((GalleryPartialState.EventsListPartialState)changes).getEvents();

            // Selection is applied again after a fresh event list, so rows whose start dates are
            // still in the set stay marked across reloads. For rows [A, B] with the set holding
            // only B's date, A is rebuilt unselected and B selected.
            if(selected.size() > 0) {
                for(int i = 0; i < eventRows.size(); i++) {
                    // Removing and then inserting at the same index replaces the element in place,
                    // and it changes the list taken from the partial state rather than a copy.
                    GalleryItem itemRow = eventRows.remove(i);
                    eventRows.add(i, itemRow.builder().setSelected(selected.contains(itemRow.getDate())).build());
                }
            }
            return new GalleryViewState(eventRows, selected, null);
        } else if(changes instanceof GalleryPartialState.DownloadFromCloudStartedPartialState) {

            // A copy keeps the previous state's list unchanged while one row is swapped.
            List<GalleryItem> copy = new ArrayList<>(previousState.getRows());
            for(int i = 0; i < copy.size(); i++) {
                GalleryItem item = copy.get(i);
                // Only the first row with the matching start date is changed. Progress 1 with
                // action NONE removes the download action and shows that the download has begun.
                if(item.getDate().equals(((GalleryPartialState.DownloadFromCloudStartedPartialState) changes).getStartDate())) {
                    copy.remove(i);
                    copy.add(i, item.builder()
                            .setAction(GalleryItem.ItemAction.NONE)
                            .setProgress(1).build());
                    break;
                }
            }
            return new GalleryViewState(copy, previousState.getSelectedDates(), null);
        } else if(changes instanceof GalleryPartialState.ToggleSelectionPartialState) {

            // The set is copied so the previous state keeps its selection. remove returns false
            // when the date was absent, and the date is then added, so the date is toggled.
            HashSet<Date> selected = new HashSet<>(previousState.getSelectedDates());
            List<GalleryItem> copy = new ArrayList<>(previousState.getRows());

            Date eventStartDate = ((GalleryPartialState.ToggleSelectionPartialState)changes).getEventStartDate();
            if(!selected.remove(eventStartDate)) {
                selected.add(eventStartDate);
            }

            for(int i = 0; i < copy.size(); i++) {
                GalleryItem item = copy.get(i);
                if(item.getDate().equals(((GalleryPartialState.ToggleSelectionPartialState) changes).getEventStartDate())) {
                    copy.remove(i);
                    // The new flag is the row's own flag inverted, not read from the set, so the
                    // row and the set stay in step only while they agreed before.
                    copy.add(i, item.builder()
                            .setSelected(!item.isSelected())
                            .build());
                    break;
                }
            }
            return new GalleryViewState(copy, selected, null);
        } else if(changes instanceof GalleryPartialState.SetSelectedPartialState) {

            // This branch only adds. A date already in the set leaves it unchanged, and the
            // matching row is forced to selected either way.
            HashSet<Date> selected = new HashSet<>(previousState.getSelectedDates());
            GalleryPartialState.SetSelectedPartialState setAction = (GalleryPartialState.SetSelectedPartialState)changes;
            selected.add(setAction.getEventStartDate());

            List<GalleryItem> copy = new ArrayList<>(previousState.getRows());
            for(int i = 0; i < copy.size(); i++) {
                GalleryItem item = copy.get(i);
                if(item.getDate().equals(setAction.getEventStartDate())) {
                    copy.remove(i);
                    copy.add(i, item.builder()
                            .setSelected(true)
                            .build());
                    break;
                }
            }
            return new GalleryViewState(copy, selected, null);

        } else if(changes instanceof GalleryPartialState.ClearSelectionsPartialState) {

            // get rid of current selections, unselect all
            List<GalleryItem> copy = new ArrayList<>(previousState.getRows());
            // Every row is rebuilt with selected false, and the state gets a new empty set, so
            // counts and flags both drop to zero.
            for (int i = 0; i < copy.size(); i++) {
                GalleryItem item = copy.get(i);
                copy.remove(i);
                copy.add(i, item.builder().setSelected(false).build());
            }
            return new GalleryViewState(copy, new HashSet<Date>(), null);

        } else if(changes instanceof GalleryPartialState.ProgressUpdatePartialState) {
            // The new state shares the previous row list and selected set and only replaces the
            // event.
            return new GalleryViewState(previousState.getRows(), previousState.getSelectedDates(),
                    ((GalleryPartialState.ProgressUpdatePartialState) changes).getEventProgress());
        } else if(changes instanceof GalleryPartialState.NoViewChangesPartialState) {
            // The same instance comes back, so a reference comparison sees no change.
            return previousState;
        }

        throw new RuntimeException("Dont know how to handle PartialViewState: " + changes);
    }

    /**
     * Row order is the order the list was given in. Each row's date is the key used for selection.
     */
    private final List<GalleryItem> rows;
    /**
     * Event start dates of the selected rows; getSelectedCount and hasSelection read this set, not
     * the rows' flags.
     */
    private final HashSet<Date> selectedDates;
    /**
     * Latest progress event, non-null only in the state built by the ProgressUpdate branch.
     */
    private final EventProgress event;

    // Only want to create state via the reduce function
    private GalleryViewState(List<GalleryItem> items, HashSet<Date> selectedDates, EventProgress event) {
        this.rows = items;
        this.selectedDates = selectedDates;
        this.event = event;
    }

    public boolean hasEvent() { return event != null; }

    public EventProgress getEvent() { return event; }

    public boolean hasRows() { return rows.size() > 0; }

    public List<GalleryItem> getRows() { return rows; }

    public int getSelectedCount() { return selectedDates.size(); }

    public HashSet<Date> getSelectedDates() { return selectedDates; }

    /**
     * Result follows row order, and every row whose date is in the set is included, so two rows
     * sharing a date both appear.
     */
    public List<GalleryItem> getSelectedRows() {
        List<GalleryItem> selected = new ArrayList<>();
        for(int i = 0; i < rows.size(); i++) { if (selectedDates.contains(rows.get(i).getDate())) { selected.add(rows.get(i));} }
        return selected;
    }

    public boolean hasSelection() { return selectedDates.size() > 0; }

    /**
     * True only when exactly one date is selected. The first row with that date decides the
     * result, and when no row carries it the result is false.
     */
    public boolean hasSinglePlayableSelection() {
        if(selectedDates.size() != 1) { return false; }

        for(int i = 0; i < rows.size(); i++) {
            GalleryItem item = rows.get(i);
            if(selectedDates.contains(item.getDate())) {
                return isValidVideo(item.getVideoPath());
            }
        }

        return false;
    }

    private boolean isValidVideo(String videoFile) {
        // The check looks for "mp4" anywhere in the path, so "/Movies/clip.mp4" passes and then
        // must also exist on disk.
        if(!videoFile.contains("mp4")) { return false; }

        File file = new File(videoFile);
        return file.exists();
    }

    @Override
    public String toString() {
        return "ViewState{rows size=" + rows.size() + ", selectedIdsSize=" + selectedDates.size() + "}";
    }

    /** GalleryItem Model **/

    public static class GalleryItem {

        /**
         * Start date becomes the row key and the download path becomes the file name. Later steps
         * read the progress type found here to pick status, transfer and action.
         */
        public static GalleryItem fromEvent(Event event) {

            GalleryItemBuilder builder = new GalleryItemBuilder(event.getStartDate())
                    .setFileName(event.getDownloadPath());

            EventProgress.ProgressType progressType = null;

            EventProgress progress = event.getProgress();
            // With no progress the row shows 0 and progressType stays null, which sends the status
            // step to its download-path check.
            if(progress == null) {
                builder.setProgress(0);
            } else {
                builder.setProgress(progress.getProgress());
                progressType = progress.getProgressType();
            }

            // A non-empty address is stored as the error message and the location is left empty.
            // In the other branch the error message gets the null or empty address.
            if(event.getAddress() != null && event.getAddress().length() > 0) {
                builder.setErrorMessage(event.getAddress())
                .setLocation("");
            } else {

                String err = "";
                // location is built from all but the last comma-separated component
                String location = event.getTrimFileName();

                    // For "Main St, Springfield, CA" the components are "Main St", " Springfield"
                    // and " CA"; the loop covers the first two, giving the highway name, a space,
                    // "Main St, Springfield". A value with no comma gives an empty location.
                    String[] components = location.split(",");
                    StringBuilder sb = new StringBuilder();
                    for(int i = 0; i < components.length - 1; i++) {
                        String component = components[i].trim();
                        // The highway-name prefix goes only before the first component, and only
                        // when EqualityUtils accepts that component as text.
                        if(i == 0 && EqualityUtils.isValidText(component)) {
                            sb.append(DistanceFormatter.getHighwayName()).append(" ");
                        }

                        sb.append(component);

                        if(i < components.length -2) {
                            sb.append(", ");
                        }

                    }
                    err = sb.toString().trim();



                builder.setErrorMessage(event.getAddress())
                .setLocation(err);
            }

            // With no download path the action stays at the builder default, NONE.
            if(event.getDownloadPath() != null && event.getDownloadPath().length() > 0) {
                if(VideoThumbnails.movieExists(event.getDownloadPath())) {
                    // play action if not cloud download or, when pulled from cloud, download is complete
                    if(progress == null || !progressType.equals(EventProgress.ProgressType.CLOUD_DOWNLOAD) || progress.getProgress() == 100) {
                        builder.setAction(ItemAction.PLAY);
                    }
                } else if(event.isCloudComplete()) { // cloud backup complete but video not on device, download action
                    // The video is not on the device but the cloud copy is complete, so the row
                    // offers a download instead.
                    builder.setAction(GalleryItem.ItemAction.DOWNLOAD);

                }
            }

            // A failure sets ERROR whatever the progress type, and the switch below is then
            // skipped.
            if(event.getFailureType() != null) {
                builder.setStatus(ItemStatus.ERROR);
            } else {
                if(progressType != null) {
                    // Types with no case here, such as CLOUD_DOWNLOAD, leave both status and
                    // transfer unset. The three cloud cases set only the transfer, so the status
                    // stays null.
                    switch(progressType) {
                        case FINDING_CLIP:
                        case DOWNLOAD_PENDING:
                        case CAMERA_DOWNLOAD: {
                            builder.setStatus(GalleryItem.ItemStatus.DOWNLOADING);
                            break;
                        }
                        case CALC_DELAY:
                        case FINDING_ADDRESS: {
                            builder.setStatus(GalleryItem.ItemStatus.PENDING);
                            break;
                        }
                        case CAMERA_DELAY: {
                            builder.setStatus(GalleryItem.ItemStatus.DELAY);
                            break;
                        }
                        case CLOUD_PENDING: {
                            builder.setTransfer(TransferState2.PENDING);
                            break;
                        }
                        case CLOUD_PENDING_WIFI: {
                            builder.setTransfer(TransferState2.PENDING_WIFI);
                            break;
                        }
                        case CLOUD_UPLOAD: {
                            builder.setTransfer(TransferState2.UPDLOADING);
                            break;
                        }
                    }

                } else {
                    // With no progress, a row that has a download path gets a null status, which
                    // hasStatus treats as complete; one without a path is PENDING.
                    if (event.getDownloadPath() != null && event.getDownloadPath().length() > 0) {
                        builder.setStatus(null);
                    } else {
                        builder.setStatus(GalleryItem.ItemStatus.PENDING);
                    }
                }

            }

            // Cloud completion overwrites any transfer state set by the switch above.
            if(event.isCloudComplete()) {
                builder.setTransfer(TransferState2.COMPLETE);
            }

            return builder.build();
        }

        /**
         * Row status. A null status means none of these applies.
         */
        public enum ItemStatus { ERROR, PENDING, DELAY, DOWNLOADING }
        /**
         * Cloud transfer state, set apart from the status so a row can show both.
         */
        public enum TransferState2 { PENDING, PENDING_WIFI, UPDLOADING, COMPLETE }
        /**
         * What the row offers to the user. NONE is the builder default and makes hasAction false.
         */
        public enum ItemAction { NONE, PLAY, DOWNLOAD }

        /**
         * Date is the row key used by reduce and the selection queries. The other fields are
         * filled only through the builder.
         */
        private Date date;
        private boolean selected;
        private ItemStatus status;
        private boolean highlighted;
        private TransferState2 transfer;
        private int progress;
        private String fileName;
        private String location;
        private ItemAction action;
        private String errorMessage;

        /**
         * The constructor always sets highlighted to false, and no builder field carries it.
         */
        GalleryItem(Date date, boolean selected,
                    ItemStatus status, TransferState2 transferState, int progress,
                    String fileName, String location, ItemAction action,
                    String errorMessage) {
            this.date = date;
            this.selected = selected;
            this.status = status;
            this.highlighted = false;
            this.transfer = transferState;
            this.progress = progress;
            this.fileName = fileName;
            this.location = location;
            this.action = action;
            this.errorMessage = errorMessage;
        }

        public GalleryItemBuilder builder() { return new GalleryItemBuilder(this); }

        public Date getDate() { return date; }

        /**
         * A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
         * not thread-safe.
         */
        public String formatDate() {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyy HH:mm:ss", Locale.US);
            return sdf.format(date);
        }

        public boolean isSelected() { return selected; }

        // NULL indicates a complete/good status
        public boolean hasStatus() { return status != null; }

        public ItemStatus getStatus() { return status; }

        public boolean isHighlighted() { return highlighted; }

        public boolean hasTransfer() { return transfer != null; }

        public TransferState2 getTransfer() { return transfer; }

        public int getProgress() { return progress; }

        public String getThumbnailPath(){
            File path = Environment.getExternalStorageDirectory();
            if(fileName != null) {
                // Text before the first dot gets ".jpg", so "clip.20.mp4" becomes "clip.jpg" under
                // req_images in the external storage root. A null file name gives an empty path.
                String imgFileName = fileName.split("\\.")[0] + ".jpg";
                return path.toString() + "/req_images/" + imgFileName;
            }

            return "";
        }

        public String getVideoPath(){
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES);

            // The path is the public Movies directory joined to the stored file name by a
            // separator.
            return path + (File.separator + fileName);
        }

        public String getFileName() { return fileName; }

        public boolean hasError() { return errorMessage != null && errorMessage.length() > 0; }

        public String getErrorMessage() { return errorMessage; }

        public boolean hasLocation() { return isValidLocation(location); }

        /**
         * The literal "Not Available" counts as no location, the same as null or empty.
         */
        public static boolean isValidLocation(String loc) { return loc != null && !loc.isEmpty() && !loc.equals("Not Available"); }

        public String getLocation() { return location; }

        public boolean hasAction() { return !action.equals(ItemAction.NONE); }

        public ItemAction getAction() { return action; }

        static final class GalleryItemBuilder {

            private Date date;
            private boolean selected = false;
            private ItemStatus status;
            private TransferState2 transfer;
            private int progress;
            private String fileName;
            private String location;
            private ItemAction action = ItemAction.NONE;
            private String errorMessage;

            /**
             * Copies every carried field, so a build with no setters gives an equal item;
             * highlighted is not carried.
             */
            GalleryItemBuilder(GalleryItem input) {
                this.date = input.getDate();
                this.selected = input.isSelected();
                this.status = input.getStatus();
                this.transfer = input.getTransfer();
                this.progress = input.getProgress();
                this.fileName = input.getFileName();
                this.errorMessage = input.getErrorMessage();
                this.location = input.getLocation();
                this.action = input.getAction();
            }

            GalleryItemBuilder(Date date) {
                this.date = date;
            }

            /**
             * Sets the progress, may set PLAY, and maps the progress type to a status or transfer.
             * It never clears a status, sets DOWNLOAD or sets ERROR. A CLOUD_DOWNLOAD at 40 leaves
             * the action as it was.
             */
            GalleryItemBuilder applyEvent(EventProgress update) {
                setProgress(update.getProgress());
                EventProgress.ProgressType eventType = update.getProgressType();

                if(fileName != null && fileName.length() > 0) {
                    // PLAY is given only when the movie file exists and the update is not an
                    // unfinished cloud download.
                    if(VideoThumbnails.movieExists(fileName)) {
                        // play action if not cloud download or, when pulled from cloud, download is complete
                        if(!eventType.equals(EventProgress.ProgressType.CLOUD_DOWNLOAD) || update.getProgress() == 100) {
                            setAction(ItemAction.PLAY);
                        }
                    }
                }

                // Same mapping as in fromEvent. Types with no case leave status and transfer as
                // they were.
                switch(eventType) {
                    case FINDING_CLIP:
                    case DOWNLOAD_PENDING:
                    case CAMERA_DOWNLOAD: {
                        setStatus(GalleryItem.ItemStatus.DOWNLOADING);
                        break;
                    }
                    case CALC_DELAY:
                    case FINDING_ADDRESS: {
                        setStatus(GalleryItem.ItemStatus.PENDING);
                        break;
                    }
                    case CAMERA_DELAY: {
                        setStatus(GalleryItem.ItemStatus.DELAY);
                        break;
                    }
                    case CLOUD_PENDING: {
                        setTransfer(TransferState2.PENDING);
                        break;
                    }
                    case CLOUD_PENDING_WIFI: {
                        setTransfer(TransferState2.PENDING_WIFI);
                        break;
                    }
                    case CLOUD_UPLOAD: {
                        setTransfer(TransferState2.UPDLOADING);
                        break;
                    }
                }
                return this;
            }

            GalleryItemBuilder setSelected(boolean val) {
                this.selected = val;
                return this;
            }

            GalleryItemBuilder setStatus(ItemStatus val) {
                this.status = val;
                return this;
            }

            GalleryItemBuilder setTransfer(TransferState2 val) {
                this.transfer = val;
                return this;
            }

            GalleryItemBuilder setProgress(int val) {
                this.progress = val;
                return this;
            }

            GalleryItemBuilder setFileName(String val) {
                this.fileName = val;
                return this;
            }

            GalleryItemBuilder setErrorMessage(String val) {
                this.errorMessage = val;
                return this;
            }

            GalleryItemBuilder setLocation(String location) {
                this.location = location;
                return this;
            }

            GalleryItemBuilder setAction(ItemAction val) {
                this.action = val;
                return this;
            }

            /**
             * Builds a new item from the builder's current values, so the builder can be changed
             * further without affecting it.
             */
            GalleryItem build() { return new GalleryItem(this.date, this.selected, this.status, this.transfer, this.progress, this.fileName, this.location, this.action, this.errorMessage); }

        }

        /**
         * The error message is not compared, so two rows that differ only in that field are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GalleryItem that = (GalleryItem) o;
            if (selected != that.selected) return false;
            if (highlighted != that.highlighted) return false;
            if (progress != that.progress) return false;
            if (!date.equals(that.date)) return false;
            if (!EqualityUtils.areEqual(status,that.status)) return false;
            if (!EqualityUtils.areEqual(transfer,that.transfer)) return false;
            if (!EqualityUtils.areEqual(fileName,that.fileName)) return false;
            if (!EqualityUtils.areEqual(location,that.location)) return false;
            return EqualityUtils.areEqual(action,that.action);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, also leaving out the error message, so
            // equal items give equal hashes.
            return Objects.hash(date, selected, status, highlighted, transfer, progress, fileName, location, action);
        }
    }
}
