/*
 * Lets a guest user turn their session into a registered account by entering a name, email and
 * password. onCreate inflates the layout, binds the views into fields and only then attaches
 * listeners, because the listeners use the bound views. Each email or password edit recomputes
 * whether the register button is enabled and shows or clears that field's inline error. Tapping
 * the button, or pressing Done on the password keyboard, calls submitConversion, which sends the
 * form and the stored user id to AuthService and then either closes the screen or shows the error.
 */
package com.app.comroads.comroads.ui.screens.convertGuest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.auth.AuthService;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.ui.errorMessage.ErrorTextPresenter;
import com.app.comroads.comroads.utils.SimpleTextWatcher;
import com.app.comroads.comroads.utils.ViewUtils;
import com.app.comroads.comroads.utils.ValidationUtils;
import logging.core.Logger;

public class ConvertGuestActivity extends AppCompatActivity {

    /**
     * Launches this screen with a plain explicit intent and no extras; the user id is read from
     * AppPreferences at submit time instead.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ConvertGuestActivity.class));
    }

    private TextInputLayout nameLayout;
    private EditText nameField;
    TextInputLayout emailLayout;
    private EditText emailField;
    TextInputLayout passwordLayout;
    private EditText passwordField;
    ErrorTextPresenter errorView;
    TextView registerButton;
    private ProgressBar progressBar;
    /**
     * Shown together with the progress bar while a request is pending; it is hidden again only on
     * error, because success finishes the activity.
     */
    private View lockScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convert_guest);
        // Views must be bound before setUpListeners, which dereferences the email, password and
        // button fields.
        bindViews();
        setUpListeners();
    }

    private void bindViews() {
        nameLayout = (TextInputLayout) findViewById(R.id.activity_convert_guest_nameTIL);
        nameField = (EditText) findViewById(R.id.activity_convert_guest_nameET);
        emailLayout = (TextInputLayout) findViewById(R.id.activity_convert_guest_emailTIL);
        emailField = (EditText) findViewById(R.id.activity_convert_guest_emailET);
        passwordLayout = (TextInputLayout) findViewById(R.id.activity_convert_guest_passwordTIL);
        passwordField = (EditText) findViewById(R.id.activity_convert_guest_passwordET);
        TextView errorTextView = (TextView) findViewById(R.id.activity_convert_guest_errorTV);
        registerButton = (TextView) findViewById(R.id.activity_convert_guest_register_buttonTV);
        errorView = ErrorTextPresenter.create(errorTextView);
        progressBar = (ProgressBar) findViewById(R.id.activity_convert_guest_progress);
        lockScreen = findViewById(R.id.activity_convert_guest_lockscreen);
    }

    private void setUpListeners() {
        emailField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The button tracks whole-form validity, so an email edit can enable or disable it
                // depending on the password too.
                registerButton.setEnabled(isFormValid());
                // The second element of the validation pair is the pass flag. The inline error
                // appears only for non-empty text that fails; an empty field clears it, so an
                // untouched form shows no errors.
                if (!ValidationUtils.validateEmail(s.toString()).second && s.length() > 0) {
                    emailLayout.setError(getString(R.string.error_invalid_email));
                } else {
                    emailLayout.setErrorEnabled(false);
                }
                // Each edit asks the shared error presenter to clear; submit errors are shown
                // through that same presenter.
                updateErrorView();
            }
        });
        passwordField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                registerButton.setEnabled(isFormValid());
                if (!ValidationUtils.validatePassword(s.toString()).second && s.length() > 0) {
                    passwordLayout.setError(getString(R.string.error_invalid_password));
                } else {
                    passwordLayout.setErrorEnabled(false);
                }
                updateErrorView();
            }
        });
        // Done on the password keyboard submits only when the button is enabled; other actions
        // return false, so the keyboard's default handling still runs.
        passwordField.setOnEditorActionListener((v, actionId, event) ->
                onEditorAction(v, actionId, event));
        registerButton.setOnClickListener(v -> onRegisterClicked(v));
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && registerButton.isEnabled()) {
            submitConversion();
            return true;
        }
        return false;
    }

    private void onRegisterClicked(View view) {
        submitConversion();
    }

    /**
     * Only email and password are checked, so the name field never affects submission. For
     * example, a valid email with an invalid password gives true && false, and the button stays
     * disabled.
     */
    boolean isFormValid() {
        Pair<String, Boolean> emailValidation = ValidationUtils.validateEmail(emailField.getText().toString());
        Pair<String, Boolean> passwordValidation = ValidationUtils.validatePassword(passwordField.getText().toString());
        return emailValidation.second && passwordValidation.second;
    }

    void updateErrorView() {
        errorView.clear();
    }

    void submitConversion() {
        // Loading is shown before the request starts, so the progress bar and lock screen are up
        // for as long as it is pending.
        showLoading(true);
        ViewUtils.hideKeyboard(this);
        // The conversion targets whichever user id AppPreferences holds at this moment, together
        // with the four form values.
        AuthService.updateUserProfile(emailField.getText().toString(),
                passwordField.getText().toString(),
                AppPreferences.getInstance().getUserId(),
                nameField.getText().toString(),
                new AuthService.AuthCallback() {
                    @Override
                    public void onSuccess() {
                        // Success closes the screen without hiding the loading state, since the
                        // activity is going away.
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Loading is hidden first so the form can be edited and retried; the error
                        // is then shown and logged.
                        showLoading(false);
                        errorView.showError(e);
                        Logger.error(e);
                    }
                });
    }

    private void showLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        lockScreen.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
