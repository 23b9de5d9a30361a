package com.app.comroads.comroads.utils;

import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;

/**
 * Checks of the login and register fields. Each check returns the text with whether it is valid.
 */
public final class ValidationUtils {

    /** Passwords shorter than this are refused. */
    private static final int MIN_PASSWORD_LENGTH = 5;

    private ValidationUtils() {
    }

    public static Pair<String, Boolean> validateEmail(String email) {
        boolean valid = !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
        return Pair.create(email, valid);
    }

    public static Pair<String, Boolean> validatePassword(String password) {
        boolean valid = password != null && password.length() >= MIN_PASSWORD_LENGTH;
        return Pair.create(password, valid);
    }

    public static Pair<String, Boolean> emailWithValidity(String email) {
        return validateEmail(email);
    }

    public static Pair<String, Boolean> passwordWithValidity(String password) {
        return validatePassword(password);
    }

    public static Pair<String, Boolean> checkEmail(String email) {
        return validateEmail(email);
    }
}
