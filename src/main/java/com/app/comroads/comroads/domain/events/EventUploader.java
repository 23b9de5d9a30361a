/*
 * Queues uploads of events to the remote events API: each upload is a Runnable placed on an
 * UploadQueue, and its Retrofit callback holds that same Runnable. On a successful response the
 * callback removes its own task from the queue and restarts the scheduler. On an error response or
 * a network failure it only logs, so the task is not removed here. Paths that need a user id force
 * a re-login and stop when the stored id is 0. A failed update whose parsed error message matches
 * a fixed text puts a create of the same event at the front of the queue.
 */
package com.app.comroads.comroads.domain.events;

import android.text.TextUtils;

import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.network.ErrorParser;
import com.app.comroads.comroads.domain.network.ServiceLocator;
import com.app.comroads.comroads.utils.AppShutdown;
import com.app.comroads.comroads.utils.UploadQueue;

import java.util.Date;
import java.util.List;

import logging.core.Logger;
import retrofit2.Response;

class EventUploader {
    /**
     * Volatile so that, with the double-checked locking below, other threads never see a partly
     * built instance.
     */
    private static volatile EventUploader instance;

    static EventUploader getInstance() {
        if (instance == null) {
            synchronized (EventUploader.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each building an instance.
                if (instance == null) {
                    instance = new EventUploader(ServiceLocator.getEventsService());
                }
            }
        }
        return instance;
    }

    /**
     * One queue shared by every callback of this instance, since callbacks remove tasks from it by
     * reference.
     */
    private UploadQueue logger = new UploadQueue(getClass().getSimpleName());
    private EventsApi api;

    private EventUploader(EventsApi api) {
        this.api = api;
    }

    void createEvent(Event event) {
        // Throws before anything is queued, so no task without a start date ever reaches the API.
        if (event.getStartDate() == null) {
            throw new RuntimeException("Cant have empty start time");
        }
        // The callback removes the task from the queue once the upload succeeds.
        CreateCallback callback = new CreateCallback(logger);
        Runnable task = () -> runCreate(event, callback);
        // The callback must hold the exact Runnable that is enqueued, because removeTask matches
        // by that reference. It is set before enqueue so the callback already knows its task when
        // the queue runs it.
        callback.setOnDone(task);
        logger.enqueue(task);
    }

    private void runCreate(Event event, CreateCallback callback) {
        api.createEvent(event).enqueue(callback);
    }

    /**
     * Returns the call without executing it; the caller runs it. Returns null after forcing
     * re-login when the user id is 0, so callers must check for null.
     */
    retrofit2.Call<List<Event>> fetchEvents() {
        int userId = AppPreferences.getInstance().getUserId();
        if (userId == 0) {
            AppShutdown.forceReLogin();
            return null;
        }
        return api.fetchEvents(userId);
    }

     void updateEvent(Event event) {
        if (event.getStartDate() == null) {
            throw new RuntimeException("Cant have empty start time");
        }
        // Unlike the create path, this callback also gets the API and the event, so it can issue a
        // create when the update is rejected in one specific way.
        UpdateCallback callback = new UpdateCallback(logger, event, api);
        Runnable task = () -> runUpdate(event, callback);
        callback.setOnDone(task);
        logger.enqueue(task);
    }

    private void runUpdate(Event event, UpdateCallback callback) {
        api.updateEventDetails(event).enqueue(callback);
    }

    /**
     * onDone runs only after a successful response; it is never called on an error response or a
     * network failure.
     */
    void createAndRun(Event event, Runnable onDone) {
        if (event.getStartDate() == null) {
            throw new RuntimeException("Cant have empty start time");
        }
        // The user id is read once here and captured by the task, so every run of that task
        // uploads with the same id.
        int userId = AppPreferences.getInstance().getUserId();
        if (userId == 0) {
            AppShutdown.forceReLogin();
            return;
        }
        SuccessCallback callback = new SuccessCallback(logger) {
            @Override
            void onSuccess() {
                onDone.run();
            }
        };
        Runnable task = () -> runCreateForUser(event, userId, callback);
        callback.setDone(task);
        logger.enqueue(task);
    }

    private void runCreateForUser(Event event, int userId, SuccessCallback callback) {
        api.uploadEvent(new EventUpdateRequest(event, userId)).enqueue(callback);
    }

