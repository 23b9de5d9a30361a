/*
 * Mutable holder pairing one Event with its ClipDescriptor list; the getters return the stored
 * references, and both fields start null.
 */
package com.app.comroads.comroads.domain.events;

import java.util.List;

public class EventWithDescriptors {

    private Event event;

    private List<ClipDescriptor> descriptors;

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public List<ClipDescriptor> getDescriptors() {
        return descriptors;
    }

    public void setDescriptors(List<ClipDescriptor> descriptors) {
        this.descriptors = descriptors;
    }
}
