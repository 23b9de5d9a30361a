/*
 * Shows the active trip screen: trip distance and duration, event progress, and a connecting or
 * connection-error panel with the camera's icon. On view creation it binds the widgets and gets
 * the ActiveTripPresenter from the ViewModel store. It then subscribes render to the presenter's
 * states on the main thread and sends one intent of each kind to start the presenter's sources.
 * The view subscription lives in a CompositeDisposable that is cleared when the view is destroyed.
 */
package com.app.comroads.comroads.ui.screens.letsDrive.activeTrip;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.utils.PresenterFactory;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public class LetsDriveFragment extends Fragment {
    private ProgressBar progressBar;
    private TextView distanceText;
    private TextView durationText;
    private Group connectingGroup;
    private Group connectingErrorGroup;
    private ImageView cameraImage;

    /**
     * Cleared rather than disposed in onDestroyView, so it can still accept the next view's
     * subscription.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public static LetsDriveFragment newInstance() {
        return new LetsDriveFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lets_drive, container, false);
        bindViews(view);
        // bindViews must run before this, since render writes to the view fields.
        bindPresenter();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops render before the views it writes to are destroyed.
        disposables.clear();
        super.onDestroyView();
    }

    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.fragment_lets_drive_active_eventPB);
        distanceText = view.findViewById(R.id.fragment_lets_drive_trip_distanceTV);
        durationText = view.findViewById(R.id.fragment_lets_drive_durationTV);
        connectingGroup = view.findViewById(R.id.fragment_lets_drive_connecting_group);
        connectingErrorGroup = view.findViewById(R.id.fragment_lets_drive_connecting_error_group);
        cameraImage = view.findViewById(R.id.fragment_lets_drive_connecting_cameraIV);
    }

    private void bindPresenter() {
        // ViewModelProviders returns the same presenter for this fragment across view recreation,
        // so its BehaviorProcessor replays the last state to the new subscription.
        ActiveTripPresenter presenter = ViewModelProviders.of(this, PresenterFactory.getInstance())
                .get(ActiveTripPresenter.class);

        disposables.add(presenter.getStates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::render));

        // Sent after subscribing. The presenter passes on only the first intent of each kind, so
        // later sends do not restart sources.
        presenter.sendIntents(intents());
    }

    private Flowable<ActiveTripIntent> intents() {
        // One intent of each kind, emitted at once, after which the flow completes.
        return Flowable.merge(
                Flowable.just(new ActiveTripIntent.TripDataIntent()),
                Flowable.just(new ActiveTripIntent.CameraIntent()),
                Flowable.just(new ActiveTripIntent.ConnectIntent())
        );
    }

    private void render(ActiveTripViewState viewState) {
        // Shown only while isTripActive holds: not connecting and progress above 0.
        progressBar.setVisibility(viewState.isTripActive() ? View.VISIBLE : View.GONE);
        progressBar.setProgress(viewState.getActiveEventProgress());
        distanceText.setText(viewState.getDistanceString());
        durationText.setText(viewState.getDurationString());

        connectingGroup.setVisibility(viewState.isConnecting() ? View.VISIBLE : View.GONE);
        connectingErrorGroup.setVisibility(viewState.isConnectingError() ? View.VISIBLE : View.GONE);

        // 0 means no camera icon, and in that case the previous image is left in place.
        if (viewState.getConnectingCamera() != 0) {
            cameraImage.setImageResource(viewState.getConnectingCamera());
        }
    }
}
