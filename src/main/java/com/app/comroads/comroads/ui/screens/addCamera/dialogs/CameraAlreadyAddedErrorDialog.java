/*
 * Shows a blocking alert saying the given SSID is already added, with one button that forwards to
 * the host's WifiSettingsListener and one that calls its CancelCallback. The static show puts the
 * SSID into the fragment's arguments, and onCreateDialog reads it back to format the message.
 * onAttach casts the host context to both interfaces, so the host must implement them before the
 * dialog attaches. Touches outside the dialog and the back key are ignored, so one of the two
 * buttons is the only way to close it.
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

/**
 * <p/>
 * Opens a dialog which should open the WiFi settings activity.
 * <p/>
 */
public class CameraAlreadyAddedErrorDialog extends AppCompatDialogFragment {
    /**
     * Implemented by the host context; bindListeners casts the host to it, and the positive button
     * calls onGoToSettings.
     */
    public interface WifiSettingsListener {
        void onGoToSettings();
    }

    /**
     * Argument key shared by show, which writes the SSID, and onCreateDialog, which reads it.
     */
    private static final String KEY_SSID = "ssid_key";

    private WifiSettingsListener settingsListener;
    private CancelCallback cancelCallback;

    /**
     * Does nothing unless the lifecycle is at least RESUMED and no fragment already carries this
     * tag, so repeated calls while one copy is showing add no second copy.
     */
    public static void show(Lifecycle.State state, String ssid, FragmentManager manager) {
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            if (manager.findFragmentByTag("CameraAlreadyAddedErrorDialog") == null) {
                CameraAlreadyAddedErrorDialog dialog = new CameraAlreadyAddedErrorDialog();
                Bundle args = new Bundle();
                args.putString(KEY_SSID, ssid);
                dialog.setArguments(args);
                dialog.show(manager, "CameraAlreadyAddedErrorDialog");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments the dialog asks to be dismissed and returns the superclass default
        // dialog, which has no message, buttons or key listener.
        if (bundle == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        String ssid = bundle.getString(KEY_SSID);


        Activity activity = getActivity();
        // The SSID from the arguments becomes the format argument of the message string.
        String message = activity.getString(R.string.dialog_add_camera_wifi_added_error_message, ssid);
        String goToSettings = activity.getString(R.string.dialog_add_camera_wifi_added_error_go_to_settings);
        String notNow = activity.getString(R.string.dialog_add_camera_wifi_added_error_not_now);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(goToSettings, (d, i) -> onSettingsClicked(d, i))
                .setNegativeButton(notNow, (d, i) -> onCancelClicked(d, i))
                .create();
        // Only outside touches are blocked here; the back key is handled by the key listener
        // below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener((d, keyCode, event) -> isBackKey(d, keyCode, event));

        return dialog;
    }

    private void onSettingsClicked(DialogInterface dialog, int whichButton) {
        // AlertDialog dismisses itself once this click handler returns, so the listener does not
        // need to close it.
        settingsListener.onGoToSettings();
    }

    private void onCancelClicked(DialogInterface dialog, int whichButton) {
        cancelCallback.onCancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Binding here ties the listener fields to whatever context the fragment attaches to.
        bindListeners(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API level M this Activity overload binds as well; running bindListeners again only
        // sets the same two fields to the same host.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            bindListeners(activity);
    }

    /**
     * Both casts must succeed; the first one that fails stops binding and leaves the later field
     * unset.
     */
    private void bindListeners(Context context) {
        try {
            settingsListener = (WifiSettingsListener) context;
        } catch (ClassCastException e) {
            // Rethrows the failed cast as an IllegalArgumentException that names the host and the
            // missing interface.
            throw new IllegalArgumentException(context.toString() + " must implement " + WifiSettingsListener.class.getSimpleName());
        }

        try {
            cancelCallback = (CancelCallback) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString() + " must implement " + CancelCallback.class.getSimpleName());
        }
    }

    // Consumes the back key so the dialog cannot be dismissed with it.
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // True for both the down and up events of the back key, so neither reaches the dialog;
        // every other key returns false and keeps its default handling.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
}
