/*
 * Lists the saved camera configurations, marks the one that matches the nearby camera, and lets
 * the user add cameras, swipe to delete them and undo a delete. setupRecyclerView joins
 * CameraConfigRepository.observeAll with CameraDetector.matchNearbyCameras, maps each pair of
 * values to adapter items and submits them on the main thread. A swipe reads the config by name,
 * deletes it and shows a snackbar whose undo adds that config back. RxBus events open the SD card
 * format dialog, report the format result, or open the no-space dialog. All subscriptions go into
 * one CompositeDisposable, which is disposed in onDestroy.
 */
package com.app.comroads.comroads.ui.screens.manageCameras;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Pair;
import android.view.View;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.ui.screens.FormatSdCardDialog;
import com.app.comroads.comroads.ui.screens.NoSpaceErrorDialog;
import com.app.comroads.comroads.ui.screens.addCamera.AddCamera;
import com.app.comroads.comroads.utils.SwipeDeleteCallback;
import com.app.comroads.comroads.utils.messages.Placeholder;
import com.app.comroads.comroads.utils.messages.Result;
import com.app.comroads.comroads.utils.messages.RxBus;
import com.app.comroads.comroads.utils.messages.ValueHolder;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;

public class ManageCamerasActivity extends AppCompatActivity {

    public static final String TAG = "ManageCamerasActivity";

    RecyclerView recyclerView;

    /**
     * Launches this screen from the given activity with a plain intent that has no extras or
     * flags.
     */
    public static void start(Activity parent) {
        parent.startActivity(new Intent(parent, ManageCamerasActivity.class));
    }

    /**
     * Holds the click, swipe, list and event-bus subscriptions so that onDestroy can end them
     * together.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_cameras);
        setupToolbar();
        setupRecyclerView();

        FloatingActionButton addFAB = (FloatingActionButton) findViewById(R.id.activity_manage_cameras_addFAB);
        // FAB clicks arrive through RxBinding, and the subscription is kept in disposables so it
        // ends with the activity.
        disposables.add(com.jakewharton.rxbinding2.view.RxView.clicks(addFAB)
                .subscribe((Object object) -> onAddCameraClicked(object)));

        // recyclerView must already be set before this call, because the Result handler anchors
        // its snackbar on it.
        subscribeToEvents();
    }

    private void onAddCameraClicked(Object object) {
        AddCamera.startInApp(this);
    }

    @Override
    protected void onDestroy() {
        // Disposing before super ends every stream, so none of them can reach the views of a
        // destroyed activity.
        disposables.dispose();
        super.onDestroy();
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.activity_manage_cameras_toolbar));
        ActionBar actionBar =  getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is only enabled when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.activity_manage_cameras_listRV);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        ManageCamerasAdapter adapter = new ManageCamerasAdapter();
        recyclerView.setAdapter(adapter);
        // SwipeDeleteCallback is subclassed inline so that onSwiped can reach the local adapter
        // and the activity's disposables.
        SwipeDeleteCallback callback = new SwipeDeleteCallback(this) {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                // NO_POSITION means the holder is no longer bound to an adapter row, for example
                // while a layout is pending, so nothing is deleted.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                ManageCamerasAdapter.CameraItem item = adapter.getItem(position);

                // take(1) reads the config once, before it is deleted, so the delete cannot
                // trigger a second lookup emission. switchMap then runs the delete paired with
                // that captured config.
                disposables.add(
                        CameraConfigRepository.getInstance()
                                .getCamera(item.getName()).take(1L)
                                .observeOn(AndroidSchedulers.mainThread())
                                .switchMap(config -> zipWithCamera(item, config))
                                .subscribe(p -> {
                                    handleDeleteResult((Pair) p);
                                }));


            }

            // Pairs the flag from deleteCamera with the CameraConfig looked up under the same
            // name before the delete, so the snackbar's undo has the full config to restore.
            private Publisher zipWithCamera(ManageCamerasAdapter.CameraItem item, CameraConfig camera) {
                return Flowable.combineLatest(
                        CameraConfigRepository.getInstance().deleteCamera(item.getName()),
                        Flowable.just(camera),
                        (Boolean enabled, CameraConfig config) -> Pair.create(enabled, config));
            }

            // Only a true flag from deleteCamera shows the undo snackbar; false shows nothing.
            private void handleDeleteResult(Pair p) {
                Boolean isEnabled = (Boolean) p.first;
                if (isEnabled) {
                    showDeleteSnackbar((CameraConfig) p.second);
                }
            }
        };
        // Attaching the helper is what makes rows respond to swipes through the callback above.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);


        // Starts from an empty list, so the screen stays empty until combineLatest below has a
        // value from both sources.
        adapter.submitList(new ArrayList<>(0));
        // combineLatest waits until both the saved list and the nearby match have emitted, then
        // emits again whenever either one changes. Each emission rebuilds the whole item list, and
        // ListAdapter diffs it against the list it currently shows.
        disposables.add(
                Flowable.combineLatest(
                        CameraConfigRepository.getInstance().observeAll(),
                        CameraDetector.matchNearbyCameras(CameraConfigRepository.getInstance(), WifiMonitor.getInstance()),
                        (list, config) -> mapToItems(list, config))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(camList -> logCameras(camList))
                        .subscribe(adapter::submitList)
        );
    }

    /**
     * Marks an item selected when its SSID equals the nearby config's SSID. For example, saved [A,
     * B] with nearby B gives (A, false) and (B, true). The item name is the SSID, and that name is
     * the key the swipe handler later uses for getCamera and deleteCamera.
     */
    private static List mapToItems(List list, CameraConfig nearbyConfig) {
        String nearbySsid = nearbyConfig.getSsid();
        final int count = list.size();
        List<ManageCamerasAdapter.CameraItem> items = new ArrayList<>(count);
        for (int i = 0; i < list.size(); i++) {
            String ssid = ((CameraConfig) list.get(i)).getSsid();
            items.add(new ManageCamerasAdapter.CameraItem(ssid, ssid.equals(nearbySsid)));
        }
        return items;
    }

