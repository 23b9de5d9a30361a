/*
 * Bridges the camera process and the main app process in both directions. Commands arrive through
 * the Messenger returned by onBind, whose IncomingHandler forwards them to the shared
 * CameraController or handles heartbeats and kill requests itself. Results go the other way:
 * IpcSender starts this service with an Intent holding a message type, a reply Messenger and a
 * message index, and onStartCommand turns each such Intent into a CameraMessages reply sent to
 * that Messenger. Every reply except the download report carries the message index, so the
 * receiver can match it to its request.
 */
package com.app.comroads.comroads.camera.cameraProcess.ipcCommunication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.app.comroads.comroads.camera.cameraProcess.controller.CameraController;
import com.app.comroads.comroads.camera.messages.CameraMessages;

import java.util.Date;

import logging.core.Logger;

/**
 * A {@link Service} implementation that handles camera control commands from another process through
 * Inter Process Communication (IPC).
 */

public class CameraProcessService extends Service implements IncomingHandler.KillListener {
    /**
     * Created once in onCreate and handed to every binding client.
     */
    private Messenger messenger;

    @Override
    public void onCreate() {
        // IncomingHandler uses the no-argument Handler constructor, so its messages run on the
        // looper of the thread running onCreate. This service is also the kill listener, so a kill
        // command ends this whole process.
        messenger = new Messenger(new IncomingHandler(CameraController.getInstance(), this));
    }

