/*
 * Stores the app's settings, the signed-in user's details and active-trip progress in one private
 * SharedPreferences file, and keeps the password in a separate AWSKeyValueStore. A lazily built
 * singleton owns both stores. Most getters read straight from the file with a fixed default, and
 * most setters write asynchronously with apply(). The instance also listens to its own file: when
 * the Wi-Fi upload flag, the user id or the overlay size changes, the matching BehaviorProcessor
 * emits the newly read value. Subscribers to the observe methods therefore get the current value
 * first and then every later change, whichever setter made it.
 */
package com.app.comroads.comroads.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore;
import com.app.comroads.comroads.AppController;

import java.util.Date;

public class AppPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String OVERLAY_POSITION_X_KEY = "overlay_button_position_x_key";
  private static final String OVERLAY_POSITION_Y_KEY = "overlay_button_position_y_key";
  private static final String OVERLAY_SIZE_PERCENT = "overlay_size_percent_key";
  private static final String LAST_FCM_KEY = "last_fcm_key";
  private static final String AUTO_START = "auto_start_key";
  private static final String POWER_OPTIMIZATION_SETTINGS = "power_optimization_settings";
  public static final String TELEMATICS_SENS_UPDATED = "telematics_sensitivity_updated";
  public static final String WIFI_UPLOADING_KEY = "wifi_uploading";
  public static final String INTERVAL_MILLIS = "interval_millis";
  public static final String COMMUNITY_KEY = "public_video_mode";
  /**
   * This key, the other user keys below it and LAST_LOGIN are the entries that clearUserSession
   * removes.
   */
  public static final String ID_KEY = "user id";
  public static final String WEB_ID_KEY = "web_id";
  public static final String EMAIL_KEY = "user email";
  public static final String PASSWORD_KEY = "user pw";
  public static final String NAME_KEY = "user name";
  public static final String ONBOARDING_DONE_KEY = "onboarding_done";
  public static final String POWER_OPTIMIZATION_KEY = "power_optimization";
  public static final String CONNECTIVITY_SETTINGS_KEY = "connectivity_settings";
  public static final String LAST_LOGIN = "last_login";
  private static final String ACTIVE_TRIP_START = "active_trip_start";
  private static final String ACTIVE_TRIP_END = "active_trip_end";
  private static final String ACTIVE_TRIP_DISTANCE = "active_trip_distance";
  private static final String ACTIVE_TRIP_LAST_LAT = "active_trip_last_lat";
  private static final String ACTIVE_TRIP_LAST_LNG = "active_trip_last_lng";
  /**
   * The password store uses this same name with " secure" appended, so it lives in a file apart
   * from these preferences.
   */
  private static final String SHARED_PREFERENCES_FILE_NAME = "comroads shared prefs file";
  /**
   * volatile is needed for the double-checked locking in getInstance, so a thread that sees a
   * non-null instance also sees its constructor's writes.
   */
  private static volatile AppPreferences instance;

  /**
   * The unsynchronized first check keeps later calls lock-free. The second check inside the lock
   * stops two threads that both saw null from each building an instance, since each build replaces
   * the static preferences field and registers another listener.
   */
  public static AppPreferences getInstance() {
    if (instance == null) {
      synchronized (AppPreferences.class) {
        if (instance == null) {
          // Construction needs AppController.getInstance() to return a usable Context at the
          // moment of the first call.
          instance = new AppPreferences(AppController.getInstance());
        }
      }
    }
    return instance;
  }

  /**
   * Emits the stored flag on subscribe and then each value pushed by onSharedPreferenceChanged.
   * distinctUntilChanged drops repeats, and hide() stops callers from casting back to the
   * processor and pushing values of their own.
   */
  public io.reactivex.Flowable<Boolean> observeWifiUploading() {
    return wifiUploadingSubject.hide().distinctUntilChanged();
  }

  private io.reactivex.processors.BehaviorProcessor<Boolean> wifiUploadingSubject;


  /**
   * Logged-in state follows only ID_KEY changes. Switching the id from 5 to 7 pushes true again,
   * which distinctUntilChanged drops; clearUserSession removing the id pushes false.
   */
  public io.reactivex.Flowable<Boolean> observeLoggedIn() {
    return loggedInSubject.hide().distinctUntilChanged();
  }

  private io.reactivex.processors.BehaviorProcessor<Boolean> loggedInSubject;

  public io.reactivex.Flowable<Float> observeOverlaySizePercent() {
    return overlaySizePercentSubject.hide().distinctUntilChanged();
  }

  private io.reactivex.processors.BehaviorProcessor<Float> overlaySizePercentSubject;

  /**
   * Reads 0 when no interval has been saved.
   */
  public long getIntervalMillis() {
    return preferences.getLong(INTERVAL_MILLIS, 0);
  }

  public void setIntervalMillis(long intervalMillis) {
    AppPreferences.preferences.edit().putLong(INTERVAL_MILLIS, intervalMillis).apply();
  }

  public void setBooleanPref(String key, boolean value) {
    preferences.edit().putBoolean(key, value).apply();
  }

  /**
   * Unlike the named boolean getters, this returns true for any key that was never written.
   */
  public boolean getBooleanPref(String key) {
    return preferences.getBoolean(key, true);
  }

  public void setWifiUploading(boolean wifiUploading) {
    AppPreferences.preferences.edit().putBoolean(WIFI_UPLOADING_KEY, wifiUploading).apply();
  }

  public boolean isWifiUploading() {
    return AppPreferences.preferences.getBoolean(WIFI_UPLOADING_KEY, false);
  }

  public void setTelematicsSensitivityUpdated(int value) {
    preferences.edit().putInt(TELEMATICS_SENS_UPDATED, value).apply();
  }

  public int getTelematicsSensitivityUpdated() {
    return preferences.getInt(TELEMATICS_SENS_UPDATED, 0);
  }

  /**
   * Public video mode counts as on until false is stored.
   */
  public boolean isPublicVideoMode() {
    return preferences.getBoolean(COMMUNITY_KEY, true);
  }

  public void setPublicVideoMode(boolean value) {
    preferences.edit().putBoolean(COMMUNITY_KEY, value).apply();
  }

  /**
   * Both coordinates go through one editor, so they are applied together; until the first call
   * each reads back as 0.
   */
  public void setOverlayButtonPosition(int x, int y) {
    preferences
        .edit()
        .putInt(OVERLAY_POSITION_X_KEY, x)
        .putInt(OVERLAY_POSITION_Y_KEY, y)
        .apply();
  }

  public int getOverlayButtonPositionX() {
    return preferences.getInt(OVERLAY_POSITION_X_KEY, 0);
  }

  public int getOverlayButtonPositionY() {
    return preferences.getInt(OVERLAY_POSITION_Y_KEY, 0);
  }

  public void setUserEmail(String userEmail) {
    preferences.edit().putString(EMAIL_KEY, userEmail).apply();
  }

  public String getUserEmail() {
    return preferences.getString(EMAIL_KEY, "");
  }

  /**
   * The password is kept encrypted with a key held by the Android keystore, in its own file; a
   * plain copy an earlier version left in the preferences file goes.
   */
  public void setUserPassword(String password) {
    passwordStore.put(PASSWORD_KEY, password);
    preferences.edit().remove(PASSWORD_KEY).apply();
  }

  /**
   * Returns "" instead of null when the store holds nothing, matching the other string getters.
   */
  public String getUserPassword() {
    String password = passwordStore.get(PASSWORD_KEY);
    return password == null ? "" : password;
  }

  /**
   * A zero id is ignored rather than stored, so this setter can never log the user out; only
   * clearUserSession removes the id.
   */
  public void setUserId(int userId) {
    if (userId != 0) {
      preferences.edit().putInt(ID_KEY, userId).apply();
    }
  }

  public int getUserId() {
    return preferences.getInt(ID_KEY, 0);
  }

  /**
   * Same rule as setUserId: 0 is never written.
   */
  public void setWebId(int userId) {
    if (userId != 0) {
      preferences.edit().putInt(WEB_ID_KEY, userId).apply();
    }
  }

  public int getWebId() {
    return preferences.getInt(WEB_ID_KEY, 0);
  }

  public void setUserName(String userName) {
    preferences.edit().putString(NAME_KEY, userName).apply();
  }

  public String getUserName() {
    return preferences.getString(NAME_KEY, "");
  }

  /**
   * commit() writes synchronously, so the removals are on disk before the method returns. Removing
   * ID_KEY also fires onSharedPreferenceChanged, which pushes false to observeLoggedIn
   * subscribers.
   */
  @SuppressLint("ApplySharedPref")
  public void clearUserSession() {
    preferences.edit()
        .remove(ID_KEY)
        .remove(WEB_ID_KEY)
        .remove(EMAIL_KEY)
        .remove(PASSWORD_KEY)
        .remove(NAME_KEY)
        .remove(LAST_LOGIN).commit();
    // The PASSWORD_KEY removal above only touches the preferences file; this clears the separate
    // password store as well.
    passwordStore.remove(PASSWORD_KEY);
  }

  public void setOnboardingDone(boolean onboardingDone) {
    preferences.edit().putBoolean(ONBOARDING_DONE_KEY, onboardingDone).apply();
  }

  public boolean isOnboardingDone() {
    return preferences.getBoolean(ONBOARDING_DONE_KEY, false);
  }

  public void setPowerOptimization(boolean value) {
    preferences.edit().putBoolean(POWER_OPTIMIZATION_KEY, value).apply();
  }

  public boolean isPowerOptimization() {
    return preferences.getBoolean(POWER_OPTIMIZATION_KEY, false);
  }

  public void setConnectivitySettings(boolean connectivitySettings) {
    preferences.edit().putBoolean(CONNECTIVITY_SETTINGS_KEY, connectivitySettings).apply();
  }

  public boolean isConnectivitySettings() {
    return preferences.getBoolean(CONNECTIVITY_SETTINGS_KEY, false);
  }

  /**
   * Stored as epoch milliseconds; a null date throws NullPointerException at getTime().
   */
  public void setLastLogin(Date date) {
    preferences.edit().putLong(LAST_LOGIN, date.getTime()).apply();
  }

  /**
   * With nothing stored this returns Date(0), the epoch, rather than null.
   */
  public Date getLastLogin() {
    return new Date(preferences.getLong(LAST_LOGIN, 0));
  }

  /**
   * A user counts as logged in only when the stored id is positive, so the default of 0 reads as
   * logged out.
   */
  public boolean isLoggedIn() {
    return getUserId() > 0;
  }

  /**
   * Trip start and end are kept as epoch milliseconds, and either one reads back as Date(0) when
   * unset.
   */
  public void setActiveTripStart(Date date) {
    preferences.edit().putLong(ACTIVE_TRIP_START, date.getTime()).apply();
  }

  public Date getActiveTripStart() {
    return new Date(preferences.getLong(ACTIVE_TRIP_START, 0));
  }

  public void setActiveTripEnd(Date date) {
    preferences.edit().putLong(ACTIVE_TRIP_END, date.getTime()).apply();
  }

  public Date getActiveTripEnd() {
    return new Date(preferences.getLong(ACTIVE_TRIP_END, 0));
  }

  public void setActiveTripDistance(float distance) {
    preferences.edit().putFloat(ACTIVE_TRIP_DISTANCE, distance).apply();
  }

  /**
   * Reads 0 when no distance has been saved.
   */
  public float getActiveTripDistance() {
    return preferences.getFloat(ACTIVE_TRIP_DISTANCE, 0);
  }

  /**
   * Builds a new Location with an empty provider name from the stored floats. With nothing saved
   * it holds latitude 0 and longitude 0, never null, so an unset value looks the same as a real
   * fix at 0,0.
   */
  public Location getActiveTripLastLocation() {
    Location location = new Location("");
    location.setLatitude(preferences.getFloat(ACTIVE_TRIP_LAST_LAT, 0));
    location.setLongitude(preferences.getFloat(ACTIVE_TRIP_LAST_LNG, 0));
    return location;
  }

  /**
   * Coordinates are stored as floats, which keep about seven significant digits; a latitude of
   * 52.1234567 reads back within roughly 0.000004 degrees.
   */
  public void setActiveTripLastLocation(float lat, float lng) {
    preferences.edit().putFloat(ACTIVE_TRIP_LAST_LAT, lat).putFloat(ACTIVE_TRIP_LAST_LNG, lng).apply();
  }

  public void setOverlaySizePercent(float value) {
    preferences.edit().putFloat(OVERLAY_SIZE_PERCENT, value).apply();
  }

  /**
   * An unset size reads as 1, and the same value seeds overlaySizePercentSubject in the
   * constructor.
   */
  public float getOverlaySizePercent() {
    return preferences.getFloat(OVERLAY_SIZE_PERCENT, 1);
  }

  public void setLastFcmKey(String lastFcmKey) {
    preferences.edit().putString(LAST_FCM_KEY, lastFcmKey).apply();
  }

  public String getLastFcmKey() {
    return preferences.getString(LAST_FCM_KEY,"");
  }

  public void setAutoStart(boolean autoStart) {
    preferences.edit().putBoolean(AUTO_START, autoStart).apply();
  }

  public boolean isAutoStart() {
    // Auto start counts as on until false is stored.
    return preferences.getBoolean(AUTO_START, true);
  }

  public void setPowerOptimizationSettings(boolean powerOptimizationSettings) {
    preferences.edit().putBoolean(POWER_OPTIMIZATION_SETTINGS, powerOptimizationSettings).apply();
  }

  public boolean isPowerOptimizationSettings() {
    return preferences.getBoolean(POWER_OPTIMIZATION_SETTINGS, false);
  }

  /**
   * Static, yet assigned only in the private constructor, so it is null until getInstance() has
   * built the singleton; every instance method reads it.
   */
  private static SharedPreferences preferences;
  private final AWSKeyValueStore passwordStore;

  private AppPreferences(Context context) {
    preferences =
        context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    // SharedPreferences holds its listeners weakly, and the static instance field keeps this one
    // reachable, so writes from any setter keep reaching the processors.
    preferences.registerOnSharedPreferenceChangeListener(this);
    passwordStore = new AWSKeyValueStore(context, SHARED_PREFERENCES_FILE_NAME + " secure", true);
    // Each processor is seeded with the value already stored, so a new subscriber receives a value
    // at once, even before any write.
    wifiUploadingSubject = io.reactivex.processors.BehaviorProcessor.createDefault(isWifiUploading());
    loggedInSubject = io.reactivex.processors.BehaviorProcessor.createDefault(isLoggedIn());
    overlaySizePercentSubject = io.reactivex.processors.BehaviorProcessor.createDefault(getOverlaySizePercent());
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys not listed here cause no emission. Each branch rereads through its getter, so the
    // emitted value uses that getter's default; a removed WIFI_UPLOADING_KEY, for example, emits
    // false.
    if (key.equals(WIFI_UPLOADING_KEY)) {
      wifiUploadingSubject.onNext(isWifiUploading());
    } else if (key.equals(ID_KEY)) {
      loggedInSubject.onNext(isLoggedIn());
    } else if (key.equals(OVERLAY_SIZE_PERCENT)) {
      overlaySizePercentSubject.onNext(getOverlaySizePercent());
    }
  }
}
