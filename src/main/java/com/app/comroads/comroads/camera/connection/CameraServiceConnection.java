package com.app.comroads.comroads.camera.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Pair;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.camera.AuthenticationStatus;
import com.app.comroads.comroads.camera.AuthenticationUpdate;
import com.app.comroads.comroads.camera.cameraProcess.ipcCommunication.CameraProcessService;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.messages.CameraMessages;
import com.app.comroads.comroads.driving.DrivingOverrides;
import com.app.comroads.comroads.wifi.WifiMonitor;
import com.app.comroads.comroads.domain.AppPreferences;
import com.app.comroads.comroads.domain.CameraDetector;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfig;
import com.app.comroads.comroads.domain.cameraconfig.CameraConfigRepository;
import com.app.comroads.comroads.domain.events.ClipDescriptor;
import com.app.comroads.comroads.domain.events.EventsManager;
import com.app.comroads.comroads.domain.trips.TripStartGate;
import com.app.comroads.comroads.ui.screens.addCamera.AddCameraAttempt;
import com.app.comroads.comroads.utils.Analytics;

import timber.log.Timber;
import io.reactivex.Flowable;
import io.reactivex.functions.Predicate;

import java.util.Date;
import java.util.List;

/**
 * This is a wrapper for the camera process service, with the following purposes:
 * - Bind to camera service and maintain the connection
 * - Send and receive IPC messages for camera communication and state
 *
 * After the process binder object is retrieved in onServiceConnected,
 * the CameraServiceConnection class is able to communicate with the CameraProcess
 * using sendMessage(), and respond to messages using the CameraMessageHandler instance.
 *
 * Death of process may occur at any time.
 */
public class CameraServiceConnection implements ServiceConnection {

    /**
     * Must stay volatile for the double-checked locking in getInstance. Without it, another thread
     * could see a non-null reference before the constructor's field writes are visible.
     */
    private static volatile CameraServiceConnection instance;

    // App Context
    private Context appContext;
    // Disposables of composite
    private io.reactivex.disposables.CompositeDisposable disposables;
    // Stateful manager of camera operations
    private CameraFlowManager operations;
    // Stateful manager of connection
    private CameraConnectionState connectionState;
    // Heartbeat monitor
    private HeartbeatMonitor listener;
    // Connection state subject
    private io.reactivex.processors.BehaviorProcessor<Boolean> connectionSubject = io.reactivex.processors.BehaviorProcessor.createDefault(false);

    // Messenger used to send messages to camera process
    private Messenger serviceMessenger = null;
    // Client messenger used in each message
    private Messenger clientMessenger;
    // Handler for messages from the camera process
    private CameraMessageHandler messageHandler;

    /**
     * When the app is already stopped, this leaves operations, connectionState, listener and
     * disposables null and never binds. getInstance still caches that instance. Otherwise the
     * order matters: listener is built before connectionState, which takes it. The pipeline is
     * subscribed before binding, so the later emission of true from onServiceConnected reaches it.
     * The pipeline combines the binding state with the camera-enabled preference and passes values
     * only while the app runs. For each value it switches to a camera lookup and hands the result
     * to handleConnectionRequest.
     */
    private CameraServiceConnection(Context context,
                                    WifiMonitor wifiMonitor, EventsManager eventsManager,
                                    CameraConfigRepository configRepository,
                                    DrivingOverrides drivingOverrides,
                                    AppPreferences appPreferences) {
        // Save context
        appContext = context.getApplicationContext();

        // Cannot try to connect if stopped
        if (!AppController.getInstance().isStopped()) {

            // Init stateful connection helper that handles flow of tasks and observing their status
            operations = new CameraFlowManager(eventsManager, wifiMonitor);

            // Heartbeat monitor
            listener = new HeartbeatMonitor(this);

            // Init stateful connection helper that maintains connection state and triggers app events
            connectionState = new CameraConnectionState(listener);

            // Init
            disposables = new io.reactivex.disposables.CompositeDisposable();

            // Combine and map connection state observables to CameraConfig for current networks
            disposables.add(Flowable.combineLatest(
                    observeBindingState(), drivingOverrides.observeEnabled(), CameraServiceConnection::and).filter(
                    (Predicate<Boolean>) CameraServiceConnection::isAppRunning
            ).switchMap( // Unpack publisher of observables to publisher of results using switch
                    shouldTrip -> findCameraToConnect(configRepository, wifiMonitor, shouldTrip)
            ).filter(
                    (Predicate<Pair<Boolean, CameraConfig>>) CameraServiceConnection::shouldConnect
            ).subscribe(
                    this::handleConnectionRequest
            ));

            // Log the constructor creation
            Timber.d("Constructor");

            // Bind to camera process, which will eventually trigger and set the serviceMessenger object.
            this.bindCameraService(context);
        }
    }

