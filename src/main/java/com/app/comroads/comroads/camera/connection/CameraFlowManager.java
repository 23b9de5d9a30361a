/*
 * Turns callback-style camera service results into Rx streams and event-state updates. addCamera,
 * fetchDescriptors and fetchDownload subscribe to a PublishProcessor before the camera call runs.
 * The matching on... callback later pushes a result keyed by SSID or event start date, which the
 * stream filters and validates. Progress callbacks go straight to the EventsManager, and a
 * download report with a large size mismatch schedules log uploads and a report to the backend.
 * Format results are posted on the RxBus, and a successful format cycles Wi-Fi.
 */
package com.app.comroads.comroads.camera.connection;

import android.util.Pair;

import com.app.comroads.comroads.camera.AuthenticationStatus.CameraConnectionError;
import com.app.comroads.comroads.camera.AuthenticationUpdate;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.messages.ErrorCodes;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.network.ServiceLocator;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.event.EventApi;
import com.app.comroads.comroads.domain.events.ClipDescriptor;
import com.app.comroads.comroads.domain.events.EventManager;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.ui.screens.addCamera.AddCameraAttempt;
import com.app.comroads.comroads.utils.Analytics;
import com.app.comroads.comroads.utils.EqualityUtils;
import com.app.comroads.comroads.utils.messages.Placeholder;
import com.app.comroads.comroads.utils.messages.RxBus;
import com.app.comroads.comroads.utils.logging.FileLogger;

import timber.log.Timber;

import io.reactivex.Flowable;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.ResponseBody;

