/*
 * Builds the Android Message objects used to talk to the camera side, in two kinds. Factories
 * taking a replyTo Messenger return an OutgoingMessage that pairs the Message with a routing
 * lambda. Where that lambda forwards, it rewrites msg.what to another code and passes the same
 * Message, Bundle included, to a CameraMessageHandler. Those factories stamp message_index_key
 * from the shared static counter via buildMessage. The bare-Message factories stamp it with a
 * caller-supplied time instead. Bundle keys such as ssid_key, event_start_key and error_code_key
 * are reused across many factories.
 */
package com.app.comroads.comroads.camera.messages;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.app.comroads.comroads.camera.EventJson;
import com.app.comroads.comroads.camera.connection.CameraMessageHandler;
import com.app.comroads.comroads.camera.connection.OutgoingMessage;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.events.ClipDescriptor;
import logging.core.Logger;

import java.util.Date;
import java.util.List;

public class CameraMessages {

    /**
     * Shared by every OutgoingMessage factory and starting at 1. Each factory logs it before
     * buildMessage post-increments it, so the logged index equals the stored one: at 5, the log
     * prints 5, the Bundle gets 5, and the counter becomes 6.
     */
    private static long messageCounter = 1;

    /**
     * Reuses the caller's Bundle, or an empty one when null, and adds message_index_key to it
     * before attaching it. This is the only place the counter advances.
     */
    private static Message buildMessage(int what, Messenger replyTo, Bundle bundle) {
        Message m = Message.obtain(null, what);
        m.replyTo = replyTo;

        Bundle data = bundle != null ? bundle : new Bundle();
        data.putLong("message_index_key", messageCounter++);
        m.setData(data);
        return m;
    }

    /**
     * Code 100. The caller's timestamp goes under heartbeat_index_key, separate from the
     * counter-based message_index_key, and the routing lambda forwards nothing.
     */
    public static OutgoingMessage heartbeatRequest(Messenger replyTo, long timestamp) {
        Logger.log("Creating Message: MSG_HEARTBEAT | index: %d", messageCounter);
        Bundle bundle = new Bundle();
        bundle.putLong("heartbeat_index_key", timestamp);

        return new OutgoingMessage(
                buildMessage(100, replyTo, bundle),
                (Message msg, CameraMessageHandler handler) -> { routeHeartbeat(msg, handler); }
        );
    }

    private static void routeHeartbeat(Message msg, CameraMessageHandler handler) {
        // nothing to forward
    }

    /**
     * Code 2, carrying no extras beyond message_index_key.
     */
    public static OutgoingMessage suicideRequest(Messenger replyTo) {
        Logger.log("Creating Message: MSG_SUICIDE | index: %d", messageCounter);
        return new OutgoingMessage(
                buildMessage(2, replyTo, null),
                (Message msg, CameraMessageHandler handler) -> { routeSuicide(msg, handler); }
        );
    }

    private static void routeSuicide(Message msg, CameraMessageHandler handler) {
        // nothing to forward
    }

    /**
     * Code 3, carrying ssid, password and the numeric id that CameraType.typeId gives for the
     * type.
     */
    public static OutgoingMessage testCameraRequest(Messenger replyTo, String ssid, String password, CameraType type) {
        Logger.log("Creating Message: MSG_TEST_CAMERA | index: %d", messageCounter);
        Bundle b = new Bundle();
        b.putString("ssid_key", ssid);
        b.putString("password_key", password);
        b.putInt("type_key", CameraType.typeId(type));

        Message msg = buildMessage(3, replyTo, b);
        return new OutgoingMessage(
                msg,
                (Message msg1, CameraMessageHandler handler) -> { routeTestCamera(msg1, handler); }
        );
    }

    /**
     * Rewrites what to 17, the code testFailedMessage builds, and hands the request's own Bundle
     * to the handler. That Bundle has ssid, password and type but no error_code_key.
     */
    private static void routeTestCamera(Message msg, CameraMessageHandler handler) {
        msg.what = 17;
        handler.handleMessage(msg);
    }