    /**
     * The first call constructs the singleton, and that construction starts binding to the camera
     * process as a side effect.
     */
    public static CameraServiceConnection getInstance() {
        // DCL
        if (instance == null) {
            synchronized (CameraServiceConnection.class) {
                if (instance == null) {
                    // The constructor runs inside the lock, so this path creates at most one
                    // instance and one initial binding.
                    instance = new CameraServiceConnection(AppController.getInstance(),
                            WifiMonitor.getInstance(),
                            EventsManager.getInstance(),
                            CameraConfigRepository.getInstance(),
                            DrivingOverrides.getInstance(),
                            AppPreferences.getInstance()
                    );
                }
            }
        }
        return instance;
    }

    /**
     * Stops the current binding and starts it again
     */
    public void restart() {
        // Close the active connection
        Timber.d("Restarting");
        // Connection state is updated before the suicide request goes out. Both messages pass
        // through sendMessage and are silently dropped when it sends nothing.
        disconnect();

        // Send suicide message to camera process
        this.sendMessage(CameraMessages.suicideRequest(clientMessenger));
    }

    /**
     * Replies of type 101 carry heartbeat_index_key, which CameraMessageHandler hands to
     * listener.onHeartbeat.
     */
    public void sendHeartbeat(long heartbeatIndex) {
        this.sendMessage(CameraMessages.heartbeatRequest(clientMessenger, heartbeatIndex));
    }

    /**
     * Disconnect from camera process or clear last attempted config
     */
    public void disconnect() {
        // Disconnect has consequences through app callbacks
        if (connectionState.isConnected() || connectionState.isConnectAttemptRecent()) {
            // First update connection state and app status
            connectionState.onDisconnected();

            // Disconnect from process
            Timber.d("Sending disconnect command");
            // State is marked disconnected before this send, so app state changes even if the
            // message is dropped.
            this.sendMessage(CameraMessages.disconnectRequest(clientMessenger));
        }
    }

    /**
     * Property observation
     */
    public Flowable<String> getCurrentSsid() {
        return connectionState.observeConnectedSsid();
    }

    public Flowable<Boolean> isConnected() {
        return connectionState.observeIsConnected();
    }

    public Flowable<Integer> observeConnectAttempts() {
        return connectionState.observeConnectAttempts();
    }

    public Flowable<String> observeConnectingSsid() {
        return connectionState.observeConnecting();
    }

    public Flowable<String> observeNoSdCardSsid() {
        return connectionState.observeNoSdCard();
    }

    public Flowable<String> observeSdCardLockedSsid() {
        return connectionState.observeSdCardLocked();
    }

    public String getConnectedSsid() {
        return connectionState.getConnectedSsid();
    }

