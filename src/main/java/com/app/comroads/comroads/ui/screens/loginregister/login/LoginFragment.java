/*
 * Turns the email and password fields and the login taps into Rx streams, shows validation
 * feedback, and sends login intents to LoginPresenter. setupStreams runs in onCreateView, before
 * onViewCreated, because bindPresenter builds its intents from loginClicks, formValidStream and
 * credentialsStream. Results come back through handleLoginResult. A failure is shown under the
 * password field or in the shared error view. A success runs completeLogin on the disk executor,
 * which starts background work, tracks the login and opens the main screen. onDestroyView clears
 * all subscriptions, so each recreated view builds fresh streams.
 */
package com.app.comroads.comroads.ui.screens.loginregister.login;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jakewharton.rxbinding2.widget.TextViewEditorActionEvent;
import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.domain.auth.AuthApi.LoginRequestBody;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.ui.errorMessage.ErrorTextPresenter;
import com.app.comroads.comroads.ui.screens.passwordReset.PasswordResetActivity;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.AppExecutors;
import com.app.comroads.comroads.utils.DebouncedClickListener;
import com.app.comroads.comroads.utils.Navigator;
import com.app.comroads.comroads.utils.PresenterFactory;
import com.app.comroads.comroads.utils.ValidationUtils;
import com.app.comroads.comroads.utils.ViewUtils;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;

public class LoginFragment extends Fragment {

    /**
     * Resolved once, when the class is loaded, through the application instance. The activity and
     * its pager adapter compare titles against this string.
     */
    public static final String TAB_TITLE = AppController.getInstance().getString(R.string.activity_login_register_login_tab_title);

    private EditText emailField;
    private TextInputLayout emailLayout;
    private EditText passwordField;
    private TextInputLayout passwordLayout;
    private TextView loginButton;
    private ErrorTextPresenter errorHandler;

