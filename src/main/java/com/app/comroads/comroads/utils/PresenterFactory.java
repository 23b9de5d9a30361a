/*
 * Singleton ViewModelProvider.Factory that builds the app's presenters. create compares the
 * requested class by identity against a fixed chain of presenter types and wires each new
 * presenter to its collaborators: some are shared singletons from getInstance, others are built
 * fresh for that presenter alone. Every call returns a new presenter; keeping one per screen is
 * left to the ViewModelProvider that calls the factory. A class outside the chain, including a
 * subclass of a listed presenter, ends in IllegalArgumentException.
 */
package com.app.comroads.comroads.utils;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.domain.camera.CameraTripStats;
import com.app.comroads.comroads.domain.camera.EventsRepo;
import com.app.comroads.comroads.domain.camera.WifiMatcher;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.ui.screens.addCamera.AddCameraPresenter;
import com.app.comroads.comroads.ui.screens.addCamera.addCameraAlertCenter.AddCameraAlertCenterPresenter;
import com.app.comroads.comroads.ui.screens.addCamera.selectNetwork.SelectNetworkPresenter;
import com.app.comroads.comroads.ui.screens.browseCamera.BrowseCameraPresenter;
import com.app.comroads.comroads.ui.screens.browseCamera.CameraBrowser;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedPresenter;
import com.app.comroads.comroads.ui.screens.letsDrive.LetsDrivePresenter;
import com.app.comroads.comroads.ui.screens.letsDrive.activeTrip.ActiveTripPresenter;
import com.app.comroads.comroads.ui.screens.letsDrive.letsDriveAlertCenter.LetsDriveAlertCenterPresenter;
import com.app.comroads.comroads.ui.screens.library.gallery.GalleryInteractor;
import com.app.comroads.comroads.ui.screens.library.gallery.GalleryPresenter;
import com.app.comroads.comroads.ui.screens.loginregister.LoginRegisterRepository;
import com.app.comroads.comroads.ui.screens.loginregister.login.LoginPresenter;
import com.app.comroads.comroads.ui.screens.loginregister.register.RegisterPresenter;
import com.app.comroads.comroads.ui.screens.passwordReset.PasswordResetPresenter;
import com.app.comroads.comroads.ui.screens.passwordReset.PasswordResetService;

public class PresenterFactory implements ViewModelProvider.Factory {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * factory.
     */
    private static volatile PresenterFactory instance;

    public static PresenterFactory getInstance() {
        if (instance == null) {
            synchronized (PresenterFactory.class) {
                if (instance == null) {
                    instance = new PresenterFactory();
                }
            }
        }
        return instance;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        //noinspection unchecked
        if (modelClass == LoginPresenter.class) {
            // The login and register presenters both get the one shared LoginRegisterRepository
            // instance.
            LoginRegisterRepository loginService = LoginRegisterRepository.getInstance();
            // The unchecked (T) casts hold because each branch returns exactly the class it just
            // compared against.
            return (T) new LoginPresenter(loginService);

        //noinspection unchecked
        } else if (modelClass == RegisterPresenter.class) {
            LoginRegisterRepository loginService = LoginRegisterRepository.getInstance();
            return (T) new RegisterPresenter(loginService);

        //noinspection unchecked
        } else if (modelClass == GalleryPresenter.class) {
            // A new GalleryInteractor for each presenter, wrapping the shared EventsManager.
            GalleryInteractor interactor = new GalleryInteractor(EventsManager.getInstance());
            return (T) new GalleryPresenter(interactor);

        //noinspection unchecked
        } else if (modelClass == PasswordResetPresenter.class) {
            // PasswordResetService here, and CameraBrowser below, are created per presenter rather
            // than shared.
            PasswordResetService service = new PasswordResetService();
            return (T) new PasswordResetPresenter(service);

        //noinspection unchecked
        } else if (modelClass == BrowseCameraPresenter.class) {
            CameraBrowser cameraBrowser = new CameraBrowser();
            return (T) new BrowseCameraPresenter(cameraBrowser);

        //noinspection unchecked
        } else if (modelClass == SelectNetworkPresenter.class) {
            // The matcher combines the shared Wi-Fi monitor, camera config repository and driving
            // overrides.
            WifiMatcher wifiMatcher = new WifiMatcher(
                    WifiMonitor.getInstance(),
                    CameraConfigRepository.getInstance(),
                    DrivingOverrides.getInstance()
            );
            return (T) new SelectNetworkPresenter(wifiMatcher);

        //noinspection unchecked
        } else if (modelClass == AddCameraAlertCenterPresenter.class) {
            // This presenter, like the let's-drive alert center, add-camera and feed presenters,
            // takes no constructor arguments.
            return (T) new AddCameraAlertCenterPresenter();
        //noinspection unchecked
        } else if (modelClass == LetsDrivePresenter.class) {
            // The let's-drive and active-trip presenters both receive the same EventsRepo and
            // CameraTripStats singletons, so they read the same instances.
            EventsRepo eventsRepo = EventsRepo.getInstance();
            CameraTripStats tripStats = CameraTripStats.getInstance();
            DrivingOverrides drivingOverrides = DrivingOverrides.getInstance();
            return (T) new LetsDrivePresenter(eventsRepo, tripStats, drivingOverrides);

        //noinspection unchecked
        } else if (modelClass == LetsDriveAlertCenterPresenter.class) {
            return (T) new LetsDriveAlertCenterPresenter();

        //noinspection unchecked
        } else if (modelClass == AddCameraPresenter.class) {
            return (T) new AddCameraPresenter();

        //noinspection unchecked
        } else if (modelClass == ActiveTripPresenter.class) {
            CameraTripStats tripStats = CameraTripStats.getInstance();
            EventsRepo eventsRepo = EventsRepo.getInstance();
            return (T) new ActiveTripPresenter(tripStats, eventsRepo);
        //noinspection unchecked
        } else if (modelClass == FeedPresenter.class) {
            return (T) new FeedPresenter();

        }

        // Reached only when no branch matched; the message names the requested class.
        throw new IllegalArgumentException("unknown model class " + modelClass);
    }
}