    private static void logCameras(List camList) {
        timber.log.Timber.d(camList.toString());
    }

    void showDeleteSnackbar(CameraConfig camera) {
        // The string resource takes the camera's SSID as its format argument.
        String message = getString(R.string.activity_manage_cameras_delete_message, camera.getSsid());
        Snackbar snackbar = Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG);
        // The undo action passes the captured config to deleteCamera, which adds it back to the
        // repository.
        snackbar.setAction(R.string.undo, (view) -> deleteCamera(camera, view));
        snackbar.show();
    }

    /**
     * Performs the snackbar's undo by calling addCamera with the config read before the delete.
     */
    private void deleteCamera(CameraConfig camera, View view) {
        disposables.add(CameraConfigRepository.getInstance()
            .addCamera(camera)
            .subscribe());
    }

    /**
     * addAll registers the three bus subscriptions in disposables, so they all stop in onDestroy.
     */
    private void subscribeToEvents() {
        disposables.addAll(
                RxBus.getInstance().observe(ValueHolder.class)
                    .subscribe((valueHolder) -> onCameraStatusEvent(valueHolder)),
                RxBus.getInstance().observe(Result.class)
                        .subscribe((valueHolder) -> onSdCardFormatResult(valueHolder)),
                RxBus.getInstance().observe(Placeholder.class)
                .subscribe((placeholder) -> onSettingsEvent(placeholder))
        );
    }

    /**
     * The current lifecycle state and the fragment manager are handed to the dialog helper along
     * with the event's name, tag and info.
     */
    private void onCameraStatusEvent(ValueHolder valueHolder) {
        timber.log.Timber.d("Event Type One Received");
        FormatSdCardDialog.show(
                getLifecycle().getCurrentState(),
                valueHolder.getName(),
                valueHolder.getTag(),
                valueHolder.getInfo(),
                getSupportFragmentManager()
        );
    }

    private void onSdCardFormatResult(Result result) {
        // The event's success flag picks between the success and failure texts.
        int stringId = result.isSuccess() ? R.string.format_sd_card_result_success : R.string.format_sd_card_result_failure;
        Snackbar.make(recyclerView, stringId, Snackbar.LENGTH_LONG).show();
    }

    private void onSettingsEvent(Placeholder placeholder) {
        // Only the arrival of the event matters here; nothing is read from the Placeholder.
        NoSpaceErrorDialog.show(
                getLifecycle().getCurrentState(),
                getSupportFragmentManager()
        );
    }
}
