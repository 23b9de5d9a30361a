/*
 * Turns LoginIntent events into login Result streams from the repository. The fragment's intents
 * are fed into a PublishProcessor. The state is built once in the constructor from that processor
 * and observed on the main thread, so results from every bound intent stream come out of the same
 * state.
 */
package com.app.comroads.comroads.ui.screens.loginregister.login;

import android.arch.lifecycle.ViewModel;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterRepository;
import com.app.comroads.comroads.ui.screens.loginregister.login.LoginFragment.LoginIntent;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.processors.PublishProcessor;

public class LoginPresenter extends ViewModel {

    private Flowable<Result<LoginResponseDto>> state;
    private LoginRegisterRepository repository;
    /**
     * A PublishProcessor does not replay. Intents emitted while no one is subscribed to the state
     * are dropped.
     */
    private PublishProcessor<LoginIntent> intents = PublishProcessor.create();


    public LoginPresenter(LoginRegisterRepository repository) {
        this.repository = repository;
        this.state = createState();
    }

    public void bindIntents(Flowable<LoginIntent> intents) {
        // The cast lets the processor itself act as the subscriber, so every intent the fragment
        // emits is forwarded into the state pipeline.
        intents.subscribe((FlowableSubscriber) this.intents);
    }

    public Flowable<Result<LoginResponseDto>> getState() {
        // share() lets several subscribers use one upstream subscription. That subscription is
        // dropped once all of them cancel.
        return state.share();
    }

    private Flowable<Result<LoginResponseDto>> createState() {
        // flatMap lets overlapping login attempts run at the same time, with their results
        // interleaved.
        return intents.flatMap((LoginIntent intent) -> handleIntent(intent))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private org.reactivestreams.Publisher handleIntent(LoginIntent intent) {
        if (intent instanceof LoginIntent.AttemptLoginIntent) {
            LoginIntent.AttemptLoginIntent attemptLoginIntent = (LoginIntent.AttemptLoginIntent) intent;
            return repository.login(attemptLoginIntent.credentials);

        }
        // Any intent type other than AttemptLoginIntent throws, which errors the state stream.
        throw new IllegalStateException("Don't know how to handle intent " + intent);
    }
}
