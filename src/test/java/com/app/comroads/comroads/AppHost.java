package com.app.comroads.comroads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start in its host, Robolectric: the host creates AppController from the manifest, and this
 * launches the launcher activity (or, like `am start`, the activity named by -Dapp.activity), then
 * follows each activity the app starts. For each screen it writes a PNG to target/screens/ and prints
 * the texts the screen shows. -Dapp.user=EMAIL signs a user up at the stand-in and in first;
 * -Dapp.extras=k=v,k=5 adds extras to the intent (numbers as ints, like am start's --ei). The backend
 * stand-in, the S3/Cognito stand-in and a dashcam stand-in (-Dapp.dashcam=model) run on loopback.
 * Run: mvn test -Dtest=AppHost (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    private static final int MAX_SCREENS = 8;

    @Test
    public void run() throws Exception {
        // loopback backend stand-in; settings point at it
        standin.backend.BackendServer backend = com.app.comroads.comroads.testing.Backend.start();
        // S3/Cognito and dashcam stand-ins
        standin.s3.S3Server s3 = standin.s3.S3Server.start();
        System.setProperty("app.s3.url", s3.url());
        System.setProperty("app.cognito.url", s3.url());
        standin.dashcam.DashcamServer dashcam = new standin.dashcam.DashcamServer(standin.dashcam.DashcamServer.Model.valueOf(System.getProperty("app.dashcam", "YI")));
        System.setProperty("app.camera.url", dashcam.url());
        Application app = RuntimeEnvironment.getApplication();
        String named = System.getProperty("app.activity");
        Intent intent = named == null || named.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, named.startsWith(".") ? app.getPackageName() + named : named);
        String user = System.getProperty("app.user", ""); // -Dapp.user=EMAIL: an onboarded user, signed in
        if (!user.isEmpty()) {
            standin.backend.BackendServer.User known = backend.addUser(user, "secret1", user.split("@")[0]);
            com.app.comroads.comroads.domain.AppPreferences prefs = com.app.comroads.comroads.domain.AppPreferences.getInstance();
            prefs.setOnboardingDone(true);
            prefs.setUserEmail(user);
            prefs.setUserName(known.firstName);
            prefs.setUserId(known.id);
            prefs.setWebId(known.webId);
            prefs.setLastLogin(new java.util.Date());
        }
        for (String extra : System.getProperty("app.extras", "").split(",")) { // like am start --es/--ei: k=v,k=5
            String[] kv = extra.split("=", 2);
            if (kv.length == 2 && kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv.length == 2) intent.putExtra(kv[0], kv[1]);
        }
        File dir = new File(System.getProperty("app.screens", "target/screens"));
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            Activity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            String name = screen + "-" + type.getSimpleName();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            System.out.println("[screen " + name + "] " + String.join(" | ", texts));
            intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
