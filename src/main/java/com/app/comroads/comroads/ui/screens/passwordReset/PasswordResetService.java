/*
 * Turns a password reset call through AuthService into a stream of Result values that starts with
 * a loading state and ends in success or failure, subscribed on the io scheduler.
 */
package com.app.comroads.comroads.ui.screens.passwordReset;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.domain.auth.AuthService;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.HttpException;

/**
 * Wraps password reset logic in {@link Flowable} streams.
 */
public class PasswordResetService {

    /**
     * Example: a 403 yields loading, then success(true); any other error yields loading, then a
     * failure carrying it.
     */
    public Flowable<Result<Boolean>> requestReset(String email) {
        return AuthService.resetPassword(email)
                .map(Result::success)
                .startWith(Result.loading())
                .onErrorReturn(PasswordResetService::mapError)
                .onErrorReturn(Result::failure)
                .subscribeOn(Schedulers.io());
    }

    // A 403 response is treated as a successful request
    private static Result<Boolean> mapError(Throwable e) {
        if (e instanceof HttpException && (((HttpException) e).code() == 403)) {
            return Result.success(true);
        } else {
            return Result.failure(e);
        }
    }
}
