/*
 * Runs the first-launch tour on the AppIntro pager. onCreate builds the slides, adding the
 * permissions and power-optimization slides only while they still apply, then styles the bar. When
 * a slide's policy refuses an advance, the slide calls onPolicyViolated, which starts the matching
 * system step: overlay settings, runtime permission request or the battery dialog.
 * onRequestPermissionsResult and onActivityResult then advance the pager or finish. Done, or skip
 * once permissions are held, runs completeOnboarding, which marks the tour done and chains a sync
 * into the main screen or login.
 */
package com.app.comroads.comroads.ui.screens.tour;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterActivity;
import com.app.comroads.comroads.utils.AppShutdown;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.Navigator;
import com.app.comroads.comroads.utils.PermissionUtils;
import com.app.comroads.comroads.utils.PowerOptimizationUtils;
import com.github.paolorotolo.appintro.AppIntro;

public class OnBoardingActivity extends AppIntro implements OnBoardingCallback {

	/**
	 * Holds the sync subscriptions made by completeOnboarding; it is created in onCreate, so
	 * completeOnboarding must not run before onCreate.
	 */
	private io.reactivex.disposables.CompositeDisposable disposables;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disposables = new io.reactivex.disposables.CompositeDisposable();

		Analytics.getInstance().trackOnboardingStarted();

