/*
 * Shows a blocking alert telling the user that the network named by the SSID is not a camera, and
 * offers to retry or cancel. show stores the SSID, the password and the camera type id as
 * arguments. onCreateDialog rebuilds them, so the retry button can hand an identical new
 * AddCameraAttempt to the host's ConnectListener. Cancel goes to the host's CancelCallback, and
 * onAttach casts the host to both interfaces. Outside touches and the back key do not close the
 * dialog.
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

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.ui.screens.addCamera.AddCameraAttempt;

/**
 * <p/>
 * Opens a dialog which should let the user try to connect again or exit
 * <p/>
 */
public class NotACameraErrorDialog extends AppCompatDialogFragment {
    /**
     * Argument keys written by show and read by onCreateDialog; both sides must use the same
     * names.
     */
    private static final String KEY_SSID = "ssid_key";
    private static final String KEY_PASSWORD = "password_key";
    private static final String KEY_TYPE = "type_key";

    private ConnectListener connectListener;

    private CancelCallback cancelCallback;

    /**
     * Skipped unless the lifecycle is at least RESUMED and nothing tagged NotACameraErrorDialog is
     * attached, which keeps repeated calls from stacking copies.
     */
    public static void show(Lifecycle.State state, AddCameraAttempt addCameraAttempt, FragmentManager manager) {
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            if (manager.findFragmentByTag("NotACameraErrorDialog") == null) {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_SSID, addCameraAttempt.ssid);
                bundle.putString(KEY_PASSWORD, addCameraAttempt.password);
                // The camera type is stored as its typeId int, which fromTypeId reverses when the
                // dialog is built.
                bundle.putInt(KEY_TYPE, CameraType.typeId(addCameraAttempt.cameraType));

                NotACameraErrorDialog dialogFragment = new NotACameraErrorDialog();
                dialogFragment.setArguments(bundle);
                dialogFragment.show(manager, "NotACameraErrorDialog");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // With no arguments the fragment dismisses itself and returns the superclass default
        // dialog, which has no retry or cancel buttons.
        if (bundle == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Final so the retry lambda can capture them; each click reuses the same three values.
        final String ssid = bundle.getString(KEY_SSID);
        final String password = bundle.getString(KEY_PASSWORD);
        final CameraType cameraType = CameraType.fromTypeId(bundle.getInt(KEY_TYPE));

        Activity activity = getActivity();
        // Only the SSID is shown; the password is carried along for the retry.
        String message = activity.getString(R.string.dialog_add_camera_not_camera_error_message, ssid);
        String tryAgain = activity.getString(R.string.dialog_add_camera_retry);
        String cancel = activity.getString(android.R.string.cancel);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(tryAgain, (d, i) -> retryConnect(ssid, password, cameraType, d, i))
                .setNegativeButton(cancel, (d, i) -> onCancelClicked(d, i))
                .create();
        // Outside touches are blocked; the back key is handled by isBackKey.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((d, keyCode, event) -> isBackKey(d, keyCode, event));

        return dialog;
    }

    /**
     * The dialog and whichButton parameters only satisfy the click-listener shape; the attempt
     * comes from the three captured values.
     */
    private void retryConnect(String ssid, String password, CameraType cameraType, DialogInterface dialog, int whichButton) {
        AddCameraAttempt addCameraAttempt = new AddCameraAttempt(ssid, password, cameraType);
        // The host starts the new attempt, and the AlertDialog closes itself once this returns.
        connectListener.onConnect(addCameraAttempt);
    }

    private void onCancelClicked(DialogInterface dialog, int whichButton) {
        // Only notifies the host; no attempt is sent.
        cancelCallback.onCancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host lacking either interface fails here, at attach time, not at the first click.
        bindListeners(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API level M the Activity overload binds again, which sets the same fields to the
        // same host.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            bindListeners(activity);
    }

    /**
     * Sets connectListener first and then cancelCallback; if the first cast throws, the second is
     * never reached.
     */
    private void bindListeners(Context context) {
        try {
            connectListener = (ConnectListener) context;
        } catch (ClassCastException e) {
            // Wraps the failed cast in an IllegalArgumentException naming the host and the missing
            // interface.
            throw new IllegalArgumentException(context.toString() + " must implement " + ConnectListener.class.getSimpleName());
        }

        try {
            cancelCallback = (CancelCallback) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString() + " must implement " + CancelCallback.class.getSimpleName());
        }
    }

    // Consumes the back key so the dialog cannot be dismissed with it.
    private static boolean isBackKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        // Consumes both the down and up events of the back key; every other key returns false and
        // keeps its default handling.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
}
