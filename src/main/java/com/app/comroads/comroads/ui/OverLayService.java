/*
 * Keeps a draggable floating button in a system overlay window while the app is in the background.
 * initViews builds the button and a zero-size helper window, then subscribes to event counts,
 * event progress, the trip gate, the size preference and taps. The trip gate, the size preference
 * and the process lifecycle set flags that updateVisibility combines with the overlay permission
 * to add or remove both windows together. An accepted tap plays a shutter sound and starts a chain
 * that finds a nearby camera, resolves an SSID and hands a new "OVERLAY" event to EventsManager.
 */
package com.app.comroads.comroads.ui;

import android.app.Service;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import timber.log.Timber;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.domain.AppDatabase;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.camera.EventsRepo;
import com.app.comroads.comroads.domain.cameraHistory.CameraHistory;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.domain.events.Event;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.domain.events.model.EventProgress;
import com.app.comroads.comroads.domain.trips.TripStartGate;
import com.app.comroads.comroads.ui.customUi.startEventButton.EventButtonLayout;
import com.app.comroads.comroads.utils.ShutterSound;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.processors.PublishProcessor;

import java.util.List;

public class OverLayService extends Service implements LifecycleObserver, View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "OverLayService";

    private WindowManager windowManager;
    /**
     * resetState sets this to false, so the overlay stays hidden until the trip gate emits true.
     */
    private boolean serviceEnabled = true;
    private boolean inBackground = true;
    /**
     * Becomes true only when a size percent above 0 arrives.
     */
    private boolean hasSizePercent = false;
    private boolean overlayShowing;
    private WindowManager.LayoutParams buttonParams;
    private WindowManager.LayoutParams dummyParams;
    EventButtonLayout startEventButton;
    private View touchCatcherView;
    /**
     * -1 marks that no tap has happened yet, so the first tap always passes the 3 second check.
     */
    private long lastTapTime = -1;
    /**
     * onTouch pushes one item here for each accepted tap; the chain in initViews turns it into an
     * event.
     */
    private PublishProcessor<Object> tapSubject = PublishProcessor.create();

    private int startX;
    private int startY;
    private float touchOffsetX;
    private float touchOffsetY;
    private boolean dragged;
    private int moveCount;

    private CompositeDisposable disposables = new CompositeDisposable();

    public static void startService() {
        AppController context = AppController.getInstance();
        AppController.getInstance().startServiceSafely(new Intent(context, OverLayService.class));
    }

    public static void stopService() {
        Context context = AppController.getInstance();
        context.stopService(new Intent(context, OverLayService.class));
    }

    /**
     * Below Android M the overlay permission is granted at install, so only newer versions check
     * Settings.
     */
    private static boolean canDrawOverlays() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(AppController.getInstance());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without the permission no views are built; windowManager stays null, so onStartCommand
        // and the lifecycle callbacks call initViews again later.
        if (canDrawOverlays()) {
            initViews();
        }
    }

    private void initViews() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // resetState runs before the subscriptions so that it does not overwrite values they emit
        // right away.
        resetState();

        setupButton();
        setupButtonParams();

        setupDummyView();
        setupDummyParams();

        // subscribe event count, trip status, progress, taps and size changes
        disposables.addAll(EventsRepo.getInstance()
                .observeEventCount()
                .distinctUntilChanged()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(OverLayService::extractCount)
                .doOnNext(OverLayService::logCount)
                .subscribe(this::updateCount),
                TripStartGate.canStartTrip(CameraDetector.matchNearbyCameras(CameraConfigRepository.getInstance(), WifiMonitor.getInstance()), CameraDetector.isCameraNearby())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(this::setServiceEnabled),
                EventsRepo.getInstance()
                .observeEvents()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(OverLayService::extractEvent)
                .subscribe(this::updateProgress),
                tapSubject
                .hide()
                .flatMap(t-> nearbyCameras(t))
                .switchMap(c->loadSsidHistory(c))
                .map(OverLayService::createEvent)
                .flatMap(OverLayService::processEvent)
                .subscribe(),
                AppPreferences.getInstance()
                .observeOverlaySizePercent()
                .subscribe(this::applySizePercent)
        );

        // observe the app moving between foreground and background
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private static Integer extractCount(EventsRepo.ActiveEventCount count){
        return count.getCount();
    }

    private static void logCount(Integer count){
        Timber.d("OverlayTest - received new count %d", count);
    }

    private void updateCount(Integer count){
        startEventButton.setCurrentCount(count);
    }

    /**
     * The subscription passes only changes of the trip gate, and each one re-evaluates visibility.
     */
    private void setServiceEnabled(Boolean canStartTrip){
        serviceEnabled = canStartTrip;
        updateVisibility();
    }

    private static EventProgress extractEvent(EventsRepo.EventsLoaded event) {
        return event.getEvent();
    }

    /**
     * Only camera delay and camera download progress fill the button; any other progress type
     * clears it to 0.
     */
    private void updateProgress(EventProgress progress){
        if (progress.getProgressType().equals(EventProgress.ProgressType.CAMERA_DELAY) || progress.getProgressType().equals(EventProgress.ProgressType.CAMERA_DOWNLOAD)){
            startEventButton.setProgress(progress.getProgress());
        } else {
            startEventButton.setProgress(0f);
        }
    }

    /**
     * take(1) ends after the first match, so a tap yields at most one camera; in the chain,
     * switchMap drops a history lookup that is still running when the next camera arrives.
     */
    private static org.reactivestreams.Publisher<CameraConfig> nearbyCameras(Object o){
        return CameraDetector.matchNearbyCameras(CameraConfigRepository.getInstance(), WifiMonitor.getInstance()).take(1L);
    }

    /**
     * For a dummy config, the SSID comes from the last entry of the user's camera history, read on
     * the io scheduler; an empty history is filtered out, so that tap creates no event. Any other
     * config uses its own SSID at once.
     */
    private static org.reactivestreams.Publisher<String> loadSsidHistory(CameraConfig c){
        if (c.isDummy()){
            int userId = AppPreferences.getInstance().getUserId();
            return io.reactivex.Flowable.fromCallable(()->loadHistory(userId)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).filter(h -> !h.isEmpty()).map(OverLayService::lastSsid);
        } else {
            return io.reactivex.Flowable.just(c.getSsid());
        }
    }

    private static List loadHistory(int userId){
        return AppDatabase.getInstance().cameraHistoryDao().findByUserId(userId);
    }

    private static String lastSsid(List<CameraHistory> history) {
        return history.get(history.size() - 1).getSsid();
    }

    private static Event createEvent(String ssid){
        return Event.createNow("OVERLAY", ssid);
    }

    /**
     * The chain uses flatMap here, so several events can be processing at the same time.
     */
    private static org.reactivestreams.Publisher processEvent(Event e){
        return EventsManager.getInstance().processEvent(e);
    }

    /**
     * A percent of 0 or less leaves the button at its previous size and only hides the overlay.
     */
    private void applySizePercent(Float percent) {
        if (percent > 0) {
            startEventButton.setSizePercent(percent);
        }
        hasSizePercent = percent > 0;
        updateVisibility();
    }

    /**
     * Only initViews assigns windowManager, so null means the views were never built.
     */
    private boolean isWindowAttached() {
        return windowManager != null;
    }

    /**
     * Builds the views once if the permission was granted after onCreate, then refreshes
     * visibility on each start command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int toret = super.onStartCommand(intent, flags, startId);

        if (canDrawOverlays()) {
            if (!isWindowAttached()) {
                initViews();
            }

            updateVisibility();
        }
        return toret;
    }

    /**
     * The process ON_START event marks the app as in the foreground, which hides the overlay.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onMoveToForeground() {
        inBackground = false;

        if (canDrawOverlays()) {
            if (!isWindowAttached()) {
                initViews();
            }

            updateVisibility();
        }
    }

    /**
     * The process ON_STOP event marks the app as in the background, so the overlay may show again.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onMoveToBackground() {
        inBackground = true;

        if (canDrawOverlays()) {
            if (!isWindowAttached()) {
                initViews();
            }

            updateVisibility();
        }
    }

    /**
     * All four conditions must hold for the overlay to show; show and hide check overlayShowing,
     * so repeated calls change nothing.
     */
    private void updateVisibility() {
        if (inBackground && serviceEnabled && hasSizePercent && canDrawOverlays()) {
            show();
        } else {
            hide();
        }
    }

    private void resetState() {
        serviceEnabled = false;
        overlayShowing = false;
        // the app counts as in background unless it is at least started
        inBackground = !ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    private void setupButton() {
        startEventButton = new EventButtonLayout(this);
        startEventButton.setOnTouchListener(this);
        startEventButton.setOnClickListener(this);
        startEventButton.invalidate();

    }

    /**
     * Restores the last saved position; x and y are offsets from the top-left corner because of
     * the gravity set in createLayoutParams.
     */
    private void setupButtonParams() {
        buttonParams = createLayoutParams();
        buttonParams.x = AppPreferences.getInstance().getOverlayButtonPositionX();
        buttonParams.y = AppPreferences.getInstance().getOverlayButtonPositionY();
    }

    /**
     * onTouch reads the screen position of this zero-size window at 0,0 to turn raw screen
     * coordinates into window coordinates.
     */
    private void setupDummyView() {
        touchCatcherView = new View(this);
    }

    private void setupDummyParams() {
        dummyParams = createLayoutParams();
        dummyParams.x = 0;
        dummyParams.y = 0;
        dummyParams.width = 0;
        dummyParams.height = 0;
    }

    /**
     * Android O and later require TYPE_APPLICATION_OVERLAY for this kind of window; older versions
     * use TYPE_SYSTEM_ALERT.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        int atype = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        WindowManager.LayoutParams toRet = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                atype,
                40, // FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL
                PixelFormat.TRANSLUCENT);
        toRet.gravity = Gravity.TOP | Gravity.LEFT;
        return toRet;
    }

    @Override
    public void onDestroy() {
        Timber.d("overlayShowing - %b", overlayShowing);
        // The observer is removed and the subscriptions disposed first, so no callback can show
        // the overlay while the views are torn down.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        disposables.dispose();
        // Views are removed only while attached, because WindowManager throws when asked to remove
        // a view it does not hold.
        if (overlayShowing ) {
            if (startEventButton != null) {
                windowManager.removeView(startEventButton);
                startEventButton = null;
            }
            if ( touchCatcherView != null) {
                windowManager.removeView(touchCatcherView);
                touchCatcherView = null;
            }
            overlayShowing = false;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void show() {
        // The flag prevents adding views twice, which WindowManager would reject, and keeps the
        // helper window present whenever the button is.
        if (!overlayShowing) {
            Timber.d("Show");
            windowManager.addView(startEventButton, buttonParams);
            windowManager.addView(touchCatcherView, dummyParams);
            overlayShowing = true;
        }
    }

    private void hide() {
        if (overlayShowing) {
            Timber.d("Hide");
            windowManager.removeView(startEventButton);
            windowManager.removeView(touchCatcherView);
            overlayShowing = false;
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // On press, the offset between the finger and the button's top-left corner is saved so the
        // button keeps its grip point: a button at 100,200 pressed at 130,240 gives offsets of -30
        // and -40.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float originalX = event.getRawX();
            float originalY = event.getRawY();
            dragged = false;

            int[] startingPosition = new int[2];
            startEventButton.getLocationOnScreen(startingPosition);

            startX = startingPosition[0];
            startY = startingPosition[1];
            touchOffsetX = startX - originalX;
            touchOffsetY = startY - originalY;
            moveCount = 0;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            moveCount++;

            int dummyLoc[] = new int[2];
            touchCatcherView.getLocationOnScreen(dummyLoc);

            float currentX = event.getRawX();
            float currentY = event.getRawY();
            // Continuing the example, a finger at 150,260 gives 120,220, and with the helper
            // window at 0,24 the layout becomes 120,196.
            int newX = (int) (touchOffsetX + currentX);
            int newY = (int) (touchOffsetY + currentY);
            if (Math.abs(newX - startX) >= 1 || Math.abs(newY - startY) >= 1 || dragged) {
                buttonParams.x = newX - dummyLoc[0];
                buttonParams.y = newY - dummyLoc[1];

                // The position is saved on every move so the next initViews restores it.
                AppPreferences.getInstance().setOverlayButtonPosition(buttonParams.x, buttonParams.y);

                windowManager.updateViewLayout(startEventButton, buttonParams);

                dragged = true;

            } else {
                // A move of less than 1 pixel before any drag leaves the button in place and does
                // not consume the event.
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A release after more than 10 move events counts as a drag and is consumed; 10 or
            // fewer still counts as a tap even if the button moved.
            if (moveCount > 10) {
                // this was a drag, not a click
                return true;
            }

            // lastTapTime is updated even for ignored taps, so each tap restarts the 3 second
            // window: taps at 0, 2000 and 4500 ms fire only the first.
            long tapTime = SystemClock.uptimeMillis();
            long lastTime = lastTapTime;
            lastTapTime = tapTime;

            // taps within 3 seconds of the previous one are ignored
            if (lastTime == -1 || tapTime - lastTime > 3000) {
                ShutterSound.playShutter();
                tapSubject.onNext(new Object());
            }
        }
        // Returning false leaves the event unconsumed, so the view can still run its own click
        // handling.
        return false;
    }
}
