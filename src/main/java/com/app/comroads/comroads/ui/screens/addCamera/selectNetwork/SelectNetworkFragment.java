/*
 * Lets the user pick the Wi-Fi network of a camera being added, or skips the choice when the
 * presenter reports a single match. newInstance stores the camera type in the arguments, and
 * onCreateView reads it back and hands it to the presenter, which ViewModelProviders keeps across
 * view recreation. Between onResume and onPause the fragment listens to the presenter's view
 * states on the main thread. Each state either forwards a matched SSID to the host or shows the
 * scanned networks. The host context must implement both TitleHost and WifiSelectionListener,
 * which attachListeners checks.
 */
package com.app.comroads.comroads.ui.screens.addCamera.selectNetwork;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.ui.screens.addCamera.TitleHost;
import com.app.comroads.comroads.utils.PresenterFactory;

public class SelectNetworkFragment extends Fragment {


    public interface WifiSelectionListener {
        void onCredentialsEntered(String ssid);
    }

    private static final String CAMERA_TYPE_KEY = "camera_type_key";
    private ConstraintLayout rootLayout;
    private RecyclerView networksList;
    private ProgressBar progressBar;
    private TextView searchingMessage;

    private NetworkAdapter networkAdapter;

    private io.reactivex.disposables.Disposable subscription;
    private SelectNetworkPresenter presenter;

    private WifiSelectionListener wifiListener;
    private TitleHost cameraListener;
    private View backgroundView;

    public static SelectNetworkFragment newInstance(CameraType cameraType) {
        SelectNetworkFragment fragment = new SelectNetworkFragment();
        Bundle bundle = new Bundle();
        // The type is stored as its integer id from CameraType.typeId and turned back with
        // fromTypeId in onCreateView, so those two must stay inverse.
        bundle.putInt(CAMERA_TYPE_KEY, CameraType.typeId(cameraType));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the current visibility; showNetworks is where this class makes the background visible.
     */
    public boolean isBackgroundShown() {
        return backgroundView.getVisibility() == View.VISIBLE;
    }

    public void showTitle() {
        // Uses cameraListener, so it only works after onAttach has run.
        cameraListener.setTitleGravity(getString(R.string.fragment_add_camera_select_network), Gravity.START);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is scoped to this fragment, so the same instance and its state stream
        // outlive a recreated view.
        presenter = ViewModelProviders.of(this, PresenterFactory.getInstance())
                .get(SelectNetworkPresenter.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_camera_select_network, container, false);

        bindViews(view);
        setupRecyclerView();

        Bundle bundle = getArguments();

        // A fragment built without newInstance has no arguments and fails here rather than with an
        // unknown camera type.
        if (bundle == null) {
            throw new IllegalArgumentException("Cannot use Select Network Fragment without passing camera type arg");
        }

        int typeId = bundle.getInt(CAMERA_TYPE_KEY);

        CameraType type = CameraType.fromTypeId(typeId);

        // Each call pushes the type into the presenter, which starts a new match and scan for it;
        // when the view is recreated, the same type is pushed again.
        presenter.selectCameraType(type);

        return view;
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.fragment_add_camera_select_network_rootCL);
        backgroundView = view.findViewById(R.id.fragment_add_camera_select_network_background);
        networksList = view.findViewById(R.id.fragment_add_camera_select_network_networks_listRV);
        progressBar = view.findViewById(R.id.fragment_add_camera_select_network_progressbar);
        searchingMessage = view.findViewById(R.id.fragment_add_camera_select_network_searching_messageTV);
    }

    private void setupRecyclerView() {
        networksList.setLayoutManager(new LinearLayoutManager(networksList.getContext()));

        // A tapped row's SSID goes to the host the same way as an automatic single match in
        // handleState.
        networkAdapter = new NetworkAdapter(this::onNetworkClicked);
        networksList.setAdapter(networkAdapter);
    }

    private void onNetworkClicked(ScanResult scanResult) {
        wifiListener.onCredentialsEntered(scanResult.SSID);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state source replays the last camera type to each new subscriber, so every resume
        // reruns the match and scan from an empty state.
        subscribeToStates();
    }

    @Override
    public void onPause() {
        // subscription is still null if the fragment is paused before it was ever resumed.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        super.onPause();
    }

    private void subscribeToStates() {
        subscription = presenter.getStates()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handleState);
    }

    private void handleState(SelectNetworkViewState state) {
        // A found single match wins over the list: the host gets its SSID and nothing is drawn.
        if (state.hasSingleResult()) {
            ScanResult singleResult = state.getSingleResult();
            wifiListener.onCredentialsEntered(singleResult.SSID);
        } else if (state.isSingleResultMode()) {
            showNetworks(state);
        }
    }

    private void showNetworks(SelectNetworkViewState state) {
        // The visibility checks avoid resetting views that are already visible on every state.
        if (rootLayout.getVisibility() != View.VISIBLE) {
            rootLayout.setVisibility(View.VISIBLE);
        }

        if (backgroundView.getVisibility() != View.VISIBLE) {
            backgroundView.setVisibility(View.VISIBLE);
        }

        // An empty list means nothing has been found yet, so the spinner and searching message
        // replace the list.
        if (state.getNetworks().size() == 0) {
            // The transition runs only when at least one of the three views is in the wrong state,
            // so repeated empty states do not re-animate.
            if (networksList.getVisibility() != View.GONE ||
                    progressBar.getVisibility() != View.VISIBLE ||
                    searchingMessage.getVisibility() != View.VISIBLE) {
                TransitionManager.beginDelayedTransition(rootLayout);
                networksList.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                searchingMessage.setVisibility(View.VISIBLE);
            }
        } else {
            if (networksList.getVisibility() != View.VISIBLE ||
                    progressBar.getVisibility() != View.GONE ||
                    searchingMessage.getVisibility() != View.GONE) {
                TransitionManager.beginDelayedTransition(rootLayout);
                networksList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                searchingMessage.setVisibility(View.GONE);
                // The title is set when the list first appears, not on every non-empty state.
                showTitle();
            }

            // Every non-empty state is submitted; diffing by SSID keeps rows that did not change.
            networkAdapter.submitList(state.getNetworks());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListeners(context);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachListeners(context);
        }
    }

    private void attachListeners(Context context) {
        try {
            // A host missing either interface fails at attach time with an
            // IllegalArgumentException naming it, rather than later at the first click or state.
            cameraListener = (TitleHost) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString()
                    + " must implement "
                    + TitleHost.class.getSimpleName());
        }

        try {
            wifiListener = (WifiSelectionListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString()
                    + " must implement "
                    + WifiSelectionListener.class.getSimpleName());
        }
    }
}
