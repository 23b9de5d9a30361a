/*
 * Asks the user to confirm deleting a comment or reply and reports a positive answer to the host
 * activity. showIfStarted packs both ids into the arguments, and onCreateDialog reads them back
 * for the delete button. The host, captured at attach time, then receives onDeleteConfirmed.
 * Cancelling reports nothing.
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

public class DeleteConfirmationDialogFragment extends DialogFragment {

    private DeleteConfirmedCallback callback;

    /**
     * Shows the dialog only when the lifecycle is at least STARTED and no fragment with this tag
     * is present yet. Two quick triggers therefore open only one dialog, and nothing is shown
     * after the host has stopped.
     */
    public static void showIfStarted(Lifecycle.State lifecycle, FragmentManager fragmentManager, int commentId, int replyId) {
        if (lifecycle.isAtLeast(Lifecycle.State.STARTED) &&
                fragmentManager.findFragmentByTag("DeleteConfirmationDialogFragment") == null) {
            DeleteConfirmationDialogFragment dialogFragment = new DeleteConfirmationDialogFragment();
            Bundle args = new Bundle();
            args.putInt("comment_id_key", commentId);
            args.putInt("reply_id_key", replyId);
            dialogFragment.setArguments(args);
            dialogFragment.show(fragmentManager, "DeleteConfirmationDialogFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Ids come from the arguments rather than fields, so they survive the fragment being
        // recreated; a missing key falls back to 0.
        final int commentId = getArguments().getInt("comment_id_key", 0);
        final int replyId = getArguments().getInt("reply_id_key", 0);

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.activity_content_details_delete_confirmation_message)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which))
                .setPositiveButton(R.string.delete, (dialog, which) -> confirmDelete(commentId, replyId, dialog, which))
                .create();
    }

    /**
     * Empty because the AlertDialog button already dismisses the dialog, and nothing needs to be
     * reported.
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {
    }

    private void confirmDelete(int commentId, int replyId,
                               @SuppressWarnings("unused") DialogInterface dialog,
                               @SuppressWarnings("unused") int which) {
        callback.onDeleteConfirmed(commentId, replyId);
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
     * Both onAttach overloads route here, so the callback is set whichever one the framework
     * calls, and a repeat call just reassigns it. A host without the interface fails at attach
     * rather than on the delete tap.
     */
    private void attachCallback(Context context) {
        if (context instanceof DeleteConfirmedCallback) {
            callback = (DeleteConfirmedCallback) context;
        } else {
            throw new IllegalArgumentException(context.getClass().getSimpleName() +
                    " must implement DeleteConfirmedCallback");
        }
    }

    public interface DeleteConfirmedCallback {
        void onDeleteConfirmed(int commentId, int replyId);
    }
}
