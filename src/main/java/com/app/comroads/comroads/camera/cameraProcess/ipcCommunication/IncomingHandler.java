/*
 * Receives command Messages from the main process on the service's Messenger and routes each by
 * its what value. Most commands are parsed by CommandFactory and handed to the MessageDispatcher,
 * heartbeats are answered at once through IpcSender, and the kill message goes to the
 * KillListener. No reply is sent from here directly; results reach msg.replyTo later through
 * IpcSender and CameraProcessService.
 */
package com.app.comroads.comroads.camera.cameraProcess.ipcCommunication;

import android.os.Handler;
import android.os.Message;

import com.app.comroads.comroads.camera.cameraProcess.commands.BaseCommand;
import com.app.comroads.comroads.camera.cameraProcess.commands.CommandFactory;

import logging.core.Logger;

/**
 * A handler for incoming messages from IPC.
 */

public class IncomingHandler extends Handler {
    /**
     * Receives every parsed command; CameraProcessService passes the CameraController singleton
     * here.
     */
    private MessageDispatcher dispatcher;
    private KillListener killListener;

    IncomingHandler(MessageDispatcher dispatcher, KillListener killListener1) {
        this.dispatcher = dispatcher;
        this.killListener = killListener1;
    }

    @Override
    public void handleMessage(Message msg) {
        // Read before the switch so each case can log it; Bundle.getLong returns 0 when the sender
        // set no index.
        long messageIndex = msg.getData().getLong("message_index_key");
        switch (msg.what) {
            // Heartbeats skip the dispatcher and are answered with the same heartbeat index, so
            // the reply depends only on this handler running.
            case 100: {
                Logger.log("Received message from main process: %s | index: %d", "MSG_HEARTBEAT", messageIndex);
                long heartbeatIndex = msg.getData().getLong("heartbeat_index_key");
                IpcSender.sendHeartbeat(msg.replyTo, heartbeatIndex, messageIndex);
                break;
            }

            case 1000: {
                Logger.log("Received message from main process: %s | index: %d", "MSG_TIMEOUT_TEST", messageIndex);
                dispatcher.dispatch(CommandFactory.parseTimeoutTest(msg));
                break;
            }

            case 3: {
                Logger.log("Received message from main process: %s | index: %d", "MSG_TEST_CAMERA", messageIndex);
                dispatcher.dispatch(CommandFactory.parseTestCamera(msg));
                break;
            }

            case 4: {
                Logger.log("Received message from main process: %s | index: %d", "MSG_CONNECT_TO", messageIndex);
                dispatcher.dispatch(CommandFactory.parseConnectTo(msg));
                break;
            }

            // Disconnect needs no parsing: the command is built from the reply Messenger and index
            // alone, the same way DownloadCallback builds it after certain failure codes.
            case 5: {
                Logger.log("Received message from main process: %s | index: %d", "MSG_DISCONNECT", messageIndex);
                dispatcher.dispatch(CommandFactory.createDisconnect(msg.replyTo, messageIndex));
                break;
            }

            case 6: {
                Logger.log("Received message from main process: %s | index: %d", "MSG_GET_DESCRIPTORS", messageIndex);
                dispatcher.dispatch(CommandFactory.parseGetDelay(msg));
                break;
            }

            case 7: {
                Logger.log("Received message from main process: %s | index: %d", "MSG_DOWNLOAD", messageIndex);
                dispatcher.dispatch(CommandFactory.parseDownloadEvent(msg));
                break;
            }

            case 8: {
                Logger.log("Received message from main process: %s | index: %d", "MSG_ABORT", messageIndex);
                dispatcher.dispatch(CommandFactory.parseAbortEvent(msg));
                break;
            }

            case 9: {
                Logger.log("Received message from main process: %s | index: %d", "MSG_FORMAT", messageIndex);
                dispatcher.dispatch(CommandFactory.parseFormatCard(msg));
                break;
            }
            // Ends the whole process through the listener; no reply is sent.
            case 2: {
                Logger.log("Received message from main process: %s | index: %d", "MSG_SUICIDE", messageIndex);
                this.killListener.onKill();
                break;
            }
            // Unknown what values fall to Handler.handleMessage, which does nothing by default.
            default:
                super.handleMessage(msg);
        }
    }

    public interface MessageDispatcher {
        void dispatch(BaseCommand command);
    }

    public interface KillListener {
        void onKill();
    }
}
