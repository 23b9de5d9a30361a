package com.app.comroads.comroads.services;

import b.a.a_2;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.auth.AuthService;
import com.app.comroads.comroads.telematics.Telematics;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.AppShutdown;
import com.app.comroads.comroads.utils.logging.FileLogger;
import com.google.android.gms.tasks.g;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.d;

import java.util.Map;

public class FirebaseCloudMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
        a_2.b("onCreate()");
        subscribeToTokenUpdates();
    }

    @Override
    public void a(String token) {
        super.a(token);
        handleToken(token);
    }

    @Override
    public void a(d aRemoteMessage) {
        super.a(aRemoteMessage);
        a_2.b("From: %s", aRemoteMessage.a());

        if (aRemoteMessage.b().size() > 0) {
            Map<String, String> data = aRemoteMessage.b();
            a_2.b("FCM Message data payload: %s", data.toString());

            if (data.containsKey("wakeup") && AppPreferences.getInstance().getUserId() > 0) {
                if(AppPreferences.getInstance().isAutoStart()) {
                    if(!AppShutdown.isServiceRunning(Telematics.class)) {
                        Analytics.getInstance().trackFcmRestart();
                    }
                    AppController.getInstance().startBackgroundWork();
                }
            }

            if(data.containsKey("send_logs")) {
                for (int i =0; i < a_2.a().size(); i++) {
                    if (a_2.a().get(i) instanceof FileLogger) {
                        FileLogger fileLogger = (FileLogger) a_2.a().get(i);
                        if (fileLogger.isReleaseLog()) {
                            fileLogger.scheduleUpload();
                        }

                    }
                }

            }
        }
        if (aRemoteMessage.c() != null) {
            a_2.b("FCM Message Notification Body: %s", aRemoteMessage.c().a());
        }
    }

    private void subscribeToTokenUpdates() {
        FirebaseInstanceId.a().d().a((com.google.firebase.iid.a_2 aToken) -> handleInstanceToken(aToken));
    }

    private void handleInstanceToken(com.google.firebase.iid.a_2 aToken) {
        String token = aToken.a();
        a_2.b("New FCM Token received");
        handleToken(token);
    }

    private void subscribeToWakeupTopic() {
        com.google.firebase.messaging.a_2.a().a("/topics/wakeup").a((g<Void> task) -> onTopicSubscribed(task));
    }

    private static void onTopicSubscribed(g<Void> task) {
        a_2.b(task.b() ? "FCM topic subscribe successs" : "FCM topic subscribe failed");
    }

    /// Implementation
    private void handleToken(String token) {
        storeToken(token);
        subscribeToWakeupTopic();
    }

    private void storeToken(String token) {
        if (!token.equals(AppPreferences.getInstance().getLastFcmKey())) {
            AppPreferences.getInstance().setLastFcmKey(token);
            AuthService.updateFcmToken();
        } else {
            a_2.b("Old FCM Token unchanged");
        }
    }

}
