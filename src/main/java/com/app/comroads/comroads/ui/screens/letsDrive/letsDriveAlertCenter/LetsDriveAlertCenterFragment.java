/*
 * Shows live alerts in a list. onCreateView gets the presenter from the ViewModel store, so it
 * outlives view recreation, and feeds the presenter's alert stream into the adapter. That stream
 * is driven by a visibility signal that onResume fires. The subscription lasts only as long as the
 * view and is disposed in onDestroyView.
 */
package com.app.comroads.comroads.ui.screens.letsDrive.letsDriveAlertCenter;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.ui.screens.addCamera.addCameraAlertCenter.AlertCenterAdapter;
import com.app.comroads.comroads.utils.PresenterFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.PublishProcessor;

/**
 * Lets-drive content while no trip runs and alerts exist: the alert rows, each with its corrective
 * action, in the add-camera alert center's adapter.
 */
public class LetsDriveAlertCenterFragment extends Fragment {

    private AlertCenterAdapter adapter;
    /**
     * Sends a visibility tick to the presenter on each resume. A PublishProcessor keeps no value,
     * so a tick sent before subscribing would be lost; the subscription in onCreateView comes
     * before onResume.
     */
    private PublishProcessor<Boolean> visibleSubject = PublishProcessor.create();
    private Disposable disposable;

    public static LetsDriveAlertCenterFragment newInstance() {
        return new LetsDriveAlertCenterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LetsDriveAlertCenterPresenter presenter = ViewModelProviders.of(this, PresenterFactory.getInstance())
                .get(LetsDriveAlertCenterPresenter.class);

        View view = inflater.inflate(R.layout.fragment_lets_drive_alert_center, container, false);
        RecyclerView alertList = view.findViewById(R.id.fragment_lets_drive_alert_center_listRV);
        alertList.setLayoutManager(new LinearLayoutManager(alertList.getContext()));
        // The empty braces create an anonymous subclass of AlertCenterAdapter.
        adapter = new AlertCenterAdapter(this::getActivity) {};
        alertList.setAdapter(adapter);

        // hide() keeps the presenter from casting the stream back to the processor, and
        // onBackpressureLatest keeps only the newest tick if downstream lags. Lists are delivered
        // on the main thread because submitList updates the RecyclerView.
        disposable = presenter.observeAlerts(visibleSubject.hide().onBackpressureLatest())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::submitList);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the permission alerts each time the screen comes back.
        visibleSubject.onNext(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposed together with the view that owns the adapter; a new view subscribes again in
        // onCreateView.
        disposable.dispose();
    }
}
