/*
 * Hosts the alert list in the add-camera flow and shows or hides the whole panel depending on
 * whether any alert is dismissable. onCreateView subscribes to the presenter with a visibility
 * stream that onResume feeds. Each emitted list is submitted to the adapter on the main thread,
 * and then the panel state is decided. The host activity must implement TitleHost and
 * AlertVisibilityListener; showPanel and hidePanel update its title and notify it. The
 * subscription lasts from onCreateView to onDestroyView.
 */
package com.app.comroads.comroads.ui.screens.addCamera.addCameraAlertCenter;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.alerts.Alert;
import com.app.comroads.comroads.ui.screens.addCamera.TitleHost;
import com.app.comroads.comroads.utils.PresenterFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class AlertCenterFragment extends Fragment {

    private AddCameraAlertCenterPresenter presenter;

    private RecyclerView alertList;
    private AlertCenterAdapter adapter;

    /**
     * A PublishProcessor keeps no value, so the presenter only sees flags sent after onCreateView
     * subscribes. The true from the following onResume is the first one it receives.
     */
    private io.reactivex.processors.PublishProcessor<Boolean> visibleSubject = io.reactivex.processors.PublishProcessor.create();
    private Disposable disposable;

    private TitleHost cameraHost;
    private ViewGroup rootView;
    private AlertVisibilityListener visibilityListener;

    public static AlertCenterFragment newInstance() {
        return new AlertCenterFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachHost(context);
    }

    // Before API 23 only this variant is called by the platform.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // attachHost only assigns two fields, so if both variants run, the second call leaves the
        // same state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachHost(activity);
        }
    }

    /**
     * Fails fast, naming the missing interface, when the host lacks either one; showPanel and
     * hidePanel use both without null checks.
     */
    private void attachHost(Context context) {
        try {
            cameraHost = (TitleHost) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString() + " must implement "
                    + TitleHost.class.getSimpleName());
        }
        try {
            visibilityListener = (AlertVisibilityListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString() + " must implement "
                    + AlertVisibilityListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The presenter is scoped to this fragment through ViewModelProviders, so the same
        // instance is returned again while the fragment lives, including after configuration
        // changes.
        presenter = ViewModelProviders.of(this, PresenterFactory.getInstance())
                .get(AddCameraAlertCenterPresenter.class);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_alert_center, container, false);
        alertList = rootView.findViewById(R.id.fragment_alert_center_alert_listRV);
        setupAlertList();
        // hide() exposes the processor only as a Flowable, and onBackpressureLatest keeps only the
        // newest flag if the consumer falls behind. Results move to the main thread because
        // showAlerts touches views.
        disposable = presenter.observeAlerts(visibleSubject.hide().onBackpressureLatest())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showAlerts);

        return rootView;
    }

    private void showAlerts(List<Alert> alerts) {
        adapter.submitList(alerts);
        // Only dismissable alerts open the panel. For example, a list of two non-dismissable
        // alerts is still submitted to the adapter, but the panel is hidden.
        boolean isThereAlert = false;
        for (int i = 0; i < alerts.size(); i++) {
            Alert alert = alerts.get(i);
            if (alert.isDismissable()) {
                isThereAlert = true;
                break;
            }
        }
        if (isThereAlert) {
            showPanel();
        } else {
            hidePanel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        visibleSubject.onNext(true);
    }

    private void showPanel() {
        // The title is set with start gravity only on show; hidePanel leaves the host title
        // unchanged.
        cameraHost.setTitleGravity(getString(R.string.fragment_alert_center_title), Gravity.START);

        visibilityListener.onVisibilityChanged(true);
        // The transition starts only on an actual change, so repeated emissions with the same
        // outcome don't animate; the listener is still notified every time.
        if (rootView.getVisibility() != View.VISIBLE) {
            TransitionManager.beginDelayedTransition(rootView);
            rootView.setVisibility(View.VISIBLE);
        }
    }

    private void hidePanel() {
        visibilityListener.onVisibilityChanged(false);
        if (rootView.getVisibility() != View.GONE) {
            TransitionManager.beginDelayedTransition(rootView);
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops emissions that would touch rootView and the adapter after the view is gone; the
        // next onCreateView subscribes again.
        disposable.dispose();
    }

    private void setupAlertList() {
        alertList.setLayoutManager(new LinearLayoutManager(alertList.getContext()));
        // The lambda calls getActivity() at click time rather than capturing the activity now.
        adapter = new AlertCenterAdapter(() -> getHostActivity());
        alertList.setAdapter(adapter);
    }

    private FragmentActivity getHostActivity() {
        return getActivity();
    }

    public interface AlertVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
}
