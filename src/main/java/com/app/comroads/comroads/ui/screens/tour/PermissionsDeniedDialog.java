/*
 * Dialog fragment shown by OnBoardingActivity when neither request path applies; it offers the app
 * settings or closing the app. show stores the caller's listener, which both buttons share.
 * onCancel sends a cancel to that listener as a negative click.
 */
package com.app.comroads.comroads.ui.screens.tour;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.app.comroads.comroads.R;

public class PermissionsDeniedDialog extends AppCompatDialogFragment {

	/**
	 * Kept only in this instance, so a dialog re-created by the fragment manager has a null
	 * listener, which onCancel checks for.
	 */
	private DialogInterface.OnClickListener listener;


	public static void show(FragmentManager fm, DialogInterface.OnClickListener listener) {
		PermissionsDeniedDialog dialogFragment = new PermissionsDeniedDialog();
		dialogFragment.setListener(listener);
		dialogFragment.show(fm, "PermissionsDeniedDialog");
	}



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create the dialog
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.onboarding_permissions_denied)

				.setPositiveButton(R.string.onboarding_permissions_goto_settings, listener)
				.setNegativeButton(R.string.onboarding_permissions_close_app, listener)

				.create();

	}


	@Override
	public void onCancel(DialogInterface dialog) {
		// The listener runs before super.onCancel, so it handles the cancel while the dialog is
		// still set up.
		if (listener != null) { listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE); }
		super.onCancel(dialog);
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}


	void setListener(DialogInterface.OnClickListener listener) {
		this.listener = listener;
	}

}
