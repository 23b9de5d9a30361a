/*
 * The view pushes intents through bindIntents into a shared processor, and the state pipeline
 * built from that processor is what getState returns. Field order matters: intents and
 * intentTransformer are initialised before state, because buildState reads them. The constructor
 * body runs after buildState, but interactor is read only when mapIntent runs for an arriving
 * intent.
 */
package com.app.comroads.comroads.ui.screens.library.gallery;

import android.arch.lifecycle.ViewModel;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.FlowableTransformer;

import java.util.Date;

/**
 * Turns user interaction events ("intents") into a stream of view states: each intent is mapped
 * to partial states, mostly via the interactor, which are then reduced into the current state.
 */

public class GalleryPresenter extends ViewModel {

    private GalleryInteractor interactor;

    /**
     * Each bound view stream forwards into this processor; a completing or failing view stream
     * terminates it and with it the state stream.
     */
    private io.reactivex.processors.PublishProcessor<GalleryFragment.GalleryIntent> intents = io.reactivex.processors.PublishProcessor.create();
    private FlowableTransformer<GalleryFragment.GalleryIntent, GalleryFragment.GalleryIntent> intentTransformer =
            GalleryPresenter::applyIntents;
    private Flowable<GalleryViewState> state = buildState();

    public GalleryPresenter(GalleryInteractor interactor) {
        this.interactor = interactor;
    }

    public void bindIntents(Flowable<GalleryFragment.GalleryIntent> intents) {
        intents.subscribe((FlowableSubscriber) this.intents);
    }

    public Flowable<GalleryViewState> getState() {
        return state;
    }

    private Flowable<GalleryViewState> buildState() {
        // scan starts from the empty state and skip(1) drops that seed, so only states produced by
        // intents are emitted. autoConnect(0) connects immediately, so intents are processed even
        // before anyone subscribes. replay(1) hands each new subscriber the latest state.
        return intents.compose(intentTransformer)
                .doOnNext(GalleryPresenter::logIntent)
                .flatMap(this::mapIntent)
                .scan(GalleryViewState.empty(), GalleryViewState::reduce)
                .skip(1L)
                .replay(1)
                .autoConnect(0)
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .doOnNext(GalleryPresenter::logState);
    }

    private static void logState(GalleryViewState state) {
        // States carrying an event are not logged.
        if (! state.hasEvent()) {
            timber.log.Timber.d("Handling state: %s", state.toString());
        }
    }

    private static void logIntent(GalleryFragment.GalleryIntent intent) {
        timber.log.Timber.d("Recieved intent: %s", intent.toString());
    }

    /**
     * Maps each intent to a stream of partial states.
     */
    private Flowable<GalleryPartialState> mapIntent(GalleryFragment.GalleryIntent intent) {
        // flatMap merges these long-lived streams, so their partial states interleave with those
        // of later intents.
        if (intent instanceof GalleryFragment.GalleryIntent.InitialIntent) {
            return Flowable.merge(interactor.getEvents(), interactor.observeProgress());
        } if (intent instanceof GalleryFragment.GalleryIntent.DownloadVideoIntent) {
            // Handled the same way as NoShareStatusChangeIntent below.
            return interactor.changeNoShareStatus(((GalleryFragment.GalleryIntent.DownloadVideoIntent)intent).eventDate);
        }  if (intent instanceof GalleryFragment.GalleryIntent.ToggleSelectionIntent) {
            Date date = ((GalleryFragment.GalleryIntent.ToggleSelectionIntent)intent).eventDate;
            return Flowable.just(new GalleryPartialState.ToggleSelectionPartialState(date));
        } if (intent instanceof GalleryFragment.GalleryIntent.SetSelectedIntent) {
            Date date = ((GalleryFragment.GalleryIntent.SetSelectedIntent)intent).eventDate;
            return Flowable.just(new GalleryPartialState.SetSelectedPartialState(date));
        } if (intent instanceof GalleryFragment.GalleryIntent.ClearSelectionsIntent) {
            return Flowable.just(new GalleryPartialState.ClearSelectionsPartialState());
        } if (intent instanceof GalleryFragment.GalleryIntent.DeleteVideosIntent) {
            return interactor.deleteEvents(((GalleryFragment.GalleryIntent.DeleteVideosIntent)intent).eventDates);
        } if (intent instanceof GalleryFragment.GalleryIntent.EditVideoTitleIntent) {
            GalleryFragment.GalleryIntent.EditVideoTitleIntent editIntent = (GalleryFragment.GalleryIntent.EditVideoTitleIntent) intent;
            return interactor.editVideoTitle(editIntent.eventDate, editIntent.title);
        } if (intent instanceof GalleryFragment.GalleryIntent.NoShareStatusChangeIntent) {
            return interactor.changeNoShareStatus(((GalleryFragment.GalleryIntent.NoShareStatusChangeIntent)intent).eventDate);
        } else {
            // Thrown inside flatMap, so the state stream ends with this error.
            throw new IllegalStateException("Don't know how to handle intent " + intent);
        }
    }

    private static org.reactivestreams.Publisher applyIntents(Flowable<GalleryFragment.GalleryIntent> intents) {
        // publish shares a single upstream subscription between both branches of splitIntents.
        return intents.publish(GalleryPresenter::splitIntents);
    }

    // Lets only the first initial intent through, all other intents pass unchanged
    private static org.reactivestreams.Publisher splitIntents(Flowable<GalleryFragment.GalleryIntent> intents) {
        // A view that binds again and resends InitialIntent therefore does not merge the event and
        // progress streams a second time.
        return Flowable.merge(
                intents.ofType(GalleryFragment.GalleryIntent.InitialIntent.class).take(1L),
                intents.filter(GalleryPresenter::isOtherIntent));
    }

    private static boolean isOtherIntent(GalleryFragment.GalleryIntent intent) {
        return ! (intent instanceof GalleryFragment.GalleryIntent.InitialIntent);
    }
}
