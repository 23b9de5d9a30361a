/*
 * Receives replies from the camera process and routes each one by its msg.what code. The values it
 * needs come from the message's Bundle. Connection results go to CameraConnectionState,
 * add-camera, format, delay, descriptor and download results go to CameraFlowManager, and
 * heartbeats go to the listener. Replies about an event whose start time EventsManager already
 * reports as processed are dropped. After the switch, error code 301 is sent to Analytics under
 * the operation name chosen by the failure branch. OutgoingMessage.handleSendFailure also posts to
 * this handler, so send failures come back on the same thread as real replies.
 */
package com.app.comroads.comroads.camera.connection;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.camera.EventJson;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.messages.ErrorCodes;
import com.app.comroads.comroads.domain.events.ClipDescriptor;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.AppExecutors;

import timber.log.Timber;

import java.util.Date;
import java.util.List;

/**
 * Handles all IPC callbacks from camera process
 */
public class CameraMessageHandler extends Handler {
    // Connection state helper
    private CameraConnectionState connectionState;
    // Pending operations helper
    private CameraFlowManager operations;
    // Listener
    private CameraServiceConnection.CameraConnectionListener listener;

    /**
     * Keeps the given collaborators by reference. The connection and operation branches call
     * connectionState and operations with no null check, so both must be non-null by the time such
     * a message arrives.
     */
    CameraMessageHandler(CameraConnectionState connectionState,
                         CameraFlowManager operations,
                         CameraServiceConnection.CameraConnectionListener cameraConnectionListener) {
        this.connectionState = connectionState;
        this.operations = operations;
        this.listener = cameraConnectionListener;
    }

    /**
     * Standard and CameraProcess messages handler
     */
    @Override
    public void handleMessage(Message msg) {
        // These keep the values "" and -1 unless a failure branch sets them. A success message or
        // an unknown code therefore never reaches the timeout report after the switch.
        String methodName = "";
        // getLong returns 0 when the key is absent. The index is only used in log lines.
        long messageIndex = msg.getData().getLong("message_index_key");
        int errorCode = -1;

        // Switch over message type
        switch (msg.what) {
            // <editor-fold desc="Camera Connectivity">
            case 101: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_BEAT", messageIndex);
                // A missing heartbeat index is passed on to the listener as 0.
                long heartbeatIndex = msg.getData().getLong("heartbeat_index_key", 0);
                listener.onHeartbeat(heartbeatIndex);
                break;
            }
            case 10: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_CAMERA_CONNECTED_SUCCESS", messageIndex);

                String ssid = msg.getData().getString("ssid_key");
                // Read with a default of 0, so a missing value still reaches onCameraConnected as
                // 0 rather than failing.
                long cameraTime = msg.getData().getLong("interval_millis_key", 0);

                // Update state of connection
                connectionState.onCameraConnected(ssid, cameraTime);
                break;
            }
            case 12: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_CAMERA_DISCONNECT_SUCCESS", messageIndex);

