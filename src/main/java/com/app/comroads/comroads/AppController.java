/*
 * Application set-up for two processes: logging is planted in both, then the camera process only
 * starts crash reporting and stores fallbackInstance, while the main process stores instance,
 * observes process lifecycle for analytics and starts a Handler loop that every 15 seconds
 * restarts background work if a user id is set. The stopped flag is shared by that loop, the
 * service start and bind helpers and the start and stop calls: stopBackgroundWork,
 * stopDomainServices and onTerminate set it, only startBackgroundWork clears it, and while it is
 * set the loop stops rescheduling and the helpers do nothing.
 */
package com.app.comroads.comroads;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.events.EventManager;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.domain.transfer.EventTransferManager;
import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.location.LocationMonitor;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.telematics.Telematics;
import com.app.comroads.comroads.ui.OverLayService;
import com.app.comroads.comroads.utils.AppExecutors;
import com.app.comroads.comroads.utils.AppInitializer;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.BuildUtils;
import com.app.comroads.comroads.utils.CallbackBinder;
import com.app.comroads.comroads.utils.ShutterSound;
import com.app.comroads.comroads.utils.logging.CrashlyticsTree;
import com.app.comroads.comroads.utils.logging.FileLogger;
import com.crashlytics.android.Crashlytics;
import timber.log.Timber;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppController extends Application implements LifecycleObserver {
    /**
     * Set only by initMainProcess; fallbackInstance is set only by initCameraProcess.
     */
    private static AppController instance;
    private static AppController fallbackInstance;
    private boolean stopped = false;
    private Handler handler;
    /**
     * Held in a field so removeCallbacks in stopBackgroundWork can match the exact Runnable that
     * scheduleRefresh posts.
     */
    private Runnable refreshTask = this::refreshBackgroundWorkers;

    /**
     * Prefers the main-process instance and returns null where neither init path ran, such as the
     * LeakCanary analyzer process.
     */
    public static synchronized AppController getInstance() {
        return instance != null ? instance : fallbackInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("App onCreate()");

        // The analyzer process returns before initialize, so it gets no logging, no instance and
        // no handler.
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        this.initialize();
    }

    public void startServiceSafely(Intent intent) {
        // Do nothing if stopped
        if (this.stopped) {
            return;
        }

        // Start the service safely
        try {
            // startService throws IllegalStateException when the app may not start a service from
            // the background; that case is logged and dropped.
            this.startService(intent);
        } catch (IllegalStateException e) {
            Timber.e(e, "Couldn't start service from background");
        }
    }

    // Function to bind service safely and safely unbind after event
    public void bindServiceSafely(Intent intent) {
        // Do nothing if stopped
        if (this.stopped) {
            return;
        }

        // Each call is one-shot: once connected, a CallbackBinder's listener, if any, runs once
        // and the connection unbinds itself with the same object passed to bindService.
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Timber.d("Bound");
                if (service instanceof CallbackBinder) {
                    CallbackBinder.Callback listener = ((CallbackBinder) service).getListener();
                    if (listener != null) {
                        listener.onEvent();
                    }
                }

                Timber.d("Unbinding");
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    public boolean isStopped() {
        return this.stopped;
    }

    /**
     * Restarts the camera connection and event manager and clears the events cache, without
     * touching stopped.
     */
    public void shutdownServices() {
        CameraServiceConnection.getInstance().restart();

        EventManager.getInstance().restart();

        // Clear cache
        EventsManager.getInstance().clearCache();
    }

    private void initialize() {
        // Logging comes first so both process branches can log.
        initLogging();

        if (!BuildUtils.isCameraProcess(this)) {
            initMainProcess();
        } else {
            initCameraProcess();
        }
    }

    private void initLogging() {
        // Initialize logging
        Timber.plant(new CrashlyticsTree(), createFileLogger());

        AppInitializer.init(this);
    }

    private FileLogger createFileLogger() {
        return new FileLogger(this, this::createLogFile, AppController::isOlderThanThreeDays);
    }

    private FileLogger.RootDirData createLogFile() {
        // Log root is releaseLogs under the app's internal files directory.
        File filesRoot = new File(getFilesDir(), "releaseLogs");
        return new FileLogger.RootDirData(filesRoot, false);
    }

    private static boolean isOlderThanThreeDays(File file) {
        // Three days is 259200000 ms; a file last modified more than that before now returns true,
        // and a missing file, whose lastModified is 0, does too.
        long threeDaysMillis = TimeUnit.MILLISECONDS.convert(3L, TimeUnit.DAYS);
        long lastModified = file.lastModified();
        return new Date().getTime() - lastModified > threeDaysMillis;
    }

    private void initMainProcess() {
        // Initialize instance
        instance = this;

        // Observe lifecycle events
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        CameraServiceConnection.getInstance();

        // Start refresh task if needed
        if (this.handler == null) {
            // Only the first call creates the handler and starts the loop; new Handler() uses the
            // calling thread's looper, the main thread in onCreate.
            this.handler = new Handler();

            // Trigger refresh
            this.scheduleRefresh();
        }
    }

    private void initCameraProcess() {
        // Init crash reporting
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

        // Store instance
        fallbackInstance = this;
    }

    @Override
    public void onTerminate() {
        Timber.d("Terminate app");

        // Only the main process tears down here; database clearing is queued on the disk executor,
        // so onTerminate does not wait for it.
        if (!BuildUtils.isCameraProcess(this)) {
            // Report lifecycle analytics
            Analytics.getInstance().trackLifecycle(false);

            // Stop lifecycle events
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);

            // Mark as stopped
            this.stopped = true;

            // Stop domain services
            this.stopDomainServices();

            // Clear the database
            AppExecutors.getInstance().getDiskExecutor().execute(AppController::clearDatabase);
        }

        super.onTerminate();
    }

    private static void clearDatabase() {
        AppDatabase.getInstance().contentDao().clear();
    }

    /**
     * Called again every 15 seconds by the refresh loop while a user id is set, so every service
     * it starts is started repeatedly and has to tolerate that.
     */
    public void startBackgroundWork() {
        if (!BuildUtils.isCameraProcess(this)) {
            Timber.d("Starting background");

            // A sign-out stops the work and restarts the app in this process: start clears the mark
            this.stopped = false;

            // Start Telematics
            Telematics.startTracking();

            // Start the overlay
            OverLayService.startService();

            // Release the shutter sound
            ShutterSound.releasePlayer();

            // Start domain services
            this.startDomainServices();
        }
    }

    public void stopBackgroundWork() {
        // The pending refresh is removed first so it cannot call startBackgroundWork after the
        // stop and clear stopped again; handler exists only after initMainProcess has run.
        if (!BuildUtils.isCameraProcess(this)) {
            // Stop refresh task
            this.handler.removeCallbacks(this.refreshTask);

            // Mark as stopped
            this.stopped = true;

            // Stop Telematics
            Telematics.shutDown();

            // Stop domain services
            this.stopDomainServices();

            // Stop the overlay
            OverLayService.stopService();
        }
    }

    public WifiManager getWifiManager() {
        return (WifiManager) this.getSystemService(WIFI_SERVICE);
    }

    /**
     * Called by the generated lifecycle adapter on process ON_START, and onMoveToBackground on
     * ON_STOP.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onMoveToForeground() {
        Analytics.getInstance().trackAppState(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onMoveToBackground() {
        Analytics.getInstance().trackAppState(false);
    }

    private void startDomainServices() {
        // Start transfer and event services
        EventTransferManager.getInstance().start();
        // EventManager, LocationMonitor and WifiMonitor are only fetched here, with their results
        // discarded.
        EventManager.getInstance();

        DrivingOverrides.getInstance().start();

        // Ensure location monitor is started
        LocationMonitor.getInstance();

        // Ensure wifi monitor is started
        WifiMonitor.getInstance();
    }

    /**
     * Used by both stopBackgroundWork and onTerminate; the camera connection is released last.
     */
    private void stopDomainServices() {
        // Mark as stopped
        this.stopped = true;

        // Cancel any ongoing uploads
        EventTransferManager.getInstance().cancelAllUploads();

        // Dispose the event manager
        EventManager.getInstance().dispose();

        // Also cancels location updates
        DrivingOverrides.getInstance().stop();

        // Stop wifi scanning
        WifiMonitor.getInstance().stopScanning();

        // Release connections to cameras
        CameraServiceConnection.getInstance().release();
    }

    /**
     * Only initMainProcess and this method post refreshTask, so once the chain ends, through
     * removeCallbacks or a run that finds stopped set, startBackgroundWork alone does not restart
     * it.
     */
    private void refreshBackgroundWorkers() {
        // Check if stopped and don't chain anything if is
        if (!this.stopped) {
            Timber.d("Refreshing background workers");

            // If user is logged in, start the background work again
            if (AppPreferences.getInstance().getUserId() > 0) {
                this.startBackgroundWork();
            }

            // Schedule the next refresh
            this.scheduleRefresh();
        } else {
            Timber.d("Cant refreshing background workers - shutting down");
        }
    }

    private void scheduleRefresh() {
        // 15 seconds converts to 15000 ms.
        this.handler.postDelayed(this.refreshTask, TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS));
    }
}
