/*
 * Host callback; each dialog's negative button calls onCancel.
 */
package com.app.comroads.comroads.ui.screens.addCamera.dialogs;

public interface CancelCallback {
    void onCancel();
}
