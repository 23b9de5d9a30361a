/*
 * Hosts the add-camera wizard. A prep screen leads to a camera-type list. Choosing a type stores
 * it in selectedType, then asks for storage, location and overlay permissions. Half a second after
 * they are held, a network screen and an alert center are stacked on top. Entered credentials
 * become an AddCameraAttempt, whose authentication updates from the presenter drive the lock
 * screen, success navigation or an error dialog. A dummy selectedType means no type is chosen yet;
 * it controls back handling and which connect calls are accepted.
 */
package com.app.comroads.comroads.ui.screens.addCamera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.AuthenticationStatus;
import com.app.comroads.comroads.camera.AuthenticationUpdate;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.ui.screens.addCamera.addCameraAlertCenter.AlertCenterFragment;
import com.app.comroads.comroads.ui.screens.addCamera.dialogs.CameraAlreadyAddedErrorDialog;
import com.app.comroads.comroads.ui.screens.addCamera.dialogs.CancelCallback;
import com.app.comroads.comroads.ui.screens.addCamera.dialogs.ConnectListener;
import com.app.comroads.comroads.ui.screens.addCamera.dialogs.ConnectToCameraErrorDialog;
import com.app.comroads.comroads.ui.screens.addCamera.dialogs.IncorrectWifiPasswordDialog;
import com.app.comroads.comroads.ui.screens.addCamera.dialogs.NotACameraErrorDialog;
import com.app.comroads.comroads.ui.screens.addCamera.dialogs.SdCardLockedErrorDialog;
import com.app.comroads.comroads.ui.screens.addCamera.dialogs.SdCardRemovedErrorDialog;
import com.app.comroads.comroads.ui.screens.addCamera.selectNetwork.SelectNetworkFragment;
import com.app.comroads.comroads.ui.screens.addCamera.selectCameraType.SelectCameraTypeFragment;
import com.app.comroads.comroads.ui.screens.onBoarding.OnBoardingAddCameraDoneActivity;
import com.app.comroads.comroads.ui.screens.settingsTutorial.PowerSettingsActivity;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.PermissionUtils;
import com.app.comroads.comroads.utils.PresenterFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import logging.core.Logger;

public class AddCamera extends AppCompatActivity implements CancelCallback, CameraAlreadyAddedErrorDialog.WifiSettingsListener, ConnectListener, AlertCenterFragment.AlertVisibilityListener, PrepFragment.PrepListener, SelectCameraTypeFragment.CameraSelectListener, TitleHost, SelectNetworkFragment.WifiSelectionListener {

    /**
     * Launch origin from the "where" extra, which is "onboarding" or "in_app" when started through
     * the two start methods below.
     */
    private String whereFrom;
    private AddCameraPresenter presenter;
    private View lockScreen;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    /**
     * A dummy value means no type has been chosen yet; a real type means the flow is past type
     * selection, which changes back handling and blocks further onConnect calls until the flow is
     * reset.
     */
    private CameraType selectedType = CameraType.createDummy();
    private boolean isOnboarding;
    private TextView titleView;
    private Disposable pendingDisposable;
    /**
     * Subscription to the current connection attempt; it is replaced on each new attempt and
     * disposed in onDestroy.
     */
    private Disposable attemptDisposable;
    /**
     * Carries the delayed switch to the network screens; its queue is cleared in onDestroy so the
     * posted step cannot run after the activity is gone.
     */
    private final Handler nextStepHandler = new Handler(Looper.getMainLooper());

    /**
     * Launches with where=onboarding, which turns on the slide transitions and the onboarding
     * success path in handleAttemptState.
     */
    public static void startOnboarding(Activity context) {
        Intent intent = new Intent(context, AddCamera.class);
        intent.putExtra("where", "onboarding");
        context.startActivity(intent);
    }

