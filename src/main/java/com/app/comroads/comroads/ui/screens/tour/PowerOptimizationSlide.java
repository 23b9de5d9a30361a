/*
 * AppIntro slide that lets the user pass once the stored power-optimization preference is true;
 * its policy reads only that preference, not the system battery state. On a refused advance it
 * first reports its class to the host's OnBoardingCallback, which offers the battery dialog. It
 * then sets the preference, so the next advance passes whatever the user chose.
 */
package com.app.comroads.comroads.ui.screens.tour;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.comroads.comroads.domain.AppPreferences;
import com.github.paolorotolo.appintro.ISlidePolicy;

public class PowerOptimizationSlide extends Fragment implements ISlidePolicy {



    /**
     * Passes the layout id through the arguments, as the other slides do; onCreate throws if the
     * key is missing.
     */
    public static PowerOptimizationSlide newInstance(int layoutResId) {
        PowerOptimizationSlide sampleSlide = new PowerOptimizationSlide();

        // Supply the layout resource ID for this slide
        Bundle args = new Bundle();
        args.putInt("layoutResId", layoutResId);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    private int layoutResId;
    private OnBoardingCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails on attach when the host does not implement OnBoardingCallback.
            callback = (OnBoardingCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnBoardingCallback");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnBoardingCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBoardingCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args.containsKey("layoutResId"))
            layoutResId = args.getInt("layoutResId");
        else
            throw new IllegalStateException(getClass().getName() + " requires a layout res id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutResId, container, false);
    }


    @Override
    public boolean isPolicyRespected() {
       // OnBoardingActivity.onSlideChanged uses this value to decide the swipe lock, so a true
       // preference frees the pager when this slide appears.
       return AppPreferences.getInstance().isPowerOptimization();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {
        // The callback runs before the preference is stored, so the policy is still false while
        // the host shows the dialog.
        callback.onPolicyViolated(getClass());
        // Stored regardless of the dialog choice; from here on this slide never blocks, because
        // nothing shown clears the preference.
        AppPreferences.getInstance().setPowerOptimization(true);
    }




}