    /**
     * Unlike the other upload paths, this one has no start-date check; the date is passed to the
     * request body as given.
     */
    void logEvent(Date date, String title) {
        int userId = AppPreferences.getInstance().getUserId();
        if (userId == 0) {
            AppShutdown.forceReLogin();
            return;
        }
        CreateCallback callback = new CreateCallback(logger);
        Runnable task = () -> runLogEvent(userId, date, title, callback);
        callback.setOnDone(task);
        logger.enqueue(task);
    }

    private void runLogEvent(int userId, Date date, String title, CreateCallback callback) {
        api.updateTitle(new EventsApi.EventUploadBody(userId, date, title)).enqueue(callback);
    }

    void flush() {
        logger.clearQueue();
    }

    /**
     * Success removes the task and restarts the scheduler; any other outcome only logs.
     */
    static class CreateCallback implements retrofit2.Callback<Void> {
        private UploadQueue logger;

        CreateCallback(UploadQueue logger) {
            this.logger = logger;
        }

        private Runnable onDone;

        void setOnDone(Runnable onDone) {
            this.onDone = onDone;
        }

        @Override
        public void onResponse(retrofit2.Call<Void> call, Response<Void> response) {
            if (! response.isSuccessful()){
                Logger.info("Event upload failed");
            } else {
                Logger.info("Event upload success");
                logger.removeTask(onDone);
                logger.restartScheduler();
            }
        }

        @Override
        public void onFailure(retrofit2.Call<Void> call, Throwable throwable) {
            Logger.info("Event upload failed");
        }
    }

    /**
     * Same removal logic as CreateCallback, then calls onSuccess, which subclasses supply.
     */
    abstract static class SuccessCallback implements retrofit2.Callback<Void> {
        private UploadQueue logger;

        SuccessCallback(UploadQueue logger) {
            this.logger = logger;
        }

        private Runnable done;

        void setDone(Runnable done) {
            this.done = done;
        }

        @Override
        public void onResponse(retrofit2.Call<Void> call, Response<Void> response) {
            if (! response.isSuccessful()){
                Logger.info("Event upload failed");
            } else {
                Logger.info("Event upload success");
                logger.removeTask(done);
                logger.restartScheduler();
                // Runs last, after the task is already removed, so work done in onSuccess cannot
                // see this task still queued.
                onSuccess();
            }
        }

        @Override
        public void onFailure(retrofit2.Call<Void> call, Throwable throwable) {
            Logger.info("Event upload failed");
        }

        abstract void onSuccess();
    }

    static class UpdateCallback implements retrofit2.Callback<Void> {
        private final UploadQueue logger;
        private final Event event;
        private final EventsApi api;

        UpdateCallback(UploadQueue logger, Event event, EventsApi api) {
            this.logger = logger;
            this.event = event;
            this.api = api;
        }

        private Runnable onDone;

        void setOnDone(Runnable onDone) {
            this.onDone = onDone;
        }

        @Override
        public void onResponse(retrofit2.Call<Void> call, Response<Void> response) {
            if (! response.isSuccessful()){
                // On an error response the error body is parsed to get the server's message, which
                // decides the branch below.
                String message = ErrorParser.parseError(response).getMessage();
                // The event is not on the server yet, so it is created first instead.
                if (!TextUtils.isEmpty(message) && message.equals("multiple values identified")) {
                    Logger.info("Event update failed because not created yet");
                    CreateCallback createCallback = new CreateCallback(logger);
                    Runnable retryTask = () -> retryCreate(createCallback);
                    createCallback.setOnDone(retryTask);
                    // enqueueFirst puts the create ahead of queued work. The failed update task
                    // stays queued, and its onDone is not removed in this branch.
                    logger.enqueueFirst(retryTask);
                } else {
                    Logger.info("Event update failed");
                }
            } else {
                Logger.info("Event update success");
                logger.removeTask(onDone);
                logger.restartScheduler();
            }
        }

        private void retryCreate(CreateCallback callback) {
            api.createEvent(event).enqueue(callback);
        }

        @Override
        public void onFailure(retrofit2.Call<Void> call, Throwable throwable) {
            Logger.info("Event update failed");
        }
    }
}
