package com.app.comroads.comroads.ui.screens.browseCamera;

import android.app.Activity;
import android.arch.lifecycle.u;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.e;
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

import io.reactivex.h.c;

import java.util.List;

/**
 * Shows the camera's files and tells the presenter when it starts or stops, so browsing runs only
 * while the activity is started.
 */
public class BrowseCameraActivity extends e {

    private c<Boolean> startedSubject = c.b();
    private BrowseCameraPresenter presenter;

    private io.reactivex.b.b_2 subscription;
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

        presenter = u.a(this, PresenterFactory.getInstance())
                .a(BrowseCameraPresenter.class);
    }

    private void bindViews() {
        listView = findViewById(R.id.activity_browse_camera_listRV);
        messageView = findViewById(R.id.activity_browse_camera_messageTV);
        progressBar = findViewById(R.id.activity_browse_camera_progressbar);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_browse_camera_toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.a_2 aBar = getSupportActionBar();

        if (aBar != null) {
            aBar.a(R.string.activity_browse_camera_sd_card);
        }

    }

    private void setupAdapter() {
        adapter = new CameraFileAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new container is created on each start, since onStop disposes the previous one.
        subscription = new io.reactivex.b.b_2();

        subscription.a(
                RxBus.getInstance().toObservable(CameraHolder.class)
                        .h()
                        .a(io.reactivex.a.b.a_2.a())
                        .b(BrowseCameraActivity::logThumbLoaded)
                        .c(this::addThumb),

                presenter.bindWork(
                        startedSubject.b(BrowseCameraActivity::logActivityStarted)
                )
                        .a(io.reactivex.a.b.a_2.a())
                        .c(this::render),

                adapter.clicks()
                        .n()
        );
        // Sent last, after every stream is subscribed, so the start value is not emitted before
        // the state pipeline is listening.
        startedSubject.b_(true);
    }

    private static void logThumbLoaded(CameraHolder cameraHolder) {
        b.a.a_2.b("%s thumb loaded", cameraHolder.getCamera().getFileName());
    }

    private void addThumb(CameraHolder cameraHolder) {
        adapter.removeCamera(cameraHolder.getCamera());
    }

    private static void logActivityStarted(Boolean started) {
        b.a.a_2.b("Activity is started: %b", started);
    }

    @Override
    protected void onStop() {
        // Must come before disposing. The false makes the presenter call stopBrowsing, which
        // releases the untimed driving override taken on start.
        startedSubject.b_(false);
        subscription.l_();
        super.onStop();
    }

    private void render(Result<List<CameraFile>> result) {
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

            // A null or empty list shows the message view, the same as an error.
            if (cameraFiles == null || cameraFiles.size() == 0) {
                progressBar.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Cameras are handed to the adapter only when the list has entries.
                adapter.setCameras(cameraFiles);
            }

        }
    }
}
