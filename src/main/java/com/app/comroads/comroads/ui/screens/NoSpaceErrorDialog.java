package com.app.comroads.comroads.ui.screens;

import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.app.comroads.comroads.R;

/**
 * Tells the user that an event could not be saved because the camera's SD card is full.
 */
public class NoSpaceErrorDialog extends AppCompatDialogFragment {
    private static final String TAG = "NoSpaceErrorDialog";

    /**
     * Shown only while the host is at least RESUMED and no such dialog is showing already.
     */
    public static void show(Lifecycle.State state, FragmentManager manager) {
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            if (manager.findFragmentByTag(TAG) == null) {
                new NoSpaceErrorDialog().show(manager, TAG);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_no_space_error_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