    /**
     * Converts one IpcSender Intent into one reply; each case reads the extras its IpcSender
     * method put and falls back to defaults when a key is absent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent, which Android passes when restarting a sticky service, sends nothing.
        if (intent != null) {
            // Defaults: what -1 matches no case and sends nothing, errorType -1, messageIndex 0.
            int what = intent.getIntExtra("what_key", -1);
            int errorType = intent.getIntExtra("error_type_key", -1);
            Messenger replyTo = intent.getParcelableExtra("reply_to_key");
            long messageIndex = intent.getLongExtra("message_index_key", 0);

            // The what values mirror those IpcSender passes to buildIntent; for example,
            // sendFormatFailure puts 15 and lands in case 15. A value with no case here is dropped
            // silently.
            switch (what) {
                // Reached after IncomingHandler receives message 100 and calls
                // IpcSender.sendHeartbeat with what 101; the heartbeat index is echoed back
                // unchanged.
                case 101:
                    Logger.log("Sending MSG_IM_HERE to main process | index: %d", messageIndex);
                    long heartbeatIndex = intent.getLongExtra("heartbeat_index_key", 0);
                    sendReply(replyTo, CameraMessages.heartbeatMessage(messageIndex, heartbeatIndex));
                    break;

                // Reached through TimeoutTask.onFailure, so this ping means the timeout test's
                // timeout fired.
                case 1001:
                    Logger.log("Sending MSG_TIMEOUT_TEST_SUCCESS to main process | index: %d", messageIndex);
                    sendReply(replyTo, CameraMessages.pingMessage(messageIndex));
                    break;

                // Echoes the ssid, password and numeric camera type; type_key holds
                // CameraType.typeId, or -1 if absent.
                case 16:
                    Logger.log("Sending MSG_TEST_CAMERA_SUCCESS to main process | index: %d", messageIndex);
                    sendReply(replyTo, CameraMessages.testResultMessage(
                            intent.getStringExtra("ssid_key"),
                            intent.getStringExtra("password_key"),
                            intent.getIntExtra("type_key", -1),
                            messageIndex));
                    break;

                // Only failure cases pass errorType on; success cases ignore it.
                case 17:
                    Logger.log("Sending MSG_TEST_CAMERA_FAILURE to main process | index: %d", messageIndex);
                    sendReply(replyTo, CameraMessages.testFailedMessage(
                            intent.getStringExtra("ssid_key"),
                            intent.getStringExtra("password_key"),
                            intent.getIntExtra("type_key", -1),
                            errorType,
                            messageIndex));
                    break;

                case 10:
                    Logger.log("Sending MSG_CAMERA_CONNECTED_SUCCESS to main process | index: %d", messageIndex);
                    sendReply(replyTo, CameraMessages.startMonitorMessage(
                            intent.getStringExtra("ssid_key"),
                            intent.getLongExtra("interval_key", 0),
                            messageIndex));
                    break;

                case 11:
                    Logger.log("Sending MSG_CAMERA_CONNECTED_FAILURE to main process | index: %d", messageIndex);
                    sendReply(replyTo, CameraMessages.connectResultMessage(
                            intent.getStringExtra("ssid_key"),
                            errorType,
                            messageIndex));
                    break;

                case 12:
                    Logger.log("Sending MSG_CAMERA_DISCONNECT_SUCCESS to main process | index: %d", messageIndex);
                    sendReply(replyTo, CameraMessages.disconnectedMessage(messageIndex));
                    break;

                case 14:
                    Logger.log("Sending MSG_FORMAT_SUCCESS to main process | index: %d", messageIndex);
                    sendReply(replyTo, CameraMessages.wifiBoundMessage(
                            intent.getStringExtra("ssid_key"),
                            messageIndex));
                    break;

                case 15:
                    Logger.log("Sending MSG_FORMAT_FAILURE to main process | index: %d", messageIndex);
                    sendReply(replyTo, CameraMessages.formatResultMessage(
                            errorType,
                            messageIndex));
                    break;

                // Cases 18 to 27 rebuild the event start Date from its millisecond value; an
                // absent key gives new Date(-1), one millisecond before the epoch. Braces scope
                // each startDate to its own case.
                case 18: {
                    Date startDate = new Date(intent.getLongExtra("event_start_key", -1));
                    Logger.log(formatEventLog("MSG_CALCULATING_DELAY", startDate, messageIndex));
                    sendReply(replyTo, CameraMessages.downloadStartMessage(
                            startDate,
                            messageIndex));
                    break;
                }
                case 19: {
                    Date startDate = new Date(intent.getLongExtra("event_start_key", -1));
                    Logger.log(formatEventLog("MSG_DELAY_CALCULATED", startDate, messageIndex));
                    sendReply(replyTo, CameraMessages.downloadEndMessage(
                            startDate,
                            messageIndex));
                    break;
                }

                // Elapsed and total come from sendDelayTick unchanged; either becomes -1 if
                // missing.
                case 20: {
                    Date startDate = new Date(intent.getLongExtra("event_start_key", -1));
                    Logger.log(formatEventLog("MSG_DELAY_TICK", startDate, messageIndex));
                    sendReply(replyTo, CameraMessages.delayedMessage(
                            startDate,
                            intent.getLongExtra("delay_elapsed_key", -1),
                            intent.getLongExtra("delay_total_key", -1),
                            messageIndex));
                    break;
                }

                case 21: {
                    Date startDate = new Date(intent.getLongExtra("event_start_key", -1));
                    Logger.log(formatEventLog("MSG_DELAY_COMPLETE", startDate, messageIndex));
                    sendReply(replyTo, CameraMessages.descriptorsMessage(startDate, messageIndex));
                    break;
                }

                case 22: {
                    Date startDate = new Date(intent.getLongExtra("event_start_key", -1));
                    Logger.log(formatEventLog("MSG_GETTING_DESCRIPTORS", startDate, messageIndex));
                    sendReply(replyTo, CameraMessages.finishedMessage(startDate, messageIndex));
                    break;
                }

                // Descriptors arrive as the JSON string made by EventJson.toJson and are passed on
                // without parsing.
                case 23: {
                    Date startDate = new Date(intent.getLongExtra("event_start_key", -1));
                    String descriptorsString = intent.getStringExtra("descriptors_key");
                    Logger.log(formatEventLog("MSG_GET_DESCRIPTORS_SUCCESS", startDate, messageIndex));
                    sendReply(replyTo, CameraMessages.fileDownloadedMessage(startDate,
                            descriptorsString, messageIndex));
                    break;
                }

                case 24: {
                    Date startDate = new Date(intent.getLongExtra("event_start_key", -1));
                    Logger.log(formatEventLog("MSG_GET_DESCRIPTORS_FAILURE", startDate, messageIndex));
                    sendReply(replyTo, CameraMessages.downloadErrorMessage(startDate, errorType, messageIndex));
                    break;
                }

                // Progress reaches here after the main-executor hop in
                // IpcSender.sendDownloadProgress; it defaults to 0.
                case 25: {
                    Date startDate = new Date(intent.getLongExtra("event_start_key", -1));
                    Logger.log(formatEventLog("MSG_DOWNLOAD_PROGRESS", startDate, messageIndex));
                    sendReply(replyTo, CameraMessages.downloadProgressMessage(
                            startDate,
                            intent.getIntExtra("download_progress_key", 0),
                            messageIndex));
                    break;
                }

                case 26: {
                    Date startDate = new Date(intent.getLongExtra("event_start_key", -1));
                    Logger.log(formatEventLog("MSG_DOWNLOAD_SUCCESS", startDate, messageIndex));
                    sendReply(replyTo, CameraMessages.trimmedFileMessage(startDate,
                            intent.getStringExtra("trimfilename_key"), messageIndex));
                    break;
                }

                case 27: {
                    Date startDate = new Date(intent.getLongExtra("event_start_key", -1));
                    Logger.log(formatEventLog("MSG_DOWNLOAD_FAILURE", startDate, messageIndex));
                    sendReply(replyTo, CameraMessages.copyErrorMessage(startDate, errorType, messageIndex));
                    break;
                }

                // This reply is built without messageIndex, which is only logged; both sizes
                // default to 0.
                case 28:
                    Logger.log("Sending MSG_DOWNLOAD_REPORT to main process | index: %d", messageIndex);
                    sendReply(replyTo, CameraMessages.fileInfoMessage(
                            new Date(intent.getLongExtra("event_start_key", -1)),
                            intent.getStringExtra("trimfilename_key"),
                            intent.getLongExtra("expected_bytes_key", 0),
                            intent.getLongExtra("downloaded_bytes_key", 0),
                            intent.getStringExtra("video_resolution_key")));
                    break;

                case 29:
                    Logger.log("Sending MSG_FUTURE_DATE_ERROR to main process | index: %d", messageIndex);
                    sendReply(replyTo, CameraMessages.authenticateMessage(
                            intent.getStringExtra("ssid_key"),
                            intent.getStringExtra("password_key"),
                            intent.getIntExtra("type_key", -1),
                            messageIndex));
                    break;
            }
        }
        // The restart policy is whatever Service's default return gives; the switch does not
        // change it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The six %t conversions each consume one argument, so the date is passed six times for year,
     * month, day, hour, minute and second, and messageIndex fills the final %d. The message is
     * joined into the format string itself, so it must not contain a % sign.
     */
    private String formatEventLog(String message, Date date, long messageIndex) {
        return String.format("Sending " + message + " for event with startDate %tY%tm%td_%tH%tM%tS to main process | index: %d",
                date, date, date, date, date, date, messageIndex);
    }

    /**
     * Every client gets the same Messenger, so all commands flow through one IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Called from IncomingHandler on the kill command; killing its own pid ends the camera
     * process, including the controller this service uses.
     */
    @Override
    public void onKill() {
        Logger.log("Killing self");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * A RemoteException, such as when the receiving process has died, is logged and the reply is
     * dropped, so one failed send does not stop the service.
     */
    private void sendReply(Messenger to, Message message) {
        try {
            to.send(message);
        } catch (RemoteException e) {
            Logger.logThrowable(e, "Send message: %s failed", message.toString());
        }
    }
}
