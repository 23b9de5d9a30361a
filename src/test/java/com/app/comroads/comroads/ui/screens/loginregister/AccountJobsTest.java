/*
 * Tests login, registration, guest sign-up, guest conversion, password reset, push token upload
 * and logout, through their screens or LoginRegisterRepository, against the server from
 * Backend.start. setUp clears the static instances of AppPreferences and Analytics so each test
 * builds them anew. It also routes RxJava's computation scheduler to a TestScheduler, so button
 * throttles and retry delays move only when tick or click advance it. awaitStarted and some
 * awaited conditions call tick inside the poll, so time keeps moving while they wait. tearDown
 * restores the default RxJava hooks.
 */
package com.app.comroads.comroads.ui.screens.loginregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.auth.AuthApi.LoginRequestBody;
import com.app.comroads.comroads.services.FirebaseCloudMessagingService;
import com.app.comroads.comroads.telematics.Telematics;
import com.app.comroads.comroads.testing.Backend;
import com.app.comroads.comroads.testing.Statics;
import com.app.comroads.comroads.ui.screens.SplashScreenActivity;
import com.app.comroads.comroads.ui.screens.convertGuest.ConvertGuestActivity;
import com.app.comroads.comroads.ui.screens.feed.feedList.FeedActivity;
import com.app.comroads.comroads.ui.screens.passwordReset.PasswordResetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import standin.backend.BackendServer;

