/*
 * Dialog fragment asking the user to change battery optimization, with both buttons wired to the
 * one listener passed to show. show adds the fragment only while the host's lifecycle is at least
 * STARTED, and only when no fragment with its tag is present. As a result, repeated violations do
 * not stack dialogs.
 */
package com.app.comroads.comroads.ui.screens.tour;

import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.app.comroads.comroads.R;

public class PowerOptimizationDialog  extends AppCompatDialogFragment {

    private DialogInterface.OnClickListener listener;


    //Use this as opposed to showing directly through fragment manager because we don't know if
    // activity is in valid state (stopped, destroyed etc)
    public static void show(Lifecycle.State currentState, FragmentManager fm, DialogInterface.OnClickListener listener) {
        // Lifecycle states are ordered, so STARTED and RESUMED pass; INITIALIZED, CREATED or
        // DESTROYED drop the request silently.
        if(currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // A dialog already in the manager under this tag makes a second call do nothing.
            if(fm.findFragmentByTag("PowerOptimizationDialog") == null) {
                PowerOptimizationDialog dialogFragment = new PowerOptimizationDialog();
                dialogFragment.setListener(listener);
                dialogFragment.show(fm, "PowerOptimizationDialog");
            }
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the dialog
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.power_opt_msg)

                .setPositiveButton(R.string.power_opt_pos, listener)
                .setNegativeButton(R.string.power_opt_neg, listener)

                .create();

    }

    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

}