                // Disconnect state changes
                connectionState.onDisconnected();
                break;
            }
            case 11: {
                String ssid = msg.getData().getString("ssid_key");
                // A missing error code becomes -1, which never matches the timeout check after the
                // switch.
                errorCode = msg.getData().getInt("error_code_key", -1);
                methodName = "connect_to_camera";
                Timber.d("Received new message from camera process: %s (%s) | index: %d", "MSG_CAMERA_CONNECTED_FAILURE",
                        ErrorCodes.errorName(errorCode), messageIndex);
                connectionState.onConnectFailed(ssid, errorCode);
                break;
            }
            // </editor-fold>

            // <editor-fold desc="Camera Operations">
            case 16: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_TEST_CAMERA_SUCCESS", messageIndex);
                String ssid = msg.getData().getString("ssid_key");
                String model = msg.getData().getString("password_key");
                // getInt returns 0 when type_key is absent, so fromTypeId still receives a value.
                CameraType cameraType = CameraType.fromTypeId(msg.getData().getInt("type_key"));

                // Test success handler
                operations.onTestCameraSuccess(ssid, model, cameraType);
                break;
            }
            case 17: {
                // The log line reads error_code_key on its own, separately from the value assigned
                // on the next lines.
                Timber.d("Received new message from camera process: %s (%s) | index: %d", "MSG_TEST_CAMERA_FAILURE", ErrorCodes.errorName(msg.getData().getInt("error_code_key", -1)), messageIndex);
                String ssid = msg.getData().getString("ssid_key");
                String model = msg.getData().getString("password_key");
                CameraType cameraType = CameraType.fromTypeId(msg.getData().getInt("type_key"));
                errorCode = msg.getData().getInt("error_code_key", -1);
                methodName = "add_camera";

                // Test failure handler
                operations.onTestCameraFailure(ssid, model, cameraType, errorCode);
                break;
            }
            case 14: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_FORMAT_SUCCESS", messageIndex);
                String ssid = msg.getData().getString("ssid_key");

                // Format success handler
                operations.onFormatSuccess(ssid);
                break;
            }
            case 15: {
                Timber.d("Received new message from camera process: %s (%s) | index: %d", "MSG_FORMAT_FAILURE", ErrorCodes.errorName(msg.getData().getInt("error_code_key", -1)), messageIndex);
                errorCode = msg.getData().getInt("error_code_key", -1);
                methodName = "format_sd_card";

                // Format failure handler
                operations.onFormatFailure(errorCode);
                break;
            }
            case 18: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_CALCULATING_DELAY", messageIndex);
                // The start time travels as epoch milliseconds and is rebuilt into a Date here. If
                // the key is absent, getLong returns 0, which gives the epoch itself.
                Date startTime = new Date(msg.getData().getLong("event_start_key"));

                // This isProcessed check appears in every event branch from here through the
                // download report. It keeps late replies for an already processed event from
                // reaching operations and restarting its flow.
                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    operations.onDelayStarted(startTime);
                }
                break;
            }
            case 19: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_DELAY_CALCULATED", messageIndex);
                Date startTime = new Date(msg.getData().getLong("event_start_key"));

                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    operations.onDelayCalculated(startTime);
                }
                break;
            }
            case 20: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_DELAY_TICK", messageIndex);
                Date startTime = new Date(msg.getData().getLong("event_start_key"));

                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    long delayElapsed = msg.getData().getLong("delay_elapsed_key");
                    long totalDelay = msg.getData().getLong("delay_total_key");
                    operations.onDelayProgress(startTime, delayElapsed, totalDelay);
                }
                break;
            }
            case 21: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_DELAY_COMPLETE", messageIndex);
                Date startTime = new Date(msg.getData().getLong("event_start_key"));

                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    operations.onDelayComplete(startTime);
                }
                break;
            }
            case 22: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_GETTING_DESCRIPTORS", messageIndex);
                Date startTime = new Date(msg.getData().getLong("event_start_key"));

                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    operations.onDescriptorsRequested(startTime);
                }
                break;
            }
            case 23: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_GET_DESCRIPTORS_SUCCESS", messageIndex);
                Date startTime = new Date(msg.getData().getLong("event_start_key"));

                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    // The descriptor list arrives as a JSON string under download_key. EventJson
                    // turns it into ClipDescriptor objects before it goes to operations.
                    List<ClipDescriptor> descriptors = EventJson.fromJson(msg.getData().getString("download_key"));
                    operations.onDescriptorsReceived(startTime, descriptors);
                }
                break;
            }
            case 24: {
                // Failure replies are logged at warning level, while progress and success replies
                // use debug.
                Timber.w("Received new message from camera process: %s (%s) | index: %d", "MSG_GET_DESCRIPTORS_FAILURE", ErrorCodes.errorName(msg.getData().getInt("error_code_key", -1)), messageIndex);
                Date startTime = new Date(msg.getData().getLong("event_start_key"));

                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    // errorCode and methodName are set only inside the guard. For example, a 301
                    // failure for an already processed event leaves errorCode at -1, so no timeout
                    // is tracked for it.
                    errorCode = msg.getData().getInt("error_code_key", -1);
                    methodName = "get_descriptors";
                    operations.onDescriptorsFailed(startTime, errorCode);
                }
                break;
            }
            case 25: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_DOWNLOAD_PROGRESS", messageIndex);
                Date startTime = new Date(msg.getData().getLong("event_start_key"));

                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    int downloadProgress = msg.getData().getInt("download_progress_key");
                    operations.onDownloadProgress(startTime, downloadProgress);
                }
                break;
            }
            case 26: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_DOWNLOAD_SUCCESS", messageIndex);
                Date startTime = new Date(msg.getData().getLong("event_start_key"));

                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    String trimFilename = msg.getData().getString("trimfilename_key");
                    operations.onDownloadComplete(startTime, trimFilename);
                }
                break;
            }
            case 27: {
                Timber.w("Received new message from camera process: %s (%s) | index: %d", "MSG_DOWNLOAD_FAILURE", ErrorCodes.errorName(msg.getData().getInt("error_code_key", -1)), messageIndex);
                Date startTime = new Date(msg.getData().getLong("event_start_key"));

                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    errorCode = msg.getData().getInt("error_code_key", -1);
                    methodName = "download";
                    operations.onDownloadFailed(startTime, errorCode);
                }
                break;
            }
            case 29: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_FUTURE_DATE_ERROR", messageIndex);
                String ssid = msg.getData().getString("ssid_key");
                String password = msg.getData().getString("password_key");
                // This branch goes to connectionState instead of operations. It passes the ssid,
                // password and camera type so the connection can be reset with the same settings.
                CameraType cameraType = CameraType.fromTypeId(msg.getData().getInt("type_key"));

                connectionState.onConnectionReset(ssid, password, cameraType);
                break;
            }
            case 28: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_DOWNLOAD_REPORT", messageIndex);
                Date startTime = new Date(msg.getData().getLong("event_start_key"));
                if (!EventsManager.getInstance().isProcessed(startTime.getTime())) {
                    String trimFilename = msg.getData().getString("trimfilename_key");
                    // Expected and downloaded byte counts are forwarded unchanged. Any comparison
                    // between them is left to onDownloadReport.
                    long expectedBytes = msg.getData().getLong("expected_bytes_key");
                    long downloadedBytes = msg.getData().getLong("downloaded_bytes_key");
                    String resolution = msg.getData().getString("resolution_key");
                    operations.onDownloadReport(startTime, trimFilename, expectedBytes, downloadedBytes, resolution);
                }
                break;
            }
            case 1001: {
                Timber.d("Received new message from camera process: %s | index: %d", "MSG_TIMEOUT_TEST_SUCCESS", messageIndex);
                // The toast is handed to the main executor, so it runs after handleMessage returns
                // rather than inside the switch.
                AppExecutors.getInstance().getMainExecutor().execute(CameraMessageHandler::showTimeoutToast);
                break;
            }
            // </editor-fold>

            default: {
                // Handler's own handleMessage is used for unknown codes. errorCode stays -1 in
                // that case, so nothing is tracked.
                super.handleMessage(msg);
                break;
            }
        }

        // Report camera tasks that timed out
        if (errorCode == 301) {
            // For example, a format failure carrying error code 301 sets methodName to
            // "format_sd_card", and that name is reported here. A test-camera failure with 301 is
            // reported as "add_camera".
            Analytics.getInstance().trackCameraTaskTimeout(methodName);
        }
    }

    /**
     * Uses the application context from AppController, so showing the toast needs no activity.
     */
    private static void showTimeoutToast() {
        Toast.makeText(AppController.getInstance(), "Timeout test success", Toast.LENGTH_LONG).show();
    }
}
