/*
 * Shows an error in one weakly held text view, mapping a failure to a network, server or generic
 * message, and hides the view again on clear.
 */
package com.app.comroads.comroads.ui.errorMessage;

import android.view.View;
import android.widget.TextView;

import com.app.comroads.comroads.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

public class ErrorTextPresenter {

    private WeakReference<TextView> textView;

    public static ErrorTextPresenter create(TextView textView) {
        return new ErrorTextPresenter(textView);
    }

    private ErrorTextPresenter(TextView textView) {
        this.textView = new WeakReference<>(textView);
    }


    /**
     * UnknownHostException and SocketTimeoutException are both IOExceptions, so the first branch
     * takes every I/O failure. An HTTP 503 gives the server message, while a 404 or any other
     * failure falls to the generic message.
     */
    public void showError(Throwable throwable) {
        if (throwable instanceof UnknownHostException ||
                throwable instanceof SocketTimeoutException ||
                throwable instanceof IOException) {
            showMessage(R.string.error_network_connection);
        } else if (throwable instanceof HttpException &&
                ((HttpException) throwable).code() >= 500 &&
                ((HttpException) throwable).code() <= 599
        ) {
            showMessage(R.string.error_server);
        } else {
            showMessage(R.string.activity_login_generic_login_error);
        }
    }

    public void showMessage(int messageRes) {
        TextView textView = this.textView.get();
        if (textView != null) {
            textView.setText(messageRes);
            textView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Empties the view and sets it to GONE, so it takes no layout space.
     */
    public void clear() {
        TextView textView = this.textView.get();
        if (textView != null) {
            textView.setText(null);
            textView.setVisibility(View.GONE);
        }
    }

}
