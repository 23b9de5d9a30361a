package com.app.comroads.comroads.ui.screens.passwordReset;

import android.arch.lifecycle.ViewModel;

import com.app.comroads.comroads.domain.Result;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

import org.reactivestreams.Publisher;

/**
 * Receives user actions via 'bindIntents' and exposes a stream of screen 'states' represented as
 * {@link Result} objects.
 */
public class PasswordResetPresenter extends ViewModel {
    private PasswordResetService service;

    /**
     * This field outlives the activity. Every bound activity feeds into it, and states are built
     * from it once, in the constructor.
     */
    private PublishProcessor<PasswordResetActivity.PasswordResetIntent> intents;
    private Flowable<Result<Boolean>> states;

    public PasswordResetPresenter(PasswordResetService service) {
        this.service = service;

        this.intents = PublishProcessor.create();
        states = createStates();
    }

    /**
     * Bind intents that must be consumed.
     * @param intents flow of intents
     */
    public void bindIntents(Flowable<PasswordResetActivity.PasswordResetIntent> intents) {
        // This may be called again after the activity is recreated, and each call feeds the new
        // activity's stream into the same intents field.
        intents.subscribe(this.intents);
    }

    /** Return a stream of {@link Result} states for the Screen. */
    public Flowable<Result<Boolean>> getStates() {
        return states.share();
    }

    private Flowable<Result<Boolean>> createStates() {
        return intents.flatMap(this::resetPassword);
    }

    /**
     * Each EmailResetIntent starts a new service request. An unrecognised intent type throws
     * IllegalStateException.
     */
    private Publisher<Result<Boolean>> resetPassword(PasswordResetActivity.PasswordResetIntent intent) {
        if (intent instanceof PasswordResetActivity.PasswordResetIntent.EmailResetIntent) {
            String email = ((PasswordResetActivity.PasswordResetIntent.EmailResetIntent) intent).getEmail();
            return service.requestReset(email);
        } else {
            throw new IllegalStateException("Don't know how to handle intent " + intent);
        }
    }

}
