package com.app.comroads.comroads.ui.screens.loginregister.login;

import android.arch.lifecycle.s;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterRepository;
import com.app.comroads.comroads.ui.screens.loginregister.login.LoginFragment.LoginIntent;

import io.reactivex.d_2;
import io.reactivex.g_2;
import io.reactivex.h.c;

public class LoginPresenter extends s {

    /**
     * Built once in the constructor from the intents field. Rebinding a new view therefore reuses
     * this same state and does not start a new one.
     */
    private d_2<Result<LoginResponseDto>> state;
    private LoginRegisterRepository repository;
    private c<LoginIntent> intents = c.b();


    public LoginPresenter(LoginRegisterRepository repository) {
        this.repository = repository;
        this.state = createState();
    }

    public void bindIntents(d_2<LoginIntent> intents) {
        // Connects the given view intents to the presenter's own intents field. state is never
        // rebuilt here.
        intents.a((g_2) this.intents);
    }

    public d_2<Result<LoginResponseDto>> getState() {
        return state.f();
    }

    private d_2<Result<LoginResponseDto>> createState() {
        return intents.b((LoginIntent intent) -> handleIntent(intent))
                .a(io.reactivex.a.b.a_2.a());
    }

    private org.a.b_2 handleIntent(LoginIntent intent) {
        // AttemptLoginIntent is the only intent handled. Any other LoginIntent throws.
        if (intent instanceof LoginIntent.AttemptLoginIntent) {
            LoginIntent.AttemptLoginIntent attemptLoginIntent = (LoginIntent.AttemptLoginIntent) intent;
            return repository.login(attemptLoginIntent.credentials);

        }
        throw new IllegalStateException("Don't know how to handle intent " + intent);
    }
}
