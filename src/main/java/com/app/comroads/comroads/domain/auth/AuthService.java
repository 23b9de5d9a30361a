/*
 * Runs the authentication flows against the core service and saves the resulting session in app
 * preferences. Login, register and registerAndRefresh each zip the request body with the server
 * response and build a DTO from the pair. They then hand the DTO to a shared step that stores the
 * id, web id, email and password, re-sends the push token and passes the new id to the camera
 * repositories. Register also empties every database table before that step. Password reset is a
 * single Flowable mapped to true, while the token and profile updates use Retrofit callbacks.
 */
package com.app.comroads.comroads.domain.auth;

import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.auth.AuthApi.FcmTokenBody;
import com.app.comroads.comroads.domain.auth.AuthApi.LoginRequestBody;
import com.app.comroads.comroads.domain.auth.AuthApi.LoginResponse;
import com.app.comroads.comroads.domain.auth.AuthApi.PasswordResetBody;
import com.app.comroads.comroads.domain.auth.AuthApi.PasswordResetResponse;
import com.app.comroads.comroads.domain.auth.AuthApi.RegisterRequestBody;
import com.app.comroads.comroads.domain.auth.AuthApi.RegisterResponse;
import com.app.comroads.comroads.domain.auth.AuthApi.UserUpdateBody;
import com.app.comroads.comroads.domain.auth.AuthApi.WebIdResponse;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistoryRepository;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.domain.network.ServiceLocator;
import com.app.comroads.comroads.ui.screens.loginregister.login.LoginResponseDto;
import com.app.comroads.comroads.ui.screens.loginregister.register.RegisterResponseDto;
import com.app.comroads.comroads.utils.CrashUserReporter;
import com.app.comroads.comroads.utils.rx.RxRetry;

import io.reactivex.Flowable;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

@SuppressWarnings("ConstantConditions")
public class AuthService {

    /**
     * Flowable.just emits the body once, so the zip yields at most one result and then completes.
     * An error from the network side that survives the retry policy reaches the subscriber and
     * skips the session save.
     */
    public static Flowable<LoginResponseDto> login(LoginRequestBody requestBody) {
        // Pair the request body with the server response
        Flowable<LoginResponseDto> request = Flowable.just(requestBody)
                .zipWith(ServiceLocator.getCoreService()
                        .login(requestBody)
                        .retryWhen(RxRetry.retryIf(AuthService::shouldRetryLogin)
                                .withDelays(Flowable.just(3, 5, 10), TimeUnit.SECONDS)
                                .maxRetries(3).build())
                        .doOnNext(AuthService::logLoginResponse)
                        .doOnError(AuthService::logLoginError),
                        AuthService::buildLoginResult)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext(AuthService::saveLoginSession);
        // Nothing runs until the caller subscribes. The network call and the session save both
        // happen then, with subscription moved onto the io scheduler.
        return request;
    }

    // Retry on every error except HTTP 403
    private static boolean shouldRetryLogin(Throwable t) {
        return !(t instanceof HttpException
                && ((HttpException) t).code() == 403);
    }

    private static void logLoginResponse(LoginResponse response) {

        // Only the two ids are logged because LoginResponse.toString includes nothing else.
        timber.log.Timber.d("Login response %s", response.toString());

    }

    private static void logLoginError(Throwable t) {

        timber.log.Timber.d(t, "Login error");
    }

    private static LoginResponseDto buildLoginResult(LoginRequestBody requestBody, LoginResponse response) {
        // Combines the ids from the server with the credentials from the request, since the
        // response carries no email or password.
        return new LoginResponseDto(
                response.getUserId(),
                response.getWebId(),
                requestBody.getEmail(),
                requestBody.getPassword());
    }

    /**
     * The body is built once and used both for the network call and as the zip partner, so the DTO
     * holds exactly the email, password and first name that were sent.
     */
    public static Flowable<RegisterResponseDto> register(String email, String password, String firstName) {
        RegisterRequestBody requestBody = new RegisterRequestBody(email, password, firstName);
        Flowable<RegisterResponseDto> request = Flowable.just(requestBody)
                .zipWith(ServiceLocator.getCoreService()
                        .register(requestBody)
                        .retryWhen(RxRetry.retryIf(AuthService::shouldRetryRegister)
                                .withDelays(Flowable.just(3, 5, 10), TimeUnit.SECONDS)
                                .maxRetries(3).build()
                        ),
                        AuthService::buildRegisterResult)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext(AuthService::clearLocalData)
                .doOnNext(AuthService::saveRegisterSession);
        // clearLocalData runs before saveRegisterSession for the emitted result, so the session is
        // written only after every table has been emptied.
        return request;
    }

    private static boolean shouldRetryRegister(Throwable t) {
        return !(t instanceof HttpException
                && ((HttpException) t).code() == 403);
    }

    private static RegisterResponseDto buildRegisterResult(RegisterRequestBody requestBody, RegisterResponse response) {
        // The second argument is fixed at 0 here, whereas buildRefreshResult passes the web id
        // from the response.
        return new RegisterResponseDto(
                response.getToken(),
                0,
                requestBody);
    }
    /**
     * Every table is emptied, not only user data, before the new session is saved.
     */
    private static void clearLocalData(RegisterResponseDto result) {
        // Clear all database tables
        AppDatabase.getInstance().clearAllTables();
    }

