/*
 * Attaches the user's email, id and name to Crashlytics crash reports, setting each value only
 * when it is present.
 */
package com.app.comroads.comroads.utils;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

// Class For Adding Extra User Info To Help Debug Crashes
public class CrashUserReporter {


    public static void setCrashUser(int userId, String email, String name) {
        if (!TextUtils.isEmpty(email)) {
            Crashlytics.setUserEmail(email);
        }

        // Ids of zero or below count as absent and leave any earlier identifier in place.
        if (userId > 0) {
            Crashlytics.setUserIdentifier(String.valueOf(userId));
        }

        if (!TextUtils.isEmpty(name)){
            Crashlytics.setUserName(name);
        }
    }
}