    /**
     * Cleared in onDestroyView rather than disposed, so the same container can accept new
     * subscriptions when the view is created again.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private LoginPresenter presenter;
    private TextView resetPasswordView;

    /**
     * Built in setupStreams and read again in intents. None of these is shared, so each subscriber
     * gets its own subscription to the underlying view events.
     */
    private Flowable<Boolean> emailValidStream;
    private Flowable<Pair<String, String>> credentialsStream;
    private Flowable<Pair<Boolean, Boolean>> formValidStream;
    private Flowable<String> emailStream;
    private Flowable<Object> loginClicks;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        bindViews(view);
        setupStreams();
        prefillEmail();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = ViewModelProviders.of(this, PresenterFactory.getInstance())
                .get(LoginPresenter.class);
        bindPresenter();
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        super.onDestroyView();
    }

    private void bindViews(View view) {
        emailLayout = (TextInputLayout) view.findViewById(R.id.fragment_login_emailTIL);
        emailField = (EditText) view.findViewById(R.id.fragment_login_emailET);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.fragment_login_passwordTIL);
        passwordField = (EditText) view.findViewById(R.id.fragment_login_passwordET);
        TextView resultPasswordErrorView = (TextView) view.findViewById(R.id.fragment_login_errorTV);
        errorHandler = ErrorTextPresenter.create(resultPasswordErrorView);
        loginButton = (TextView) view.findViewById(R.id.fragment_login_login_buttonTV);
        resetPasswordView = (TextView) view.findViewById(R.id.reset_password_TV);
    }

    /**
     * Creating observables to handle input
     */
    private void setupStreams() {
        // textChanges emits the current text as soon as it is subscribed. LATEST keeps only the
        // newest text if downstream falls behind.
        emailStream = RxTextView.textChanges(emailField)
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .map((CharSequence email) -> email.toString());
        Flowable<String> passwordStream = RxTextView.textChanges(passwordField)
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .map((CharSequence password) -> password.toString());

        emailValidStream = emailStream
                .map(ValidationUtils::emailWithValidity)
                .map(LoginFragment::secondAsBoolean);
        // combineLatest emits only after both fields have given a value. Because textChanges emits
        // at once, a take(1) on this stream yields the current field contents.
        credentialsStream = Flowable.combineLatest(emailStream, passwordStream, Pair::create);
        // Emits a pair of booleans (email valid, password valid), taken from the validity half of
        // each field's pair.
        formValidStream =
                Flowable.combineLatest(emailStream.map(ValidationUtils::emailWithValidity),
                        passwordStream.map(ValidationUtils::passwordWithValidity),
                        LoginFragment::pairSecondValues);
        // Merges the Done key on the password field with taps on the button. throttleFirst passes
        // only the first event in each 300 ms window. For example, taps at 0 ms and 200 ms give
        // one attempt, and a tap at 350 ms gives a second.
        loginClicks =
                Flowable.merge(
                        RxTextView.editorActionEvents(passwordField, LoginFragment::isDoneAction).toFlowable(io.reactivex.BackpressureStrategy.LATEST),
                        com.jakewharton.rxbinding2.view.RxView.clicks(loginButton).toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                )
                        .throttleFirst(300, TimeUnit.MILLISECONDS)
                        .doOnNext(LoginFragment::logLoginAttempt);

        resetPasswordView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                PasswordResetActivity.start(getActivity());
            }
        });

        // All three subscriptions change views, so each one observes on the main thread.
        disposables.addAll(
                emailStream.map(ValidationUtils::emailWithValidity)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((Pair<String, Boolean> emailWithValidity) -> updateEmailError(emailWithValidity)),
                passwordStream.map(ValidationUtils::passwordWithValidity)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((Pair<String, Boolean> passwordWithValidity) -> clearPasswordError(passwordWithValidity)),
                formValidStream
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((Pair<Boolean, Boolean> emailAndPasswordValid) -> updateLoginButton(emailAndPasswordValid))
        );
    }

    private static Boolean secondAsBoolean(Pair pair) {
        return (Boolean) pair.second;
    }

    private static Pair pairSecondValues(Pair emailValid, Pair passwordValid) {
        return Pair.create(emailValid.second, passwordValid.second);
    }

    private static boolean isDoneAction(TextViewEditorActionEvent actionEvent) {
        return actionEvent.actionId() == EditorInfo.IME_ACTION_DONE;
    }

    private static void logLoginAttempt(Object ready) {
        timber.log.Timber.d("Login attempt");
    }

    private void updateEmailError(Pair<String, Boolean> emailWithValidity) {
        // The error shows only for a non-empty invalid email, so an empty field at start stays
        // quiet. Every edit also clears the shared error text.
        if (!emailWithValidity.second && !TextUtils.isEmpty(emailWithValidity.first)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
        } else {
            emailLayout.setErrorEnabled(false);
        }
        clearErrors();
    }

    private void clearPasswordError(Pair<String, Boolean> passwordWithValidity) {
        // Any password edit clears the password error, including the incorrect-login message set
        // by showLoginError.
        passwordLayout.setErrorEnabled(false);
        clearErrors();
    }

    private void updateLoginButton(Pair<Boolean, Boolean> emailValidAndPasswordValid) {
        // The button is enabled only when both email and password pass validation.
        loginButton.setEnabled(emailValidAndPasswordValid.first && emailValidAndPasswordValid.second);
    }

    private void clearErrors() {
        errorHandler.clear();
    }

    private void prefillEmail() {
        String email = AppPreferences.getInstance().getUserEmail();
        // Addresses with the guest suffix used by registerGuest are not prefilled. Because
        // setupStreams has already subscribed, setText here updates the validity and the button
        // state.
        if (email.contains("guest-user.example")) {
            email = "";
        }
        if (!TextUtils.isEmpty(email)) {
            emailField.setText(email);
        }
    }

    private void bindPresenter() {
        // Intents are bound before the state is subscribed.
        presenter.bindIntents(intents());
        disposables.add(
                presenter.getState()
                        .subscribe((Result<LoginResponseDto> loginResult) -> handleLoginResult(loginResult))
        );
    }

    private void handleLoginResult(Result<LoginResponseDto> loginResult) {
        // The keyboard is hidden on every result, including the leading loading item.
        ViewUtils.hideKeyboard(loginButton);
        if (loginResult.isLoading()) {
            return;
        }
        if (loginResult.isError()) {
            showLoginError(loginResult.getError());
        } else if (loginResult.getValue() != null) {
            LoginResponseDto responseDto = loginResult.getValue();
            loginInBackground();
        }
    }

    private Flowable<LoginIntent> intents() {
        // Each tap switches to a one-shot read of the current validity, and invalid taps are
        // dropped. A valid tap reads the current credentials once and becomes an
        // AttemptLoginIntent.
        return loginClicks
                .switchMap(this::validationTrigger)
                .filter((Pair<Boolean, Boolean> validity) -> isFormValid(validity))
                .flatMap(this::credentialsTrigger)
                .map(LoginFragment::toLoginRequest)
                .map(LoginIntent.AttemptLoginIntent::create);
    }

    private org.reactivestreams.Publisher<Pair<Boolean, Boolean>> validationTrigger(Object ignored) {
        return formValidStream.take(1);
    }

    private static boolean isFormValid(Pair<Boolean, Boolean> pair) {
        return pair.first && pair.second;
    }

    private org.reactivestreams.Publisher<Pair<String, String>> credentialsTrigger(Pair<Boolean, Boolean> ignored) {
        return credentialsStream.take(1);
    }

    private static LoginRequestBody toLoginRequest(Pair<String, String> credentials) {
        return new LoginRequestBody(credentials.first, credentials.second);
    }

    private void showLoginError(Throwable error) {
        // A 403 is shown under the password field as an incorrect login. Every other error goes to
        // the shared error view.
        boolean isAccountExisting = error instanceof HttpException
                && ((HttpException) error).code() == 403;
        if (isAccountExisting) {
            passwordLayout.setError(getString(R.string.error_incorrect_login));
        } else {
            errorHandler.showError(error);
        }
        timber.log.Timber.d(error);
    }

    private void loginInBackground() {
        // completeLogin runs on the disk executor, off the main thread, along with its repository
        // and preferences reads.
        AppExecutors.getInstance().getDiskExecutor().execute(() -> completeLogin());
    }

    private void completeLogin() {
        int cameraCount = CameraConfigRepository.getInstance().getCameraCount();
        AppController.getInstance().startBackgroundWork();
        AppPreferences appPreferences = AppPreferences.getInstance();
        Analytics.getInstance().trackLogin(true,
                appPreferences.isPublicVideoMode(),
                !appPreferences.isWifiUploading(),
                cameraCount);
        Navigator.openMain(getActivity());
    }

    /**
     * LoginIntent is a marker type. AttemptLoginIntent is the only implementation shown, and
     * LoginPresenter.handleIntent dispatches on it.
     */
    public interface LoginIntent {

        final class AttemptLoginIntent implements LoginIntent {

            public final LoginRequestBody credentials;

            public static LoginIntent create(LoginRequestBody credenetials) {
                return new AttemptLoginIntent(credenetials);
            }

            private AttemptLoginIntent(LoginRequestBody UnPw) {
                credentials = UnPw;
            }

            /**
             * Equality and the hash both delegate to the wrapped LoginRequestBody.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                AttemptLoginIntent that = (AttemptLoginIntent) o;

                return credentials.equals(that.credentials);
            }

            @Override
            public int hashCode() {
                return credentials.hashCode();
            }

            @Override
            public String toString() {
                return "AttemptLoginIntent{" +
                        "UnPw=" + credentials +
                        '}';
            }
        }
    }
}