    /**
     * Camera operations
     */
    public Flowable<AuthenticationUpdate> testCamera(AddCameraAttempt attempt) {
        Timber.d("Sending test camera command for: %s", attempt);
        // Dummy camera types fail immediately with NOT_A_CAMERA and no message is sent to the
        // camera process.
        if (attempt.cameraType.isDummy()) {
            return Flowable.just(AuthenticationUpdate.failure(attempt, AuthenticationStatus.CameraConnectionError.NOT_A_CAMERA));
        } else {
            // The send is wrapped in a lambda rather than made here, so CameraFlowManager decides
            // when it runs.
            return operations.addCamera(attempt, () -> sendTestCameraCommand(attempt));
        }
    }

    // Sends the command and reports it as sent
    private Boolean sendTestCameraCommand(AddCameraAttempt attempt) {
        this.sendMessage(CameraMessages.testCameraRequest(clientMessenger, attempt.ssid, attempt.password, attempt.cameraType));
        // Returns true whether or not sendMessage actually delivered anything.
        return true;
    }

    public void formatSdCard(String ssid, String password, CameraType cameraType) {
        Timber.d("Sending format sd card command for ssid: %s", ssid);
        this.sendMessage(CameraMessages.formatRequest(clientMessenger, ssid, password, cameraType));
    }

    public Flowable<Pair<Date, CameraFlowManager.Result<List<ClipDescriptor>>>> getDescriptors(Date startTime) {
        // Each %t conversion consumes its own argument, so the date is passed six times to produce
        // a yyyyMMdd_HHmmss string.
        Timber.d("Sending get descriptors command for event with startDate %tY%tm%td_%tH%tM%tS", startTime, startTime, startTime, startTime, startTime, startTime);
        return operations.fetchDescriptors(startTime, () -> sendGetDescriptorsCommand(startTime));
    }

    // Sends the command and reports it as sent
    private Boolean sendGetDescriptorsCommand(Date startTime) {
        // The user id is read when the lambda runs, not when getDescriptors was called.
        int userId = AppPreferences.getInstance().getUserId();
        this.sendMessage(CameraMessages.getDescriptorsRequest(clientMessenger, startTime, userId));
        return true;
    }

    public Flowable<Pair<Date, CameraFlowManager.Result<String>>> download(Date key, List<ClipDescriptor> descriptors) {
        Timber.d("Sending download command for event with startDate %tY%tm%td_%tH%tM%tS", key, key, key, key, key, key);
        return operations.fetchDownload(key, () -> sendDownloadCommand(key, descriptors));
    }

    // Sends the command and reports it as sent
    private Boolean sendDownloadCommand(Date startTime, List descriptors) {
        // As with descriptors, the user id is read at send time.
        int userId = AppPreferences.getInstance().getUserId();
        this.sendMessage(CameraMessages.downloadRequest(clientMessenger, startTime, userId, descriptors));
        return true;
    }

    public void abortDownload(Date startTime) {
        Timber.d("Sending abort command for event with startDate %tY%tm%td_%tH%tM%tS", startTime, startTime, startTime, startTime, startTime, startTime);
        this.sendMessage(CameraMessages.abortRequest(clientMessenger, startTime));
    }

    /**
     * Subscriptions are cleared first so the pipeline cannot issue connect or disconnect during
     * shutdown. The suicide request goes out before unbinding, while serviceMessenger is still
     * set. If the constructor ran while stopped, disposables is null here.
     */
    public void release() {
        // Clear subscriptions
        if (disposables != null) {
            disposables.dispose();
        }

        // Stop
        Timber.d("Sending unregister client message");
        this.sendMessage(CameraMessages.suicideRequest(clientMessenger));

        // Clean binding if it still exists
        if (connectionSubject.getValue()) {
            // unbindCameraService tolerates a binding that is already gone.
            this.unbindCameraService(appContext.getApplicationContext());
        }
    }

    /****************************
     * ServiceConnection Methods
     ****************************/