import org.reactivestreams.Publisher;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CameraFlowManager {

	/**
	 * Holds either an error code or a value, and each factory sets only one. ofValue(null) leaves
	 * both null, which onDescriptorsReceived can produce and the validators reject.
	 */
	public static final class Result<T> {
		private final Integer code;
		private final T       value;

		public static Result ofCode(int code) {
			return new Result(code, null);
		}

		public static <T> Result ofValue(T value) {
			return new Result(null, value);
		}

		private Result(Integer code, T value) {
			this.code = code;
			this.value = value;
		}

		public Integer getCode() { return this.code;  }
		public T       getValue() { return this.value; }
	}

	/**
	 * Each processor is shared by all pending requests, and an item reaches only the streams whose
	 * filter matches its SSID or date key.
	 */
	private io.reactivex.processors.PublishProcessor<Pair<String, Boolean>>                        formatResults        = io.reactivex.processors.PublishProcessor.create();
	private io.reactivex.processors.PublishProcessor<Pair<String, AuthenticationUpdate>>           cameraTestResults    = io.reactivex.processors.PublishProcessor.create();
	private io.reactivex.processors.PublishProcessor<Pair<Date, Result<List<ClipDescriptor>>>>     descriptorResults    = io.reactivex.processors.PublishProcessor.create();
	private io.reactivex.processors.PublishProcessor<Pair<Date, Result<String>>>                   downloadResults      = io.reactivex.processors.PublishProcessor.create();
	private WifiMonitor                                                    cameraSession;
	private EventsManager                                                  eventScheduler;

	public CameraFlowManager(EventsManager eventScheduler, WifiMonitor cameraSession) {
		this.eventScheduler = eventScheduler;
		this.cameraSession = cameraSession;
	}

	/**
	 * Wi-Fi is disabled and then enabled again on the WifiMonitor after success is posted on the
	 * RxBus.
	 */
	public void onFormatSuccess(String cameraSsid) {
		Timber.d("Format sd card success");
		RxBus.getInstance().post(com.app.comroads.comroads.utils.messages.Result.success());
		cameraSession.disableWifi();
		cameraSession.enableWifi();
	}

	public void onFormatFailure(int code) {
		Timber.d("Format sd card failure with code %s", ErrorCodes.errorName(code));
		RxBus.getInstance().post(com.app.comroads.comroads.utils.messages.Result.failure());
	}

	/**
	 * Emits authenticating(attempt) first, then every test result for attempt.ssid. The results
	 * processor never completes here, so the stream ends only on an error from the camera call or
	 * when the subscriber cancels.
	 */
	public Flowable<AuthenticationUpdate> addCamera(AddCameraAttempt attempt, Callable<Boolean> camera) {
		return sendWhileListening(camera, watchAddedCamera(attempt, true))
				.doOnNext(CameraFlowManager::logAddCameraUpdate);
	}

	/**
	 * Subscribes to the results before the camera call is sent, so a reply that comes at once (an
	 * SSID already configured fails before any Wi-Fi work) is not offered to nobody and lost.
	 */
	private static <T> Flowable<T> sendWhileListening(Callable<Boolean> camera, Publisher<? extends T> results) {
		// The callable's Boolean is thrown away, so only its completion or exception joins the
		// merge, and an exception ends the merged stream.
		return Flowable.merge(results, Flowable.fromCallable(camera).ignoreElements().<T>toFlowable());
	}

	private Publisher<AuthenticationUpdate> watchAddedCamera(AddCameraAttempt attempt, Boolean b) {
		return this.watchCamera(attempt.ssid).startWith(AuthenticationUpdate.authenticating(attempt));
	}

	private static void logAddCameraUpdate(AuthenticationUpdate update) {
		Timber.d("Add camera update: %s", update.toString());
	}

	/**
	 * Quotes are stripped only from the requested SSID, so a request for 'Cam1' with quotes
	 * matches results pushed for Cam1.
	 */
	public Flowable<AuthenticationUpdate> watchCamera(String ssid) {
		return cameraTestResults
				.hide()
				.onBackpressureLatest()
				.filter(x -> x.first.equals(ssid.replaceAll("'", "")))
				.map(x -> x.second);
	}

	/**
	 * Listens for the descriptor result for the given date, then calls the camera. Each item holds
	 * (1) the date and (2) the result, which is either an error code or a list of descriptors.
	 *
	 * If no descriptors were received and the code is neither 312 nor 300, a
	 * {@link EventManager.CameraProcessRetryError} is thrown so that the caller can retry.
	 */
	public Flowable<Pair<Date, Result<List<ClipDescriptor>>>> fetchDescriptors(Date date, Callable<Boolean> camera) {
		// An exception from validateDescriptors ends the whole merged stream with the retry error.
		return sendWhileListening(camera, requestDescriptors(date, true));
	}

	private Publisher<? extends Pair<Date, Result<List<ClipDescriptor>>>> requestDescriptors(Date date, Boolean b) {
		return descriptorResults
				.hide()
				.onBackpressureLatest()
				.filter(o -> o.first.equals(date))
				.map(x -> x.second)
				.map(o -> validateDescriptors(date, o));
	}

	private static Pair<Date, Result<List<ClipDescriptor>>> validateDescriptors(Date date, Result<List<ClipDescriptor>> o) throws EventManager.CameraProcessRetryError {
		List<ClipDescriptor> descriptors = o.getValue();
		Integer code = o.getCode();
		// A non-empty list passes, and so does code 312 or 300 with no list. A null or empty list
		// without a code, or any other code, throws.
		if ((descriptors != null && descriptors.size() > 0) || (code != null && code == 312)
				|| (code != null && code == 300)) {
			return Pair.create(date, o);
		} else {
			throw new EventManager.CameraProcessRetryError();
		}
	}

	/**
	 * Works like fetchDescriptors over downloadResults, with validateDownload deciding between
	 * passing the result and throwing the retry error.
	 */
	public Flowable<Pair<Date, Result<String>>> fetchDownload(Date date, Callable<Boolean> camera) {
		return sendWhileListening(camera, requestDownload(date, true));
	}

	private Publisher<? extends Pair<Date, Result<String>>> requestDownload(Date date, Boolean b) {
		return downloadResults
				.hide()
				.onBackpressureLatest()
				.filter(o -> o.first.equals(date))
				.map(x -> x.second)
				.map(o -> validateDownload(date, o));
	}

	private Pair<Date, Result<String>> validateDownload(Date date, Result<String> o) throws EventManager.CameraProcessRetryError {
		String value = o.getValue();
		Integer code = o.getCode();
		// Passes a non-empty directory string or code 305 or 304. Code 309 posts a Placeholder and
		// then throws, and code 300 only throws.
		if ((value != null && value.length() > 0) || (code != null && (code == 305 || code == 304))) {
			return Pair.create(date, o);
		} else {
			// A 309 failure is announced on the bus before the retry error is thrown.
			if (code != null && (code != 300 || !eventScheduler.isProcessed(date.getTime())) && code == 309) {
				RxBus.getInstance().post(new Placeholder());
			}
			throw new EventManager.CameraProcessRetryError();
		}
	}

	/**
	 * Builds a CameraConfig with the stored user id and emits success with onNext. Only
	 * watchCamera streams whose unquoted SSID equals this ssid receive it.
	 */
	public void onTestCameraSuccess(String ssid, String password, CameraType cameraType) {
		Timber.d("Test camera success for %s", ssid);
		int userId = AppPreferences.getInstance().getUserId();
		CameraConfig config = new CameraConfig(userId, ssid, password, cameraType);
		cameraTestResults.onNext(Pair.create(ssid, AuthenticationUpdate.success(config)));
	}

	/**
	 * Codes 315, 313, 314, 317 and 318 each map to their own error, and any other code falls to
	 * CONNECT_TO_CAMERA_ERROR.
	 */
	public void onTestCameraFailure(String ssid, String password, CameraType cameraType, int errorCode) {
		Timber.d("Test camera failure");
		AddCameraAttempt attempt = new AddCameraAttempt(ssid, password, cameraType);
		if (errorCode == 315) {
			// offer drops the update instead of emitting when some subscriber has no outstanding
			// request.
			cameraTestResults.offer(Pair.create(ssid, AuthenticationUpdate.failure(attempt, CameraConnectionError.NOT_A_CAMERA)));
		} else if (errorCode == 313) {
			cameraTestResults.offer(Pair.create(ssid, AuthenticationUpdate.failure(attempt, CameraConnectionError.INCORRECT_PW)));
		} else if (errorCode == 314) {
			cameraTestResults.offer(Pair.create(ssid, AuthenticationUpdate.failure(attempt, CameraConnectionError.CAMERA_ALREADY_ADDED)));
		} else if (errorCode == 317) {
			cameraTestResults.offer(Pair.create(ssid, AuthenticationUpdate.failure(attempt, CameraConnectionError.SD_CARD_REMOVED)));
		} else if (errorCode == 318) {
			cameraTestResults.offer(Pair.create(ssid, AuthenticationUpdate.failure(attempt, CameraConnectionError.SD_CARD_LOCKED)));
		} else {
			cameraTestResults.offer(Pair.create(ssid, AuthenticationUpdate.failure(attempt, CameraConnectionError.CONNECT_TO_CAMERA_ERROR)));
		}
	}

	/**
	 * Calls markDownloadPending for the event's date.
	 */
	public void onDelayStarted(Date date) {
		Timber.d("Calculating delay");
		eventScheduler.markDownloadPending(date);
	}

	public void onDelayCalculated(Date date) {
		Timber.d("Delay calculated");
		// Calls markDescriptorsPending for the event's date.
		eventScheduler.markDescriptorsPending(date);
	}

	public void onDelayProgress(Date date, long i, long total) {
		// Example: i = 3 of total = 4 gives 0.75, which is stored as 75. The int cast truncates,
		// so 0.999 becomes 99.
		final float progress = (float) i / total;
		Timber.d("Delay progress %f for event with startDate %tY%tm%td_%tH%tM%tS",
				progress, date, date, date, date, date, date);
		eventScheduler.setDownloadState(date, (int) (progress * 100f));
	}

	public void onDelayComplete(Date date) {
		Timber.d("Delay complete for event with startDate %tY%tm%td_%tH%tM%tS", date, date, date, date, date, date);
		eventScheduler.markDownloaded(date);
	}

	public void onDescriptorsRequested(Date date) {
		Timber.d("Getting descriptors");
		// Calls markDescriptorsReady when descriptors are requested.
		eventScheduler.markDescriptorsReady(date);
	}

	public void onDescriptorsReceived(Date date, List<ClipDescriptor> descriptors) {
		Timber.d("Got %d descriptors for event with startDate %tY%tm%td_%tH%tM%tS", descriptors == null ? 0 : descriptors.size(), date, date, date, date, date, date);
		// A null list is logged as 0 descriptors and passed on as a null value, which
		// validateDescriptors rejects.
		descriptorResults.onNext(Pair.create(date, Result.ofValue(descriptors)));
	}

	public void onDescriptorsFailed(Date date, int code) {
		Timber.d("Get descriptors failure for event with startDate %tY%tm%td_%tH%tM%tS: %s", date, date, date, date, date, date, ErrorCodes.errorName(code));
		descriptorResults.onNext(Pair.create(date, Result.ofCode(code)));
	}

	public void onDownloadProgress(Date date, int i) {
		Timber.d("Download progress %d for event with startDate %tY%tm%td_%tH%tM%tS", i, date, date, date, date, date, date);
		// Passes the percentage unchanged to setDescriptorState.
		eventScheduler.setDescriptorState(date, i);
	}

	public void onDownloadReport(Date date, String clipName, long expectedBytes, long downloadedBytes, String frameRate) {
		Timber.d("Download report received");
		// The sizes are converted to MiB rounded to two places for logging and analytics only. The
		// threshold check below uses raw bytes.
		double mb = 1024d * 1024d;
		double expectedMB = EqualityUtils.round(expectedBytes / mb, 2);
		double downloadedMB = EqualityUtils.round(downloadedBytes / mb, 2);

		Timber.d("Downloaded %f out of expected %f | FrameRate %s", downloadedMB, expectedMB, frameRate);
		Analytics.getInstance().trackDownloadSuccess(clipName, downloadedMB, expectedMB, frameRate);

		// Measures the gap relative to the downloaded size. Expected 10 MB with 7 MB downloaded
		// gives 3/7 ≈ 0.43 and triggers the report, while 8 MB gives 2/8 = 0.25 and does not. With
		// 0 bytes downloaded the float division gives Infinity, which triggers, or NaN when both
		// sizes are 0, which does not.
		float percent = (float) Math.abs(expectedBytes - downloadedBytes) / downloadedBytes;
		if (percent >= 0.3f) {
			scheduleLogUploads();
			sendDownloadReport(date, clipName, expectedBytes, downloadedBytes, frameRate);
		}
	}

	/**
	 * Sends the report once. An unsuccessful response or a transport failure is logged and the
	 * report is not re-sent.
	 */
	private void sendDownloadReport(Date eventStart, String clipName, long expectedSize, long actualSize, String frameRate) {
		// The body carries the event start, user id, both sizes and the frame rate. clipName goes
		// only to analytics.
		ServiceLocator.getBookingService().postEventIssue(new EventApi.EventIssueBody(
				eventStart,
				AppPreferences.getInstance().getUserId(),
				expectedSize,
				actualSize,
				frameRate))
				.enqueue(new Callback<ResponseBody>() {
					@Override
					public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
						if (!response.isSuccessful()) {
							Timber.w("Download report rejected with code %d", response.code());
						}
					}

					@Override
					public void onFailure(Call<ResponseBody> call, Throwable t) {
						Timber.w(t, "Download report could not be sent");
					}
				});
	}

	/**
	 * Only Timber trees that are FileLogger instances get scheduleUpload, and other planted trees
	 * are skipped.
	 */
	private void scheduleLogUploads() {
		for (int i = 0; i < Timber.forest().size(); i++) {
			if (Timber.forest().get(i) instanceof FileLogger) {
				((FileLogger) Timber.forest().get(i)).scheduleUpload();
			}
		}
	}

	public void onDownloadComplete(Date date, String dir) {
		Timber.d("Download complete for event with startDate %tY%tm%td_%tH%tM%tS", date, date, date, date, date, date);
		// The download directory becomes the result value, which validateDownload accepts when it
		// is non-empty.
		downloadResults.onNext(Pair.create(date, Result.ofValue(dir)));
	}

	public void onDownloadFailed(Date date, int code) {
		Timber.d("Download failure for event with startDate %tY%tm%td_%tH%tM%tS: %s", date, date, date, date, date, date, ErrorCodes.errorName(code));
		// The error code becomes the result, and validateDownload then either passes it (305, 304)
		// or throws the retry error.
		downloadResults.onNext(Pair.create(date, Result.ofCode(code)));
	}
}
