/*
 * Runs register, guest-register and login calls through AuthService as a process-wide singleton.
 * Each call is wrapped in a Result stream that starts with a loading item. Every Result is also
 * pushed into a BehaviorProcessor, so observeLoading subscribers follow each call's loading flag.
 * Every network stream subscribes on the io scheduler, and callers choose the thread they observe
 * on.
 */
package com.app.comroads.comroads.ui.screens.loginregister;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.domain.auth.AuthApi.LoginRequestBody;
import com.app.comroads.comroads.domain.auth.AuthService;
import com.app.comroads.comroads.ui.screens.loginregister.login.LoginResponseDto;
import com.app.comroads.comroads.ui.screens.loginregister.register.RegisterResponseDto;

import io.reactivex.Flowable;

import java.util.UUID;

import retrofit2.HttpException;

public class LoginRegisterRepository {

    /**
     * volatile makes the instance written inside the lock visible to threads that read it through
     * the unlocked first check.
     */
    private static volatile LoginRegisterRepository instance = null;

    /**
     * A BehaviorProcessor hands its latest value to each new subscriber. Before any call has run,
     * it has nothing to emit.
     */
    private io.reactivex.processors.BehaviorProcessor<Boolean> loadingSubject = io.reactivex.processors.BehaviorProcessor.create();

    private LoginRegisterRepository() {}

    public static LoginRegisterRepository getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists. The
        // inner check stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (LoginRegisterRepository.class) {
                if (instance == null) {
                    instance = new LoginRegisterRepository();
                }
            }
        }
        return instance;
    }

    /**
     * hide() keeps callers from casting back to the processor and pushing their own values.
     * doOnNext logs each value once per subscriber.
     */
    public Flowable<Boolean> observeLoading() {
        return loadingSubject
                .doOnNext(LoginRegisterRepository::logLoading)
                .hide();
    }

    private static void logLoading(Boolean isLoading) {
        timber.log.Timber.d("Loading: %b", isLoading);
    }

    public Flowable<Result<RegisterResponseDto>> register(String email, String password, String password_confirm) {

        // The steps run in this order: map wraps success, startWith puts loading first, and
        // onErrorReturn turns an error into a failure item so the stream ends normally. doOnNext
        // comes last, so the loading, success and failure items all reach loadingSubject.
        return AuthService.registerAndRefresh(email, password, password_confirm)
                .map(Result::success)
                .startWith(Result.loading())
                .onErrorReturn(Result::failure)
                .doOnNext((Result result) -> updateLoadingAfterRegister(result))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private void updateLoadingAfterRegister(Result result) {
        loadingSubject.onNext(result.isLoading());
    }

    public Flowable<Result<RegisterResponseDto>> registerGuest() {
        // A random UUID gives each attempt a fresh guest address with a fixed domain suffix.
        String email = UUID.randomUUID().toString() + "@guest-user.example";
        // Unlike register and login, errors here are not turned into failure items. They go to
        // retryAsGuest.
        return AuthService.register(email, "guest", "")
                .map(Result::success)
                .startWith(Result.loading())
                .onErrorResumeNext((Throwable throwable) -> retryAsGuest(throwable))
                .doOnNext((Result result) -> updateLoadingAfterGuest(result))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * A 403 restarts the whole flow with a new UUID address, including a new leading loading item.
     * Any other error is passed on as a stream error, so subscribers get onError rather than a
     * failure Result.
     */
    private org.reactivestreams.Publisher<Result<RegisterResponseDto>> retryAsGuest(Throwable error) {
        boolean isAccountExisting = error instanceof HttpException
                && ((HttpException) error).code() == 403;
        if (isAccountExisting) {
            return registerGuest();
        } else {
            return Flowable.error(error);
        }
    }

    private void updateLoadingAfterGuest(Result result) {
        loadingSubject.onNext(result.isLoading());
    }

    public Flowable<Result<LoginResponseDto>> login(LoginRequestBody loginDto) {
        return AuthService.login(loginDto)
                .map(Result::success)
                .startWith(Result.loading())
                .onErrorReturn(Result::failure)
                .doOnNext((Result result) -> updateLoadingAfterLogin(result))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private void updateLoadingAfterLogin(Result result) {
        loadingSubject.onNext(result.isLoading());
    }
}