    /**
     * Triggered when binder communication channel is established.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Timber.d("Process binding success");

        // Creates the binder instance used to connect Messenger messages with service proxy handlers
        this.serviceMessenger = new Messenger(iBinder);
        // A new handler and client messenger are built on every connection, so every message sent
        // afterwards carries the current reply handler. Android calls this on the main thread, and
        // the handler takes that thread's looper.
        this.messageHandler = new CameraMessageHandler(connectionState, operations, listener);
        // serviceMessenger is assigned before true is emitted, so checkServiceBound sees a
        // non-null messenger.
        this.clientMessenger = new Messenger(messageHandler);

        // Emit connection success
        connectionSubject.onNext(true);
    }

    /**
     * Called when the connection to the camera process is lost.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Timber.d("Process binding disconnected");
        // Rebinding is skipped once the app is stopped, so shutdown does not restart the camera
        // process.
        if (!AppController.getInstance().isStopped()) {
            Timber.d("Reconnecting");

            // Service disconnected state
            connectionState.onDisconnected();
            // connectionSubject is not reset here. A send made while this is null throws inside
            // sendMessage's try, where the failure is reported to the message.
            serviceMessenger = null;

            // Rebind
            bindCameraService(appContext);
        } else {
            Timber.d("Not reconnecting since shutting down");
        }
    }

    /**
     * Called when the binding to the camera process is dead.
     */
    @Override
    public void onBindingDied(ComponentName name) {
        Timber.d("Bound process dead");
        // Same stop check as onServiceDisconnected. Here the dead binding is released first,
        // then bound again.
        if (!AppController.getInstance().isStopped()) {
            Timber.d("Reconnecting");

            // Service disconnected state
            connectionState.onDisconnected();
            serviceMessenger = null;

            // Unbind and rebind
            appContext.unbindService(this);
            bindCameraService(appContext);
        } else {
            Timber.d("Not reconnecting since shutting down");
        }
    }

    /***********************
     * Private Methods
     ***********************/

    /**
     * Observe binding changes and emit true if the camera process binding is alive
     */
    private Flowable<Boolean> observeBindingState() {
        // Each subject value is mapped through checkServiceBound, so true means bound and a
        // messenger is set.
        return connectionSubject.hide().onBackpressureLatest().switchMap(this::checkServiceBound);
    }

    /**
     * Create publisher for service instance check
     */
    private org.reactivestreams.Publisher<Boolean> checkServiceBound(Boolean isBound) {
        // A true binding flag alone is not enough; serviceMessenger must also be set.
        if (isBound) {
            return Flowable.just(serviceMessenger != null);
        } else {
            return Flowable.just(false);
        }
    }

    /**
     * Both arguments are unboxed, so a null input throws.
     */
    private static Boolean and(Boolean left, Boolean right) {
        return left && right;
    }

    /**
     * Lets values through only while the app is running
     */
    private static boolean isAppRunning(Boolean enabled) {
        // The value is ignored; only the app's stopped flag decides.
        return !AppController.getInstance().isStopped();
    }

    /**
     * Lets results through only while the app is running
     */
    private static boolean shouldConnect(Pair<Boolean, CameraConfig> results) {
        // The pair is ignored; only the app's stopped flag decides.
        return !AppController.getInstance().isStopped();
    }

    /**
     * Emit the nearby camera config when connecting is wanted, else a dummy config
     */
    private static org.reactivestreams.Publisher<Pair<Boolean, CameraConfig>> findCameraToConnect(CameraConfigRepository repository,
                                                                               WifiMonitor wifiMonitor,
                                                                               Boolean shouldTrip) {
        // When not wanted, this emits false with a dummy config, which handleConnectionRequest
        // turns into a disconnect.
        if (!shouldTrip) {
            return Flowable.just(Pair.create(false, CameraConfig.createDummy()));

        } else {
            // Match available networks to nearby cameras
            Flowable<CameraConfig> nearbyCameraConfig =
                    CameraDetector.matchNearbyCameras(repository, wifiMonitor).share();

            // Return whether start is allowed, along with the nearby camera config
            return Flowable.combineLatest(
                    TripStartGate.canStartTrip(nearbyCameraConfig, CameraDetector.isCameraNearby()),
                    nearbyCameraConfig,
                    Pair::create
            );
        }
    }

