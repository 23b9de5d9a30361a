// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry serves
// here: only the members the app calls. Nothing is sent anywhere: log lines go to logcat and the
// user fields are kept in memory.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static volatile String userIdentifier;
    private static volatile String userEmail;
    private static volatile String userName;

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? "Crashlytics" : tag, msg == null ? "" : msg);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    public static void setUserName(String name) {
        userName = name;
    }
}
