/*
 * Turns the activity's intents into ViewState values. Intents enter one publish processor, are
 * filtered by type, mapped to streams of results, and folded into a state with scan. Each
 * subscription to getStates builds its own copy of that chain. Trip toggles also switch driving
 * overrides as a side effect.
 */
package com.app.comroads.comroads.ui.screens.letsDrive;

import android.arch.lifecycle.ViewModel;

import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.domain.alerts.AlertMonitor;
import com.app.comroads.comroads.domain.camera.CameraTripStats;
import com.app.comroads.comroads.domain.camera.EventResult;
import com.app.comroads.comroads.domain.camera.EventsRepo;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;

public class LetsDrivePresenter extends ViewModel {
    private io.reactivex.processors.PublishProcessor<LetsDriveIntent> intentSubject;
    private Flowable<ViewState> states;
    private CameraTripStats alertsUseCase;
    private EventsRepo tripUseCase;
    private DrivingOverrides drivingSettings;

    public LetsDrivePresenter(
            EventsRepo tripUseCase,
            CameraTripStats alertsUseCase,
            DrivingOverrides drivingSettings) {

        this.tripUseCase = tripUseCase;
        this.alertsUseCase = alertsUseCase;
        this.drivingSettings = drivingSettings;

        intentSubject = io.reactivex.processors.PublishProcessor.create();
        states = createStates();
    }

    public void feedIntents(Flowable<LetsDriveIntent> intents) {
        // The processor subscribes to the given stream, so each intent is pushed to the state
        // chains subscribed at that moment; with none, the intent is dropped.
        intents.subscribe((FlowableSubscriber<? super LetsDriveIntent>) intentSubject);
    }

    public Flowable<ViewState> getStates() {
        // distinctUntilChanged relies on ViewState.equals, so results that leave both flags
        // unchanged, such as Done, cause no new emission.
        return states.distinctUntilChanged().onBackpressureLatest();
    }

    private Flowable<ViewState> createStates() {
        // scan emits the initial state first, so a subscriber sees hasAlerts=false, inTrip=false
        // before any result. flatMap keeps every inner result stream subscribed and interleaves
        // their values.
        return intentSubject
                .compose(LetsDrivePresenter::splitIntents)
                .flatMap(this::processIntent)
                .scan(ViewState.initial(), LetsDrivePresenter::reduce)
                .doOnNext(LetsDrivePresenter::logState);
    }

    private static org.reactivestreams.Publisher<LetsDriveIntent> splitIntents(Flowable<LetsDriveIntent> sharedIntents) {
        return sharedIntents.publish(LetsDrivePresenter::mergeActions);
    }

    private static org.reactivestreams.Publisher<LetsDriveIntent> mergeActions(Flowable<LetsDriveIntent> shared) {
        // AlertsChanged and Refresh count only the first time on each chain; later ones are
        // ignored, while every trip toggle and click passes through.
        return Flowable.merge(shared.ofType(LetsDriveIntent.AlertsChanged.class).take(1L),
                shared.ofType(LetsDriveIntent.Refresh.class).take(1L),
                shared.ofType(LetsDriveIntent.TripToggle.class),
                shared.ofType(LetsDriveIntent.CreateEventClick.class)
        );
    }

    private org.reactivestreams.Publisher<? extends EventResult> processIntent(LetsDriveIntent intent) {
        if (intent instanceof LetsDriveIntent.AlertsChanged) {
            return AlertMonitor.hasActiveAlert(AlertMonitor.watchAllAlerts(((LetsDriveIntent.AlertsChanged) intent).getAlerts()), false).map(AlertsResult::new);
        } else if (intent instanceof LetsDriveIntent.CreateEventClick) {
            return tripUseCase.observeResults();
        } else if (intent instanceof LetsDriveIntent.Refresh) {
            // Values from observeConnected become TripResult values, so they set inTrip, which
            // controls the button and the fragment choice.
            return alertsUseCase.observeConnected().map(TripResult::new);
        } else if (intent instanceof LetsDriveIntent.TripToggle) {
            // An active toggle enables the untimed override; an inactive one enables the timed
            // override before disabling the untimed one. Either way Done is emitted, and the
            // reducer ignores it.
            if (((LetsDriveIntent.TripToggle) intent).isActive()) {
                drivingSettings.enableUntimedOverride();
            } else {
                drivingSettings.enableTimedOverride();
                drivingSettings.disableUntimedOverride();
            }
            return Flowable.just(new Done());
        } else {
            // Any other intent type raises this error, which ends the state stream.
            throw new IllegalArgumentException("Don't know how to handle intent: " + intent.toString());
        }
    }

    /**
     * IdleResult, Done and any other unmatched result return the previous state unchanged.
     */
    private static ViewState reduce(ViewState lastReduced, EventResult result) {
        if (result instanceof EventsRepo.IdleResult) {
            return lastReduced;
        } else if (result instanceof AlertsResult) {
            return ViewState.withAlerts(lastReduced, ((AlertsResult) result).isEnabled());
        } else if (result instanceof TripResult) {
            return ViewState.withInTrip(lastReduced, ((TripResult) result).isActive());
        }

        return lastReduced;
    }

    private static void logState(ViewState state) {
        timber.log.Timber.d(state.toString());
    }

    static class TripResult implements EventResult {
        private final boolean active;

        TripResult(boolean active) {
            this.active = active;
        }

        public boolean isActive() {
            return active;
        }
    }

    static class AlertsResult implements EventResult {
        private final boolean enabled;

        AlertsResult(boolean enabled) {
            this.enabled = enabled;
        }

        boolean isEnabled() {
            return enabled;
        }
    }

    static class Done implements EventResult {}
}
