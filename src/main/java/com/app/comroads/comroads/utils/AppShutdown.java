/*
 * Static helpers that end or reset the app and query system state. Both shutdown paths stop
 * background work and then post Process.killProcess for this process on the main looper 6000 ms
 * later, so the process ends about six seconds after the call returns. restartAppToSplash instead
 * clears the user session and relaunches the splash screen in a fresh task without killing the
 * process, and forceReLogin pairs a toast on the main executor with that restart.
 * requestLocationEnable asks Play services to check high-accuracy location settings and, when the
 * failure is resolvable, shows the system prompt.
 */
package com.app.comroads.comroads.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.ui.screens.SplashScreenActivity;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;

public class AppShutdown {

    public static void shutdownApp() {
        AppKiller.killApp(AppController.getInstance());

        // Unbind Camera Service
        CameraServiceConnection cameraService = CameraServiceConnection.getInstance();
        // The camera service is disconnected before background work is stopped and the delayed
        // kill is scheduled.
        cameraService.disconnect();

        // Stop Any Background Work
        AppController.getInstance().stopBackgroundWork();

        timber.log.Timber.d("Starting shut down delay");
        // Clean Up Delay
        new Handler(Looper.getMainLooper())
                .postDelayed(AppShutdown::killProcessDelayed, 6000);
    }

    private static void killProcessDelayed() {
        timber.log.Timber.d("Shut down delay complete");
        // Kills this whole process, so anything still running in it stops with it.
        Process.killProcess(Process.myPid());
    }

    public static void shutdownFromActivity(Activity activity) {
        // Stop Any Background Work
        AppController.getInstance().stopBackgroundWork();
        // finishAffinity closes this activity and every activity below it in the current task that
        // shares its affinity.
        activity.finishAffinity();

        timber.log.Timber.d("Starting shut down delay");
        // Clean Up Delay
        new Handler(Looper.getMainLooper())
                .postDelayed(AppShutdown::killActivityProcessDelayed, 6000);
    }

    private static void killActivityProcessDelayed() {
        timber.log.Timber.d("Shut down delay complete");
        Process.killProcess(Process.myPid());
    }

    public static void restartAppToSplash() {
        CameraServiceConnection cameraService = CameraServiceConnection.getInstance();
        cameraService.disconnect();

        AppController app = AppController.getInstance();
        app.stopBackgroundWork();
        AppPreferences.getInstance().clearUserSession();

        Intent launchIntent = new Intent(app, SplashScreenActivity.class);
        // NEW_TASK is needed because the start comes from the application context rather than an
        // activity; CLEAR_TASK removes existing activities so the splash screen starts alone.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        app.startActivity(launchIntent);
    }

    public static void forceReLogin() {
        timber.log.Timber.d("User id not found forcing user to log back in");
        // The toast is posted to the main executor because it has to be shown on the main thread;
        // a RuntimeException from posting is only logged, and the restart below still runs without
        // waiting for the toast.
        try {
            // Display Toast Class
            AppExecutors.getInstance().getMainExecutor().execute(AppShutdown::showLostUserIdToast);
        } catch (RuntimeException e) {
            timber.log.Timber.d(e);
        }

        AppShutdown.restartAppToSplash();
    }

    private static void showLostUserIdToast() {
        Toast.makeText(AppController.getInstance(), R.string.lost_user_id, Toast.LENGTH_SHORT).show();
    }

    public static void requestLocationEnable(Activity activity) {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder().addLocationRequest(request);
        // The failure listener is scoped to the activity, so it is dropped once that activity
        // stops.
        com.google.android.gms.location.LocationServices.getSettingsClient(activity)
                .checkLocationSettings(builder.build())
                .addOnFailureListener(activity, e -> handleResolvableException(activity, e));
    }

    private static void handleResolvableException(Activity activity, Exception e) {
        if (e instanceof ResolvableApiException) {
            try {
                ResolvableApiException resolve = (ResolvableApiException) e;
                // Opens the system resolution dialog; its result is delivered to the activity's
                // onActivityResult with request code 123. Failures that are not resolvable, and a
                // failed send, are dropped silently.
                resolve.startResolutionForResult(activity, 123);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }

    public static boolean isServiceRunning(Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) AppController.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole running-service list; a match is decided by fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }
}
