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

import io.reactivex.d_2;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

@SuppressWarnings("ConstantConditions")
public class AuthService {

    public static d_2<LoginResponseDto> login(LoginRequestBody requestBody) {
        // Pair the request body with the server response
        d_2<LoginResponseDto> request = d_2.a(requestBody)
                .a(ServiceLocator.getCoreService()
                        .login(requestBody)
                        .h(RxRetry.retryIf(AuthService::shouldRetryLogin)
                                .withDelays(d_2.a(3, 5, 10), TimeUnit.SECONDS)
                                .maxRetries(3).build())
                        .b(AuthService::logLoginResponse)
                        .a(AuthService::logLoginError),
                        AuthService::buildLoginResult)
                .b(io.reactivex.i.a_2.b())
                .b(AuthService::saveLoginSession);
        return request;
    }

    // Retry on every error except HTTP 403
    private static boolean shouldRetryLogin(Throwable t) {
        return !(t instanceof HttpException
                && ((HttpException) t).code() == 403);
    }

    private static void logLoginResponse(LoginResponse response) {

        b.a.a_2.b("Login response %s", response.toString());

    }

    private static void logLoginError(Throwable t) {

        b.a.a_2.b(t, "Login error");
    }

    private static LoginResponseDto buildLoginResult(LoginRequestBody requestBody, LoginResponse response) {
        return new LoginResponseDto(
                response.getUserId(),
                response.getWebId(),
                requestBody.getEmail(),
                requestBody.getPassword());
    }

    public static d_2<RegisterResponseDto> register(String email, String password, String firstName) {
        RegisterRequestBody requestBody = new RegisterRequestBody(email, password, firstName);
        d_2<RegisterResponseDto> request = d_2.a(requestBody)
                .a(ServiceLocator.getCoreService()
                        .register(requestBody)
                        .h(RxRetry.retryIf(AuthService::shouldRetryRegister)
                                .withDelays(d_2.a(3, 5, 10), TimeUnit.SECONDS)
                                .maxRetries(3).build()
                        ),
                        AuthService::buildRegisterResult)
                .b(io.reactivex.i.a_2.b())
                .b(AuthService::clearLocalData)
                .b(AuthService::saveRegisterSession);
        return request;
    }

    private static boolean shouldRetryRegister(Throwable t) {
        return !(t instanceof HttpException
                && ((HttpException) t).code() == 403);
    }

    private static RegisterResponseDto buildRegisterResult(RegisterRequestBody requestBody, RegisterResponse response) {
        return new RegisterResponseDto(
                response.getToken(),
                0,
                requestBody);
    }
    private static void clearLocalData(RegisterResponseDto result) {
        // Clear all database tables
        AppDatabase.getInstance().clearAllTables();
    }

    public static d_2<RegisterResponseDto> registerAndRefresh(String email, String password, String firstName) {
        RegisterRequestBody requestBody = new RegisterRequestBody(email, password, firstName);
        d_2<RegisterResponseDto> request = d_2.a(requestBody)
                .a(ServiceLocator.getCoreService()
                        .register(requestBody)
                        .h(RxRetry.retryIf(AuthService::shouldRetryRefresh)
                                .withDelays(d_2.a(3, 5, 10), TimeUnit.SECONDS)
                                .maxRetries(3).build()
                        ),
                        AuthService::buildRefreshResult)
                .b(io.reactivex.i.a_2.b())
                .b(AuthService::saveRegisterSession);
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

    public static d_2<Boolean> resetPassword(String email) {
        d_2<Boolean> request = ServiceLocator.getCoreService()
                .requestPasswordReset(PasswordResetBody.fromEmail(email))
                .b(io.reactivex.i.a_2.b())
                .d(AuthService::passwordResetSucceeded);
        return request;
    }

    private static Boolean passwordResetSucceeded(PasswordResetResponse passwordResetResponse) {
        return true;
    }

    public static void updateFcmToken() {
        int userId = AppPreferences.getInstance().getUserId();
        String fcmToken = AppPreferences.getInstance().getLastFcmKey();
        if (userId > 0) {
            FcmTokenBody fcmTokenBody = new FcmTokenBody(userId, fcmToken);

            ServiceLocator.getCoreService()
                    .updateFcmToken(fcmTokenBody)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (response.isSuccessful()) {
                                b.a.a_2.b("FCM token updated success");
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            b.a.a_2.b("FCM token updated failed");
                        }
                    });
        }
    }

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
                    authCallback.onError(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<WebIdResponse> call, Throwable t) {
                authCallback.onError(t);
            }
        });
    }

    public interface AuthCallback {
        void onSuccess();
        void onError(Throwable t);
    }

    private static void saveLoginSession(LoginResponseDto login) {
       detectUserChanged(login.userId,
               login.webId,
               login.email,
               login.password,
               null);
    }

    private static void saveRegisterSession(RegisterResponseDto register) {
        detectUserChanged(register.userId,
                register.webId,
                register.email,
                register.password,
                register.firstName);
    }

    private static void detectUserChanged(int userId, int webId, String email, String password, String firstName) {
        if (AppPreferences.getInstance().getUserId() != userId) {
            AppPreferences.getInstance().setUserName("");
        }
        AppPreferences.getInstance().setUserId(userId);
        AppPreferences.getInstance().setWebId(webId);
        AppPreferences.getInstance().setUserEmail(email);
        AppPreferences.getInstance().setUserPassword(password);
        updateFcmToken();
        if(firstName != null && !firstName.isEmpty()){
            AppPreferences.getInstance().setUserName(firstName);
        }else{
            firstName = AppPreferences.getInstance().getUserName();
        }
        AppPreferences.getInstance().setLastLogin(new Date());
        CrashUserReporter.setCrashUser(userId,email,firstName);
        CameraConfigRepository.getInstance().migrateGuestConfigsAsync(userId);
        CameraHistoryRepository.updateUserId(userId);
    }
}
