/*
 * Exercises the Firebase messaging service and two notification-action services against a local
 * backend and, for logs, an S3 server. Each test signs a fresh user in through AppPreferences. It
 * then checks an effect the host can see: the FCM token on the backend user, started services, a
 * zip in the logs bucket, the kill activity and process kill, or the Wi-Fi state. Results that
 * arrive asynchronously are waited for with Statics.await.
 */
package com.app.comroads.comroads.services;

import static com.app.comroads.comroads.testing.Statics.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;

import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.telematics.Telematics;
import com.app.comroads.comroads.testing.Backend;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.OverLayService;
import com.app.comroads.comroads.utils.AppKiller;
import com.app.comroads.comroads.utils.AwsClients;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import java.util.Collections;

import standin.backend.BackendServer;
import standin.s3.S3Server;
import timber.log.Timber;

/** Push messages (wake-up, send logs, new token) and the notification actions (close app, Wi-Fi on). */
@RunWith(RobolectricTestRunner.class)
public class PushAndActionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private BackendServer.User user;

    @Before
    public void signedIn() {
        // Cleared so the next getInstance builds preferences for this test's application before
        // the user id is set.
        Statics.clear(AppPreferences.class, "instance");
        backend = Backend.start();
        user = backend.addUser("driver@mail.example", "secret1", "Driver");
        AppPreferences.getInstance().setUserId(user.id);
    }

    @Test
    public void tokensAreSentToTheBackend() throws Exception {
        FirebaseCloudMessagingService fcm = Robolectric.buildService(FirebaseCloudMessagingService.class).create().get();
        // This token has to reach the backend user after the service is created, without any call
        // to onNewToken.
        String deviceToken = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertTrue(await(() -> deviceToken.equals(user.fcmToken)));

        fcm.onNewToken("renewed-token");
        assertTrue(await(() -> "renewed-token".equals(user.fcmToken)));
    }

    @Test
    public void wakeupStartsTheBackgroundWork() {
        FirebaseCloudMessagingService fcm = Robolectric.buildService(FirebaseCloudMessagingService.class).create().get();
        // Cleared so only services started by the wake-up message are checked.
        shadowOf(app).clearStartedServices();

        fcm.onMessageReceived(new RemoteMessage("/topics/wakeup", Collections.singletonMap("wakeup", "1"), null));

        assertTrue(Statics.startedServices(app).contains(Telematics.class.getName()));
        assertTrue(Statics.startedServices(app).contains(OverLayService.class.getName()));
    }

    @Test
    public void sendLogsZipsTheLogsIntoTheLogsBucket() throws Exception {
        S3Server s3 = S3Server.start();
        System.setProperty("app.s3.url", s3.url());
        System.setProperty("app.cognito.url", s3.url());
        // Cleared so AwsClients builds its credentials provider, S3 client and transfer utility
        // against the URLs set just above.
        Statics.clear(AwsClients.class, "credentialsProvider", "s3Client", "transferUtility");
        // What the system does for AwsClients' startService(TransferService) on a device.
        Robolectric.setupService(TransferService.class);
        // Logged before the message arrives, so the uploaded zip has to contain it.
        Timber.i("line for the support team");
        // The upload key and the zip entry both carry the local day as yyyyMMdd.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        long from = System.currentTimeMillis();
        FirebaseCloudMessagingService fcm = Robolectric.buildService(FirebaseCloudMessagingService.class).create().get();

        fcm.onMessageReceived(new RemoteMessage("server", Collections.singletonMap("send_logs", "1"), null));

        // A one-element array lets the lambda hand the found bytes out, because captured locals
        // must be effectively final.
        byte[][] zip = new byte[1][];
        // The expected key is RLOGS_, the user id, _R, the day and an underscore, followed by the
        // upload's HHmmss time and .zip, which uploaded searches for.
        assertTrue(await(() -> (zip[0] = uploaded(s3, "RLOGS_" + user.id + "_R" + day + "_", from)) != null));
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip[0]));
        assertEquals("R" + day + ".txt", entries.getNextEntry().getName());
        assertTrue(new String(readAll(entries)).contains("line for the support team"));
    }

    @Test
    public void closeAppActionShutsTheAppDown() throws Exception {
        // Clears kills recorded earlier, so wasKilled reflects only this test.
        ShadowProcess.clearKilledProcesses();
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(KillAppService.class, KillAppService.killAppIntent()).create().startCommand(0, 1);

        assertTrue(await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && AppKiller.class.getName().equals(next.getComponent().getClassName());
        }));
        // Robolectric only records the started activity, so it is launched here, and it must be
        // finishing once setup is done.
        assertTrue(Robolectric.buildActivity(AppKiller.class).setup().get().isFinishing());
        // The kill is delayed: before idling, the process is not yet killed, and idling the main
        // looper for six seconds runs the pending kill.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void wifiActionTurnsWifiOn() throws Exception {
        Statics.clear(WifiMonitor.class, "instance");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off first, so the final check shows that the service turned it on.
        wifi.setWifiEnabled(false);

        Robolectric.buildService(TurnOnWifiService.class, TurnOnWifiService.turnOnWifiIntent()).create().startCommand(0, 1);

        assertTrue(await(wifi::isWifiEnabled));
    }

    /**
     * The key ends in an HHmmss time the test cannot know, so each second from one second before
     * from up to now is tried. Returns null if no key matches.
     */
    private static byte[] uploaded(S3Server s3, String prefix, long from) {
        SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.US);
        // For example, from at 12:00:00.500 and now at 12:00:02.100 tries 115959, 120000 and
        // 120001.
        for (long t = from - 1000; t <= System.currentTimeMillis(); t += 1000) {
            byte[] data = s3.get("logs.example", prefix + time.format(new Date(t)) + ".zip");
            if (data != null) {
                return data;
            }
        }
        return null;
    }

    private static byte[] readAll(ZipInputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at -1, the end of the current entry, so only the first entry's bytes are returned.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
