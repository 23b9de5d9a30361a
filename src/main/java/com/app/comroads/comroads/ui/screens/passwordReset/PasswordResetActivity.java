/*
 * Lets a user request a password reset email and shows the outcome. Every change to the email
 * field is validated to enable or disable the reset button and set an inline error. Button clicks
 * and keyboard send actions are throttled together; each one reads the current email, drops an
 * invalid address, and becomes an EmailResetIntent fed to PasswordResetPresenter. The presenter's
 * Result states return on the main thread and drive the progress bar, the error text and, when a
 * value arrives, a message dialog whose dismissal finishes the screen.
 */
package com.app.comroads.comroads.ui.screens.passwordReset;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent;
import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.ui.MessageDialogFragment;
import com.app.comroads.comroads.ui.errorMessage.ErrorTextPresenter;
import com.app.comroads.comroads.utils.PresenterFactory;
import com.app.comroads.comroads.utils.ValidationUtils;
import com.app.comroads.comroads.utils.ViewUtils;
import com.app.comroads.comroads.utils.keyboard.KeyboardLayoutAnimator;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.jakewharton.rxbinding2.widget.TextViewEditorActionEvent;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import org.reactivestreams.Publisher;

import java.util.concurrent.TimeUnit;

/**
 * A screen for password reset request.
 */
public class PasswordResetActivity extends AppCompatActivity implements MessageDialogFragment.DismissListener {
    private ProgressBar progressBar;
    private ErrorTextPresenter errorPresenter;
    private TextInputLayout inputLayout;
    private TextInputEditText emailInput;
    private TextView resetButton;

    /**
     * Collects the text-validation and state subscriptions so onDestroy can end both at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, PasswordResetActivity.class);
        activity.startActivity(intent);
    }

    /**
     * bindViews must run before the two setup calls, because both subscribe to the bound views and
     * use the error presenter.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        new KeyboardLayoutAnimator().attach(this);
        setupToolbar();
        bindViews();
        setupEmailValidation();
        setupViewModel();
    }

    /**
     * Within this class the dialog is only shown after a reset response arrives, so dismissing it
     * ends the screen.
     */
    @Override public void onDismissed() {
        finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_password_reset_app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.activity_password_reset_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void bindViews() {
        inputLayout = findViewById(R.id.activity_password_reset_emailTIL);
        emailInput = findViewById(R.id.activity_password_reset_emailET);
        resetButton = findViewById(R.id.activity_password_reset_reset_buttonTV);
        progressBar = findViewById(R.id.activity_password_reset_progress);
        errorPresenter = ErrorTextPresenter.create(findViewById(R.id.activity_password_reset_errorTV));
    }

    /**
     * afterTextChangeEvents emits once for the current text on subscription and again after each
     * edit, so the button state follows the field from the start. LATEST keeps only the newest
     * event if the subscriber lags.
     */
    private void setupEmailValidation() {
        disposables.addAll(RxTextView.afterTextChangeEvents(emailInput)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .toFlowable(BackpressureStrategy.LATEST)
                .map(tce -> {
                    return validateEmail(tce);
                })
                .subscribe(this::onEmailValidated));
    }

    /**
     * Reads the whole field text from the event's view; ValidationUtils.checkEmail returns the
     * email paired with its validity flag.
     */
    private static Pair<String, Boolean> validateEmail(TextViewAfterTextChangeEvent tce) {
        String email = tce.view().getText().toString();
        return ValidationUtils.checkEmail(email);
    }

    private void onEmailValidated(Pair<String, Boolean> emailResult) {
        String email = emailResult.first;
        boolean isValid = emailResult.second;
        showEmailState(email, isValid);
    }

    /**
     * Empty input disables the button without an error, non-empty invalid input disables it and
     * sets the layout error, and valid input enables it and removes the error. Any edit also
     * clears the error text left by a previous failed request.
     */
    private void showEmailState(String email, boolean isValid) {
        resetButton.setEnabled(isValid);
        if (!isValid && !TextUtils.isEmpty(email)) {
            inputLayout.setError(getString(R.string.error_invalid_email));
        } else {
            inputLayout.setErrorEnabled(false);
        }
        hideError();
    }

    private void hideError() {
        errorPresenter.clear();
    }


    /**
     * ViewModelProviders returns the same presenter for this activity across configuration
     * changes, created through PresenterFactory. The intents are bound before the states are
     * subscribed, and states are moved to the main thread because renderState touches views.
     */
    private void setupViewModel() {
        PasswordResetPresenter presenter = ViewModelProviders.of(this, PresenterFactory.getInstance())
                .get(PasswordResetPresenter.class);
        Flowable<PasswordResetIntent> intents = createResetIntents();
        presenter.bindIntents(intents);

        disposables.add(presenter.getStates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::renderState)
        );
    }


