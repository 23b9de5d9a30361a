/*
 * AppIntro slide that blocks leaving until the app may draw overlays or the user has tried to
 * advance once. newInstance puts the layout id in the arguments, onCreate reads it back and
 * onCreateView inflates it. On a refused advance the slide marks itself overridden and hands its
 * class to the host's OnBoardingCallback, which opens the overlay settings.
 */
package com.app.comroads.comroads.ui.screens.tour;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.comroads.comroads.AppController;
import com.github.paolorotolo.appintro.ISlidePolicy;

public class OverlayPermissionSlide extends Fragment implements ISlidePolicy {


	/**
	 * The layout id goes into the arguments because Android keeps a fragment's arguments when it
	 * re-creates the fragment.
	 */
	public static OverlayPermissionSlide newInstance(int layoutResId) {
		OverlayPermissionSlide sampleSlide = new OverlayPermissionSlide();
		
		// Supply the layout resource ID for this slide
		Bundle args = new Bundle();
		args.putInt("layoutResId", layoutResId);
		sampleSlide.setArguments(args);
		
		return sampleSlide;
	}
	
	private int layoutResId;
    private OnBoardingCallback callback;
    /**
     * Set by the first refused advance and never cleared, so after that isPolicyRespected is true
     * whatever the permission.
     */
    private boolean policyOverridden = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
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
		// getArguments is null unless newInstance or setArguments supplied them, so the slide has
		// to be built through newInstance.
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
		return policyOverridden || hasOverlayPermission();

	}

	@Override
	public void onUserIllegallyRequestedNextPage() {
	    // The flag is set before the callback, so a policy recheck made during the callback
	    // already passes.
	    policyOverridden = true;
	    callback.onPolicyViolated(getClass());
	}

	private boolean hasOverlayPermission() {
		// Below API 23 overlay drawing needs no runtime grant, so the check passes.
		if(Build.VERSION.SDK_INT >= 23) {
			return Settings.canDrawOverlays(AppController.getInstance());
		} else {
			return true;
		}

	}

}
