/*
 * Tracks the camera Wi-Fi link as the app sees it: the SSID being connected, the SSID that is
 * connected, how many connect attempts have been made, and which SSID last reported a missing or
 * locked SD card. Each value sits in a BehaviorProcessor seeded with "dummy_ssid" (or 0), and that
 * string stands for none. The on... callbacks change these values in a fixed order and start or
 * stop the heartbeat monitor. The observe... methods expose read-only shared streams that log each
 * value, and the last-attempt pair feeds the two-minute recency checks.
 */
package com.app.comroads.comroads.camera.connection;

import android.util.Pair;

import com.app.comroads.comroads.camera.CameraTypes;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.messages.ErrorCodes;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistoryRepository;
import com.app.comroads.comroads.domain.events.EventManager;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.messages.RxBus;
import com.app.comroads.comroads.utils.messages.ValueHolder;

import timber.log.Timber;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CameraConnectionState {

	/**
	 * Every check in this class compares against the exact "dummy_ssid" string, so the seed values
	 * and all comparisons must change together.
	 */
	private BehaviorProcessor<String>  connectingSsid   = BehaviorProcessor.createDefault("dummy_ssid");
	private BehaviorProcessor<String>  connectedSsid    = BehaviorProcessor.createDefault("dummy_ssid");
	private BehaviorProcessor<Integer> connectAttempts  = BehaviorProcessor.createDefault(0);

	/**
	 * Holds the SSID and start time of the last attempt. Connect, failure, reset and disconnect
	 * all set it back to the sentinel, so the recency checks only see an attempt that has no
	 * outcome yet.
	 */
	private Pair<String, Date>     lastConnectAttempt = Pair.create("dummy_ssid", new Date());

	private BehaviorProcessor<String> noSdCardSsid = BehaviorProcessor.createDefault("dummy_ssid");
	private BehaviorProcessor<String> sdCardLockedSsid = BehaviorProcessor.createDefault("dummy_ssid");
	/**
	 * Holds the HeartbeatMonitor from the constructor. Its onConnected schedules the periodic
	 * heartbeat check and its onDisconnected cancels it.
	 */
	private CameraServiceConnection.CameraConnectionListener keepAlive;

	public CameraConnectionState(HeartbeatMonitor keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Each subscriber gets the current SSID at once because the source is a BehaviorProcessor, and
	 * gets the sentinel when nothing is connected. hide keeps callers from pushing values.
	 */
	public Flowable<String> observeConnectedSsid() {
		return connectedSsid
				.hide()
				.onBackpressureLatest()
				.share()
				.doOnNext(ssid -> {
					logConnectionState(ssid);
				});
	}

	private static void logConnectionState(String ssid) {
		if (ssid.equals("dummy_ssid")) {
			Timber.d("Camera not connected");
		} else {
			Timber.d("Connected to: %s", ssid);
		}
	}

	public Flowable<String> observeConnecting() {
		return connectingSsid
				.hide()
				.share()
				.onBackpressureLatest()
				.doOnNext(ssid -> {
					logConnecting(ssid);
				});
	}

	private static void logConnecting(String ssid) {
		Timber.d("Connecting to %s", ssid);
	}

	public Flowable<String> observeNoSdCard() {
		return noSdCardSsid
				.hide()
				.share()
				.onBackpressureLatest()
				.doOnNext(CameraConnectionState::logNoSdCard);
	}

	private static void logNoSdCard(String x) {
		Timber.d("%s does not have an sd card", x);
	}

	public Flowable<String> observeSdCardLocked() {
		return sdCardLockedSsid
				.hide()
				.share()
				.onBackpressureLatest()
				.doOnNext(CameraConnectionState::logSdCardLocked);
	}

	private static void logSdCardLocked(String x) {
		Timber.d("%s sd card is locked", x);
	}

	private static Boolean isNotDummy(String ssid) {
		return !ssid.equals("dummy_ssid");
	}

	/**
	 * Maps the sentinel to false and any other SSID to true; logging happens in
	 * observeConnectedSsid.
	 */
	public Flowable<Boolean> observeIsConnected() {
		return observeConnectedSsid()
				.share()
				.map(ssid -> isNotDummy(ssid));
	}

	public Flowable<Integer> observeConnectAttempts() {
		return connectAttempts
				.hide()
				.share()
				.onBackpressureLatest();
	}

	public int getConnectAttempts() {
		return connectAttempts.getValue();
	}

	public boolean isConnected() {
		boolean connected = !connectedSsid.getValue().equals("dummy_ssid");
		if (connected) {
			Timber.d("++ App is connected to camera: %s", connectedSsid.getValue());
		}
		return connected;
	}

	/**
	 * Checks whether an attempt started less than 120000 ms ago, whatever its SSID: 90000 ms gives
	 * true and 130000 ms gives false.
	 */
	public boolean isConnectAttemptRecent() {
		if (!lastConnectAttempt.first.equals("dummy_ssid")) {
			Date attemptTime = lastConnectAttempt.second;
			Date now = new Date();
			long diff = now.getTime() - attemptTime.getTime();
			boolean isRecent = diff < TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
			if (isRecent) {
				Timber.d("++ Last connect attempt was %d millis ago", diff);
			}
			return isRecent;
		} else {
			return false;
		}
	}

	/**
	 * Clears the connected SSID and both SD card flags before the new connecting SSID is
	 * published. Failure does not reset the counter, so two starts with a failure between them
	 * leave it at 2.
	 */
	public void onConnectStarted(String cameraSsid) {
		keepAlive.onDisconnected();
		connectedSsid.onNext("dummy_ssid");
		// Unlike onNext, offer emits only if every subscriber has an outstanding request, and
		// otherwise returns false without emitting.
		noSdCardSsid.offer("dummy_ssid");
		sdCardLockedSsid.offer("dummy_ssid");
		lastConnectAttempt = Pair.create(cameraSsid, new Date());
		connectingSsid.onNext(cameraSsid);
		int count = connectAttempts.getValue();
		connectAttempts.onNext(count + 1);
	}

	/**
	 * Uses the same two-minute window as isConnectAttemptRecent, but only when the last attempt
	 * was for this SSID.
	 */
	public boolean wasRecentAttempt(String cameraSsid) {
		if (lastConnectAttempt.first.equals(cameraSsid)) {
			Date attemptTime = lastConnectAttempt.second;
			Date now = new Date();
			long diff = now.getTime() - attemptTime.getTime();
			boolean isRecent = diff < TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
			if (isRecent) {
				Timber.d("Last connect attempt was %d millis ago", diff);
			}
			return isRecent;
		} else {
			return false;
		}
	}

	public String getConnectedSsid() {
		return connectedSsid.getValue();
	}

	public boolean isConnectedTo(String ssid) {
		return connectedSsid.getValue().equals(ssid);
	}

	public void onCameraConnected(String cameraSsid, long intervalMillis) {
		Timber.d("On camera connected: %s", cameraSsid);
		// Read before connectedSsid changes, so the EventManager restart at the end runs only when
		// the camera differs, including a change from the sentinel to a real SSID.
		String previousSsid = getConnectedSsid();
		keepAlive.onConnected();
		lastConnectAttempt = Pair.create("dummy_ssid", new Date());
		connectedSsid.onNext(cameraSsid);
		connectAttempts.onNext(0);
		connectingSsid.onNext("dummy_ssid");
		noSdCardSsid.offer("dummy_ssid");
		sdCardLockedSsid.offer("dummy_ssid");
		AppPreferences.getInstance().setIntervalMillis(intervalMillis);
		CameraHistoryRepository.saveInBackground(cameraSsid, AppPreferences.getInstance().getUserId());
		CameraType type = CameraTypes.createCamera(cameraSsid);
		Analytics.getInstance().trackConnectToCameraSuccess(cameraSsid, type.toString());
		Analytics.getInstance().trackConnectedCameraChange(type);
		if (!previousSsid.equals(cameraSsid)) {
			EventManager.getInstance().restart();
		}
	}

	public void onConnectFailed(String cameraSsid, int errorCode) {
		Analytics.getInstance().trackConnectToCameraFailure(cameraSsid, CameraTypes.createCamera(cameraSsid).toString(), ErrorCodes.errorName(errorCode));
		keepAlive.onDisconnected();
		lastConnectAttempt = Pair.create("dummy_ssid", new Date());
		connectingSsid.onNext("dummy_ssid");
		connectedSsid.onNext("dummy_ssid");
		// 318 marks the SSID's SD card as locked and 317 as missing. Other codes leave both flags
		// as they were.
		if (errorCode == 318) {
			sdCardLockedSsid.offer(cameraSsid);
		} else if (errorCode == 317) {
			noSdCardSsid.offer(cameraSsid);
		}
	}

	/**
	 * Clears the connection state and attempt count, then posts the SSID, password and camera type
	 * on the RxBus in a ValueHolder.
	 */
	public void onConnectionReset(String cameraSsid, String password, CameraType cameraType) {
		connectedSsid.onNext("dummy_ssid");
		lastConnectAttempt = Pair.create("dummy_ssid", new Date());
		connectingSsid.onNext("dummy_ssid");
		connectAttempts.onNext(0);
		RxBus.getInstance().post(new ValueHolder(cameraSsid, password, cameraType));
	}

	/**
	 * Stops the heartbeat and returns connected, connecting, attempt and count to their initial
	 * values; the SD card flags are left as they are.
	 */
	public void onDisconnected() {
		Timber.d("++ Setting app to disconnected state");
		keepAlive.onDisconnected();
		lastConnectAttempt = Pair.create("dummy_ssid", new Date());
		connectedSsid.onNext("dummy_ssid");
		connectingSsid.onNext("dummy_ssid");
		connectAttempts.onNext(0);
	}
}
