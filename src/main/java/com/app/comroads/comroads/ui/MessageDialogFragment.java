/*
 * Shows a one-button message dialog and tells the host activity when it closes. showMessage stores
 * the text in the fragment arguments, and onCreateDialog reads it back into an AlertDialog. The
 * OK, cancel and dismiss callbacks each notify the host if it implements DismissListener.
 */
package com.app.comroads.comroads.ui;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public class MessageDialogFragment extends DialogFragment {
    private MessageDialogFragment.DismissListener listener;

    /**
     * Requests made while the lifecycle is below STARTED are dropped, not queued, and the fixed
     * tag stops a second dialog while one is already in the FragmentManager.
     */
    public static void showMessage(Lifecycle.State s, String m, FragmentManager fm){
        final String TAG = "MessageDialog";
        if (s.isAtLeast(Lifecycle.State.STARTED)) {
            if (fm.findFragmentByTag(TAG) == null) {
                MessageDialogFragment d = new MessageDialogFragment();
                Bundle args = new Bundle();
                // The message is kept in the arguments so it survives the fragment being
                // recreated.
                args.putString("message key", m);
                d.setArguments(args);
                d.show(fm, TAG);
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MessageDialogFragment.DismissListener) {
            listener = (MessageDialogFragment.DismissListener) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MessageDialogFragment.DismissListener) {
            listener = (MessageDialogFragment.DismissListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A fragment without arguments dismisses itself and returns the default dialog instead of
        // a message.
        if (args == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }

        String message = args.getString("message key");
        return new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> onOkClicked(dialog, which)).create();
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        MessageDialogFragment.DismissListener l = listener;
        if (l != null) {
            l.onDismissed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        MessageDialogFragment.DismissListener l = listener;
        if (l != null) {
            l.onDismissed();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // A cancel reaches onCancel and then onDismiss, and an OK press also ends in dismissal, so
        // onDismissed can run more than once for one dialog.
        MessageDialogFragment.DismissListener l = listener;
        if (l != null) {
            l.onDismissed();
        }
        super.onDismiss(dialog);
    }

    public interface DismissListener {
        void onDismissed();
    }
}
