/*
 * show packs the camera's SSID, password and type id into the fragment arguments, and
 * onCreateDialog reads them back to build the prompt, so the values survive the fragment being
 * recreated. The positive button hands them to CameraServiceConnection, while cancel only closes
 * the dialog. The fixed tag lets show find a copy that was already added and skip adding a second.
 */
package com.app.comroads.comroads.ui.screens;

import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.camera.dashcam.CameraType;

import timber.log.Timber;

/**
 * Asks whether to format the SD card of the camera that reset its connection. Format sends the
 * command to the camera process; the result comes back on the RxBus.
 */
public class FormatSdCardDialog extends AppCompatDialogFragment {
    /**
     * The same tag both adds the dialog and finds an existing one, so the two must stay identical.
     */
    private static final String TAG = "FormatSdCardDialog";
    private static final String KEY_SSID = "ssid_key";
    private static final String KEY_PASSWORD = "password_key";
    private static final String KEY_TYPE = "type_key";

    /**
     * Shown only while the host is at least RESUMED and no such dialog is showing already.
     */
    public static void show(Lifecycle.State state, String ssid, String password, CameraType cameraType, FragmentManager manager) {
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            if (manager.findFragmentByTag(TAG) == null) {
                Bundle bundle = new Bundle();
                bundle.putString(KEY_SSID, ssid);
                bundle.putString(KEY_PASSWORD, password);
                // The type is stored as its int id, which a Bundle holds directly; fromTypeId
                // turns it back into a CameraType in onCreateDialog.
                bundle.putInt(KEY_TYPE, CameraType.typeId(cameraType));

                FormatSdCardDialog dialog = new FormatSdCardDialog();
                dialog.setArguments(bundle);
                dialog.show(manager, TAG);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments there is no camera to format, so the dialog dismisses itself and still
        // returns the base dialog, because the method must return one.
        if (bundle == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        final String ssid = bundle.getString(KEY_SSID);
        final String password = bundle.getString(KEY_PASSWORD);
        final CameraType cameraType = CameraType.fromTypeId(bundle.getInt(KEY_TYPE));

        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.dialog_format_sd_card_message, ssid))
                .setPositiveButton(R.string.dialog_format_sd_card_pos, (d, i) -> onFormatClicked(ssid, password, cameraType, d, i))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Static, so the click handler captures only the three values and no reference to the
     * fragment. AlertDialog closes the dialog after the button press.
     */
    private static void onFormatClicked(String ssid, String password, CameraType cameraType, DialogInterface dialog, int which) {
        Timber.d("Format sd card confirmed for %s", ssid);
        CameraServiceConnection.getInstance().formatSdCard(ssid, password, cameraType);
    }
}
