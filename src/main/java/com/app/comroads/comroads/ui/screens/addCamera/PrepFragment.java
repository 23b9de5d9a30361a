/*
 * First screen of the add-camera flow: it inflates the prep layout, sets the host's title on each
 * resume and reports the next click to the host. The host must implement both TitleHost and
 * PrepListener, which are cast at attach time.
 */
package com.app.comroads.comroads.ui.screens.addCamera;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.comroads.comroads.R;

public class PrepFragment extends Fragment {

    interface PrepListener {
        void onPrepConfirmed();
    }

    private PrepListener prepListener;
    private TitleHost titleHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_camera_prep, container, false);
        // A click calls the host's onPrepConfirmed, which opens the camera-type list.
        view.findViewById(R.id.activity_welcome_prep_camera_nextTV).setOnClickListener(this::onNextClicked);
        return view;
    }

    private void onNextClicked(View v) {
        prepListener.onPrepConfirmed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so the title comes back whenever this screen returns to the front, for
        // example after back from the type list.
        titleHost.setTitle(getString(R.string.activity_welcome_prep_camera_title));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListeners(context);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Below API level 23 the listeners are assigned again from this overload; from 23 on only
        // onAttach(Context) assigns them.
        if (Build.VERSION.SDK_INT < 23) {
            attachListeners(context);
        }
    }

    /**
     * A host missing either interface fails at attach time with an IllegalArgumentException naming
     * that interface, not later at first use.
     */
    private void attachListeners(Context context) {
        try {
            this.titleHost = (TitleHost) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString()
                    + " must implement " + TitleHost.class.getSimpleName());
        }
        try {
            this.prepListener = (PrepListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString()
                    + " must implement " + PrepListener.class.getSimpleName());
        }
    }
}
