/*
 * Drives a registration form whose email and password fields are validated as the user types,
 * showing inline errors and enabling the register button only while both pass. A register click or
 * the keyboard's done action, throttled to one per 300 ms, re-checks validity and snapshots email,
 * password and name into an attempt intent, and the guest button yields a guest intent. Both kinds
 * of intent go to the presenter obtained in onViewCreated. Each result resets the button and
 * either shows an error or records analytics and moves to the feed. bindInputs must run before
 * bindViewModel, because the submit stream reuses formValid and fieldValidity built there.
 */
package com.app.comroads.comroads.ui.screens.loginregister.register;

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
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.ui.errorMessage.ErrorTextPresenter;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedActivity;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.AppExecutors;
import com.app.comroads.comroads.utils.PresenterFactory;
import com.app.comroads.comroads.utils.ValidationUtils;
import com.app.comroads.comroads.utils.ViewUtils;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

import static io.reactivex.BackpressureStrategy.LATEST;

public class RegisterFragment extends Fragment {
    /**
     * Resolved when the class is first loaded, from the application singleton's string resources,
     * so that singleton must already exist by then.
     */
    public static final String TITLE = AppController.getInstance().getString(R.string.activity_login_register_register_tab_title);

    private RegisterPresenter presenter;
    private Flowable<Pair<Boolean, Boolean>> fieldValidity;
    private Flowable<Object> formValid;
    /**
     * Holds every subscription tied to the view; it is cleared rather than disposed in
     * onDestroyView, so it still accepts new subscriptions if the view is created again.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private TextInputLayout nameLayout;
    private EditText nameField;
    private TextInputLayout emailLayout;
    private EditText emailField;
    private TextInputLayout passwordLayout;
    private EditText passwordField;
    private TextView registerButton;
    private TextView guestButton;

    private ErrorTextPresenter errorView;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        bindViews(view);
        // Needs the fields found by bindViews, and builds the validity streams before any
        // presenter exists.
        bindInputs();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to this fragment, so the same presenter and its state stream are returned again
        // after a configuration change.
        this.presenter = ViewModelProviders.of(this, PresenterFactory.getInstance()).get(RegisterPresenter.class);
        // Relies on formValid and fieldValidity, which onCreateView has already built.
        bindViewModel();
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        super.onDestroyView();
    }

    private void bindViews(View view) {
        nameLayout = view.findViewById(R.id.fragment_register_nameTIL);
        nameField = view.findViewById(R.id.fragment_register_nameET);
        emailLayout = view.findViewById(R.id.fragment_register_emailTIL);
        emailField = view.findViewById(R.id.fragment_register_emailET);
        passwordLayout = view.findViewById(R.id.fragment_register_passwordTIL);
        passwordField = view.findViewById(R.id.fragment_register_passwordET);
        errorView = ErrorTextPresenter.create(view.findViewById(R.id.fragment_register_errorTV));
        registerButton = view.findViewById(R.id.fragment_register_register_buttonTV);
        guestButton = view.findViewById(R.id.fragment_register_guest_buttonTV);
    }

    private void bindInputs() {
        // textChanges emits the field's current text as soon as it is subscribed, so each
        // validation stream starts with a value, and LATEST drops stale keystrokes under
        // backpressure. Consumers read each result as a pair of the text and its validity flag.
        Flowable<Pair> emailValidationObservable = RxTextView.textChanges(emailField)
                .toFlowable(LATEST)
                .map(CharSequence::toString)
                .map(ValidationUtils::validateEmail);

        Flowable<Pair> passwordValidationObservable = RxTextView.textChanges(passwordField)
                .toFlowable(LATEST)
                .map(CharSequence::toString)
                .map(ValidationUtils::validatePassword);

        // The name is not part of the validity check, so only email and password gate the button.
        nameField.setText("");

        // combineLatest first emits once both fields have emitted, then again on every change to
        // either. Because the sources are subscribed anew each time, a new subscription yields the
        // current state at once.
        this.fieldValidity = Flowable.combineLatest(
                emailValidationObservable,
                passwordValidationObservable,
                RegisterFragment::combineValidity);

        // Submitting happens either from the keyboard's done action or the register button
        formValid = Flowable.merge(
                RxTextView.editorActionEvents(passwordField, RegisterFragment::hasErrorCode)
                        .toFlowable(LATEST),
                com.jakewharton.rxbinding2.view.RxView.clicks(registerButton)
                        .toFlowable(LATEST))
                        .throttleFirst(300, TimeUnit.MILLISECONDS);


        // Only error display and button state are subscribed here; formValid is consumed later
        // through createSubmitIntents.
        disposables.addAll(
                emailValidationObservable.subscribe(this::applyEmailError),
                passwordValidationObservable.subscribe(this::applyPasswordError),
                fieldValidity.subscribe(this::updateRegisterButton));
    }

    /**
     * Drops the texts and keeps the flags as (email valid, password valid).
     */
    private static Pair combineValidity(Pair<CharSequence, Boolean> emailValidity, Pair<CharSequence, Boolean> passwordValidity) {
        return Pair.create(emailValidity.second, passwordValidity.second);
    }

