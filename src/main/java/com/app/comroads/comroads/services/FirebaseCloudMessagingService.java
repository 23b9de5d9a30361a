/*
 * Keeps this device's Firebase Cloud Messaging token registered with the backend and acts on
 * incoming data messages. Both a token fetched when the service is created and a token from
 * onNewToken go to handleToken. handleToken saves the token, reports it to the backend only if it
 * differs from the one saved last, and then subscribes to the wakeup topic. A data message with a
 * wakeup key restarts background work for a signed-in user who has auto-start on. A send_logs key
 * schedules uploads of the release file logs.
 */
package com.app.comroads.comroads.services;

import timber.log.Timber;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.auth.AuthService;
import com.app.comroads.comroads.telematics.Telematics;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.AppShutdown;
import com.app.comroads.comroads.utils.logging.FileLogger;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseCloudMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate()");
        // Asks for the existing token on every service start, so the store-and-subscribe step also
        // runs when no new token is issued.
        subscribeToTokenUpdates();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        handleToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage aRemoteMessage) {
        super.onMessageReceived(aRemoteMessage);
        Timber.d("From: %s", aRemoteMessage.getFrom());

        // Messages without a data payload skip both key checks and only have their notification
        // body logged.
        if (aRemoteMessage.getData().size() > 0) {
            Map<String, String> data = aRemoteMessage.getData();
            Timber.d("FCM Message data payload: %s", data.toString());

            // A wakeup is ignored unless a user id above zero is stored, and then also unless
            // auto-start is enabled.
            if (data.containsKey("wakeup") && AppPreferences.getInstance().getUserId() > 0) {
                if(AppPreferences.getInstance().isAutoStart()) {
                    // The restart is counted in analytics only when the Telematics service is not
                    // already running; background work is started in both cases.
                    if(!AppShutdown.isServiceRunning(Telematics.class)) {
                        Analytics.getInstance().trackFcmRestart();
                    }
                    AppController.getInstance().startBackgroundWork();
                }
            }

            if(data.containsKey("send_logs")) {
                // Walks every tree planted in Timber and asks each FileLogger that writes the
                // release log to schedule its upload; other trees are skipped.
                for (int i =0; i < Timber.forest().size(); i++) {
                    if (Timber.forest().get(i) instanceof FileLogger) {
                        FileLogger fileLogger = (FileLogger) Timber.forest().get(i);
                        if (fileLogger.isReleaseLog()) {
                            fileLogger.scheduleUpload();
                        }

                    }
                }

            }
        }
        if (aRemoteMessage.getNotification() != null) {
            Timber.d("FCM Message Notification Body: %s", aRemoteMessage.getNotification().getBody());
        }
    }

    private void subscribeToTokenUpdates() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener((com.google.firebase.iid.InstanceIdResult aToken) -> handleInstanceToken(aToken));
    }

    private void handleInstanceToken(com.google.firebase.iid.InstanceIdResult aToken) {
        String token = aToken.getToken();
        Timber.d("New FCM Token received");
        handleToken(token);
    }

    private void subscribeToWakeupTopic() {
        com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("/topics/wakeup").addOnCompleteListener((Task<Void> task) -> onTopicSubscribed(task));
    }

    private static void onTopicSubscribed(Task<Void> task) {
        // Only logs the outcome; a failed subscription is not retried here.
        Timber.d(task.isSuccessful() ? "FCM topic subscribe successs" : "FCM topic subscribe failed");
    }

    /// Implementation
    private void handleToken(String token) {
        // The topic subscription runs for every token received, including one equal to the stored
        // key.
        storeToken(token);
        subscribeToWakeupTopic();
    }

    private void storeToken(String token) {
        // The token is saved before updateFcmToken is called, so the preference already holds the
        // new value when that call runs; an equal token skips the backend update.
        if (!token.equals(AppPreferences.getInstance().getLastFcmKey())) {
            AppPreferences.getInstance().setLastFcmKey(token);
            AuthService.updateFcmToken();
        } else {
            Timber.d("Old FCM Token unchanged");
        }
    }

}
