package com.app.comroads.comroads.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import timber.log.Timber;

/**
 * Soft keyboard and button helpers for screens with text input.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Hides the keyboard shown for the activity's focused view, if any. */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        hideKeyboard(focused != null ? focused : activity.getWindow().getDecorView());
    }

    /** Hides the keyboard of the window the view belongs to. */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardFrom(View view) {
        hideKeyboard(view);
    }

    /**
     * Hook for screens whose views are ready; the keyboard is closed by hideKeyboard when input
     * is sent, so nothing is needed here.
     */
    public static void afterViewCreated() {
        Timber.v("View created");
    }

    /** Same hook as afterViewCreated, for the edit and reply screens. */
    public static void setupKeyboardDismissal() {
        afterViewCreated();
    }

    /** Puts a button back to its resting look once a request answers, and closes the keyboard. */
    public static void resetButton(TextView button) {
        if (button == null) {
            return;
        }
        button.setPressed(false);
        hideKeyboard(button);
    }
}