    private Flowable<PasswordResetIntent> createResetIntents() {
        // Example: a click at 0 s passes, a send action at 1 s is dropped, and a click at 3.5 s
        // passes. At most one request starts in any 3-second window. An invalid email is dropped
        // silently, which matters for the send action because the button's enabled state does not
        // gate it.
        Flowable<?> buttonClicks = RxView.clicks(resetButton).toFlowable(BackpressureStrategy.LATEST);
        Flowable<TextViewEditorActionEvent> sendActions = RxTextView
                .editorActionEvents(emailInput, PasswordResetActivity::isImeSend)
                .toFlowable(BackpressureStrategy.LATEST);

        // Clicks and keyboard send actions are throttled together before the email is read
        return Flowable.merge(buttonClicks, sendActions)
                .throttleFirst(3L, TimeUnit.SECONDS)
                .switchMap(trigger -> readEmail(trigger))
                .map(ValidationUtils::checkEmail)
                .filter(PasswordResetActivity::isEmailValid)
                .map(validEmail -> toResetIntent(validEmail));
    }

    /**
     * Used as RxBinding's handled predicate: only send actions are emitted and consumed, and other
     * editor actions keep the field's default handling.
     */
    private static boolean isImeSend(TextViewEditorActionEvent actionEvent) {
        return actionEvent.actionId() == EditorInfo.IME_ACTION_SEND;
    }

    /**
     * The trigger value is ignored; only the text at the moment of the click or send action is
     * used.
     */
    private Publisher<String> readEmail(Object trigger) {
        return Flowable.just(emailInput.getText().toString());
    }

    private static boolean isEmailValid(Pair<String, Boolean> emailResult) {
        return emailResult.second;
    }

    private static PasswordResetIntent toResetIntent(Pair<String, Boolean> validEmail) {
        String email = validEmail.first;
        return new PasswordResetIntent.EmailResetIntent(email);
    }

    /**
     * One Result may carry loading, an error and a value, so each part is checked on its own. Any
     * non-null value, true or false, opens the response dialog.
     */
    private void renderState(Result<Boolean> state) {
        setLoading(state.isLoading());
        if (state.isError()) {
            showError(state.getError());
        }
        if (state.getValue() != null) {
            showResponseDialog();
        }
    }

    /**
     * Runs for every state, so the keyboard is hidden on each emission and the button is disabled
     * only while a request is loading.
     */
    private void setLoading(boolean loading) {
        ViewUtils.hideKeyboard(this);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        resetButton.setEnabled(!loading);
    }

    private void showError(Throwable error) {
        errorPresenter.showError(error);
    }

    /**
     * The current lifecycle state is handed to MessageDialogFragment together with the text
     * resolved from the input layout's context.
     */
    private void showResponseDialog() {
        MessageDialogFragment.showMessage(
                getLifecycle().getCurrentState(),
                inputLayout.getContext().getString(R.string.activity_password_reset_response),
                getSupportFragmentManager());
    }

    /**
     * The toolbar's up button simply closes the screen.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Ends the text-validation and state subscriptions whenever the activity is destroyed,
     * configuration changes included.
     */
    @Override protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * The actions the presenter accepts; PasswordResetPresenter.resetPassword handles
     * EmailResetIntent and throws IllegalStateException for any other implementation.
     */
    interface PasswordResetIntent {
        /**
         * An intent for requesting a password reset email.
         */
        final class EmailResetIntent implements PasswordResetIntent {
            private final String email;

            EmailResetIntent(String email) {
                this.email = email;
            }

            public String getEmail() {
                return email;
            }
        }
    }

}