    private void handleConnectionRequest(Pair<Boolean, CameraConfig> connect) {
        // There are three outcomes. First true with a real config connects, and first false
        // disconnects. First true with a dummy config does nothing.
        if (connect.first && !connect.second.isDummy()) {
            Timber.d("App wants to attempt to connect to camera: %s", connect.second.toString());
            CameraConfig config = connect.second;
            connectToCamera(config.getSsid(), config.getPassword(), config.getCameraType());

        } else if (!connect.first) {
            Timber.d("App wants to disconnect");
            disconnect();
        }
    }

    /**
     * Binds to the camera process service.
     */
    private void bindCameraService(Context context) {
        // The context is reused as the Intent's package context; this connection receives the
        // binding callbacks.
        Timber.d("Starting process binding");
        Intent intent = new Intent(context, CameraProcessService.class);

        // Try to bind, and if success, then the service has started and onServiceConnected will be triggered.
        // this = ServiceConnection instance which is notified when service starts or is killed.
        // 1 = enables auto-create service.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    private void unbindCameraService(Context context) {
        Timber.d("Unbinding camera process");
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            // Only the "Service not registered" case is swallowed, so unbinding an already
            // released binding does not crash. Any other IllegalArgumentException is rethrown.
            if (!e.getMessage().contains("Service not registered")) {
                throw e;
            }
        }
    }

    /**
     * Initiates connection attempt with a camera service
     *
     * @param ssid     Camera ssid (optional)
     * @param password Camera password (optional)
     * @param type     Camera type (optional)
     */
    private void connectToCamera(String ssid, String password, CameraType type) {
        // Only connect if not already connected to, or recently attempting, the same network
        if (!connectionState.isConnectedTo(ssid)
                && !connectionState.wasRecentAttempt(ssid)) {

            // Connection begin tracking
            connectionState.onConnectStarted(ssid);

            // Connect
            Timber.d("Sending connect to command for ssid: %s", ssid);
            // Attempt tracking starts before the send, so the attempt counts even if the message
            // is dropped.
            this.sendMessage(CameraMessages.connectToRequest(clientMessenger, ssid, password, type));

            // Type is optional; a null type is reported as "unknown".
            String typeString = type != null ? type.toString() : "unknown";
            // The count is read after onConnectStarted, so it includes this attempt.
            Analytics.getInstance().trackConnectToCameraStart(ssid, typeString, connectionState.getConnectAttempts());
        }
    }

    /**
     * Sends outgoing message to camera process using serviceMessenger object. Intended to be used
     * only after onServiceConnected proxy callback has been executed.
     */
    private void sendMessage(OutgoingMessage msg) {
        // While this check fails, nothing is sent and no failure is reported to the caller.
        if (connectionSubject.getValue()) {

            // Send message to camera process and catch any remote exceptions.
            try {
                serviceMessenger.send(msg.getMessage());
            } catch (Exception e) {
                Timber.d(e, "Send message to camera process failed");
                // DeadObjectException resets state, rebinds and reports the failure; a missing
                // messenger only reports the failure; any other exception is just logged.
                if (e instanceof DeadObjectException) {
                    connectionState.onDisconnected();
                    serviceMessenger = null;

                    // Rebind only if app is running
                    if (!AppController.getInstance().isStopped()) {
                        bindCameraService(appContext);
                    }

                    // The failure goes to the message's own listener with the current reply
                    // handler, so the waiting operation sees an error.
                    msg.handleSendFailure(messageHandler);
                } else if (serviceMessenger == null) {
                    msg.handleSendFailure(messageHandler);
                }
            }
        }
    }


    /**
     * HeartbeatMonitor is passed where this type is expected. CameraMessageHandler calls
     * onHeartbeat on it.
     */
    public interface CameraConnectionListener {

        void onConnected();

        void onDisconnected();

        void onHeartbeat(long heartbeatIndex);

    }
}