    /**
     * Uses the same register endpoint as register but differs in two ways: local tables are kept,
     * and the web id comes from the response instead of 0.
     */
    public static Flowable<RegisterResponseDto> registerAndRefresh(String email, String password, String firstName) {
        RegisterRequestBody requestBody = new RegisterRequestBody(email, password, firstName);
        Flowable<RegisterResponseDto> request = Flowable.just(requestBody)
                .zipWith(ServiceLocator.getCoreService()
                        .register(requestBody)
                        .retryWhen(RxRetry.retryIf(AuthService::shouldRetryRefresh)
                                .withDelays(Flowable.just(3, 5, 10), TimeUnit.SECONDS)
                                .maxRetries(3).build()
                        ),
                        AuthService::buildRefreshResult)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext(AuthService::saveRegisterSession);
        return request;
    }

    private static boolean shouldRetryRefresh(Throwable t) {
        return !(t instanceof HttpException
                && ((HttpException) t).code() == 403);
    }

    private static RegisterResponseDto buildRefreshResult(RegisterRequestBody requestBody, RegisterResponse response) {
        return new RegisterResponseDto(
                response.getToken(),
                response.getWebId(),
                requestBody);
    }

    /**
     * No retry policy is attached, unlike login and register, so a single failure reaches the
     * subscriber directly.
     */
    public static Flowable<Boolean> resetPassword(String email) {
        Flowable<Boolean> request = ServiceLocator.getCoreService()
                .requestPasswordReset(PasswordResetBody.fromEmail(email))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(AuthService::passwordResetSucceeded);
        return request;
    }

    /**
     * Any parsed response maps to true, so the Flowable never emits false; a failed request
     * arrives as onError instead.
     */
    private static Boolean passwordResetSucceeded(PasswordResetResponse passwordResetResponse) {
        return true;
    }

    public static void updateFcmToken() {
        int userId = AppPreferences.getInstance().getUserId();
        String fcmToken = AppPreferences.getInstance().getLastFcmKey();
        // The id and token are read from preferences at call time, and nothing is sent unless the
        // stored id is positive.
        if (userId > 0) {
            FcmTokenBody fcmTokenBody = new FcmTokenBody(userId, fcmToken);

            ServiceLocator.getCoreService()
                    .updateFcmToken(fcmTokenBody)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // A non-2xx response is neither logged nor reported; the caller gets
                            // no result either way.
                            if (response.isSuccessful()) {
                                timber.log.Timber.d("FCM token updated success");
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            timber.log.Timber.d("FCM token updated failed");
                        }
                    });
        }
    }

    /**
     * Sends the new values first and writes them to preferences only after a successful response
     * with a body. On failure the stored values stay unchanged and the callback receives the
     * error.
     */
    public static void updateUserProfile(String email, String pass, int uid, String name, AuthCallback authCallback) {
        UserUpdateBody userUpdateBody = new UserUpdateBody(email, pass, uid, name);

        Call<WebIdResponse> call = ServiceLocator.getCoreService().updateNicknameAndEmail(userUpdateBody);
        call.enqueue(new Callback<WebIdResponse>() {
            @Override
            public void onResponse(Call<WebIdResponse> call, Response<WebIdResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    int webId = response.body().getWebId();
                    AppPreferences.getInstance().setUserId(uid);
                    AppPreferences.getInstance().setWebId(webId);
                    AppPreferences.getInstance().setUserEmail(email);
                    AppPreferences.getInstance().setUserPassword(pass);
                    authCallback.onSuccess();
                } else {
                    // Wraps both a non-2xx status and a 2xx with an empty body in an
                    // HttpException, so the callback gets one error type for both.
                    authCallback.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<WebIdResponse> call, Throwable t) {
                authCallback.onError(t);
            }
        });
    }

    /**
     * Implemented by callers of updateUserProfile; each request ends in exactly one of these two
     * methods.
     */
    public interface AuthCallback {
        void onSuccess();
        void onError(Throwable t);
    }

    /**
     * Login supplies no first name, so detectUserChanged keeps the stored name, or an empty one if
     * the account changed.
     */
    private static void saveLoginSession(LoginResponseDto login) {
       detectUserChanged(login.userId,
               login.webId,
               login.email,
               login.password,
               null);
    }

    /**
     * The DTO's status field is passed in the web id position of detectUserChanged.
     */
    private static void saveRegisterSession(RegisterResponseDto register) {
        detectUserChanged(register.userId,
                register.status,
                register.email,
                register.password,
                register.firstName);
    }

    private static void detectUserChanged(int userId, int webId, String email, String password, String firstName) {
        // Clears the cached name when the account differs, so the fallback below cannot reuse the
        // previous user's name. Example: stored id 5 with a saved name, then a login as id 7 with
        // no first name, gives an empty name to the crash reporter.
        if (AppPreferences.getInstance().getUserId() != userId) {
            AppPreferences.getInstance().setUserName("");
        }
        AppPreferences.getInstance().setUserId(userId);
        AppPreferences.getInstance().setWebId(webId);
        AppPreferences.getInstance().setUserEmail(email);
        AppPreferences.getInstance().setUserPassword(password);
        // Must follow setUserId, because updateFcmToken reads the id from preferences and sends
        // nothing unless it is positive.
        updateFcmToken();
        if(firstName != null && !firstName.isEmpty()){
            AppPreferences.getInstance().setUserName(firstName);
        }else{
            // The local firstName is replaced so the crash reporter below receives the stored
            // name.
            firstName = AppPreferences.getInstance().getUserName();
        }
        AppPreferences.getInstance().setLastLogin(new Date());
        CrashUserReporter.setCrashUser(userId,email,firstName);
        // These repository updates come last, after preferences already hold the complete new
        // session.
        CameraConfigRepository.getInstance().migrateGuestConfigsAsync(userId);
        CameraHistoryRepository.updateUserId(userId);
    }
}