    public static void startInApp(Activity context) {
        Intent intent = new Intent(context, AddCamera.class);
        intent.putExtra("where", "in_app");
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        whereFrom = getIntent().getStringExtra("where");
        // Requires the "where" extra set by one of the two start methods; without it
        // getStringExtra gives null and this equals call throws NullPointerException.
        isOnboarding = whereFrom.equals("onboarding");

        if (isOnboarding) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

        // The presenter is a ViewModel, so the same instance, and the repository it caches,
        // survives configuration changes.
        presenter = ViewModelProviders.of(this, PresenterFactory.getInstance()).get(AddCameraPresenter.class);
        setContentView(R.layout.activity_add_camera);
        titleView = findViewById(R.id.activity_add_camera_titleTV);
        toolbar = findViewById(R.id.activity_add_camera_toolbar);
        lockScreen = findViewById(R.id.activity_add_camera_lock_screen);
        progressBar = findViewById(R.id.activity_add_camera_progressbar);

        FragmentManager fm = getSupportFragmentManager();
        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragments, and adding again would stack a second PrepFragment.
        if (fm.findFragmentById(R.id.activity_add_camera_content) == null) {
            fm.beginTransaction().add(R.id.activity_add_camera_content,
                    new PrepFragment()).commit();
        }
        // Restores the chosen type so back handling and onConnect gating survive recreation; it
        // was saved as an int id in onSaveInstanceState.
        if (savedInstanceState != null) {
            selectedType = CameraType.fromTypeId(savedInstanceState.getInt("selected_type_key"));
        }
    }

    @Override
    protected void onDestroy() {
        if (pendingDisposable != null && !pendingDisposable.isDisposed()) {
            pendingDisposable.dispose();
        }

        if (attemptDisposable != null && !attemptDisposable.isDisposed()) {
            attemptDisposable.dispose();
        }

        nextStepHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With no type chosen, back pops the back stack from the type list to prep, or leaves the
        // activity. Once a type is chosen, back removes the network and alert screens and shows
        // the type list again.
        if (selectedType.isDummy())
            super.onBackPressed();
        else
            resetFlow();
    }

    @Override
    public void finish() {
        super.finish();
        // Mirrors the slide-left entry applied in onCreate for onboarding launches.
        if (isOnboarding) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("selected_type_key", CameraType.typeId(this.selectedType));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setTitle(String title) {
        // Plain setTitle always centres the title; setTitleGravity is the route for other
        // alignments.
        applyTitleGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setText(title);
    }

    @Override
    public void setTitleGravity(String title, int gravity) {
        applyTitleGravity(gravity);
        titleView.setText(title);
    }

    private void applyTitleGravity(int gravity) {
        // Requires titleView's parent to be the Toolbar so its layout params are
        // Toolbar.LayoutParams; otherwise this cast throws ClassCastException.
        Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) titleView.getLayoutParams();
        layoutParams.gravity = gravity;
        titleView.setLayoutParams(layoutParams);
    }

    @Override
    public void onPrepConfirmed() {
        // Replaces prep with the type list on the back stack, so back returns to prep with the
        // reverse slide animations.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_right)
                .addToBackStack("AddCameraSelectTypeFragment")
                .replace(R.id.activity_add_camera_content,
                        new SelectCameraTypeFragment(),
                        "AddCameraSelectTypeFragment").commit();
    }

    @Override
    public void onConnect(CameraType type) {
        // Ignored while a type is already chosen, so a second choice before a reset cannot start a
        // second permission request or screen switch.
        if (selectedType.isDummy()) {
            this.selectedType = type;
            // Moves on at once only when all four runtime permissions and the overlay permission
            // are held; otherwise requestPermissions asks only for the runtime ones still missing.
            if (PermissionUtils.hasPermissions(this, PERMISSIONS) && PermissionUtils.hasOverlayPermission(this)) {
                checkPermissionsAndProceed();
            } else {
                requestPermissions();
            }
        }
    }

    private static String[] PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private void requestPermissions() {
        String[] missingPermissions = PermissionUtils.getMissingPermissions(this, PERMISSIONS);
        if (missingPermissions.length > 0) {
            // The same request code is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, missingPermissions, 1337);
        } else {
            // Reached when every runtime permission is held and only overlay permission is
            // missing.
            checkPermissionsAndProceed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1337) {
            // If any permission is still missing, the chosen type is cleared so the user can pick
            // again.
            if (PermissionUtils.hasPermissions(this, PERMISSIONS)) {
                checkPermissionsAndProceed();
            } else {
                this.selectedType = CameraType.createDummy();
            }
        }
    }