    /**
     * Same extras as testCameraRequest, under code 4.
     */
    public static OutgoingMessage connectToRequest(Messenger replyTo, String ssid, String password, CameraType type) {
        Logger.log("Creating Message: MSG_CONNECT_TO | index: %d", messageCounter);
        Bundle b = new Bundle();
        b.putString("ssid_key", ssid);
        b.putString("password_key", password);
        b.putInt("type_key", CameraType.typeId(type));

        Message msg = buildMessage(4, replyTo, b);
        return new OutgoingMessage(
                msg,
                (Message msg1, CameraMessageHandler handler) -> { routeConnectTo(msg1, handler); }
        );
    }

    /**
     * Rewrites what to 11, the code connectResultMessage uses. The forwarded Bundle has ssid_key
     * but no error_code_key.
     */
    private static void routeConnectTo(Message msg, CameraMessageHandler handler) {
        msg.what = 11;
        handler.handleMessage(msg);
    }

    /**
     * Code 5, carrying only message_index_key.
     */
    public static OutgoingMessage disconnectRequest(Messenger replyTo) {
        Logger.log("Creating Message: MSG_DISCONNECT | index: %d", messageCounter);
        return new OutgoingMessage(
                buildMessage(5, replyTo, null),
                (Message msg, CameraMessageHandler handler) -> { routeDisconnect(msg, handler); }
        );
    }

    /**
     * Rewrites what to 13, a code no factory in this class builds.
     */
    private static void routeDisconnect(Message msg, CameraMessageHandler handler) {
        msg.what = 13;
        handler.handleMessage(msg);
    }

    /**
     * Code 6, with the event start as epoch milliseconds and the user id. A null eventStart throws
     * on getTime, as in every factory that reads it.
     */
    public static OutgoingMessage getDescriptorsRequest(Messenger replyTo, Date eventStart, int userId) {
        Logger.log("Creating Message: MSG_GET_DESCRIPTORS | index: %d", messageCounter);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());
        b.putInt("user_id_key", userId);

