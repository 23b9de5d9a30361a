/*
 * Host callback; retry buttons pass a newly built AddCameraAttempt.
 */
package com.app.comroads.comroads.ui.screens.addCamera.dialogs;

import com.app.comroads.comroads.ui.screens.addCamera.AddCameraAttempt;

public interface ConnectListener {
    void onConnect(AddCameraAttempt attempt);
}
