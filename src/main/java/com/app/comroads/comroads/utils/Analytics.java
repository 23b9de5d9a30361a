/*
 * Sends app usage events to Mixpanel through one lazily created singleton client. Most track
 * methods get a fresh property map from baseProperties, which holds the stored user email when
 * non-empty and the current UTC time. They then add their own keys and call trackMap with a fixed
 * event name, sometimes picked by a boolean flag. Login and registration first reset the Mixpanel
 * identity, then register super properties and identify the user, so later events carry the user
 * id. Event ids join the stored user id with a start time, and a timestamp that fails to format
 * becomes an empty string rather than an exception.
 */
package com.app.comroads.comroads.utils;

import android.text.TextUtils;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.camera.AuthenticationStatus;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.events.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Analytics {

  /**
   * volatile makes the instance written inside the synchronized block visible to threads that take
   * the unlocked fast path in getInstance.
   */
  private volatile static Analytics instance;
  private com.mixpanel.android.mpmetrics.MixpanelAPI mixpanel;

  /**
   * Double-checked locking: the outer null check skips the lock once the instance exists, and the
   * inner one stops two threads that both saw null from each building a client.
   */
  public static com.app.comroads.comroads.utils.Analytics getInstance() {
    if (com.app.comroads.comroads.utils.Analytics.instance == null) {
      synchronized (com.app.comroads.comroads.utils.Analytics.class) {
        if (com.app.comroads.comroads.utils.Analytics.instance == null) {
          com.app.comroads.comroads.utils.Analytics.instance = new com.app.comroads.comroads.utils.Analytics();
        }
      }
    }
    return com.app.comroads.comroads.utils.Analytics.instance;
  }

  /**
   * Private, so getInstance is the only way to obtain the client.
   */
  private Analytics() {
    mixpanel = com.mixpanel.android.mpmetrics.MixpanelAPI.getInstance(AppController.getInstance(), "YOUR_MIXPANEL_TOKEN");
  }

  public void trackLogin(
      boolean manualLogin, boolean communityShare, boolean dataUpload, int configuredCameras) {
    // reset runs first because it clears the previous user's identity and super properties;
    // anything registered or identified before it would be wiped.
    mixpanel.reset();

    int userId =  AppPreferences.getInstance().getUserId();
    Map<String, Object> props = new HashMap<>();
    props.put("community_share", communityShare);
    props.put("data_upload", dataUpload);
    props.put("configured_cameras", configuredCameras);
    // Super properties are attached by Mixpanel to every later event, so these three flags go out
    // with all tracking until the next reset.
    mixpanel.registerSuperPropertiesMap(props);

    // Identity is read from AppPreferences, so the signed-in user must already be stored there
    // when trackLogin is called.
    identifyUser(
        userId,
        AppPreferences.getInstance().getUserEmail(),
        AppPreferences.getInstance().getUserName());

    Map<String, Object> loginProps = new HashMap<>();
    loginProps.put("manual_login", manualLogin);
    // login carries only manual_login plus the super properties; it does not use baseProperties,
    // so it has no user_email or timestamp key.
    mixpanel.trackMap("login", loginProps);
  }

  /**
   * Registers userid as a super property and ties people-profile updates to the id as a string;
   * email and name go to the profile only when non-empty, so a blank value is not written over an
   * earlier one.
   */
  private void identifyUser(int userId, String userEmail, String userName) {
    Map<String, Object> props = new HashMap<>();
    props.put("userid", userId);
    mixpanel.registerSuperPropertiesMap(props);
    mixpanel.getPeople().identify(String.valueOf(userId));

    Map<String, Object> peopleProps = new HashMap<>();
    if (!TextUtils.isEmpty(userEmail)) peopleProps.put("email", userEmail);
    if (!TextUtils.isEmpty(userName)) peopleProps.put("name", userName);
    mixpanel.getPeople().setMap(peopleProps);
  }

  public void trackScreen(String screenName) {
    // The screen name is part of the event name, so each screen becomes its own event; a
    // screenName of Map gives Current Screen - Map.
    mixpanel.trackMap("Current Screen - " + screenName, baseProperties());
  }

  public void trackAppState(boolean foreground) {
    mixpanel.trackMap(foreground ? "app_foregrounded" : "app_backgrounded", baseProperties());
  }

  public void trackBatterySettingsCheck(boolean ignoringOptimizations) {
    Map<String, Object> props = baseProperties();
    props.put("battery_settings_complete", ignoringOptimizations);
    mixpanel.trackMap("check_battery_settings_event", props);
  }

  public void trackOnboardingStarted() {
    mixpanel.trackMap("onboarding_started", baseProperties());
  }

  public void trackOnboardingCameraAddStart() {
    mixpanel.trackMap("onboarding_camera_add_start", baseProperties());
  }

  public void trackOnboardingCameraAddSkip() {
    mixpanel.trackMap("onboarding_camera_add_skip", baseProperties());
  }

  public void trackNoCameraClick() {
    mixpanel.trackMap("user_has_no_camera_click_event", baseProperties());
  }

  public void trackOnboardingCameraAddComplete() {
    mixpanel.trackMap("onboarding_camera_add_complete", baseProperties());
  }

  public void trackOnboardingBatterySettingsComplete() {
    mixpanel.trackMap("onboarding_battery_settings_complete", baseProperties());
  }

  public void trackOnboardingBatteryVideoWatchComplete() {
    mixpanel.trackMap("onboarding_battery_settings_video_watch_complete", baseProperties());
  }

  public void trackOnboardingBatterySettingsGotoClicked() {
    mixpanel.trackMap("onboarding_battery_settings_goto_settings_clicked_event", baseProperties());
  }

  public void trackOnboardingCompleted() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("onboarding_completed", props);
  }

  public void trackRegisterAttempt(String userEmail, String userName) {
    Map<String, Object> props = baseProperties();
    props.put("register_attempt_email", userEmail);
    props.put("register_attempt_name", userName);
    mixpanel.trackMap("register_attempt", props);
  }

  public void trackRegisterFailed(Throwable error) {
    Map<String, Object> props = baseProperties();
    // Throwable.toString gives the class name followed by the message, if there is one.
    props.put("register_failed_cause", error.toString());
    mixpanel.trackMap("register_failed", props);
  }

  public void trackRegister(int userId, String userEmail, String userName) {
    // Unlike trackLogin, no community_share, data_upload or configured_cameras super properties
    // are registered after this reset; only userid is.
    mixpanel.reset();

    identifyUser(userId, userEmail, userName);
    Map<String, Object> props = baseProperties();
    props.put("guest_user", false);
    props.put("register_user_email", userEmail);
    mixpanel.trackMap("register", props);
  }

  public void trackGuestRegister(int userId, String userEmail, String userName) {
    // Same as trackRegister except that guest_user is true; both send the event name register.
    mixpanel.reset();

    identifyUser(userId, userEmail, userName);
    Map<String, Object> props = baseProperties();
    props.put("guest_user", true);
    props.put("register_user_email", userEmail);
    mixpanel.trackMap("register", props);
  }

  public void trackManualActivation(boolean active) {
    mixpanel.trackMap(
        active ? "manual_activation_on" : "manual_activation_off",
        baseProperties());
  }

  public void trackChargerConnection(boolean connected) {
    mixpanel.trackMap(connected ? "charger_connected" : "charger_disconnected", baseProperties());
  }

  public void trackSingleTripSync(int tripId, boolean success) {
    Map<String, Object> props = baseProperties();
    props.put("trip_id", tripId);
    mixpanel.trackMap(success ? "single_trip_sync_success" : "single_trip_sync_failure", props);
  }

  public void trackAvailableVideoClick(String videoName) {
    Map<String, Object> props = baseProperties();
    props.put("video_name", videoName);
    mixpanel.trackMap("available_video_click", props);
  }

  public void trackUnavailableVideoClick(String videoName) {
    Map<String, Object> props = baseProperties();
    props.put("video_name", videoName);
    mixpanel.trackMap("unavailable_video_click", props);
  }

  public void trackCloudDownloadSuccess(String videoName) {
    Map<String, Object> props = baseProperties();
    props.put("video_name", videoName);
    mixpanel.trackMap("cloud_download_success", props);
  }

  public void trackCloudDownloadFailure(String videoName) {
    Map<String, Object> props = baseProperties();
    props.put("video_name", videoName);
    mixpanel.trackMap("cloud_download_failure", props);
  }

  public void trackAllDrivingChange(Date updateDate) {
    // Builds its own map instead of using baseProperties, so there is no user_email and no
    // current-time key; userid is added only when the stored id is positive, and
    // when_update_happened only when the given date formats without error, in UTC.
    Map<String, Object> props = new HashMap<>();
    int userId = AppPreferences.getInstance().getUserId();
    if (userId > 0) props.put("userid", userId);
    String updateTimestamp = formatTimestamp(updateDate);
    if (!updateTimestamp.isEmpty()) {
      props.put("when_update_happened", updateTimestamp);
    }
    mixpanel.trackMap("all_driving_change_event", props);
  }


  public void trackDrivingStartStop(boolean isDriving, Date updateDate) {
    // Same property rules as trackAllDrivingChange; only the event name, chosen by isDriving,
    // differs.
    Map<String, Object> props = new HashMap<>();
    int userId = AppPreferences.getInstance().getUserId();
    if (userId > 0) props.put("userid", userId);
    String updateTimestamp = formatTimestamp(updateDate);
    if (!updateTimestamp.isEmpty()) {
      props.put("when_update_happened", updateTimestamp);
    }
    mixpanel.trackMap(isDriving ? "driving_started" : "driving_stopped", props);
  }

  public void trackMapClick() {
    mixpanel.trackMap("map_click", baseProperties());
  }

  public void trackEventCreated(String eventType, Date eventDate) {
    Map<String, Object> props = baseProperties();
    // event_id comes from formatEventId, so the same user and start time always produce the same
    // id across the descriptor, download and upload events.
    props.put("event_id", formatEventId(eventDate));
    props.put("event_type", eventType);
    mixpanel.trackMap("create_event", props);
  }

  public void trackTelematicsGoStop(boolean isGo, int goVsStopCount) {
    Map<String, Object> props = baseProperties();
    props.put("telematics_go_vs_stop_count", goVsStopCount);
    mixpanel.trackMap(isGo ? "telematics_go" : "telematics_stop", props);
  }

  public void trackTelematicsAllSpeedsEqual() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("telematics_all_speeds_equal", props);
  }

  public void trackTelematicsThreeSpeedsEqual() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("telematics_three_speeds_equal", props);
  }

  public void trackTermsClick() {
    mixpanel.trackMap("terms_click", baseProperties());
  }

  public void trackScanning(boolean isScanning) {
    mixpanel.trackMap(isScanning ? "should_be_scanning" : "should_not_be_scanning", baseProperties());
  }

  public void trackLifecycle(boolean created) {
    // flush is called before the destroyed event is tracked, so it covers the events queued up to
    // this point.
    if (!created) {
      mixpanel.flush();
    }
    mixpanel.trackMap(created ? "created" : "destroyed", baseProperties());
  }

  public void trackAddCameraStart(String ssid, String cameraType) {
    Map<String, Object> props = baseProperties();
    props.put("add_camera_ssid", ssid);
    props.put("add_camera_type", cameraType);
    mixpanel.trackMap("add_camera_start", props);
  }

  public void trackAddCameraSuccess(String ssid, String cameraType) {
    Map<String, Object> props = baseProperties();
    props.put("add_camera_ssid", ssid);
    props.put("add_camera_type", cameraType);
    mixpanel.trackMap("add_camera_success", props);
  }

  public void trackAddCameraFail(
      String ssid, AuthenticationStatus.CameraConnectionError cause) {
    Map<String, Object> props = baseProperties();
    // The failure type key is left out when cause is null, while the ssid is always put, even when
    // it is null.
    if (cause != null) {
      props.put("add_camera_failure_type", cause.toString());
    }
    props.put("add_camera_ssid", ssid);
    mixpanel.trackMap("add_camera_fail", props);
  }

  public void trackConnectToCameraStart(String ssid, String cameraType, int attempt) {
    Map<String, Object> props = baseProperties();
    props.put("connect_to_camera_ssid", ssid);
    props.put("connect_to_camera_type", cameraType);
    props.put("connect_to_camera_attempt_number", attempt);
    mixpanel.trackMap("connect_to_camera_start", props);
  }

  public void trackConnectToCameraSuccess(String ssid, String cameraType) {
    Map<String, Object> props = baseProperties();
    props.put("connect_to_camera_ssid", ssid);
    props.put("connect_to_camera_type", cameraType);
    mixpanel.trackMap("connect_to_camera_success", props);
  }

  public void trackConnectToCameraFailure(String ssid, String cameraType, String reason) {
    Map<String, Object> props = baseProperties();
    props.put("connect_to_camera_ssid", ssid);
    props.put("connect_to_camera_type", cameraType);
    props.put("connect_to_camera_failure_type", reason);
    mixpanel.trackMap("connect_to_camera_failure", props);
  }

  public void trackConnectedCameraChange(CameraType cameraType) {
    Map<String, Object> props = baseProperties();
    props.put("connected_type", cameraType.toString());
    mixpanel.trackMap("connected_camera_change", props);
  }

  public void trackGetDescriptorsSuccess(Date eventDate) {
    Map<String, Object> props = baseProperties();
    props.put("event_id", formatEventId(eventDate));
    mixpanel.trackMap("get_descriptors_success", props);
  }

  public void trackGetDescriptorsFailure(Date eventDate) {
    Map<String, Object> props = baseProperties();
    props.put("event_id", formatEventId(eventDate));
    mixpanel.trackMap("get_descriptors_failure", props);
  }

  public void trackFcmRestart() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("app_restart_fcm_event", props);
  }

  public void trackRebootRestart() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("app_restart_reboot_event", props);
  }

  public void trackCameraProcessRestart() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("camera_process_restart_event", props);
  }

  public void trackCameraTaskTimeout(String taskName) {
    Map<String, Object> props = baseProperties();
    props.put("camera_task_timeout_task_type", taskName);
    mixpanel.trackMap("camera_task_timeout_event", props);
  }

  public void trackDownloadSuccess(
      String eventName, double curFileSize, double expectedFileSize, String fileResolution) {
    // Percentage of the expected size received, then passed to EqualityUtils.round with 2; 50 of
    // 200 gives 25.0, and a zero expected size makes the double division yield Infinity or NaN
    // instead of throwing.
    double percentCompleted = 100.0 * curFileSize / expectedFileSize;
    percentCompleted = EqualityUtils.round(percentCompleted, 2);
    Map<String, Object> props = baseProperties();
    // eventName fills both event_id and download_file_name, unlike the other methods, which build
    // event_id with formatEventId.
    props.put("event_id", eventName);
    props.put("download_file_name", eventName);
    props.put("file_size", curFileSize);
    props.put("expected_file_size", expectedFileSize);
    props.put("file_resolution", fileResolution);
    props.put("download_completed_percent", percentCompleted);
    mixpanel.trackMap("download_success", props);
  }

  public void trackDownloadFailure(Date eventDate) {
    Map<String, Object> props = baseProperties();
    props.put("event_id", formatEventId(eventDate));
    mixpanel.trackMap("download_failure", props);
  }

  public void trackUploadSuccess(Date eventDate) {
    Map<String, Object> props = baseProperties();
    props.put("event_id", formatEventId(eventDate));
    mixpanel.trackMap("upload_success", props);
  }

  public void matchesEvent(Event event) {
    Map<String, Object> props = baseProperties();
    props.put("event_id", formatEventId(event.getStartDate()));

    // The event name reports the first stage the event has not reached: no clip descriptors gives
    // delete_getting_descriptors, descriptors but no download path gives delete_downloading,
    // downloaded but not cloud complete gives delete_uploading, otherwise delete_complete.
    if (event.getClipDescriptors() == null || event.getClipDescriptors().isEmpty()) {
      mixpanel.trackMap("delete_getting_descriptors", props);
    } else if (event.getDownloadPath() == null || event.getDownloadPath().isEmpty()) {
      mixpanel.trackMap("delete_downloading", props);
    } else if (!event.isCloudComplete()) {
      mixpanel.trackMap("delete_uploading", props);
    } else {
      mixpanel.trackMap("delete_complete", props);
    }
  }

  public void trackFeedPlay() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("feed_play", props);
  }

  public void trackFeedLike(boolean videoPage, boolean like) {
    Map<String, Object> props = baseProperties();
    props.put("feed_like_source", videoPage ? "videopage" : "feed");
    props.put("feed_like_type", like ? "like" : "unlike");
    mixpanel.trackMap("feed_like", props);
  }

  public void trackFeedCommentLike(boolean like) {
    Map<String, Object> props = baseProperties();
    props.put("feed_comment_like_type", like ? "like" : "unlike");
    mixpanel.trackMap("feed_comment_like", props);
  }

  public void trackFeedShare(boolean videoPage) {
    Map<String, Object> props = baseProperties();
    props.put("feed_share_source", videoPage ? "videopage" : "feed");
    mixpanel.trackMap("feed_share", props);
  }

  public void trackFeedComment() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("feed_comment", props);
  }

  public void trackFeedReply() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("feed_reply", props);
  }

  public void trackFeedServerError() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("feed_server_error", props);
  }

  public void trackPowerOptimizationSetting(boolean onboarding) {
    Map<String, Object> props = baseProperties();
    props.put("power_optimmization_onboarding", onboarding ? "onboarding" : "app");
    mixpanel.trackMap("power_optimmization_setting", props);
  }

  public void trackPowerOptimizationLater() {
    Map<String, Object> props = baseProperties();
    mixpanel.trackMap("power_optimmization_later", props);
  }

  /**
   * The stored user id, an underscore, then the start time in the device's default time zone,
   * because no zone is set here, unlike formatTimestamp; user 42 gives 42_ followed by yyyy-MM-dd
   * HH:mm:ss. Locale.US keeps the digits ASCII whatever the device language.
   */
  private String formatEventId(Date eventStartDate) {
    return AppPreferences.getInstance().getUserId()
        + "_"
        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(eventStartDate);
  }

  /**
   * Returns a new map on every call, so callers can add keys without touching other events;
   * timestamp is the current time in UTC, or an empty string if formatting fails.
   */
  private Map<String, Object> baseProperties() {
    Map<String, Object> props = new HashMap<>();
    String userEmail = AppPreferences.getInstance().getUserEmail();
    if (!userEmail.isEmpty()) props.put("user_email", userEmail);
    String timestamp = formatTimestamp(new Date());
    props.put("timestamp", timestamp);
    return props;
  }

  /**
   * Creates a new SimpleDateFormat on each call, so no formatter, which is not thread-safe, is
   * shared between threads; any exception is logged through Timber and gives an empty string,
   * which the driving methods test to leave out their timestamp key.
   */
  private String formatTimestamp(Date input) {
    try {
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      df.setTimeZone(TimeZone.getTimeZone("UTC"));

      return df.format(input);
    } catch (Exception e) {
      timber.log.Timber.d(e);
      return "";
    }
  }
}
