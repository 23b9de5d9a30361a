package com.app.comroads.comroads.camera.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.utils.Analytics;

import timber.log.Timber;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Sends keep alive messages over the camera connection while it is connected. The {@link #run}
 * method prunes heartbeats that have been pending for longer than {@code staleThreshold}, and
 * sends a new heartbeat with the next sequence id. If every heartbeat sent within
 * {@code staleThreshold} was still pending, the app services are restarted.
 *
 * A heartbeat stays pending until a response with the matching sequence id arrives within
 * {@code minResponseDelay}; later responses are ignored.
 */
public final class HeartbeatMonitor implements CameraServiceConnection.CameraConnectionListener, Runnable {

	/**
	 * How long between each heartbeat request.
	 */
	private static final long heartbeatInterval = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

	/**
	 * How long a heartbeat request can remain pending before it's considered stale.
	 */
	private static final long staleThreshold = 3 * heartbeatInterval;

	/**
	 * Time within which a response must arrive to clear its heartbeat.
	 */
	private static final long minResponseDelay = heartbeatInterval / 2;
	private CameraServiceConnection listener;
	private Handler                 handler;
	/**
	 * Heartbeats still awaiting a response, keyed by sequence id.
	 */
	private Map<Long, Date> pendingHeartbeats = new HashMap<>(5);
	/**
	 * The last id assigned to a heartbeat packet.
	 */
    private static long sequence = 0L;

	public HeartbeatMonitor(CameraServiceConnection listener) {
		this.listener = listener;
		HandlerThread thread = new HandlerThread("camera keep alive");
		thread.start();
		Looper looper = thread.getLooper();
		handler = new Handler(looper);
	}

	@Override
	public void onConnected() {
		// Removing first keeps a single pending check even if onConnected is called repeatedly.
		handler.removeCallbacks(this);
		handler.postDelayed(this, heartbeatInterval);
	}

	@Override
	public void onDisconnected() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		Timber.d("Heartbeat check");
		Date time = new Date();
		int pending = pendingHeartbeats.size();
		pruneStale(time);
		// Counts heartbeats pending before pruning, so every request sent within the last
		// staleThreshold going unanswered triggers the restart.
		if (pending >= staleThreshold / heartbeatInterval) {
			Timber.w("Heartbeat check failed. Performing defibrillation.");
			restartApp();
		} else {
			// Incremented before use, so the first id is 1. The counter is static, so ids keep
			// rising across monitor instances.
			sequence++;
			pendingHeartbeats.put(sequence, time);
			sendKeepAlive(sequence);
			handler.postDelayed(this, heartbeatInterval);
		}
	}

	/**
	 * Removes all stale heartbeat requests under the assumption they failed to receive a response.
	 * @param now The current time.
	 */
	private void pruneStale(Date now) {
		Set<Long> ids = pendingHeartbeats.keySet();
		for (Iterator<Long> i = ids.iterator(); i.hasNext(); ) {
			Long id = i.next();
			Date start = pendingHeartbeats.get(id);
			// Strictly greater than 180,000 ms. A heartbeat exactly three minutes old is kept for
			// one more check.
			if (now.getTime() - start.getTime() > staleThreshold) {
				i.remove();
			}
		}
	}

	public void sendKeepAlive(long sequence) {
		Timber.d("Sending keep alive message");
		listener.sendHeartbeat(sequence);
	}

	@Override
	public void onHeartbeat(long id) {
		Timber.d("Handling keep alive response");
		if (pendingHeartbeats.containsKey(id)) {
			Date now = new Date();
			Date start = pendingHeartbeats.get(id);
			// A response at 30,000 ms or later leaves the entry pending. It then stays until
			// pruneStale drops it after more than 180,000 ms.
			if ((now.getTime() - start.getTime()) < minResponseDelay) {
				pendingHeartbeats.remove(id);
			}
		}
	}

	private void restartApp() {
		Timber.d("Restarting");
		Analytics.getInstance().trackCameraProcessRestart();
		AppController.getInstance().shutdownServices();
	}
}
