/*
 * Lists the files on the connected camera's SD card and refreshes a row when its thumbnail is
 * reported. While the activity is started, one CompositeDisposable holds three subscriptions:
 * thumbnail messages from RxBus, the presenter's result stream, and the adapter's click stream.
 * startedSubject tells the presenter when to start and stop browsing. It receives true at the end
 * of onStart and false at the start of onStop. render then switches among spinner, list and
 * message view for each Result.
 */
package com.app.comroads.comroads.ui.screens.browseCamera;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.CameraFile;
import com.app.comroads.comroads.domain.Result;
import com.app.comroads.comroads.utils.PresenterFactory;
import com.app.comroads.comroads.utils.messages.CameraHolder;
import com.app.comroads.comroads.utils.messages.RxBus;

import io.reactivex.processors.PublishProcessor;

import java.util.List;

public class BrowseCameraActivity extends AppCompatActivity {

    /**
     * A PublishProcessor holds no value, so anything pushed before the presenter subscribes is
     * lost; that is why onNext(true) comes after addAll.
     */
    private PublishProcessor<Boolean> startedSubject = PublishProcessor.create();
    private BrowseCameraPresenter presenter;

    private io.reactivex.disposables.CompositeDisposable subscription;
    private CameraFileAdapter adapter;

    private RecyclerView listView;
    private ProgressBar progressBar;
    private TextView messageView;

    public static void start(Activity context) {
        Intent intent = new Intent(context, BrowseCameraActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_camera);

        bindViews();
        setupToolbar();
        setupAdapter();

        presenter = ViewModelProviders.of(this, PresenterFactory.getInstance())
                .get(BrowseCameraPresenter.class);
    }

    private void bindViews() {
        listView = findViewById(R.id.activity_browse_camera_listRV);
        messageView = findViewById(R.id.activity_browse_camera_messageTV);
        progressBar = findViewById(R.id.activity_browse_camera_progressbar);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_browse_camera_toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar aBar = getSupportActionBar();

        if (aBar != null) {
            aBar.setTitle(R.string.activity_browse_camera_sd_card);
        }

    }

    private void setupAdapter() {
        adapter = new CameraFileAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new composite is made on each start, because one that has been disposed would
        // immediately dispose anything added to it.
        subscription = new io.reactivex.disposables.CompositeDisposable();

        // Thumbnail messages are buffered rather than dropped and moved to the main thread, since
        // addThumb notifies the adapter.
        subscription.addAll(
                RxBus.getInstance().toObservable(CameraHolder.class)
                        .onBackpressureBuffer()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnNext(BrowseCameraActivity::logThumbLoaded)
                        .subscribe(this::addThumb),

                presenter.bindWork(
                        startedSubject.doOnNext(BrowseCameraActivity::logActivityStarted)
                )
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(this::render),

                adapter.clicks()
                        .subscribe()
        );
        // Sent only after the presenter chain is subscribed, so this true reaches the browser and
        // starts the listing.
        startedSubject.onNext(true);
    }

    private static void logThumbLoaded(CameraHolder cameraHolder) {
        timber.log.Timber.d("%s thumb loaded", cameraHolder.getCamera().getFileName());
    }

    private void addThumb(CameraHolder cameraHolder) {
        adapter.refreshFile(cameraHolder.getCamera());
    }

    private static void logActivityStarted(Boolean started) {
        timber.log.Timber.d("Activity is started: %b", started);
    }

    @Override
    protected void onStop() {
        // False is pushed while the presenter chain is still subscribed, so it reaches
        // stopBrowsing; after dispose it would no longer arrive.
        startedSubject.onNext(false);
        subscription.dispose();
        super.onStop();
    }

    private void render(Result<List<CameraFile>> result) {
        // While loading, only the spinner is shown.
        if (result.isLoading()) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
        } else if (result.isError()) {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
        } else {
            List<CameraFile> cameraFiles = result.getValue();

            // A successful but null or empty list shows the same message view as an error.
            if (cameraFiles == null || cameraFiles.size() == 0) {
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // The whole list is handed to the adapter, which rebinds every row.
                adapter.setCameras(cameraFiles);
            }

        }
    }
}
