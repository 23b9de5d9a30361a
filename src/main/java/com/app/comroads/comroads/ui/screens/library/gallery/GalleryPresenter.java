package com.app.comroads.comroads.ui.screens.library.gallery;

import android.arch.lifecycle.s;

import io.reactivex.d_2;
import io.reactivex.g_2;
import io.reactivex.h_2;

import java.util.Date;

/**
 * Turns user interaction events ("intents") into a stream of view states: each intent is mapped
 * to partial states, mostly via the interactor, which are then reduced into the current state.
 */

public class GalleryPresenter extends s {

    private GalleryInteractor interactor;

    private io.reactivex.h.c<GalleryFragment.GalleryIntent> intents = io.reactivex.h.c.b();
    private h_2<GalleryFragment.GalleryIntent, GalleryFragment.GalleryIntent> intentTransformer =
            GalleryPresenter::applyIntents;
    /**
     * Field initializers run in textual order before the constructor body, so intents and
     * intentTransformer must stay declared above this line. The interactor is still null here,
     * which works only because mapIntent reads it when an intent arrives.
     */
    private d_2<GalleryViewState> state = buildState();

    public GalleryPresenter(GalleryInteractor interactor) {
        this.interactor = interactor;
    }

    public void bindIntents(d_2<GalleryFragment.GalleryIntent> intents) {
        // The state stream is built once per presenter, so binding another view's intents feeds
        // the same pipeline instead of rebuilding it.
        intents.a((g_2) this.intents);
    }

    public d_2<GalleryViewState> getState() {
        return state;
    }

    private d_2<GalleryViewState> buildState() {
        return intents.a(intentTransformer)
                .b(GalleryPresenter::logIntent)
                .b(this::mapIntent)
                .a(GalleryViewState.empty(), GalleryViewState::reduce)
                .b(1L)
                .b(1)
                .c(0)
                .b(io.reactivex.i.a_2.a())
                .b(GalleryPresenter::logState);
    }

    private static void logState(GalleryViewState state) {
        if (! state.hasEvent()) {
            b.a.a_2.b("Handling state: %s", state.toString());
        }
    }

    private static void logIntent(GalleryFragment.GalleryIntent intent) {
        b.a.a_2.b("Recieved intent: %s", intent.toString());
    }

    /**
     * Maps each intent to a stream of partial states.
     */
    private d_2<GalleryPartialState> mapIntent(GalleryFragment.GalleryIntent intent) {
        if (intent instanceof GalleryFragment.GalleryIntent.InitialIntent) {
            // The initial intent pulls in both the interactor's event stream and its progress
            // stream.
            return d_2.b(interactor.getEvents(), interactor.observeProgress());
        } if (intent instanceof GalleryFragment.GalleryIntent.DownloadVideoIntent) {
            return interactor.toDeletedState(((GalleryFragment.GalleryIntent.DownloadVideoIntent)intent).videoPartialState);
        }  if (intent instanceof GalleryFragment.GalleryIntent.ToggleSelectionIntent) {
            Date date = ((GalleryFragment.GalleryIntent.ToggleSelectionIntent)intent).selectedEventDate;
            return d_2.a(new GalleryPartialState.ToggleSelectionPartialState(date));
        } if (intent instanceof GalleryFragment.GalleryIntent.SetSelectedIntent) {
            Date date = ((GalleryFragment.GalleryIntent.SetSelectedIntent)intent).selectedEventDate;
            return d_2.a(new GalleryPartialState.SetSelectedPartialState(date));
        } if (intent instanceof GalleryFragment.GalleryIntent.ClearSelectionsIntent) {
            return d_2.a(new GalleryPartialState.ClearSelectionsPartialState());
        } if (intent instanceof GalleryFragment.GalleryIntent.DeleteVideosIntent) {
            return interactor.deleteVideos(((GalleryFragment.GalleryIntent.DeleteVideosIntent)intent).eventDates);
        } if (intent instanceof GalleryFragment.GalleryIntent.EditVideoTitleIntent) {
            GalleryFragment.GalleryIntent.EditVideoTitleIntent editIntent = (GalleryFragment.GalleryIntent.EditVideoTitleIntent) intent;
            return interactor.editVideoTitle(editIntent.eventDate, editIntent.title);
        } if (intent instanceof GalleryFragment.GalleryIntent.NoShareStatusChangeIntent) {
            return interactor.changeNoShareStatus(((GalleryFragment.GalleryIntent.NoShareStatusChangeIntent)intent).noShareStatus);
        } else {
            // A new GalleryIntent subclass without a branch above reaches this throw.
            throw new IllegalStateException("Don't know how to handle intent " + intent);
        }
    }

    private static org.a.b_2 applyIntents(d_2<GalleryFragment.GalleryIntent> intents) {
        return intents.g(GalleryPresenter::splitIntents);
    }

    // Lets only the first initial intent through, all other intents pass unchanged
    private static org.a.b_2 splitIntents(d_2<GalleryFragment.GalleryIntent> intents) {
        // Each source intent passes through one branch only, because isOtherIntent is the exact
        // complement of the InitialIntent check.
        return d_2.b(
                intents.b(GalleryFragment.GalleryIntent.InitialIntent.class).c(1L),
                intents.a(GalleryPresenter::isOtherIntent));
    }

    /**
     * Must stay the exact negation of the InitialIntent class check in splitIntents, or an intent
     * could be emitted twice or dropped.
     */
    private static boolean isOtherIntent(GalleryFragment.GalleryIntent intent) {
        return ! (intent instanceof GalleryFragment.GalleryIntent.InitialIntent);
    }
}