    /**
     * Only the done action passes this predicate, so other editor actions are neither emitted nor
     * consumed.
     */
    private static boolean hasErrorCode(TextViewEditorActionEvent event) {
        return event.actionId() == EditorInfo.IME_ACTION_DONE;
    }

    private void applyEmailError(Pair<CharSequence, Boolean> emailValidity) {
        // An invalid but empty field shows no error, so a fresh form stays quiet: "" shows
        // nothing, while "ab" in the email field shows the invalid-email message.
        if (!emailValidity.second && !TextUtils.isEmpty(emailValidity.first)) {
            emailLayout.setError(getString(R.string.error_invalid_email));
        } else {
            // Turning the error off removes both the message and the space the layout reserved for
            // it.
            emailLayout.setErrorEnabled(false);
        }
        // Any edit hides the general error message left by the last failed request.
        clearError();
    }

    private void applyPasswordError(Pair<CharSequence, Boolean> passwordValidity) {
        if (!passwordValidity.second && !TextUtils.isEmpty(passwordValidity.first)) {
            passwordLayout.setError(getString(R.string.error_invalid_password));
        } else {
            passwordLayout.setErrorEnabled(false);
        }
        clearError();
    }

    private void updateRegisterButton(Pair<Boolean, Boolean> formValidity) {
        // For example, (true, false) disables the button; only (true, true) enables it.
        registerButton.setEnabled(formValidity.first && formValidity.second);
    }

    private void clearError() {
        errorView.clear();
    }

    private void bindViewModel() {
        // The presenter subscribes its own processor to this merged stream, so intents flow from
        // the moment of binding.
        presenter.bindIntents(createIntents());
        // The presenter delivers state on the main thread, so handleResult can update views
        // directly.
        disposables.add(presenter.getState().subscribe(this::handleResult));
    }

    private Flowable<RegisterIntent> createIntents() {
        return Flowable.merge(
                createSubmitIntents(),
                createGuestIntents());
    }

    private Flowable<RegisterIntent> createSubmitIntents() {
        Flowable<String> emailObservable = RxTextView.textChanges(emailField).toFlowable(LATEST).map(CharSequence::toString);
        Flowable<String> passwordObservable = RxTextView.textChanges(passwordField).toFlowable(LATEST).map(CharSequence::toString);
        Flowable<String> nameObservable = RxTextView.textChanges(nameField).toFlowable(LATEST).map(CharSequence::toString);

        // Each submit subscribes afresh to fieldValidity and takes its first value, which reflects
        // the current text. switchMap drops a pending check when another submit arrives, and the
        // filter stops invalid forms, so a done action with a bad email sends nothing.
        return formValid.switchMap(this::awaitButtonDelay)
                .filter(RegisterFragment::isFormValid)
                .switchMap(valid -> registerRequest(emailObservable, passwordObservable, nameObservable, valid));
    }

    /**
     * The submit event itself is ignored; only the current validity pair is taken.
     */
    private org.reactivestreams.Publisher<Pair<Boolean, Boolean>> awaitButtonDelay(Object ignored) {
        return fieldValidity.take(1);
    }

    private static boolean isFormValid(Pair<Boolean, Boolean> validity) {
        return validity.first && validity.second;
    }

    /**
     * Each of the three text streams emits its current text on subscription, so combineLatest with
     * take(1) yields one snapshot of the form. The valid pair only triggers this and is not read.
     */
    private static org.reactivestreams.Publisher registerRequest(Flowable<String> emailObservable, Flowable<String> passwordObservable, Flowable<String> nameObservable, Pair<Boolean, Boolean> valid) {
        return Flowable.combineLatest(
                emailObservable,
                passwordObservable,
                nameObservable,
                RegisterIntent.AttemptRegisterIntent::of)
                .take(1)
                .doOnNext(RegisterFragment::saveCredentials);
    }

