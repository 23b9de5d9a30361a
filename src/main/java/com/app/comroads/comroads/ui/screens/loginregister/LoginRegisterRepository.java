package com.app.comroads.comroads.ui.screens.loginregister;

import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.domain.auth.AuthRequests.LoginRequestBody;
import com.app.comroads.comroads.domain.auth.AuthService;
import com.app.comroads.comroads.ui.screens.loginregister.login.LoginResponseDto;
import com.app.comroads.comroads.ui.screens.loginregister.register.RegisterResponseDto;

import io.reactivex.d_2;

import java.util.UUID;

import retrofit2.HttpException;

public class LoginRegisterRepository {

    /**
     * volatile together with the second null check inside the lock gives the double-checked
     * singleton. Without volatile, another thread could see a reference to an object that is not
     * fully constructed yet.
     */
    private static volatile LoginRegisterRepository instance = null;

    private io.reactivex.h.a_2<Boolean> loadingSubject = io.reactivex.h.a_2.b();

    private LoginRegisterRepository() {}

    public static LoginRegisterRepository getInstance() {
        if (instance == null) {
            synchronized (LoginRegisterRepository.class) {
                if (instance == null) {
                    instance = new LoginRegisterRepository();
                }
            }
        }
        return instance;
    }

    public d_2<Boolean> observeLoading() {
        return loadingSubject
                .b(LoginRegisterRepository::logLoading)
                .g();
    }

    /**
     * Logs every loading value that observers see.
     */
    private static void logLoading(Boolean isLoading) {
        b.a.a_2.b("Loading: %b", isLoading);
    }

    public d_2<Result<RegisterResponseDto>> register(String email, String password, String password_confirm) {

        return AuthService.registerAndRefresh(email, password, password_confirm)
                .d(Result::success)
                .c(Result.loading())
                .f(Result::failure)
                .b((Result result) -> updateLoadingAfterRegister(result))
                .b(io.reactivex.i.a_2.b());
    }

    /**
     * Pushes each result's loading flag into loadingSubject. LoginRegisterActivity uses it to show
     * or hide the progress bar and lock screen.
     */
    private void updateLoadingAfterRegister(Result result) {
        loadingSubject.b_(result.isLoading());
    }

    public d_2<Result<RegisterResponseDto>> registerGuest() {
        // A random UUID makes every guest address unique. LoginFragment.prefillEmail recognises
        // this domain and will not put it in the email field.
        String email = UUID.randomUUID().toString() + "@guest-user.example";
        return AuthService.register(email, "guest", "")
                .d(Result::success)
                .c(Result.loading())
                .e(throwable -> retryAsGuest(throwable))
                .b((Result result) -> updateLoadingAfterGuest(result))
                .b(io.reactivex.i.a_2.b());
    }

    private org.a.b_2 retryAsGuest(Throwable error) {
        // A 403 is read as "this generated address already exists". registerGuest then runs again
        // with a fresh random address. Any other error is passed as is to d_2.a.
        boolean isAccountExisting = error instanceof HttpException
                && ((HttpException) error).a() == 403;
        if (isAccountExisting) {
            return registerGuest();
        } else {
            return d_2.a(error);
        }
    }

    private void updateLoadingAfterGuest(Result result) {
        loadingSubject.b_(result.isLoading());
    }

    public d_2<Result<LoginResponseDto>> login(LoginRequestBody loginDto) {
        return AuthService.login(loginDto)
                .d(Result::success)
                .c(Result.loading())
                .f(Result::failure)
                .b((Result result) -> updateLoadingAfterLogin(result))
                .b(io.reactivex.i.a_2.b());
    }

    private void updateLoadingAfterLogin(Result result) {
        loadingSubject.b_(result.isLoading());
    }
}
