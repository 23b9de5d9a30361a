/*
 * Declares the storage operations for recorded events, addressed by start date and user id, plus
 * their clip descriptors, and leaves every query and update to a subclass. Most abstract methods
 * are package-private, so a concrete subclass must sit in this package to override them. The one
 * piece of shared logic is clip grouping: fetchClips maps each list emitted by loadRawEvents
 * through buildClipList, so the grouping runs again on every emission.
 */
package com.app.comroads.comroads.domain.events;

import com.app.comroads.comroads.domain.events.model.EventData;
import com.app.comroads.comroads.utils.CollectionUtils;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Storage of events and their clip descriptors. The int userId arguments select the rows of that
 * user.
 */
public abstract class EventDataSource {

    /**
     * Emits lists pairing each event with its clip descriptors; fetchClips is the only caller
     * shown and passes a camera id as the first argument.
     */
    protected abstract Flowable<List<EventWithDescriptors>> loadRawEvents(String ssid, int userId);

    abstract List<Event> loadEventsSync(int userId);

    abstract void deleteEventRow(Date startDate, int userId);

    abstract void markCloudComplete(Date date, int userId);

    abstract void clearCommunitySharing(Date date, int userId);

    public abstract Event getEvent(Date startTime, int userId);

    abstract void markUploaded(Date date, String cloudStoreURL, int userId);

    abstract Flowable<List<Event>> loadEvents(int userId);

    abstract Flowable<List<Event>> loadEventsByStatus(int userId);

    abstract Flowable<Event> observeEvent(Date timestamp, int userId);

    abstract Flowable<List<EventData.EventSample>> loadClipSummaries(int userId);

    abstract Flowable<List<EventData.EventDate>> loadClipsByCamera(String cameraId, int userId);

    abstract Event.EventFailureType getEventState(Date timestamp, int userId);

    abstract Flowable<List<Date>> loadEventDates(int userId);

    abstract void saveEvent(Event event);

    abstract void saveEvents(Event... event);

    abstract Flowable<Integer> countEvents(String cameraId, int userId);

    /**
     * The camera id is passed as loadRawEvents' ssid argument.
     */
    Flowable<List<EventData.EventGroup>> fetchClips(String cameraId, int userId) {
        // The mapping runs once per emitted list, so any change that makes the source emit again
        // produces a freshly built group list.
        return loadRawEvents(cameraId, userId).map(events -> buildClipList(events));
    }

    /**
     * Takes a raw List and casts each element to EventWithDescriptors, so any other element type
     * fails with a ClassCastException. Input order is kept and an empty input gives an empty list;
     * for example, three events where only the middle one has no descriptors give two groups.
     */
    private static List buildClipList(List events) {
        final List<EventData.EventGroup> clipList = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            final EventWithDescriptors eventWithDescriptors = (EventWithDescriptors) events.get(i);
            // Events without descriptors are dropped, so no group is built with an empty clip
            // list.
            if (CollectionUtils.isNotEmpty(eventWithDescriptors.getDescriptors())) {
                final Date startTime = eventWithDescriptors.getEvent().getStartDate();
                final List<ClipDescriptor> clips = eventWithDescriptors.getDescriptors();
                final EventData.EventGroup data = new EventData.EventGroup(startTime, clips);
                clipList.add(data);
            }
        }
        return clipList;
    }

    /**
     * Saves clip descriptors for an event
     *
     * @param clips arraylist with clip descriptors
     */
    abstract void saveClips(List<ClipDescriptor> clips);

    abstract void setVideoName(Date startTime, String videoName, int userId);

    abstract void updateEventState(Date date, Event.EventFailureType failureType, int userId);

    abstract void setTitle(Date startTime, int userId, String title);

    abstract void setCommunitySharing(Date startDate, int userId);
}