        Message msg = buildMessage(6, replyTo, b);
        return new OutgoingMessage(
                msg,
                (Message msg1, CameraMessageHandler handler) -> { routeGetDescriptors(msg1, handler); }
        );
    }

    /**
     * Rewrites what to 24, the code downloadErrorMessage uses. The forwarded Bundle has
     * event_start_key and user_id_key but no error_code_key.
     */
    private static void routeGetDescriptors(Message msg, CameraMessageHandler handler) {
        msg.what = 24;
        handler.handleMessage(msg);
    }

    /**
     * Code 7. The clip list is serialized through EventJson, so its dates become epoch
     * milliseconds, and the JSON goes under download_key with the event start and user id.
     */
    public static OutgoingMessage downloadRequest(Messenger replyTo, Date eventStart, int userId, List<ClipDescriptor> clips) {
        Logger.log("Creating Message: MSG_DOWNLOAD | index: %d", messageCounter);
        Bundle b = new Bundle();
        String clipstr = EventJson.toJson(clips);

        b.putLong("event_start_key", eventStart.getTime());
        b.putInt("user_id_key", userId);
        b.putString("download_key", clipstr);

        Message msg = buildMessage(7, replyTo, b);
        msg.setData(b);
        return new OutgoingMessage(
                msg,
                (Message msg1, CameraMessageHandler handler) -> { routeDownload(msg1, handler); }
        );
    }

    /**
     * Rewrites what to 27, the code copyErrorMessage uses, forwarding the request Bundle with its
     * clip JSON.
     */
    private static void routeDownload(Message msg, CameraMessageHandler handler) {
        msg.what = 27;
        handler.handleMessage(msg);
    }

    /**
     * Code 8, carrying the event start; its routing lambda forwards nothing.
     */
    public static OutgoingMessage abortRequest(Messenger replyTo, Date eventStart) {
        Logger.log("Creating Message: MSG_ABORT | index: %d", messageCounter);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());

        Message msg = buildMessage(8, replyTo, b);
        return new OutgoingMessage(
                msg,
                (Message msg1, CameraMessageHandler handler) -> { routeAbort(msg1, handler); }
        );
    }

    private static void routeAbort(Message msg, CameraMessageHandler handler) {
        // nothing to forward
    }

    /**
     * Code 9, carrying type id, ssid and password.
     */
    public static OutgoingMessage formatRequest(Messenger replyTo, String ssid, String password, CameraType type) {
        Logger.log("Creating Message: MSG_FORMAT | index: %d", messageCounter);
        Bundle b = new Bundle();
        b.putInt("type_key", CameraType.typeId(type));
        b.putString("ssid_key", ssid);
        b.putString("password_key", password);

        Message msg = buildMessage(9, replyTo, b);
        return new OutgoingMessage(
                msg,
                (Message msg1, CameraMessageHandler handler) -> { routeFormat(msg1, handler); }
        );
    }

    /**
     * Rewrites what to 15, the code formatResultMessage uses. The forwarded Bundle lacks
     * error_code_key.
     */
    private static void routeFormat(Message msg, CameraMessageHandler handler) {
        msg.what = 15;
        handler.handleMessage(msg);
    }

    /**
     * From here on the factories take no replyTo and leave the counter untouched;
     * message_index_key holds whatever time the caller passes. The ping uses code 1001.
     */
    public static Message pingMessage(long timeMillis) {
        Message newPingMsg = Message.obtain(null, 1001);
        Bundle bundle = new Bundle();
        bundle.putLong("message_index_key", timeMillis);
        newPingMsg.setData(bundle);
        return newPingMsg;
    }

    /**
     * Code 101: the first argument goes to message_index_key and the second to
     * heartbeat_index_key.
     */
    public static Message heartbeatMessage(long timeMillis, long timeMillis1) {
        Bundle b = new Bundle();
        b.putLong("message_index_key", timeMillis);
        b.putLong("heartbeat_index_key", timeMillis1);

        Message newMsg = Message.obtain(null, 101);
        newMsg.setData(b);
        return newMsg;
    }

    /**
     * Code 10; the delay is stored under interval_millis_key.
     */
    public static Message startMonitorMessage(String ssid, long delay, long timeMillis) {
        Message msg = Message.obtain(null, 10);
        Bundle b = new Bundle();
        b.putString("ssid_key", ssid);
        b.putLong("interval_millis_key", delay);
        b.putLong("message_index_key", timeMillis);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 11; result is stored under error_code_key.
     */
    public static Message connectResultMessage(String ssid, int result, long timestamp) {
        Message msg = Message.obtain(null, 11);
        Bundle b = new Bundle();
        b.putString("ssid_key", ssid);
        b.putInt("error_code_key", result);
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 29. Unlike the request factories, type is stored as the raw int the caller passes
     * rather than through CameraType.typeId.
     */
    public static Message authenticateMessage(String ssid, String password, int type, long timestamp) {
        Message msg = Message.obtain(null, 29);
        Bundle b = new Bundle();
        b.putInt("type_key", type);
        b.putString("ssid_key", ssid);
        b.putString("password_key", password);
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 12, carrying only message_index_key.
     */
    public static Message disconnectedMessage(long timestamp) {
        Message msg = Message.obtain(null, 12);
        Bundle b = new Bundle();
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 14, carrying the ssid.
     */
    public static Message wifiBoundMessage(String ssid, long timestamp) {
        Message msg = Message.obtain(null, 14);
        Bundle b = new Bundle();
        b.putString("ssid_key", ssid);
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 15, carrying the error code.
     */
    public static Message formatResultMessage(int errorCode, long timestamp) {
        Message msg = Message.obtain(null, 15);
        Bundle b = new Bundle();
        b.putInt("error_code_key", errorCode);
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 16; testFailedMessage below uses code 17 with the same extras plus error_code_key.
     */
    public static Message testResultMessage(String ssid, String password, int type, long timestamp) {
        Message msg = Message.obtain(null, 16);
        Bundle b = new Bundle();
        b.putString("ssid_key", ssid);
        b.putString("password_key", password);
        b.putInt("type_key", type);
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    public static Message testFailedMessage(String ssid, String password, int type, int errorCode, long timestamp) {
        Message msg = Message.obtain(null, 17);
        Bundle b = new Bundle();
        b.putString("ssid_key", ssid);
        b.putString("password_key", password);
        b.putInt("type_key", type);
        b.putInt("error_code_key", errorCode);
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 18; downloadEndMessage below has the same shape under code 19.
     */
    public static Message downloadStartMessage(Date eventStart, long timestamp) {
        Message msg = Message.obtain(null, 18);
        Bundle b = new Bundle();
        b.putLong("message_index_key", timestamp);
        b.putLong("event_start_key", eventStart.getTime());
        msg.setData(b);
        return msg;
    }

    public static Message downloadEndMessage(Date eventStart, long timestamp) {
        Message msg = Message.obtain(null, 19);
        Bundle b = new Bundle();
        b.putLong("message_index_key", timestamp);
        b.putLong("event_start_key", eventStart.getTime());
        msg.setData(b);
        return msg;
    }

    /**
     * Code 20: millisRemaining is stored under delay_elapsed_key and interval under
     * delay_total_key.
     */
    public static Message delayedMessage(Date eventStart, long millisRemaining, long interval, long timestamp) {
        Message msg = Message.obtain(null, 20);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());
        b.putLong("delay_elapsed_key", millisRemaining);
        b.putLong("delay_total_key", interval);
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 21; finishedMessage below has the same shape under code 22.
     */
    public static Message descriptorsMessage(Date eventStart, long timestamp) {
        Message msg = Message.obtain(null, 21);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    public static Message finishedMessage(Date eventStart, long timestamp) {
        Message msg = Message.obtain(null, 22);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 23. The file name goes under download_key, the same key downloadRequest uses for its
     * clip JSON.
     */
    public static Message fileDownloadedMessage(Date eventStart, String fileName, long timestamp) {
        Message msg = Message.obtain(null, 23);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());
        b.putString("download_key", fileName);
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 24, carrying the event start and error code.
     */
    public static Message downloadErrorMessage(Date eventStart, int errorCode, long timestamp) {
        Message msg = Message.obtain(null, 24);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());
        b.putInt("error_code_key", errorCode);
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 25; progress is stored as an int under download_progress_key.
     */
    public static Message downloadProgressMessage(Date eventStart, int progress, long timestamp) {
        Message msg = Message.obtain(null, 25);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());
        b.putInt("download_progress_key", progress);
        b.putLong("message_index_key", timestamp);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 28, and the only factory here that sets no message_index_key. It carries the trimmed
     * file name, expected and downloaded byte counts, and resolution.
     */
    public static Message fileInfoMessage(Date eventStart, String originalName, long expected, long downloaded, String resolution) {
        Message msg = Message.obtain(null, 28);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());
        b.putString("trimfilename_key", originalName);
        b.putLong("expected_bytes_key", expected);
        b.putLong("downloaded_bytes_key", downloaded);
        b.putString("resolution_key", resolution);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 26, carrying the file name under trimfilename_key.
     */
    public static Message trimmedFileMessage(Date eventStart, String originalName, long timeMillis) {
        Message msg = Message.obtain(null, 26);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());
        b.putString("trimfilename_key", originalName);
        b.putLong("message_index_key", timeMillis);
        msg.setData(b);
        return msg;
    }

    /**
     * Code 27, carrying the event start and error code.
     */
    public static Message copyErrorMessage(Date eventStart, int errorCode, long timeMillis) {
        Message msg = Message.obtain(null, 27);
        Bundle b = new Bundle();
        b.putLong("event_start_key", eventStart.getTime());
        b.putInt("error_code_key", errorCode);
        b.putLong("message_index_key", timeMillis);
        msg.setData(b);
        return msg;
    }
}
