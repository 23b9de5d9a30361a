/*
 * Gives screens one shared entry point to camera configs. Reads and deletes are scoped to the user
 * id stored in AppPreferences. DAO work runs off the calling thread, either on the RxJava io
 * scheduler or on the AppExecutors disk executor, and results come back as Flowables or as
 * callbacks on the main executor. connect tests a camera through CameraServiceConnection and
 * stores the credentials of a successful authentication before passing each update on.
 */
package com.app.comroads.comroads.domain.cameraconfig;

import com.app.comroads.comroads.camera.AuthenticationStatus;
import com.app.comroads.comroads.camera.AuthenticationUpdate;
import com.app.comroads.comroads.camera.connection.CameraServiceConnection;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.ui.screens.addCamera.AddCameraAttempt;
import com.app.comroads.comroads.utils.AppExecutors;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraConfigRepository {

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread cannot
     * see a partly constructed repository.
     */
    private static volatile CameraConfigRepository instance = null;

    private CameraConfigDao dao;

    private CameraConfigRepository(final CameraConfigDao dao) {
        this.dao = dao;
    }

    private int getCurrentUserId() {
        // The user id is read each time this is called, so a Flowable built by observeAll keeps
        // the id read when it was created, even if the preference changes later.
        return AppPreferences.getInstance().getUserId();
    }

    public static CameraConfigRepository getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from creating two repositories.
            synchronized (CameraConfigRepository.class) {
                if (instance == null) {
                    instance = new CameraConfigRepository(AppDatabase.getInstance().cameraConfigDao());
                }
            }
        }
        return instance;
    }

    public Flowable<List<CameraConfig>> observeAll () {
        // The Room query runs on the io scheduler. Every list the query emits is replaced by an
        // SSID-sorted copy.
        return dao.getConfigsForUser(getCurrentUserId())
                .subscribeOn(Schedulers.io())
                .map(CameraConfigRepository::sortBySsid);
    }

    private static List<CameraConfig> sortBySsid(List<CameraConfig> configs) {
        // The list is sorted as a copy, so the list from the DAO is not modified.
        List<CameraConfig> result = new ArrayList<>(configs);
        Collections.sort(result, CameraConfigRepository::compareSsid);

        return result;
    }

    private static int compareSsid(CameraConfig config1, CameraConfig config2) {
        // Ordering uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha".
        // A null SSID throws NullPointerException.
        return config1.getSsid().compareTo(config2.getSsid());
    }

    public void loadAllCamerasAsync(CamerasLoadedCallback callback) {
        // dao.getAll blocks, so it runs on the disk executor, and the callback is then posted to
        // the main executor. Cameras from all users are delivered, not just the current one.
        AppExecutors.getInstance().getDiskExecutor().execute(() -> deliverCameras(callback));
    }

    public interface CamerasLoadedCallback {
        void onCamerasLoaded(List<CameraConfig> cameras);
    }

    private void deliverCameras(CamerasLoadedCallback callback) {
        final List<CameraConfig> cameras = dao.getAll();

        AppExecutors.getInstance()
                .getMainExecutor()
                .execute(() -> notifyCallback(callback, cameras));
    }

    private static void notifyCallback(CamerasLoadedCallback callback, List<CameraConfig> cameras) {
        callback.onCamerasLoaded(cameras);
    }

    public Flowable<AuthenticationUpdate> connect(AddCameraAttempt attempt) {
        // The camera test runs on the io scheduler. flatMap lets each authentication update either
        // pass through or first wait for the credentials to be saved.
        return CameraServiceConnection.getInstance()
                .testCamera(attempt)
                .subscribeOn(Schedulers.io())
                .flatMap(this::addCameraIfConnected);
    }

    // Saves the credentials of a successful authentication before passing the update on.
    private Publisher<AuthenticationUpdate> addCameraIfConnected(AuthenticationUpdate authenticationUpdate) {
        final CameraConfig configToSave = authenticationUpdate.credentials;
        // A save happens only when the status is SUCCESS and credentials are present; every other
        // update is emitted unchanged.
        if (authenticationUpdate.status.equals(AuthenticationStatus.SUCCESS) && configToSave != null) {
            // Emits the original update only after the insert finishes, dropping the row id.
            return addCamera(configToSave).map(rowId -> keepResult(authenticationUpdate, rowId));
        }

        return Flowable.just(authenticationUpdate);
    }

    private static AuthenticationUpdate keepResult(AuthenticationUpdate authenticationUpdate, Long rowId) {
        return authenticationUpdate;
    }

    public void migrateGuestConfigsAsync(final int userId) {
        // Moves guest rows (userId 0) to the given user on the disk executor without reporting
        // when the move finishes.
        AppExecutors.getInstance()
                .getDiskExecutor()
                .execute(() -> migrateGuestConfigs(userId));
    }

    private void migrateGuestConfigs(int userId) {
        dao.reassignUserId(userId);
    }

    public Flowable<Boolean> deleteCamera(final String ssid) {
        // Nothing is deleted until the Flowable is subscribed. It then emits true once, after the
        // delete for the current user finishes, and a DAO failure arrives as onError.
        return Flowable.fromCallable(() -> deleteCameraNow(ssid))
                .subscribeOn(Schedulers.io());
    }

    private Boolean deleteCameraNow(String ssid) {
        dao.delete(ssid, getCurrentUserId());
        return true;
    }

    private Long saveCamera(CameraConfig camera) {
        return dao.insert(camera);
    }

    public Flowable<Long> addCamera(CameraConfig config) {
        // The insert is deferred until subscription and runs on the io scheduler. The Flowable
        // emits the new row id once.
        return Flowable.fromCallable(() -> saveCamera(config))
                .subscribeOn(Schedulers.io());
    }

    public Flowable<Integer> observeCameraCount() {
        // Counts only the current user's rows and emits again on every table change.
        return dao.countForUser(getCurrentUserId())
                .subscribeOn(Schedulers.io());
    }

    public int getCameraCount() {
        // Blocks the calling thread and counts rows for every user, unlike observeCameraCount.
        return dao.count();
    }

    public Flowable<CameraConfig> getCamera(String ssid) {
        // Scopes the lookup to the current user, and unlike the other Flowables here, applies no
        // subscribeOn.
        return dao.getConfig(ssid, getCurrentUserId());
    }
}
