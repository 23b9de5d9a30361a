/*
 * Turns incoming IPC Messages into typed command objects by reading fixed Bundle keys and taking
 * the reply Messenger from Message.replyTo, while two methods build commands from values the
 * caller already holds. Every command carries the message_index_key value so that replies can be
 * matched to requests. Missing Bundle keys fall back to Android's defaults, 0 for numbers and null
 * for strings, so an absent event_start_key becomes new Date(0), the epoch.
 */
package com.app.comroads.comroads.camera.cameraProcess.commands;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.app.comroads.comroads.camera.EventJson;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.events.ClipDescriptor;

import java.util.Date;
import java.util.List;

public class CommandFactory {
    public static TimeoutTestCommand parseTimeoutTest(Message msg) {
        Bundle data = msg.getData();
        long messageIndex = data.getLong("message_index_key");
        return new TimeoutTestCommand(msg.replyTo, messageIndex);
    }

    public static TestCameraCommand parseTestCamera(Message msg) {
        Bundle data = msg.getData();
        String ssid = data.getString("ssid_key");
        String password = data.getString("password_key");
        int typeInt = data.getInt("type_key");
        long messageIndex = msg.getData().getLong("message_index_key");
        // CameraType.fromTypeId maps the raw integer from type_key, and a missing key reaches it
        // as 0.
        return new TestCameraCommand(msg.replyTo, messageIndex, ssid, password, CameraType.fromTypeId(typeInt));
    }

    public static ConnectToCommand parseConnectTo(Message msg) {
        Bundle data = msg.getData();
        String ssid = data.getString("ssid_key");
        String password = data.getString("password_key");
        int typeInt = data.getInt("type_key");
        long messageIndex = msg.getData().getLong("message_index_key");
        return new ConnectToCommand(msg.replyTo, messageIndex, ssid, password, CameraType.fromTypeId(typeInt));
    }

    /**
     * Built from explicit values rather than a Message, because a disconnect carries nothing
     * beyond its reply target and index.
     */
    public static DisconnectCommand createDisconnect(Messenger replyTo, long messageIndex) {
        return new DisconnectCommand(replyTo, messageIndex);
    }

    public static GetDelayCommand parseGetDelay(Message msg) {
        Bundle data = msg.getData();
        // The start date travels as epoch milliseconds, so the rebuilt Date equals the sender's
        // only when both use the same millisecond value. CameraController's abort matching depends
        // on this equality.
        Date startDate = new Date(data.getLong("event_start_key"));
        int userId = data.getInt("user_id_key");
        long messageIndex = msg.getData().getLong("message_index_key");
        return new GetDelayCommand(msg.replyTo, messageIndex, startDate, userId);
    }

    public static GetDescriptorsCommand createGetDescriptors(Messenger replyTo, Date startDate, int userId, long messageIndex) {
        return new GetDescriptorsCommand(replyTo, messageIndex, startDate, userId);
    }

    public static DownloadEventCommand parseDownloadEvent(Message msg) {
        Bundle data = msg.getData();
        String oldDescriptorsJson = data.getString("download_key");
        int userId = data.getInt("user_id_key");
        Date startDate = new Date(data.getLong("event_start_key"));
        long messageIndex = msg.getData().getLong("message_index_key");
        // The descriptor list arrives as a JSON string under download_key and is decoded here.
        // CameraController answers a null or empty result with a download failure, code 304.
        List<ClipDescriptor> descriptors = EventJson.fromJson(oldDescriptorsJson);
        return new DownloadEventCommand(msg.replyTo, messageIndex, startDate, userId, descriptors);
    }

    public static AbortEventCommand parseAbortEvent(Message msg) {
        Bundle data = msg.getData();
        Date startDate = new Date(data.getLong("event_start_key"));
        long messageIndex = msg.getData().getLong("message_index_key");
        return new AbortEventCommand(msg.replyTo, messageIndex, startDate);
    }

    public static FormatCardCommand parseFormatCard(Message msg) {
        Bundle data = msg.getData();
        int typeId = data.getInt("type_key");
        String ssid = data.getString("ssid_key");
        String password = data.getString("password_key");
        long messageIndex = msg.getData().getLong("message_index_key");
        return new FormatCardCommand(msg.replyTo, messageIndex, CameraType.fromTypeId(typeId), ssid, password);
    }
}
