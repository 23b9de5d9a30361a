package com.app.comroads.comroads;

/**
 * Styleable arrays of the app's custom views, handed on from R.styleable.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    /**
     * Attributes of the event button views (EventButtonLayout, ButtonAndProgress, Bubble), in the
     * index order they read them.
     */
    public static final class EventButtonStyleable {

        private EventButtonStyleable() {
        }

        public static final int[] EventButton = R.styleable.EventButton;
    }
}
