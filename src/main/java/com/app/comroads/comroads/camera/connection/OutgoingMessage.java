package com.app.comroads.comroads.camera.connection;

import android.os.Bundle;
import android.os.Message;

/**
 * Contains necessary information for sending a camera message to the camera process.
 */

public class OutgoingMessage {

    // The camera process message
    private final Message message;

    // Listener for send failures
    private final SendFailureListener failureListener;

    /**
     * The listener must be non-null, because handleSendFailure calls it without a check.
     */
    public OutgoingMessage(Message message, SendFailureListener listener) {
        this.message = message;
        this.failureListener = listener;
    }

    public Message getMessage() {
        return message;
    }

    public void handleSendFailure(CameraMessageHandler handler) {
        // Update error code
        Bundle data = this.message.getData();
        // The original request message is reused and marked with error code 100 before the
        // listener sees it.
        data.putInt("error_code_key", 100);
        this.message.setData(data);

        // Notify through the handler, as a reply would come: the waiting operation subscribes
        // only after its send returns.
        handler.post(() -> this.failureListener.onSendMessageFailed(this.message, handler));
    }

    public interface SendFailureListener {
        void onSendMessageFailed(Message msg, CameraMessageHandler handler);
    }
}
