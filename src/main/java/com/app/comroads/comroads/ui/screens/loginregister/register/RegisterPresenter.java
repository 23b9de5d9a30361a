/*
 * A ViewModel that turns register intents into request results. The fragment's intent stream is
 * subscribed into a PublishProcessor, and each intent is logged and mapped by flatMap to a
 * repository call. The results are shared and delivered on the Android main thread. The state
 * chain is built once in the constructor, so it outlives individual fragment views.
 */
package com.app.comroads.comroads.ui.screens.loginregister.register;

import android.arch.lifecycle.ViewModel;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterRepository;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

public class RegisterPresenter extends ViewModel {
    private LoginRegisterRepository loginHandler;
    /**
     * A hot processor, so intents emitted while nothing subscribes to state are dropped.
     */
    private PublishProcessor<RegisterFragment.RegisterIntent> intents = PublishProcessor.create();
    private Flowable<Result<RegisterResponseDto>> state;

    public RegisterPresenter(LoginRegisterRepository loginHandler) {
        this.loginHandler = loginHandler;
        this.state = createState();
    }

    public void bindIntents(Flowable<RegisterFragment.RegisterIntent> intent) {
        // Each call adds another upstream feeding the same processor.
        intent.subscribe(intents);
    }

    public Flowable<Result<RegisterResponseDto>> getState() {
        return state.share();
    }

    private Flowable<Result<RegisterResponseDto>> createState() {
        // flatMap runs requests side by side without cancelling earlier ones, and share keeps a
        // single upstream chain however many views subscribe.
        return intents
                .doOnNext(RegisterPresenter::logIntent)
                .flatMap(this::processIntent)
                .share()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private static void logIntent(RegisterFragment.RegisterIntent intent) {
        timber.log.Timber.d("RegisterTest - Received intent %s", intent.toString());
    }

    private org.reactivestreams.Publisher processIntent(RegisterFragment.RegisterIntent intent) {
        if (intent instanceof RegisterFragment.RegisterIntent.AttemptRegisterIntent) {
            RegisterFragment.RegisterIntent.AttemptRegisterIntent intent2 = (RegisterFragment.RegisterIntent.AttemptRegisterIntent) intent;
            // Each request's result publisher is merged into the state stream.
            return loginHandler.register(intent2.getEmail(), intent2.getPassword(), intent2.getName());
        } else if(intent instanceof RegisterFragment.RegisterIntent.GuestIntent){
            return loginHandler.registerGuest();
        } else {
            // Throwing inside flatMap terminates the state stream with this error.
            throw new RuntimeException("Dont know how to handle " + intent.toString());
        }
    }
}