    private void checkPermissionsAndProceed() {
        // Overlay permission is granted through a system settings page rather than a runtime
        // dialog, so it is checked separately after the runtime grants.
        if (PermissionUtils.hasOverlayPermission(this)) {
            scheduleNextStep();
        } else {
            requestOverlayPermission();
        }
    }

    private static final int REQUEST_OVERLAY_PERMISSION_CODE = 1338;

    private void requestOverlayPermission() {
        // Opens this app's entry in the system overlay settings; the return arrives in
        // onActivityResult with REQUEST_OVERLAY_PERMISSION_CODE.
        final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getApplicationContext().getPackageName()));
        startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION_CODE);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        Logger.debug( "OnActivity Result.");
        if (requestCode == REQUEST_OVERLAY_PERMISSION_CODE) {
            // Moves on as soon as this request returns; resultCode is not examined.
            scheduleNextStep();
        }
    }

    private void scheduleNextStep() {
        // The next screens are shown 500 ms later, not inside the current callback. The Handler
        // binds to the main looper.
        nextStepHandler.postDelayed(this::showNextScreens, 500);
    }

    /**
     * Undoes the network step: it clears the chosen type and removes the alert and network
     * fragments where present, leaving the type list below them.
     */
    private void resetFlow() {
        this.selectedType = CameraType.createDummy();
        FragmentManager fm = getSupportFragmentManager();
        AlertCenterFragment f1 = (AlertCenterFragment) fm.findFragmentByTag("AlertCenterFragmentTag");
        SelectNetworkFragment f2 = (SelectNetworkFragment) fm.findFragmentByTag("SelectNetworkFragmentTag");
        FragmentTransaction ft = fm.beginTransaction();
        if (f1 != null) {
            ft.remove(f1);
        }
        if (f2 != null) {
            ft.remove(f2);
        }
        // commitNow removes the fragments synchronously, so the fragment found next in the
        // container is already the one that was underneath.
        ft.commitNow();
        // Marks the fragment now on top of the content container as visible to the user again.
        fm.findFragmentById(R.id.activity_add_camera_content).setUserVisibleHint(true);
    }

    private void showNextScreens() {
        // The network screen is added first and the alert center second, so the alert center comes
        // later in the container's order.
        showSelectNetworkFragment();
        showAlertCenterFragment();
    }

    private void showSelectNetworkFragment() {
        // add rather than replace keeps the type list underneath, and no back stack entry is made,
        // so back goes through onBackPressed's reset path. commitAllowingStateLoss lets this
        // delayed commit run even after state has been saved.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_add_camera_content,
                        SelectNetworkFragment.newInstance(selectedType),
                        "SelectNetworkFragmentTag").commitAllowingStateLoss();
    }

    private void showAlertCenterFragment() {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_add_camera_content,
                        AlertCenterFragment.newInstance(),
                        "AlertCenterFragmentTag")
                .commitAllowingStateLoss();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // When the alert center hides, the title returns to the network screen's own title if its
        // background is shown, and is blanked otherwise. This requires the network fragment to be
        // present.
        if (!visible) {
            SelectNetworkFragment fragment = (SelectNetworkFragment) getSupportFragmentManager()
                    .findFragmentByTag("SelectNetworkFragmentTag");
            if (fragment.isBackgroundShown()) {
                fragment.showTitle();
            } else {
                setTitle("");
            }
        }
    }

    @Override
    public void onCredentialsEntered(String ssid) {
        // With a chosen type the attempt uses that type and its password; with none, the attempt's
        // constructor builds the type from the SSID.
        if (!selectedType.isDummy()) {
            startAttempt(new AddCameraAttempt(ssid, selectedType));
        } else {
            startAttempt(new AddCameraAttempt(ssid));
        }
    }

    private void startAttempt(AddCameraAttempt attempt) {
        // Cancels any attempt still running so only the newest attempt's updates reach the UI.
        if (attemptDisposable != null && !attemptDisposable.isDisposed()) {
            attemptDisposable.dispose();
        }
        // Updates are observed on the main thread because handleAttemptState changes views.
        attemptDisposable = presenter.connect(attempt)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleAttemptState);
    }

    private void handleAttemptState(AuthenticationUpdate state) {
        // AUTHENTICATING shows the lock-screen overlay and progress bar, and FAILURE hides them
        // again; any other status is ignored.
        if (state.status.equals(AuthenticationStatus.AUTHENTICATING)) {
            lockScreen.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else if (state.status.equals(AuthenticationStatus.SUCCESS)) {
            if (isOnboarding) {
                Analytics.getInstance().trackOnboardingCameraAddComplete();

                // On onboarding success the power-settings tutorial follows on the four listed
                // manufacturers, and the onboarding done screen follows on all others; this
                // activity is not finished here.
                if(Build.MANUFACTURER.toLowerCase().equals("xiaomi") || Build.MANUFACTURER.toLowerCase().equals("huawei") ||
                Build.MANUFACTURER.toLowerCase().equals("samsung") ||  Build.MANUFACTURER.toLowerCase().equals("oneplus")) {
                    PowerSettingsActivity.start(this, isOnboarding);
                }
                else {
                    OnBoardingAddCameraDoneActivity.startWithCameraAdded(this);
                }
            } else {
                //in app
                if(!AppPreferences.getInstance().isPowerOptimizationSettings()) {
                    if(Build.MANUFACTURER.toLowerCase().equals("xiaomi") || Build.MANUFACTURER.toLowerCase().equals("huawei") ||
                            Build.MANUFACTURER.toLowerCase().equals("samsung") || Build.MANUFACTURER.toLowerCase().equals("oneplus")) {
                        PowerSettingsActivity.start(this, isOnboarding);
                        finish();
                    }
                    else {
                        finish();
                    }
                }
                else {
                    finish();
                }
            }
        } else if (state.status.equals(AuthenticationStatus.FAILURE)) {
            lockScreen.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // state.camera holds the failed attempt, which is handed to the matching dialog.
            showErrorDialog(state.error, state.camera);
        }
    }

    private void showErrorDialog(
            AuthenticationStatus.CameraConnectionError error,
            AddCameraAttempt attempt) {
        Lifecycle.State state = getLifecycle().getCurrentState();
        // An error not matched by any case shows no dialog, and only the hidden lock screen is
        // left.
        switch (error) {
            case CAMERA_ALREADY_ADDED:
                // Only the SSID goes to this dialog; its settings callback arrives here as
                // onGoToSettings, which opens system Wi-Fi settings.
                CameraAlreadyAddedErrorDialog.show(state, attempt.ssid, getSupportFragmentManager());
                break;
            case NOT_A_CAMERA:
                NotACameraErrorDialog.show(state, attempt, getSupportFragmentManager());
                break;
            case INCORRECT_PW:
                IncorrectWifiPasswordDialog.show(state, attempt, getSupportFragmentManager());
                break;
            case CONNECT_TO_CAMERA_ERROR:
                ConnectToCameraErrorDialog.show(state, attempt, getSupportFragmentManager());
                break;
            case SD_CARD_LOCKED:
                SdCardLockedErrorDialog.show(state, attempt, getSupportFragmentManager());
                break;
            case SD_CARD_REMOVED:
                SdCardRemovedErrorDialog.show(state, attempt, getSupportFragmentManager());
                break;
        }
    }

    /**
     * Starts the given attempt again through startAttempt, which first cancels any attempt still
     * running.
     */
    @Override
    public void onConnect(AddCameraAttempt attempt) {
        startAttempt(attempt);
    }

    @Override
    public void onGoToSettings() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Cancel from a dialog returns to the type list, the same as back after a type was chosen.
     */
    @Override
    public void onCancel() {
        resetFlow();
    }
}
