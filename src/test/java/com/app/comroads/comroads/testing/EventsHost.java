package com.app.comroads.comroads.testing;

import android.os.Environment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.events.EventManager;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.domain.transfer.EventTransferManager;
import com.app.comroads.comroads.utils.AwsClients;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.backend.BackendServer;
import standin.s3.S3Server;

/**
 * The event pipeline of a logged-in user against the loopback stand-ins: the backend (fresh per
 * test) and S3/Cognito (one per JVM, settings app.s3.url and app.cognito.url). The pipeline's
 * singletons are cleared so they are built again for the running test's app.
 */
public final class EventsHost {

    private static S3Server s3;

    private EventsHost() {}

    public static S3Server s3() {
        return s3;
    }

    public static BackendServer start(int userId) {
        if (s3 == null) {
            s3 = S3Server.start();
        }
        System.setProperty("app.s3.url", s3.url());
        System.setProperty("app.cognito.url", s3.url());
        BackendServer backend = Backend.start();
        // package-private singletons of the pipeline
        Statics.clearInstances("domain.events.EventUploader", "domain.events.EventStateStore");
        Statics.clear(AppPreferences.class, "instance");
        Statics.clear(EventsManager.class, "instance");
        Statics.clear(EventManager.class, "instance");
        Statics.clear(EventTransferManager.class, "instance");
        Statics.clear(AwsClients.class, "credentialsProvider", "s3Client", "transferUtility");
        // What the system does for AwsClients' startService(TransferService) on a device.
        Robolectric.setupService(TransferService.class);
        // On a device the public Movies directory lies under the external storage root (FileProvider's
        // external-path and the thumbnails' req_images resolve from it); Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        AppPreferences.getInstance().setUserId(userId);
        return backend;
    }

    /** A video file of the given size in the public Movies directory, as a finished download leaves it. */
    public static File movie(String name, int size) throws IOException {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File file = new File(movies, name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Sends an event to the backend as another phone of the user would (POST api/upload). */
    public static void postEvent(String json) throws IOException {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(BackendServer.baseUrl() + "api/upload").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        http.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (http.getResponseCode() / 100 != 2) {
            throw new IOException("backend answered " + http.getResponseCode());
        }
    }

    /** Stores events on the phone, as the pipeline does (the DAO's saveEvents is package-private). */
    public static void store(com.app.comroads.comroads.domain.events.Event... events) {
        Statics.offMain(() -> {
            Object dao = com.app.comroads.comroads.domain.AppDatabase.getInstance().eventDao();
            java.lang.reflect.Method save = com.app.comroads.comroads.domain.events.EventDataSource.class
                    .getDeclaredMethod("saveEvents", com.app.comroads.comroads.domain.events.Event[].class);
            save.setAccessible(true);
            save.invoke(dao, (Object) events);
            return 0;
        });
    }

    /** The user's events as the pipeline stored them (the DAO's loadEventsSync is package-private). */
    @SuppressWarnings("unchecked")
    public static java.util.List<com.app.comroads.comroads.domain.events.Event> stored(int userId) {
        return Statics.offMain(() -> {
            java.lang.reflect.Method load = com.app.comroads.comroads.domain.events.EventDataSource.class
                    .getDeclaredMethod("loadEventsSync", int.class);
            load.setAccessible(true);
            return (java.util.List<com.app.comroads.comroads.domain.events.Event>) load.invoke(
                    com.app.comroads.comroads.domain.AppDatabase.getInstance().eventDao(), userId);
        });
    }
}
