/*
 * Tells the user that an action needs registration and, if they choose register, notifies the host
 * activity through MustRegisterCallback. The flow matches the delete confirmation: a guarded
 * static show, an AlertDialog whose cancel button does nothing, and a callback captured when the
 * fragment attaches.
 */
package com.app.comroads.comroads.ui.screens.feed;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.app.comroads.comroads.R;

public class MustRegisterDialogFragment extends DialogFragment {

    private MustRegisterCallback callback;

    /**
     * Shows nothing unless the lifecycle is at least STARTED and no fragment already has this tag,
     * so repeated triggers produce one dialog.
     */
    public static void showIfStarted(Lifecycle.State lifecycle, FragmentManager fragmentManager) {
        if (lifecycle.isAtLeast(Lifecycle.State.STARTED) &&
                fragmentManager.findFragmentByTag("MustRegisterDialogFragment") == null) {
            MustRegisterDialogFragment dialogFragment = new MustRegisterDialogFragment();
            dialogFragment.show(fragmentManager, "MustRegisterDialogFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.must_register_message)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which))
                .setPositiveButton(R.string.register, (dialog, which) -> onRegisterClicked(dialog, which))
                .create();
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {
    }

    private void onRegisterClicked(@SuppressWarnings("unused") DialogInterface dialog,
                                   @SuppressWarnings("unused") int which) {
        // The callback is set by this point, because attachCallback either assigns it or throws
        // during attach.
        callback.onRegisterRequested();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachCallback(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachCallback(activity);
    }

    /**
     * A host that does not implement MustRegisterCallback makes attach throw an
     * IllegalArgumentException naming the host class.
     */
    private void attachCallback(Context context) {
        if (context instanceof MustRegisterCallback) {
            callback = (MustRegisterCallback) context;
        } else {
            throw new IllegalArgumentException(context.getClass().getSimpleName() +
                    " must implement MustRegisterCallback");
        }
    }

    public interface MustRegisterCallback {
        void onRegisterRequested();
    }
}
