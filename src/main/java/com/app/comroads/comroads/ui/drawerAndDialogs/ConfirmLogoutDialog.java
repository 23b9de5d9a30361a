package com.app.comroads.comroads.ui.drawerAndDialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.app.comroads.comroads.R;

/**
 * Asks for confirmation before logging out. The listener is kept only in a field. A dialog
 * recreated by the fragment manager comes back without one until the recreated screen's
 * NavigationDrawerController sets it again.
 */
public class ConfirmLogoutDialog extends AppCompatDialogFragment {
    private DialogInterface.OnClickListener listener;

    public static void show(FragmentManager supportFragmentManager, DialogInterface.OnClickListener listener) {
        ConfirmLogoutDialog dialog = new ConfirmLogoutDialog();
        dialog.setListener(listener);
        dialog.show(supportFragmentManager, "ConfirmLogoutDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_confirm_logout_message)
                .setPositiveButton(R.string.dialog_confirm_logout_pos, this::onPositiveClicked)
                .setNegativeButton(android.R.string.cancel, null);


        return builder.create();
    }

    /**
     * A null listener is skipped, so the positive button still runs the call that follows.
     */
    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (this.listener != null) {
            this.listener.onClick(dialog, which);
        }
        dismiss();
    }

    void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }
}
