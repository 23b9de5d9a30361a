/*
 * Groups three small value types used for event lists: a dated group of clip descriptors, a bare
 * date, and a dated location sample. All three define equality and hashing by their date alone, so
 * two instances on the same date are equal whatever their clips or coordinates, and a hash set
 * keeps only one per date.
 */
package com.app.comroads.comroads.domain.events.model;

import com.app.comroads.comroads.domain.events.ClipDescriptor;

import java.util.Date;
import java.util.List;

public class EventData {

    /**
     * A date with the clips under it; the constructor stores the list reference it is given.
     */
    public static class EventGroup {
        private Date date;
        private List<ClipDescriptor> events;

        public Date getDate() {
            return date;
        }

        public List<ClipDescriptor> getEvents() {
            return events;
        }

        public EventGroup(Date date, List<ClipDescriptor> events) {
            this.date = date;
            this.events = events;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EventGroup that = (EventGroup) o;

            // Compares the date only, so two groups for one date with different clips are equal.
            return date.equals(that.date);
        }

        @Override
        public int hashCode() {
            // The hash comes from the date alone, to match equals.
            return date.hashCode()*31;
        }
    }

    public static class EventDate {
        private Date date;

        public EventDate(Date date) {
            this.date = date;
        }

        public Date getDate() {
            return date;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EventDate eventDate = (EventDate) o;

            return date.equals(eventDate.date);
        }

        @Override
        public int hashCode() {
            return date.hashCode()*31;
        }
    }

    /**
     * A point in time and place; its fields are final, so a sample does not change after
     * construction.
     */
    public static class EventSample {
        private final Date date;
        private final double latitude;
        private final double longitude;

        public EventSample(Date date, double latitude, double longitude) {
            this.date = date;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Date getDate() {
            return date;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            EventSample that = (EventSample) o;

            // Two samples at the same instant are equal even at different coordinates.
            return date.equals(that.date);
        }

        @Override
        public int hashCode() {
            return date.hashCode()*31;
        }
    }
}
