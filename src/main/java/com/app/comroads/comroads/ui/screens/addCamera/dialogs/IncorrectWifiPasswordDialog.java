/*
 * Prompts for a new WiFi password after a failed attempt, keeping that attempt's SSID and camera
 * type and replacing only the password. show stores the SSID and the type id as arguments but not
 * the old password. onCreateDialog copies both into fields, inflates a layout with a message and a
 * password field, and forces the soft keyboard to show. The retry button reads the typed text and
 * gives a new AddCameraAttempt to the host's ConnectListener; the other button calls its
 * CancelCallback. Both listeners are bound in onAttach, and outside touches and the back key are
 * ignored.
 */
package com.app.comroads.comroads.ui.screens.addCamera.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.ui.screens.addCamera.AddCameraAttempt;

/**
 * Asks for a new password for the given network. Retrying sends the SSID and camera type with the
 * typed password, and cancelling calls CancelCallback.
 */
public class IncorrectWifiPasswordDialog extends AppCompatDialogFragment {

    /**
     * These keys contain spaces rather than underscores; they are used only inside this class, by
     * show and onCreateDialog.
     */
    private static final String KEY_SSID = "ssid key";
    private static final String KEY_TYPE = "type key";

    /**
     * Set in bindListeners; submitPassword uses it to send the new attempt.
     */
    private ConnectListener connectListener;

    private CancelCallback cancelCallback;

    /**
     * Kept in fields because submitPassword reads them after onCreateDialog returns. They stay null
     * when there are no arguments.
     */
    private String ssid;
    private CameraType cameraType;

    public static void show(Lifecycle.State state, AddCameraAttempt attempt, FragmentManager manager) {
        // The threshold here is STARTED, not RESUMED as in the sibling dialogs, so this prompt can
        // also be added while the host is started but not yet resumed.
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            // An existing fragment with this tag blocks a second prompt.
            if (manager.findFragmentByTag("IncorrectWifiPasswordDialog") == null) {
                IncorrectWifiPasswordDialog dialog = new IncorrectWifiPasswordDialog();
                Bundle args = new Bundle();
                args.putString(KEY_SSID, attempt.ssid);
                // The camera type travels as its typeId int and is restored with fromTypeId.
                args.putInt(KEY_TYPE, CameraType.typeId(attempt.cameraType));
                dialog.setArguments(args);
                dialog.show(manager, "IncorrectWifiPasswordDialog");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // With no arguments the fragment dismisses itself and returns the default dialog, so ssid
        // and cameraType stay null.
        if (bundle == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Stored in fields instead of locals because submitPassword reads them at click time.
        ssid = bundle.getString(KEY_SSID);
        cameraType = CameraType.fromTypeId(bundle.getInt(KEY_TYPE));

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because AlertDialog hosts the view through setView.
        View content = inflater.inflate(R.layout.dialog_add_camera_incorrect_password, null);

        TextView message = (TextView) content.findViewById(R.id.dialog_add_camera_incorrect_password_messageTV);
        // The SSID is the format argument, so the message names the network whose password failed.
        message.setText(getString(R.string.dialog_add_camera_incorrect_password, ssid));
        EditText passwordField = (EditText) content.findViewById(R.id.dialog_add_camera_incorrect_password_passwordET);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(content)
                .setPositiveButton(R.string.dialog_add_camera_incorrect_password_try_again, (d, id) -> submitPassword(passwordField, d, id))
                .setNegativeButton(R.string.dialog_add_camera_incorrect_password_nevermind, (d, id) -> onCancelClicked(d, id))
                .create();
        // Forces the soft keyboard to show as soon as the window appears, so the user can type
        // without first tapping the field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setCanceledOnTouchOutside(false);
        // Outside touches are turned off above, and this listener blocks the back key, so a button
        // is the only way out.
        dialog.setOnKeyListener((d, keyCode, event) -> isBackKey(d, keyCode, event));
        return dialog;
    }

    private void submitPassword(EditText passwordField, DialogInterface dialog, int whichButton) {
        // Falls back to an empty string when the field or its text is null; an empty field also
        // gives "", and that empty password is still sent.
        String password = passwordField != null && passwordField.getText() != null ?
                passwordField.getText().toString() : "";
        // Combines the stored SSID and type with the new password; these are the values from
        // onCreateDialog, or null if it found no arguments.
        AddCameraAttempt addCameraAttempt = new AddCameraAttempt(ssid, password, cameraType);
        // Hands off to the host, and AlertDialog dismisses itself after the click.
        connectListener.onConnect(addCameraAttempt);
    }

    private void onCancelClicked(DialogInterface dialog, int whichButton) {
        // The negative button sends no attempt; it only tells the host the user gave up.
        cancelCallback.onCancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Binding here means a host missing either interface fails when the fragment attaches.
        bindListeners(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API level M binding also runs from the Activity overload; repeating it sets the
        // same two fields to the same host.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            bindListeners(activity);
    }

    /**
     * Casts in order, connectListener then cancelCallback; a failed first cast leaves the second
     * field unset.
     */
    private void bindListeners(Context context) {
        try {
            connectListener = (ConnectListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString() + " must implement " + ConnectListener.class.getSimpleName());
        }

        try {
            cancelCallback = (CancelCallback) context;
        } catch (ClassCastException e) {
            // Rethrown as IllegalArgumentException with the host and the missing interface in the
            // message.
            throw new IllegalArgumentException(context.toString() + " must implement " + CancelCallback.class.getSimpleName());
        }
    }

    // Consumes the back key so the dialog cannot be dismissed with it.
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // True for the back key's down and up events, so the key is consumed; all other keys
        // return false and behave as usual.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
}