/** The accounts jobs, each from the screen where a user does it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private BackendServer backend;
    private Application app;
    // Replaces the computation scheduler (button throttles, retry delays); each wait step moves it on.
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        // Statics.clear empties the named static field on each class.
        Statics.clear(AppPreferences.class, "instance");
        Statics.clear(com.app.comroads.comroads.utils.Analytics.class, "instance");
        // Every request for the computation scheduler gets the same clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void registerCreatesTheAccountStoresTheUserAndOpensTheMainScreen() throws Exception {
        Activity screen = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        type(screen, R.id.fragment_register_nameET, "Ann");
        type(screen, R.id.fragment_register_emailET, "ann@example.com");
        type(screen, R.id.fragment_register_passwordET, "secret1");
        screen.findViewById(R.id.fragment_register_register_buttonTV).performClick();

        assertTrue(awaitStarted(FeedActivity.class));
        BackendServer.User user = backend.user("ann@example.com");
        assertEquals("Ann", user.firstName);
        // The server keeps the password exactly as typed.
        assertEquals("secret1", user.password);
        AppPreferences prefs = AppPreferences.getInstance();
        // The preferences hold the ids the server assigned.
        assertEquals(user.id, prefs.getUserId());
        assertEquals("ann@example.com", prefs.getUserEmail());
        assertEquals("Ann", prefs.getUserName());
        assertEquals(user.webId, prefs.getWebId());
        // A successful registration also starts the Telematics service.
        assertTrue(Statics.startedServices(app).contains(Telematics.class.getName()));
    }

    @Test
    public void registerShowsTakenEmailInvalidEmailAndShortPassword() throws Exception {
        // Registration below reuses this address, so the server refuses it.
        backend.addUser("ann@example.com", "secret1", "Ann");
        Activity screen = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        type(screen, R.id.fragment_register_emailET, "ann@example.com");
        type(screen, R.id.fragment_register_passwordET, "other1");
        screen.findViewById(R.id.fragment_register_register_buttonTV).performClick();
        TextView error = screen.findViewById(R.id.fragment_register_errorTV);
        assertTrue(Statics.await(() -> error.getText().length() > 0));
        assertEquals(screen.getString(R.string.activity_login_generic_login_error), error.getText().toString());
        // The failed registration does not overwrite the existing account's password.
        assertEquals("secret1", backend.user("ann@example.com").password);

        // Validation runs as the text changes, without a click, and it also disables the button.
        type(screen, R.id.fragment_register_emailET, "ann@example");
        type(screen, R.id.fragment_register_passwordET, "abc");
        assertEquals(screen.getString(R.string.error_invalid_email), errorOf(screen, R.id.fragment_register_emailTIL));
        assertEquals(screen.getString(R.string.error_invalid_password), errorOf(screen, R.id.fragment_register_passwordTIL));
        assertFalse(screen.findViewById(R.id.fragment_register_register_buttonTV).isEnabled());
    }

    @Test
    public void guestGetsAnAccountAndRetriesWithANewAddressAfterA403() throws Exception {
        // The first guest registration is refused with 403; the guest that ends up stored has an
        // address ending in @guest-user.example.
        backend.failNext("api/register", 1, 403, "email already registered");
        Activity screen = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        screen.findViewById(R.id.fragment_register_guest_buttonTV).performClick();

        assertTrue(awaitStarted(FeedActivity.class));
        AppPreferences prefs = AppPreferences.getInstance();
        BackendServer.User guest = backend.userById(prefs.getUserId());
        assertNotNull(guest);
        assertTrue(guest.email.endsWith("@guest-user.example"));
        assertEquals(guest.email, prefs.getUserEmail());
        assertEquals("guest", prefs.getUserPassword());
        assertEquals(0, prefs.getWebId()); // how the app tells a guest
        // The tracked events are passed as the message, so a failure prints what was queued.
        assertTrue(trackedEvents(), Statics.await(() -> trackedEvents().contains("\"guest_user\":true")));
    }

    @Test
    public void loginWithTheRightPasswordOpensTheMainScreenAndAWrongOneOrAServerErrorIsShown() throws Exception {
        BackendServer.User ann = backend.addUser("ann@example.com", "secret1", "Ann");
        Activity screen = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        type(screen, R.id.fragment_login_emailET, "ann@example.com");
        type(screen, R.id.fragment_login_passwordET, "wrong1");
        screen.findViewById(R.id.fragment_login_login_buttonTV).performClick();
        assertTrue(Statics.await(() -> errorOf(screen, R.id.fragment_login_passwordTIL) != null));
        assertEquals(screen.getString(R.string.error_incorrect_login), errorOf(screen, R.id.fragment_login_passwordTIL));
        // A user id of 0 means nothing was stored after the failed login.
        assertEquals(0, AppPreferences.getInstance().getUserId());

        // The next four login calls fail with HTTP 500.
        backend.failNext("api/login", 4, 500, "database down");
        type(screen, R.id.fragment_login_passwordET, "secret1");
        click(screen, R.id.fragment_login_login_buttonTV);
        TextView error = screen.findViewById(R.id.fragment_login_errorTV);
        // Each poll moves the clock on one second, so queued retry delays run until the server
        // error is shown.
        assertTrue(Statics.await(() -> tick() && error.getText().length() > 0));
        assertEquals(screen.getString(R.string.error_server), error.getText().toString());

        // click moves the clock past the throttle, so this press is not dropped; this time the
        // login succeeds.
        click(screen, R.id.fragment_login_login_buttonTV);
        assertTrue(awaitStarted(FeedActivity.class));
        assertEquals(ann.id, AppPreferences.getInstance().getUserId());
        assertEquals(ann.webId, AppPreferences.getInstance().getWebId());
        assertEquals("ann@example.com", AppPreferences.getInstance().getUserEmail());
    }

    @Test
    public void passwordResetSendsTheEmailShowsTheMessageAndClosesAndRefusesAnInvalidEmail() throws Exception {
        backend.addUser("ann@example.com", "secret1", "Ann");
        org.robolectric.android.controller.ActivityController<PasswordResetActivity> controller =
                Robolectric.buildActivity(PasswordResetActivity.class).setup();
        PasswordResetActivity screen = controller.get();
        type(screen, R.id.activity_password_reset_emailET, "ann@");
        assertEquals(screen.getString(R.string.error_invalid_email), errorOf(screen, R.id.activity_password_reset_emailTIL));
        // An incomplete address disables the reset button.
        assertFalse(screen.findViewById(R.id.activity_password_reset_reset_buttonTV).isEnabled());

        type(screen, R.id.activity_password_reset_emailET, "ann@example.com");
        screen.findViewById(R.id.activity_password_reset_reset_buttonTV).performClick();
        assertTrue(Statics.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null));
        // The server recorded exactly one reset, for this address.
        assertEquals(java.util.Collections.singletonList("ann@example.com"), backend.passwordResets());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.activity_password_reset_response), message.getText().toString());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK on the reply dialog closes the screen.
        assertTrue(Statics.await(screen::isFinishing));
    }

    @Test
    public void guestToAccountUpdatesTheProfileOnTheBackendAndInThePreferences() throws Exception {
        // Blocks until the first non-loading result, so a guest is stored before the convert
        // screen opens.
        LoginRegisterRepository.getInstance().registerGuest().filter(r -> !r.isLoading()).blockingFirst();
        int guestId = AppPreferences.getInstance().getUserId();
        ConvertGuestActivity screen = Robolectric.buildActivity(ConvertGuestActivity.class).setup().get();
        type(screen, R.id.activity_convert_guest_nameET, "Ann");
        type(screen, R.id.activity_convert_guest_emailET, "ann@example.com");
        type(screen, R.id.activity_convert_guest_passwordET, "secret1");
        screen.findViewById(R.id.activity_convert_guest_register_buttonTV).performClick();

        assertTrue(Statics.await(screen::isFinishing));
        BackendServer.User user = backend.user("ann@example.com");
        // The guest keeps its user id; the account is updated in place rather than created anew.
        assertEquals(guestId, user.id);
        assertEquals("Ann", user.firstName);
        assertEquals("secret1", user.password);
        AppPreferences prefs = AppPreferences.getInstance();
        assertEquals(guestId, prefs.getUserId());
        assertEquals(user.webId, prefs.getWebId());
        assertEquals("ann@example.com", prefs.getUserEmail());
        assertEquals("secret1", prefs.getUserPassword());
        // Neither shared preferences file holds the plain password as a stored value.
        for (String file : new String[] {"comroads shared prefs file", "comroads shared prefs file secure"}) {
            assertFalse(file, app.getSharedPreferences(file, 0).getAll().containsValue("secret1"));
        }
    }

    @Test
    public void pushTokenReachesTheBackendAfterLoginAndWhenItChanges() throws Exception {
        BackendServer.User ann = backend.addUser("ann@example.com", "secret1", "Ann");
        FirebaseCloudMessagingService push = Robolectric.buildService(FirebaseCloudMessagingService.class).create().get();
        // The token arrives before anyone is logged in, and it is sent once the login completes.
        push.onNewToken("token-1");
        LoginRegisterRepository.getInstance().login(new LoginRequestBody("ann@example.com", "secret1"))
                .filter(r -> !r.isLoading()).blockingFirst();
        assertTrue(Statics.await(() -> "token-1".equals(ann.fcmToken)));

        push.onNewToken("token-2");
        // A later token change is sent while the user is logged in.
        assertTrue(Statics.await(() -> "token-2".equals(ann.fcmToken)));
    }

    @Test
    public void logoutFromTheDrawerClearsTheSessionAndReturnsToTheLauncher() throws Exception {
        backend.addUser("ann@example.com", "secret1", "Ann");
        LoginRegisterRepository.getInstance().login(new LoginRequestBody("ann@example.com", "secret1"))
                .filter(r -> !r.isLoading()).blockingFirst();
        FeedActivity screen = Robolectric.buildActivity(FeedActivity.class).setup().get();
        android.support.design.widget.NavigationView drawer = screen.findViewById(R.id.nav_drawer);
        // Runs the drawer's logout item as if it were tapped.
        drawer.getMenu().performIdentifierAction(R.id.nav_drawer_logout, 0);
        assertTrue(Statics.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null));
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(awaitStarted(SplashScreenActivity.class));
        assertTrue(screen.isFinishing());
        assertFalse(AppPreferences.getInstance().isLoggedIn());
        // After logout the stored email is empty rather than the user's.
        assertEquals("", AppPreferences.getInstance().getUserEmail());
    }

    // ----- helpers -----

    /** The events Analytics handed to Mixpanel, as Mixpanel queued them in its database. */
    private String trackedEvents() {
        java.io.File file = app.getDatabasePath("mixpanel");
        // Returns "" when the database file does not exist yet.
        if (!file.exists()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Reads the data column of every row in the events table, one per line; try-with-resources
        // closes the cursor and the database.
        try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null, 0);
             android.database.Cursor rows = db.rawQuery("SELECT data FROM events", null)) {
            while (rows.moveToNext()) {
                out.append(rows.getString(0)).append('\n');
            }
        }
        return out.toString();
    }

    private boolean tick() {
        // Returns true so it can be chained with && inside await predicates.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        return true;
    }

    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        // Runs the main looper's posted work, so validation from the text change is done before
        // the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void click(Activity screen, int id) {
        clock.advanceTimeBy(1, TimeUnit.MINUTES); // past the button's throttle window
        screen.findViewById(id).performClick();
    }

    private static String errorOf(Activity screen, int id) {
        CharSequence error = ((TextInputLayout) screen.findViewById(id)).getError();
        // Returns null when the field shows no error.
        return error == null ? null : error.toString();
    }

    /**
     * Each poll moves the clock on, then takes every started intent and checks its class name.
     * Intents taken here are used up, so a later call does not see them again.
     */
    private boolean awaitStarted(Class<? extends Activity> type) throws InterruptedException {
        return Statics.await(() -> {
            tick();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    return true;
                }
            }
            return false;
        });
    }
}
