/*
 * AppIntro slide whose policy holds only while PermissionUtils.hasPermissions accepts
 * OnBoardingActivity.permissions. newInstance puts the layout id in the arguments, and onCreate
 * and onCreateView use it. A refused advance only reports this class to the host's
 * OnBoardingCallback, which requests the permissions. Unlike the overlay slide it keeps no
 * override, so it keeps blocking until the grant is in place.
 */
package com.app.comroads.comroads.ui.screens.tour;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.comroads.comroads.utils.PermissionUtils;
import com.github.paolorotolo.appintro.ISlidePolicy;

public class PermissionsSlide extends Fragment implements ISlidePolicy {

	public static PermissionsSlide newInstance(int layoutResId) {
		PermissionsSlide sampleSlide = new PermissionsSlide();
		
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
			// The host must implement OnBoardingCallback, or the cast throws when the slide
			// attaches.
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
		// A missing layout id throws instead of falling back to a default.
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
		// getActivity is null before attach and after detach, and then the policy reports false.
		FragmentActivity activity = getActivity();

		boolean arePermissionsGranted = PermissionUtils.hasPermissions(activity, OnBoardingActivity.permissions);
		return activity != null && arePermissionsGranted;
	}

	@Override
	public void onUserIllegallyRequestedNextPage() {
	    // The host answers with requestPermissions(false), whose result moves the pager on once
	    // the grant is complete.
	    callback.onPolicyViolated(getClass());
	}

}
