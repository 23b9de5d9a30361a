/*
 * Defines the result objects that the gallery's operations emit toward the view state. Each
 * implementation carries only the data for one kind of change, keyed by event start date where it
 * has a payload. GalleryInteractor emits the list, progress, cloud-download and no-change
 * variants; the selection variants carry the date of the row involved.
 */
package com.app.comroads.comroads.ui.screens.library.gallery;

import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.ui.screens.library.gallery.GalleryViewState.GalleryItem;

import java.util.Date;
import java.util.List;

public interface GalleryPartialState {
  /**
   * Carries a complete list of rows. toString reports only the count, for example "3 Events in
   * list".
   */
  final class EventsListPartialState implements GalleryPartialState {
    private final List<GalleryItem> events;

    /**
     * The constructor is private, so this factory is the only way to build one.
     */
    public static EventsListPartialState of(List<GalleryItem> events) {
      return new EventsListPartialState(events);
    }

    public List<GalleryItem> getEvents() {
      return events;
    }

    private EventsListPartialState(List<GalleryItem> events) {
      this.events = events;
    }

    @Override
    public String toString() {
      return String.valueOf(events.size()) + " Events in list";
    }
  }

  /**
   * Wraps each value from EventsManager.loadStates.
   */
  final class ProgressUpdatePartialState implements GalleryPartialState {
    private final EventProgress eventProgress;

    public ProgressUpdatePartialState(EventProgress eventProgress) {
      this.eventProgress = eventProgress;
    }

    public EventProgress getEventProgress() {
      return eventProgress;
    }

    @Override public String toString() {
      return "ProgressUpdate{" + "eventProgress=" + eventProgress + '}';
    }
  }

  /**
   * Emitted by GalleryInteractor.changeNoShareStatus with the date it was given.
   */
  final class DownloadFromCloudStartedPartialState implements GalleryPartialState {
    private final Date startDate;

    public DownloadFromCloudStartedPartialState(Date startDate) {
      this.startDate = startDate;
    }

    public Date getStartDate() {
      return startDate;
    }

    @Override
    public String toString() {
      return "DownloadFromCloudStarted{" + "startDate=" + startDate + '}';
    }
  }

  /**
   * Carries the start date of the row whose selection is toggled.
   */
  final class ToggleSelectionPartialState implements GalleryPartialState {
    private final Date eventStartDate;

    public ToggleSelectionPartialState(Date eventStartDate) {
      this.eventStartDate = eventStartDate;
    }

    public Date getEventStartDate() {
      return eventStartDate;
    }

    @Override public String toString() {
      return "ToggleSelection{" + "eventStartDate=" + eventStartDate + '}';
    }
  }

  /**
   * Carries the start date of the long-pressed row.
   */
  final class SetSelectedPartialState implements GalleryPartialState {
    private final Date eventStartDate;

    public SetSelectedPartialState(Date eventStartDate) {
      this.eventStartDate = eventStartDate;
    }

    public Date getEventStartDate() {
      return eventStartDate;
    }

    @Override public String toString() {
      return "SetSelected{" + "eventStartDate=" + eventStartDate + '}';
    }
  }

  /**
   * Has no payload: it applies to every selected row.
   */
  final class ClearSelectionsPartialState implements GalleryPartialState {
    @Override
    public String toString() {
      return "ClearSelections{}";
    }
  }

  /**
   * Emitted for deletions, share-status marking and title edits, which have no data for the view.
   */
  final class NoViewChangesPartialState implements GalleryPartialState {
    @Override
    public String toString() {
      return "NoViewChangesPartialState";
    }
  }
}
