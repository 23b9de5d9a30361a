/*
 * Asks the user to confirm deleting a set of videos keyed by Date and, on confirmation, posts
 * those dates wrapped in a DateSetHolder to the RxBus singleton. showDialog stores the set in the
 * fragment arguments and onCreateDialog reads it back, so the set is kept when the framework
 * re-creates the fragment.
 */
package com.app.comroads.comroads.ui.screens.library.gallery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.utils.messages.DateSetHolder;
import com.app.comroads.comroads.utils.messages.RxBus;

import java.util.Date;
import java.util.HashSet;

public class ConfirmMovieDeleteDialog extends AppCompatDialogFragment {

    public static void showDialog(HashSet<Date> idsToDelete, FragmentManager fragmentManager) {
        ConfirmMovieDeleteDialog dialog = new ConfirmMovieDeleteDialog();
        Bundle args = new Bundle();
        // This key must match the one read in onCreateDialog.
        args.putSerializable("selected ids key", idsToDelete);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "ConfirmMovieDeleteDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final HashSet<Date> idsToDelete = (HashSet<Date>) getArguments().getSerializable("selected ids key");
        // The count selects the plural form and also fills its placeholder, so three selected
        // dates produce the message with 3 in it.
        int quantity = idsToDelete.size();
        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(getResources().getQuantityString(R.plurals.dialog_confirm_movie_delete_message, quantity, quantity))
                .setPositiveButton(R.string.dialog_confirm_movie_delete, (di, i) -> deleteSelected(idsToDelete, di, i))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Sends the same set instance that came from the arguments; the dialog closes by the
     * AlertDialog's default button handling.
     */
    private static void deleteSelected(HashSet idsToDelete, DialogInterface di, int i) {
        RxBus.getInstance().send(new DateSetHolder(idsToDelete));
    }
}
