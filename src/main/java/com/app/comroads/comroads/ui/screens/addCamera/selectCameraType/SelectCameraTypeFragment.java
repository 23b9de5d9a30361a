/*
 * First step of adding a camera: shows the camera types and a link for users without a camera. A
 * tapped type goes from CameraTypeAdapter through notifyCameraSelected to the host's
 * CameraSelectListener.onConnect. The link is tracked in analytics and then opens a store page in
 * a browser. The host must implement TitleHost and CameraSelectListener. The title is set on
 * resume and also whenever the fragment is marked visible to the user.
 */
package com.app.comroads.comroads.ui.screens.addCamera.selectCameraType;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.ui.screens.addCamera.TitleHost;
import com.app.comroads.comroads.utils.Analytics;

public class SelectCameraTypeFragment extends Fragment {

    private TitleHost cameraHost;

    private CameraSelectListener cameraSelectListener;

    private CameraTypeAdapter typeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_camera_select_type, container, false);

        setupNoCameraLink(view);
        setupTypeList(view);

        return view;
    }

    private void setupNoCameraLink(View view) {
        view.findViewById(R.id.fragment_add_camera_select_type_no_cameraTV)
                .setOnClickListener(v -> openShopSite(view, v));
    }

    private void openShopSite(View view, View v) {
        // Tracked before the intent is resolved, so the tap is counted even when no browser is
        // available.
        Analytics.getInstance().trackNoCameraClick();

        Uri uri = Uri.parse("https://store.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no installed app handles the VIEW intent; starting it
        // anyway would throw ActivityNotFoundException, so a toast is shown instead.
        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(view.getContext(), R.string.no_camera_no_browser, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Setting the title again when the hint turns true covers the fragment becoming visible
        // without a fresh onResume.
        if (isVisibleToUser) {
            cameraHost.setTitle(getString(R.string.welcome_choose_camera));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        cameraHost.setTitle(getString(R.string.welcome_choose_camera));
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachHost(activity);
        }
    }

    /**
     * Fails fast, naming the missing interface, if the host lacks either one; both fields are used
     * later without null checks.
     */
    private void attachHost(Context context) {
        try {
            cameraHost = (TitleHost) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString() + " must implement "
                    + TitleHost.class.getSimpleName());
        }
        try {
            cameraSelectListener = (CameraSelectListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString() + " must implement "
                    + CameraSelectListener.class.getSimpleName());
        }
    }

    private void setupTypeList(View view) {
        RecyclerView typeList = view.findViewById(R.id.fragment_add_camera_select_type_types_listRV);
        // The lambda adapts the adapter's OnTypeClickListener to this fragment, so the adapter
        // never sees the host.
        typeAdapter = new CameraTypeAdapter(cameraType -> notifyCameraSelected(cameraType));
        typeList.setAdapter(typeAdapter);
    }

    private void notifyCameraSelected(CameraType cameraType) {
        // Hands the chosen type to the host; this fragment keeps no selection state of its own.
        cameraSelectListener.onConnect(cameraType);
    }

    public interface CameraSelectListener {
        void onConnect(CameraType cameraType);
    }
}
