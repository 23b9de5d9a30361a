/*
 * Adapts EventsManager calls into Flowables of GalleryPartialState for the gallery presenter.
 * Loaded event lists become GalleryItem rows, and progress updates are passed through. Deletion,
 * share-status changes and title edits run the manager call and emit a marker state.
 */
package com.app.comroads.comroads.ui.screens.library.gallery;

import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.ui.screens.library.gallery.GalleryViewState.GalleryItem;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class GalleryInteractor {
  private EventsManager events;

  public GalleryInteractor(EventsManager eventsManager) {
    this.events = eventsManager;
  }

  /**
   * Each list emitted by loadEvents becomes one list of rows, logged by size and wrapped in
   * EventsListPartialState.
   */
  public Flowable<GalleryPartialState> getEvents() {
    return events.loadEvents()
        .flatMap(GalleryInteractor::toGalleryItems)
        .doOnNext(GalleryInteractor::logRowCount)
        .map(GalleryPartialState.EventsListPartialState::of);
  }

  private static Publisher<List<GalleryItem>> toGalleryItems(List<com.app.comroads.comroads.domain.events.Event> eventList) {
    // toList collects the mapped items into one list per source list. An empty event list yields
    // an empty row list.
    return Flowable.fromIterable(eventList).map(GalleryItem::fromEvent).toList().toFlowable();
  }

  private static void logRowCount(List<GalleryItem> rows) {
    timber.log.Timber.d("Gallery - Got %d rows", rows.size());
  }

  public Flowable<GalleryPartialState> observeProgress() {
    return events.loadStates().map(GalleryPartialState.ProgressUpdatePartialState::new);
  }

  /**
   * The deletion is subscribed on the io scheduler. Each update the manager emits becomes one
   * NoViewChangesPartialState.
   */
  public Flowable<GalleryPartialState> deleteEvents(Set<Date> eventsToDelete) {
    return events.deleteEvents(eventsToDelete)
        .doOnNext(GalleryInteractor::logDeletionSuccess)
        .subscribeOn(Schedulers.io())
        .map(GalleryInteractor::toDeletedState);
  }

  private static void logDeletionSuccess(EventsManager.EventUpdate eventUpdate) {
    timber.log.Timber.d("EventsProcessing - events deleted success");
  }

  private static GalleryPartialState toDeletedState(EventsManager.EventUpdate eventUpdate) {
    return new GalleryPartialState.NoViewChangesPartialState();
  }

  public Flowable<GalleryPartialState> changeNoShareStatus(Date date) {
    // fromCallable defers the report until subscription. It then emits
    // DownloadFromCloudStartedPartialState for the same date.
    return Flowable.fromCallable(() -> markNoShare(date))
        .map(value -> toNoShareState(date, value));
  }

  private Boolean markNoShare(Date date) {
    events.reportEventAsync(date);
    return true;
  }

  private static GalleryPartialState toNoShareState(Date date, Boolean value) {
    return new GalleryPartialState.DownloadFromCloudStartedPartialState(date);
  }

  public Flowable<GalleryPartialState> changeShareStatus(Date date) {
    // The call runs lazily on subscription and always yields NoViewChangesPartialState.
    return Flowable.fromCallable(() -> markShared(date));
  }

  private GalleryPartialState markShared(Date date) {
    events.setAvailable(date, true);
    return new GalleryPartialState.NoViewChangesPartialState();
  }

  public Flowable<GalleryPartialState> editVideoTitle(Date date, String title) {
    // The title is saved only when the Flowable is subscribed.
    return Flowable.fromCallable(() -> saveVideoTitle(date, title));
  }

  private GalleryPartialState saveVideoTitle(Date date, String title) {
    events.setEventTitle(date, title);
    return new GalleryPartialState.NoViewChangesPartialState();
  }
}
