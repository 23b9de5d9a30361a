/*
 * Shows an input dialog for adding or changing the title of an event identified by its Date, and
 * hands the entered text to the parent fragment. showDialog packs the date as epoch milliseconds
 * together with the current title into the arguments. onCreateDialog rebuilds the Date, prefills
 * the field and resolves the parent fragment as the OnEditClicked listener. The positive button
 * then calls that listener through submitTitle.
 */
package com.app.comroads.comroads.ui.screens.library.gallery;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.comroads.comroads.R;

import java.util.Date;

public class EditTitleDialog extends AppCompatDialogFragment {

    interface OnEditClicked {
        void onEdit(Date date, String title);
    }

    /**
     * Set in every onCreateDialog, so after re-creation it refers to the current parent fragment.
     */
    private EditTitleDialog.OnEditClicked listener;

    public static void showDialog(Date dateThatIsPrimaryKey, String currentTitle, FragmentManager fragmentManager) {
        EditTitleDialog dialog = new EditTitleDialog();
        Bundle args = new Bundle();
        // A null date throws NullPointerException here before the dialog is shown.
        args.putLong("event_date_key", dateThatIsPrimaryKey.getTime());
        args.putString("current_title_key", currentTitle);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "EditTitleDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String currentTitle = args.getString("current_title_key");
        final Date eventDate = new Date(args.getLong("event_date_key"));
        LinearLayout view = (LinearLayout) View.inflate(getActivity(), R.layout.dialog_edit_event_title, null);
        final EditText newEventTitle = view.findViewById(R.id.dialog_edit_event_title_inputET);
        TextView messageTV = view.findViewById(R.id.dialog_edit_event_title_messageTV);
        // A null or empty title picks the "add" message; any other title picks the "edit" message.
        messageTV.setText(currentTitle != null && currentTitle.length() != 0 ? R.string.dialog_edit_event_title_message : R.string.dialog_add_event_title_message);
        newEventTitle.setText(currentTitle);
        // Places the cursor after the prefilled text: "Trip" puts it at 4, and a null title puts
        // it at 0.
        String oldText = currentTitle == null ? "" : currentTitle;
        newEventTitle.setSelection(oldText.length());

        try {
            // The parent must implement OnEditClicked; a failing cast is rethrown as
            // IllegalArgumentException.
            listener = (EditTitleDialog.OnEditClicked) getParentFragment();
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException("Calling fragment must implement OnEditClicked interface");
        }

        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.dialog_edit_event_title_positive, (di, i) -> this.submitTitle(eventDate, newEventTitle, di, i))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The text is passed exactly as typed, so it may be empty or contain surrounding spaces.
     */
    private void submitTitle(Date eventDate, EditText newEventTitle, DialogInterface di, int i) {
        listener.onEdit(eventDate, newEventTitle.getText().toString());
    }

}
