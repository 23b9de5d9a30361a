package com.app.comroads.comroads.domain.events;

import com.app.comroads.comroads.domain.events.model.EventData;
import com.app.comroads.comroads.utils.CollectionUtils;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Storage of events and their clip descriptors. The int flags and trigger arguments are passed
 * through by the shared code here without being read.
 */
public abstract class EventDataSource {

    protected abstract Flowable<List<EventWithDescriptors>> loadRawEvents(String fileName, int flags);

    abstract List<Event> loadEventsSync(int flags);

    abstract void markDeleted(Date startDate, int flags);

    abstract void deleteEvent(Date date, int flags);

    abstract void clearEventState(Date date, int flags);

    public abstract Event getEvent(Date startTime, int flags);

    abstract void markUploaded(Date date, String cloudStoreURL, int flags);

    abstract Flowable<List<Event>> loadEvents(int flags);

    abstract Flowable<List<Event>> loadEventsByStatus(int flags);

    abstract Flowable<Event> observeEvent(Date timestamp, int flags);

    abstract Flowable<List<EventData.EventSample>> loadClipSummaries(int flags);

    abstract Flowable<List<EventData.EventDate>> loadClipsByCamera(String cameraId, int flags);

    abstract Event.EventFailureType getEventState(Date timestamp, int flags);

    abstract Flowable<List<Date>> loadEventDates(int flags);

    abstract void saveEvent(Event event);

    abstract void saveEvents(Event... event);

    abstract Flowable<Integer> countEvents(String cameraId, int flags);

    /**
     * The camera id is passed as loadRawEvents' fileName argument.
     */
    Flowable<List<EventData.EventGroup>> fetchClips(String cameraId, int flags) {
        return loadRawEvents(cameraId, flags).map(events -> buildClipList(events));
    }

    /**
     * Keeps only events with at least one descriptor, in input order. For three events with 2, 0
     * and 1 descriptors, the result is two groups. An empty input gives an empty list.
     */
    private static List buildClipList(List events) {
        final List<EventData.EventGroup> clipList = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            final EventWithDescriptors eventWithDescriptors = (EventWithDescriptors) events.get(i);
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

    abstract void setVideoName(Date startTime, String videoName, int trigger);

    abstract void updateEventState(Date date, Event.EventFailureType failureType, int trigger);

    abstract void setCloudKey(Date startTime, int cloudKey, String trigger);

    abstract void setCameraState(Date startDate, int triggerFlag);
}
