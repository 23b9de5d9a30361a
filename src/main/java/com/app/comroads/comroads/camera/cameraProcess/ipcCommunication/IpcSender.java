package com.app.comroads.comroads.camera.cameraProcess.ipcCommunication;

import android.content.Intent;
import android.os.Messenger;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.camera.EventJson;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.events.ClipDescriptor;
import com.app.comroads.comroads.utils.AppExecutors;

import java.util.Date;
import java.util.List;

/**
 * Helper and utility class for sending IPC messages to the main app process.
 */

public class IpcSender {

    /**
     * Sends a timeout test result message. The message starts a {@link CameraProcessService} and
     * includes a {@link Messenger} for replying to this message.
     *
     * @param returnTo The Messenger that will receive the message.
     */
    public static void sendTimeoutTest(Messenger returnTo, long messageIndex) {
        // Id 1001 is the service's reply for a timeout test. It is sent from TimeoutTask's failure
        // path.
        Intent intent = buildIntent(1001, returnTo, messageIndex);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Responds to a heartbeat message.
     *
     * @param returnTo The Messenger that will receive the heartbeat.
     * @param heartbeatIndex The ID of the heartbeat being sent.
     */
    public static void sendHeartbeat(Messenger returnTo, long heartbeatIndex, long messageIndex) {
        // Id 101 answers an incoming 100 heartbeat. The heartbeat index is echoed unchanged.
        Intent intent = buildIntent(101, returnTo, messageIndex);
        intent.putExtra("heartbeat_index_key", heartbeatIndex);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about connection success.
     *
     * @param returnTo The Messenger that will receive the message.
     * @param ssid     The SSID of the connected network.
     * @param interval The interval value.
     */
    public static void sendConnectedSuccess(Messenger returnTo, String ssid, long interval, long messageIndex) {
        Intent intent = buildIntent(10, returnTo, messageIndex);
        intent.putExtra("ssid_key", ssid);
        intent.putExtra("interval_key", interval);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about a future date error.
     *
     * @param returnTo The Messenger that will receive the message.
     * @param ssid     The SSID of the camera.
     * @param password The camera password.
     * @param type     The camera type.
     */
    public static void sendFutureDateError(Messenger returnTo, String ssid, String password,
                                           CameraType type, long messageIndex) {
        Intent intent = buildIntent(29, returnTo, messageIndex);
        intent.putExtra("ssid_key", ssid);
        intent.putExtra("password_key", password);
        // The type travels as its int id. The service reads it back with -1 as the default when
        // absent.
        intent.putExtra("type_key", CameraType.typeId(type));
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about connection failure.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param ssid      The SSID of the connected network.
     * @param errorType The type of error that occurred.
     */
    public static void sendConnectedFailure(Messenger returnTo, String ssid, int errorType, long messageIndex) {
        Intent intent = buildIntent(11, returnTo, messageIndex);
        intent.putExtra("error_type_key", errorType);
        intent.putExtra("ssid_key", ssid);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about disconnection success.
     *
     * @param returnTo The Messenger that will receive the message.
     */
    public static void sendDisconnected(Messenger returnTo, long messageIndex) {
        Intent intent = buildIntent(12, returnTo, messageIndex);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about format success.
     *
     * @param returnTo The Messenger that will receive the message.
     */
    public static void sendFormatSuccess(Messenger returnTo, String ssid, long messageIndex) {
        Intent intent = buildIntent(14, returnTo, messageIndex);
        intent.putExtra("ssid_key", ssid);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about format failure.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param errorType The type of error that occurred.
     */
    public static void sendFormatFailure(Messenger returnTo, int errorType, long messageIndex) {
        Intent intent = buildIntent(15, returnTo, messageIndex);
        intent.putExtra("error_type_key", errorType);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about camera testing success.
     *
     * @param returnTo The Messenger that will receive the message.
     * @param ssid     The SSID of the connected network.
     * @param password The camera password.
     * @param type     The camera type.
     */
    public static void sendTestCameraSuccess(Messenger returnTo, String ssid, String password, CameraType type, long messageIndex) {
        Intent intent = buildIntent(16, returnTo, messageIndex);
        intent.putExtra("ssid_key", ssid);
        intent.putExtra("password_key", password);
        intent.putExtra("type_key", CameraType.typeId(type));
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about camera testing failure.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param ssid      The SSID of the connected network.
     * @param password  The camera password.
     * @param type      The camera type.
     * @param errorType The type of error that occurred.
     */
    public static void sendTestCameraFailure(Messenger returnTo, String ssid, String password, CameraType type, int errorType, long messageIndex) {
        Intent intent = buildIntent(17, returnTo, messageIndex);
        intent.putExtra("error_type_key", errorType);
        intent.putExtra("ssid_key", ssid);
        intent.putExtra("password_key", password);
        intent.putExtra("type_key", CameraType.typeId(type));
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about the start of delay calculation.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param startDate The start date of the event being downloaded.
     */
    public static void sendCalculatingDelay(Messenger returnTo, Date startDate, long messageIndex) {
        Intent intent = buildIntent(18, returnTo, messageIndex);
        // startDate must not be null here, or in any method below that stores its time. Only the
        // millisecond value crosses over, and the service rebuilds the Date from it.
        intent.putExtra("event_start_key", startDate.getTime());
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about the end of delay calculation.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param startDate The start date of the event being downloaded.
     */
    public static void sendDelayCalculated(Messenger returnTo, Date startDate, long messageIndex) {
        Intent intent = buildIntent(19, returnTo, messageIndex);
        intent.putExtra("event_start_key", startDate.getTime());
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about progress of the delay.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param startDate The start date of the event being downloaded.
     * @param elapsed   The elapsed part of the delay.
     * @param total     The total delay.
     */
    public static void sendDelayTick(Messenger returnTo, Date startDate, long elapsed, long total, long messageIndex) {
        Intent intent = buildIntent(20, returnTo, messageIndex);
        intent.putExtra("event_start_key", startDate.getTime());
        intent.putExtra("delay_elapsed_key", elapsed);
        intent.putExtra("delay_total_key", total);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about the delay being complete.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param startDate The start date of the event being downloaded.
     */
    public static void sendDelayComplete(Messenger returnTo, Date startDate, long messageIndex) {
        Intent intent = buildIntent(21, returnTo, messageIndex);
        intent.putExtra("event_start_key", startDate.getTime());
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about the descriptors being retrieved.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param startDate The start date of the event being downloaded.
     */
    public static void sendGettingDescriptors(Messenger returnTo, Date startDate, long messageIndex) {
        Intent intent = buildIntent(22, returnTo, messageIndex);
        intent.putExtra("event_start_key", startDate.getTime());
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about getting the descriptors succeeding.
     *
     * @param returnTo    The Messenger that will receive the message.
     * @param startDate   The start date of the event being downloaded.
     * @param descriptors The clip descriptors that were retrieved.
     */
    public static void sendDescriptorsSuccess(Messenger returnTo, Date startDate,
                                              List<ClipDescriptor> descriptors, long messageIndex) {
        Intent intent = buildIntent(23, returnTo, messageIndex);
        // Sent as the JSON string from DescriptorSerializer, because a list of descriptors cannot
        // go into the intent as is.
        intent.putExtra("descriptors_key", EventJson.toJson(descriptors));
        intent.putExtra("event_start_key", startDate.getTime());
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about getting the descriptors failing.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param startDate The start date of the event being downloaded.
     * @param errorType The type of error that occurred.
     */
    public static void sendDescriptorsFailure(Messenger returnTo, Date startDate, int errorType, long messageIndex) {
        Intent intent = buildIntent(24, returnTo, messageIndex);
        intent.putExtra("event_start_key", startDate.getTime());
        intent.putExtra("error_type_key", errorType);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about the download progress for the current file.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param startDate The start date of the event being downloaded.
     * @param progress  The download progress.
     */
    public static void sendDownloadProgress(Messenger returnTo, Date startDate, int progress, long messageIndex) {
        // Progress is the only message queued on the main executor rather than started on the
        // calling thread. A success or failure sent directly afterwards from another thread may
        // therefore reach the service before the last progress update.
        AppExecutors.getInstance().getMainExecutor().execute(() ->
                postDownloadProgress(returnTo, messageIndex, startDate, progress));
    }

    /**
     * Posts event download progress data to Messenger.
     *
     * @param returnTo     The Messenger that will receive the message.
     * @param messageIndex The index of the message being sent.
     * @param startDate    The start date of the event being downloaded.
     * @param progress     The download progress.
     */
    private static void postDownloadProgress(Messenger returnTo, long messageIndex,
                                             Date startDate, int progress) {
        // Runs on the main executor, so the values captured when progress was reported are what
        // gets sent.
        Intent intent = buildIntent(25, returnTo, messageIndex);
        intent.putExtra("event_start_key", startDate.getTime());
        intent.putExtra("download_progress_key", progress);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about the download of an event succeeding.
     *
     * @param returnTo      The Messenger that will receive the message.
     * @param startDate     The start date of the event being downloaded.
     * @param trimmedClipId The name of the trimmed file that was downloaded.
     */
    public static void sendDownloadSuccess(Messenger returnTo, Date startDate, String trimmedClipId, long messageIndex) {
        Intent intent = buildIntent(26, returnTo, messageIndex);
        intent.putExtra("event_start_key", startDate.getTime());
        intent.putExtra("trimfilename_key", trimmedClipId);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about the file information for a downloaded file.
     *
     * @param returnTo        The Messenger that will receive the message.
     * @param startDate       The start date of the event being downloaded.
     * @param clipId          The name of the downloaded file.
     * @param expectedByes    The total size of the downloaded file, as reported by the camera.
     * @param knownBytes      The size of the downloaded file, as reported by the download process.
     * @param videoResolution The video resolution of the downloaded file.
     */
    public static void sendDownloadReport(Messenger returnTo, Date startDate, String clipId,
                                          long expectedByes, long knownBytes, String videoResolution, long messageIndex) {
        // Id 28 carries no separate report key. The clip name reuses the success message's file
        // name key.
        Intent intent = buildIntent(28, returnTo, messageIndex);
        intent.putExtra("event_start_key", startDate.getTime());
        intent.putExtra("trimfilename_key", clipId);
        intent.putExtra("expected_bytes_key", expectedByes);
        intent.putExtra("downloaded_bytes_key", knownBytes);
        intent.putExtra("video_resolution_key", videoResolution);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Sends a message about the download of an event failing.
     *
     * @param returnTo  The Messenger that will receive the message.
     * @param startDate The start date of the event being downloaded.
     * @param errorType The type of error that occurred.
     */
    public static void sendDownloadFailure(Messenger returnTo, Date startDate, int errorType, long messageIndex) {
        Intent intent = buildIntent(27, returnTo, messageIndex);
        intent.putExtra("event_start_key", startDate.getTime());
        intent.putExtra("error_type_key", errorType);
        AppController.getInstance().startServiceSafely(intent);
    }

    /**
     * Creates and returns an Intent that starts the {@link CameraProcessService}.
     *
     * @param what     The type of message being sent. Must be one of the message type ids.
     * @param returnTo The Messenger that will receive the message.
     * @return An intent for the service carrying the message type, the reply Messenger and the message index.
     */
    private static Intent buildIntent(int what, Messenger returnTo, long messageIndex) {
        // The application instance serves as the context, so building the intent needs no Activity
        // or service.
        AppController ctx = AppController.getInstance();
        // Explicit component, so only CameraProcessService in this app receives it.
        Intent intent = new Intent(ctx, CameraProcessService.class);
        intent.putExtra("what_key", what);
        // Messenger is Parcelable, so it can travel as an extra. The service reads it back with
        // getParcelableExtra.
        intent.putExtra("reply_to_key", returnTo);
        // Carries the originating request's index through to the reply, so each reply can be
        // matched to the request that caused it.
        intent.putExtra("message_index_key", messageIndex);
        return intent;
    }
}