    /**
     * Records the attempt in analytics with the email and name only; the password is not passed
     * on.
     */
    private static void saveCredentials(RegisterIntent.AttemptRegisterIntent registerIntent) {
        Analytics.getInstance().trackRegisterAttempt(registerIntent.getEmail(), registerIntent.getName());
    }

    /**
     * Guest clicks are throttled on their own and bypass field validation entirely.
     */
    private Flowable<RegisterIntent> createGuestIntents() {
        return com.jakewharton.rxbinding2.view.RxView.clicks(guestButton)
                .toFlowable(LATEST)
                .throttleFirst(300, TimeUnit.MILLISECONDS)
                .map(RegisterFragment::toGuestIntent);
    }

    private static RegisterIntent toGuestIntent(Object o) {
        return new RegisterIntent.GuestIntent();
    }

    /**
     * The button is reset for every result, including loading. A loading result stops there, an
     * error is tracked and shown, and a success with a null value does nothing.
     */
    private void handleResult(Result<RegisterResponseDto> result) {
        ViewUtils.resetButton(registerButton);
        if (result.isLoading()) {
            return;
        } else if (result.isError()) {
            Analytics.getInstance().trackRegisterFailed(result.getError());
            onError(result.getError());
        } else {
            if (result.getValue() != null) {
                RegisterResponseDto userResponse = result.getValue();
                // Guest accounts are recognised by their e-mail domain
                if(userResponse.email.contains("guest-user.example")) {
                    // Guest and regular registrations are tracked as separate analytics events,
                    // both using the returned id, email and first name.
                    Analytics.getInstance().trackGuestRegister(userResponse.userId, userResponse.email, userResponse.firstName);
                }
                else {
                    Analytics.getInstance().trackRegister(userResponse.userId, userResponse.email, userResponse.firstName);
                }
                // Navigation happens only after a successful result that carries a response.
                scheduleNavigation();
            }
        }
    }

    private void onError(Throwable e) {
        errorView.showError(e);
        timber.log.Timber.d(e);
    }

    private void scheduleNavigation() {
        // Runs navigateToFeed on the app's disk executor instead of the thread that delivered the
        // result.
        AppExecutors.getInstance().getDiskExecutor().execute(this::navigateToFeed);
    }

    private void navigateToFeed() {
        int cameraCount = CameraConfigRepository.getInstance().getCameraCount();
        AppController.getInstance().startBackgroundWork();
        AppPreferences preferences = AppPreferences.getInstance();
        // The first argument is always true on this path, and the wifi-uploading preference is
        // passed inverted.
        Analytics.getInstance().trackLogin(
                true,
                preferences.isPublicVideoMode(),
                !preferences.isWifiUploading(),
                cameraCount);
        EventsManager.getInstance().fetchFromCloud();
        FeedActivity.start(getActivity());
    }

    /**
     * Marker type for user actions; the presenter tells the two kinds apart with instanceof.
     */
    public interface RegisterIntent {
        /**
         * Immutable snapshot of the three field values at the moment of submission.
         */
        public static final class AttemptRegisterIntent implements RegisterIntent {
            private final String email;
            private final String password;
            private final String name;

            public static AttemptRegisterIntent of(String email, String password, String name) {
                return new AttemptRegisterIntent(email, password, name);
            }

            private AttemptRegisterIntent(String email, String password, String name) {
                this.email = email;
                this.password = password;
                this.name = name;
            }

            public String getEmail() {
                return email;
            }

            public String getPassword() {
                return password;
            }

            public String getName() {
                return name;
            }

            @Override
            public String toString() {
                // The password is always masked. For email "a@b" and an empty name, this builds
                // AttemptRegisterIntent{email='a@b', password='***'}. With name "Ann" it builds
                // AttemptRegisterIntent{email='a@b', password='***', name='Ann'}. Name is expected
                // to be non-null.
                StringBuilder builder = new StringBuilder("AttemptRegisterIntent{");
                builder.append("email='").append(email).append('\'');
                builder.append(", password='").append("***");
                if (name.length() > 0) {
                    builder.append('\'');
                    builder.append(", name='").append(name);
                }
                builder.append('\'');
                builder.append('}');
                return builder.toString();
            }
        }

        public static final class GuestIntent implements RegisterIntent {
            @Override
            public String toString() {
                return "Guest Intent";
            }
        }
    }
}
