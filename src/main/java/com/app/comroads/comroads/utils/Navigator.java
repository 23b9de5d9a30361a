package com.app.comroads.comroads.utils;

import android.app.Activity;

import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedActivity;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Where the app goes once the user is known: syncing the user's data and opening the main screen.
 */
public final class Navigator {

    private Navigator() {
    }

    /** True when a user is stored (logged in). */
    public static boolean isRegistered() {
        return AppPreferences.getInstance().isLoggedIn();
    }

    /**
     * Starts fetching the user's events from the cloud and emits the number of configured cameras
     * (the count the login analytics report), on the main thread.
     */
    public static Flowable<Integer> syncAll() {
        return Flowable.fromCallable(Navigator::startSync)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static Integer startSync() {
        Timber.d("Syncing user data");
        EventsManager.getInstance().fetchFromCloud();
        return CameraConfigRepository.getInstance().getCameraCount();
    }

    /** Emits whether a user is logged in, on the main thread. */
    public static Flowable<Boolean> checkSyncStatus(Activity activity) {
        return Flowable.fromCallable(() -> AppPreferences.getInstance().isLoggedIn())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Opens the main screen (the feed) as the only screen of the task. */
    public static void openMain(Activity activity) {
        if (activity == null) {
            return;
        }
        FeedActivity.start(activity);
    }

    public static void openMainScreen(Activity activity) {
        openMain(activity);
    }
}