		addSlides();
		configureAppearance();

	}

	private void addSlides()
	{
		// The overlay slide is always added first, which onActivityResult relies on when it treats
		// pager index 0 as this slide.
		addSlide(OverlayPermissionSlide.newInstance(R.layout.onboarding_overlay));

		// Left out when hasPermissions already accepts the permissions array, so a user who
		// granted them earlier never sees this slide.
		if(!PermissionUtils.hasPermissions(this, permissions))
			addSlide(PermissionsSlide.newInstance(R.layout.onboarding_permissions));

		if (PowerOptimizationUtils.isOptimizationNeeded(this.getApplicationContext()) )
		{
			addSlide(PowerOptimizationSlide.newInstance(R.layout.onbording_power_otimization));
		}
	}

	@Override
	public void onPolicyViolated(Class policyViolator) {
		if(policyViolator.getName().equals(OverlayPermissionSlide.class.getName()))
		{
			// The overlay slide has already set its override flag, so unlocking here lets the user
			// leave even if the overlay request is then refused.
			setSwipeLock(false);

			if(!PermissionUtils.canDrawOverlays(this)) {
				requestOverlayPermission();
			}
		}

		if(policyViolator.getName().equals(PermissionsSlide.class.getName()))
		{
			// false marks a normal advance, so a successful grant moves to the next slide instead
			// of finishing.
			requestPermissions(false);
		}
		if(policyViolator.getName().equals(PowerOptimizationSlide.class.getName()))
		{
			// PowerOptimizationSlide stores its preference only after this returns, so the dialog
			// is offered while its policy is still false.
			showPowerOptimizationDialog();
		}

	}



	private void configureAppearance() {
		setBarColor(ContextCompat.getColor(this,R.color.white));
		setSeparatorColor(ContextCompat.getColor(this, R.color.black));
		showSeparator(false);

		setIndicatorColor(ContextCompat.getColor(this, R.color.half_comroads_blue), ContextCompat.getColor(this, R.color.error_red));
		setNextArrowColor(ContextCompat.getColor(this, R.color.comroads_blue));

		setSkipText(getString(R.string.activity_onboarding_skip));
		setColorDoneText(getResources().getColor(R.color.comroads_blue));
		setDoneText(getString(R.string.onboarding_done));
		showSkipButton(true);
		setProgressButtonEnabled(true);
		setColorSkipButton(ContextCompat.getColor(this,R.color.comroads_blue));
		setVibrate(true);
		setVibrateIntensity(30);
	}

	@Override
	public void onSkipPressed(Fragment currentFragment) {
		super.onSkipPressed(currentFragment);
		requestPermissions(true);
	}

	/**
	 * Read by this class, by PermissionsSlide's policy and by the result handler, so a change here
	 * changes all three checks.
	 */
	static String permissions[] = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Chooses among held, requestable, rationale and denied-dialog paths. The request code carries
	 * skipped into onRequestPermissionsResult: 1338 when skipped, 1337 for a normal advance.
	 */
	void requestPermissions(boolean skipped) {

		// already granted
		if (PermissionUtils.hasPermissions(OnBoardingActivity.this, permissions)) {
			// if user clicked on skip - complete onboarding (otherwise they would get to the next slide)
			if (skipped) {
				unlockAndFinish();
			}
		} else if (PermissionUtils.canRequestPermissions(OnBoardingActivity.this, permissions)) {
			// Only the entries still missing are requested.
			ActivityCompat.requestPermissions(OnBoardingActivity.this, PermissionUtils.getMissingPermissions(OnBoardingActivity.this, permissions),
					skipped ? 1338 : 1337);
		} else if (PermissionUtils.shouldShowRationale(this, permissions)) {
			// Each permission's boolean preference is reset to false before asking again; the
			// result handler resets the returned ones again.
			for(int i = 0; i < permissions.length; i++)
			{
				AppPreferences.getInstance().setBooleanPref(permissions[i], false);
			}
			ActivityCompat.requestPermissions(OnBoardingActivity.this, PermissionUtils.getMissingPermissions(OnBoardingActivity.this, permissions),
					skipped ? 1338 : 1337);
		} else {
			// offer to open the app settings or to close the app
			PermissionsDeniedDialog.show(getSupportFragmentManager(), (dialog, which) -> onPermissionDialogClick(dialog, which));
		}
	}

    /**
     * Negative shuts the app down; the dialog also sends it on cancel. Positive only
     * opens the system settings and leaves onboarding where it was.
     */
    private void onPermissionDialogClick(DialogInterface dialog, int which) {
        // which is a DialogInterface button constant; any other value does nothing.
        switch(which)
        {
            case DialogInterface.BUTTON_NEGATIVE:
                timber.log.Timber.d("User declined permissions permanently. Shutting down app");
                AppShutdown.shutdownApp();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                PermissionUtils.openAppSettings(OnBoardingActivity.this);
                break;
            default:
        }
    }

    private void unlockAndFinish() {
		// Clears any swipe lock left by the overlay or power slide before completing.
		setSwipeLock(false);
		completeOnboarding();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {


		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		//Set all requested permissions to false.
		AppPreferences prefs = AppPreferences.getInstance();
		// Resets the preferences for the returned permission names only; an empty array, as
		// Android returns for an interrupted request, resets nothing.
		for(int i = 0; i < permissions.length; i++)
		{
			AppPreferences.getInstance().setBooleanPref(permissions[i], false);
		}

		// Code 1337 advances only while the pager still shows PermissionsSlide and all permissions
		// are held; 1338 finishes when all are held. A partial grant, such as location allowed but
		// storage denied, fails hasPermissions and leaves the pager where it is.
		if (requestCode == 1337 && getSlides().get(pager.getCurrentItem()).getClass().equals(PermissionsSlide.class) && PermissionUtils.hasPermissions(OnBoardingActivity.this, OnBoardingActivity.permissions)) {
			// moving to next slide and not finishing the activity
			pager.goToNextSlide();
		} else if (requestCode == 1338 && PermissionUtils.hasPermissions(OnBoardingActivity.this, OnBoardingActivity.permissions)) {
			unlockAndFinish();
		}
	}

	@Override
	public void onDonePressed(Fragment currentFragment) {
		super.onDonePressed(currentFragment);
		// Done completes without rechecking permissions here.
		completeOnboarding();
	}


	/**
	 * The done flag and the override change happen before any sync, so they stay set even if the
	 * sync never emits.
	 */
	private void completeOnboarding() {
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setOnboardingDone(true);
		DrivingOverrides.getInstance().disableUntimedOverride();

		if(Navigator.isRegistered()) {
			// Every count the sync emits calls openMainScreen.
			disposables.add(Navigator.syncAll().subscribe(this::openMainScreen));
			// otherwise check whether the user is logged in
		} else {
			// For an unregistered user the login flag goes through fetchIfReady, and onSyncResult
			// routes on the sign of the result.
			disposables.add(Navigator.checkSyncStatus(this)
					.switchMap(OnBoardingActivity::fetchIfReady).subscribe(this::onSyncResult));
		}
	}
	/**
	 * Starts background work, logs the login with the number of downloaded videos, then opens the
	 * main screen; onSyncResult repeats these steps in its non-negative branch.
	 */
	private void openMainScreen(Integer numDownloadedVideos) {
		AppController ac = AppController.getInstance();
		ac.startBackgroundWork();
		AppPreferences prefs = AppPreferences.getInstance();
		Analytics.getInstance().trackLogin(false, prefs.isPublicVideoMode(), !prefs.isWifiUploading(), numDownloadedVideos);
		Navigator.openMainScreen(this);
	}
	/**
	 * A true flag runs the full sync; false emits only -1, which onSyncResult reads as not
	 * registered. A null Boolean would throw on unboxing.
	 */
	private static org.reactivestreams.Publisher<Integer> fetchIfReady(Boolean userLoggedIn) {
		if (userLoggedIn) {
			return Navigator.syncAll();
		}
		return io.reactivex.Flowable.just(Integer.valueOf(-1));
	}

	private void onSyncResult(Integer res) {
		// Zero is success: a sync that downloaded 0 videos still opens the main screen, while any
		// negative value, such as fetchIfReady's -1, opens login.
		if (res >= 0) {
            AppController ac = AppController.getInstance();
            ac.startBackgroundWork();
			AppPreferences prefs = AppPreferences.getInstance();
			Analytics.getInstance().trackLogin(false, prefs.isPublicVideoMode(), !prefs.isWifiUploading(), res);
            Navigator.openMainScreen(this);
        } else {            // not registered
			LoginRegisterActivity.start(this);
        }
    }





	@Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        // A null new fragment leaves nothing to check.
        if (newFragment == null) return;

        if (newFragment instanceof OverlayPermissionSlide) {
            OverlayPermissionSlide slide = (OverlayPermissionSlide)newFragment;
            setSwipeLock(!slide.isPolicyRespected());
        }


		if (newFragment instanceof PowerOptimizationSlide) {
			PowerOptimizationSlide slide = (PowerOptimizationSlide)newFragment;
			setSwipeLock(!slide.isPolicyRespected());
		}

    }

	void requestOverlayPermission() {
		// Below API 23 nothing is launched, which matches hasOverlayPermission treating older
		// releases as granted.
		if(Build.VERSION.SDK_INT >= 23) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:"+getApplicationContext().getPackageName()));
			// onActivityResult matches this request code.
			startActivityForResult(intent, 0xF9d);
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		timber.log.Timber.e("OnActivity Result.");
		if(requestCode == 0xF9d) {
			timber.log.Timber.d("Overlay Granted");
			if(pager.getCurrentItem() == 0) {
				pager.goToNextSlide();
			}
		}
	}


	public void showPowerOptimizationDialog() {
    	// A null intent means there is no battery settings screen to open, so no dialog is shown.
    	final Intent intent = PowerOptimizationUtils.getBatterySettingsIntent(this.getApplicationContext());
    	if(intent != null) {
			PowerOptimizationDialog.show(getLifecycle().getCurrentState(), getSupportFragmentManager(), (dialog, which) -> onPowerOptimizationClick(intent, dialog, which));
		}
	}
	private void onPowerOptimizationClick(Intent intent, DialogInterface dialog, int which) {
		// Only the positive button opens battery settings; the negative button only closes the
		// dialog.
		switch(which)
		{
			case DialogInterface.BUTTON_POSITIVE:
				startActivity(intent);
				break;
			default:
		}
	}
}
