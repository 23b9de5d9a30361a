package com.app.comroads.comroads.ui.screens.loginregister.register;

import android.arch.lifecycle.s;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterRepository;

import io.reactivex.d_2;
import io.reactivex.h.c;

/**
 * Built once in the constructor, so every getState() caller reads from this same chain over the
 * intents field.
 */
public class RegisterPresenter extends s {
    private LoginRegisterRepository loginHandler;
    private c<RegisterFragment.RegisterIntent> intents = c.b();
    private d_2<Result<RegisterResponseDto>> state;

    public RegisterPresenter(LoginRegisterRepository loginHandler) {
        this.loginHandler = loginHandler;
        this.state = createState();
    }

    public void bindIntents(d_2<RegisterFragment.RegisterIntent> intent) {
        intent.a(intents);
    }

    public d_2<Result<RegisterResponseDto>> getState() {
        return state.f();
    }

    private d_2<Result<RegisterResponseDto>> createState() {
        return intents
                .b(RegisterPresenter::logIntent)
                .b(this::processIntent)
                .f()
                .a(io.reactivex.a.b.a_2.a());
    }

    private static void logIntent(RegisterFragment.RegisterIntent intent) {
        b.a.a_2.b("RegisterTest - Received intent %s", intent.toString());
    }

    /**
     * Maps each intent type to its repository call. Only the two intent classes declared in
     * RegisterFragment are handled; any other implementation throws a RuntimeException.
     */
    private org.a.b_2 processIntent(RegisterFragment.RegisterIntent intent) {
        if (intent instanceof RegisterFragment.RegisterIntent.AttemptRegisterIntent) {
            RegisterFragment.RegisterIntent.AttemptRegisterIntent intent2 = (RegisterFragment.RegisterIntent.AttemptRegisterIntent) intent;
            return loginHandler.register(intent2.getEmail(), intent2.getPassword(), intent2.getName());
        } else if(intent instanceof RegisterFragment.RegisterIntent.GuestIntent){
            return loginHandler.registerGuest();
        } else {
            throw new RuntimeException("Dont know how to handle " + intent.toString());
        }
    }
}
