/*
 * Picks a card reader by walking a list of preferred device types, then forwards most
 * configuration and transaction calls to the manager built for the type being tried. initialize
 * registers a wired headset receiver, and initializeDevice asks RoamReaderUnifiedAPI for a manager
 * for the first type and initializes it with the private StatusHandler. That handler gets the
 * inner manager's events. A connect is passed to the caller's handler, after a hardware check by
 * version read for a LandiReader. An error followed by a disconnect moves the walk to the next
 * type, wrapping to the front once the end is passed. A disconnect after a real connection moves
 * that type to the front of the list, except G2x, which instead restarts the walk on its next
 * non-LandiReader connect. The fields connected, errorOccurred, autoDetectInProgress,
 * reconnectPending and activeIndex carry this state between callbacks, and the plug receiver
 * drives the detection started and stopped callbacks.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
import com.valnetia.roamreaderunifiedapi.constants.EMVFormat;
import com.valnetia.roamreaderunifiedapi.constants.EncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.EndPanEncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.KeyUsage;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.MSRFormat;
import com.valnetia.roamreaderunifiedapi.constants.MacAlgorithm;
import com.valnetia.roamreaderunifiedapi.constants.PaddingType;
import com.valnetia.roamreaderunifiedapi.constants.PairingBluetoothMode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unified DeviceManager implementation that automatically attempts various types of EMV device based on user preference 
 *
 * Facade that forwards every call to currentDeviceManager, the manager built for the device type
 * found by detection. Until detection has run, almost every forwarding method does nothing. The
 * handler or listener passed in is never called back, so a caller waiting on a response gets
 * nothing. Methods that return a value give null, FALSE or CommunicationType.UNKNOWN instead.
 */
public final class AutoDetectDeviceManager extends BaseDeviceManager implements ConfigurationManager, TransactionManager {

    /**
     * Tag for every LogUtils call in this class; getSimpleName gives the bare class name without
     * the package.
     */
    private static final String logTag = AutoDetectDeviceManager.class.getSimpleName();
    
    /**
     * Set on the first getInstance call and never cleared in this class, so release does not let a
     * later getInstance build a new object with another preference list.
     */
    private static AutoDetectDeviceManager instance = null;
    /**
     * Copy of the constructor argument: the preference list that the walk goes through in order.
     */
    protected List<DeviceType> preferredDeviceTypes;
    /**
     * Null until the walk (initializeDevice) or updateDeviceManager sets it. Every null check in
     * this class tests this field.
     */
    protected DeviceManager currentDeviceManager;
    /**
     * Caller's handler, set by initialize and registerDeviceStatusHandler. Managers started by the
     * walk report to internalStatusHandler, which passes connects and disconnects on to this
     * field; only updateDeviceManager registers it on an inner manager directly.
     */
    protected DeviceStatusHandler statusHandler;
    /**
     * Toggled by postOnDetectionStarted and postOnDetectionStopped so that the two callbacks
     * alternate and a stop is sent only after a start.
     */
    protected boolean isDetectionInProgress;

    /**
     * True from the moment initializeDevice wraps past the end of the list until onConnected or
     * the next in-range initializeDevice call clears it. While it is true, releaseActiveManager
     * skips the inner release, and an in-range initializeDevice call returns without switching
     * managers.
     */
    private boolean autoDetectInProgress;
    /**
     * Set when completeConnection tells the caller, cleared in onDisconnected. It decides whether
     * a disconnect is reported to the caller and whether a plug event starts detection.
     */
    private boolean connected;
    /**
     * One StatusHandler for the object's lifetime, passed to every manager the walk initializes,
     * so all their events update the same state fields.
     */
    private StatusHandler internalStatusHandler;
    /**
     * Context from the latest initialize; used to register the receiver and to initialize inner
     * managers, including in the delayed runnable.
     */
    private Context appContext;
    /**
     * Type of the manager at the last completed connection, compared with G2x in onDisconnected.
     * It is not reset on disconnect, so it can differ from getType() while a walk is running.
     */
    private DeviceType activeDeviceType;
    /**
     * Position in preferredDeviceTypes of the manager the walk last set; it keeps its old value
     * when getDeviceManager returns null. onDisconnected uses it to pick the next type after an
     * error, or to move the connected type to the front.
     */
    private int activeIndex;
    /**
     * Lets unregistering be skipped when the receiver is not registered;
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    private boolean receiverRegistered;
    private HeadsetReceiver headsetReceiver;
    /**
     * Set when a G2x disconnects after a connection. The next onConnected from a non-LandiReader
     * manager consumes it and restarts the walk at index 0 instead of telling the caller.
     */
    private boolean reconnectPending;
    /**
     * Set by onError; the next onDisconnected clears it and moves the walk to activeIndex + 1
     * instead of reporting a disconnect to the caller.
     */
    private boolean errorOccurred;
    /**
     * Stored by the calibration overload of initialize and cleared only by release(). Only the
     * delayed initialization after a LandiReader passes them to a manager; the direct path in
     * initializeDevice initializes without them.
     */
    protected CalibrationParameters calibrationParams;
    /**
     * Runs the delayed initialization after a switch away from a LandiReader; release drops it.
     */
    private final Handler delayedInitializeHandler = new Handler(Looper.getMainLooper());

    /**
     * The list is read only on the first call; later calls return the existing object and ignore
     * their argument, so the preferences cannot be changed this way.
     */
    public static DeviceManager getInstance(List<DeviceType> deviceTypes) {
        if (instance == null) {
            instance = new AutoDetectDeviceManager(deviceTypes);
        }        
        return instance;        
    }
    
    /**
     * Private so getInstance is the only way to get an object. No receiver is registered and no
     * manager is created until initialize.
     */
    private AutoDetectDeviceManager(List<DeviceType> deviceTypes) {
        LogUtils.write(logTag, "Construct AutoDetectDeviceManager");
        // Copied so that later changes to the caller's list do not alter the preferences, and so
        // that moving the last connected type to the front never reorders the caller's list. A
        // null list throws NullPointerException here.
        preferredDeviceTypes = new ArrayList<DeviceType>(deviceTypes);
        
        this.internalStatusHandler = new StatusHandler(); 
        this.headsetReceiver = new HeadsetReceiver();
       
    }

    /**
     * True when a preferred type can be reached over the audio jack, the channel this class
     * watches (RP750x and MobyTap cannot); nothing in this class calls it.
     */
    public boolean isCommunicationTypeSupportedByPreferredDevices() {
        // Example: [RP750x, MOBYTAP] returns false, [RP750x, G2x] returns true at the second
        // entry, and an empty list returns false.
        for (DeviceType deviceType : preferredDeviceTypes) {
            if (deviceType != DeviceType.RP750x && deviceType != DeviceType.MOBYTAP) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is set before the callback runs. A second call made while detection is already
     * marked in progress, including one from inside onDetectionStarted, therefore does not fire it
     * again. With a plain DeviceStatusHandler the flag never becomes true, and
     * postOnDetectionStopped then stays silent too.
     * Only handlers of the audio jack subtype are told, and only on a change of state, so repeated
     * plug events give one onDetectionStarted.
     */
    protected void postOnDetectionStarted() {
        if (statusHandler instanceof DeviceStatusHandlerWithAudioJackDetection && !isDetectionInProgress) {
            isDetectionInProgress = true;
            ((DeviceStatusHandlerWithAudioJackDetection) statusHandler).onDetectionStarted();
        }
    }

    /**
     * Mirror of postOnDetectionStarted: the flag is cleared before the callback, and the callback
     * fires only while a start is outstanding, so an unplug with no earlier plug, or a second
     * stop, is silent.
     */
    protected void postOnDetectionStopped() {
        if (statusHandler instanceof DeviceStatusHandlerWithAudioJackDetection && isDetectionInProgress) {
            isDetectionInProgress = false;
            ((DeviceStatusHandlerWithAudioJackDetection) statusHandler).onDetectionStopped();
        }
    }

    /**
     * Replaces currentDeviceManager with a fresh manager from createDeviceManager, built for
     * deviceType and the inherited communicationManager. The old manager is not released here,
     * activeIndex is not changed and initialize is not called. The caller's statusHandler is
     * attached directly, so this manager's events skip StatusHandler, and with it the hardware
     * check, the connected flag and the move to the front of the list.
     */
    protected void updateDeviceManager(@NonNull Device device, @NonNull DeviceType deviceType) {
        // Create new Device with detected deviceType
        device = new Device(deviceType, device.getConnectionType(), device.getName(), device.getIdentifier(), device.getDeviceInfo());

        // Create new DeviceManager for detected device
        currentDeviceManager = RoamReaderUnifiedAPI.createDeviceManager(device.getDeviceType(), communicationManager);
        // The Boolean result of activateDevice is not checked; the handler is registered whatever
        // it returns.
        currentDeviceManager.getConfigurationManager().activateDevice(device);

        // Re-register received DeviceStatusHandler with newly created deviceManager
        currentDeviceManager.registerDeviceStatusHandler(statusHandler);
    }

    /**
     * Points the walk at preferredDeviceTypes[index] and initializes that manager; the result is
     * true on every path. Example with [A, B]: A errors and onDisconnected asks for index 1, so B
     * starts; B errors and index 2 wraps, onDetectionStopped fires and A starts again; if A then
     * errors and a disconnect follows, index 1 meets the wrapped-round flag and the walk stops
     * with A as current manager.
     */
    private boolean initializeDevice(int index){
        
        LogUtils.write(logTag, "initialize(" + index + ")");
        // Example: with three types, index 3 or -1 wraps to 0. An empty list also lands here, and
        // get(0) below then throws IndexOutOfBoundsException.
        if (index < 0 || index >= preferredDeviceTypes.size()) {
            // past the end of the list: start a new detection round from the first device
            postOnDetectionStopped();
            index = 0;
            // Set before releaseActiveManager runs, so the manager being left is not released
            // again on the wrap.
            autoDetectInProgress = true;
        } else {
            // An in-range call while a wrapped round is open, such as onDisconnected after the
            // retried first type failed or a new initialize call, clears the flag and returns
            // without fetching or initializing any manager.
            if (this.autoDetectInProgress) {
                this.autoDetectInProgress = false;
                LogUtils.write(logTag, "ending auto detection");
                return true;
            }
        }
        
        // Kept only to tell whether the walk is moving away from a LandiReader, which decides
        // whether initialization is delayed.
        final DeviceManager previousManager = this.currentDeviceManager;
        // Runs before the new manager is fetched; skipped when no manager exists yet or a wrapped
        // round is open.
        releaseActiveManager();
        
        // May return null for a type. Then currentDeviceManager becomes null, activeIndex keeps
        // its old value and nothing is initialized, so the walk does not move on from here.
        this.currentDeviceManager = RoamReaderUnifiedAPI.getDeviceManager(preferredDeviceTypes.get(index));
        if (null != currentDeviceManager) {
            this.activeIndex = index;
            LogUtils.write(logTag, "Set DM: " + this.currentDeviceManager.getType().getDisplayName());
            // A switch from a LandiReader to any other manager waits 2500 ms on the main looper
            // before initializing. A first start, where previousManager is null, or a
            // LandiReader-to-LandiReader switch initializes at once.
            if ((previousManager instanceof LandiReader) && !(this.currentDeviceManager instanceof LandiReader)) {
                
                Runnable delayedInitialize = new Runnable() {
                    
                    public void run() {
                        // currentDeviceManager is read when the runnable runs, so a switch made
                        // during the delay initializes the newer manager.
                        LogUtils.write(logTag, "DM.init: " + currentDeviceManager.getType().getDisplayName());
                        if (calibrationParams != null) {
                            currentDeviceManager.initialize(appContext, internalStatusHandler, calibrationParams);
                        } else {
                            currentDeviceManager.initialize(appContext, internalStatusHandler);
                        }                    }
                };
                LogUtils.write(logTag, "delay before initializing...");
                // Both release methods remove this pending runnable, so a release within the 2500
                // ms stops the initialization.
                delayedInitializeHandler.postDelayed(delayedInitialize, 2500);
            } else {
                LogUtils.write(logTag, "DM.init: " + this.currentDeviceManager.getType().getDisplayName());
                // Runs inside initializeDevice with currentDeviceManager already pointing at the
                // new manager, so events this call raises at once are matched against it in
                // StatusHandler.
                this.currentDeviceManager.initialize(appContext, internalStatusHandler);
            }
        }
        
        return true;
    }
    
    /**
     * Used by initializeDevice, onError and release(). Returns true when nothing is released,
     * otherwise the inner manager's own result; currentDeviceManager keeps pointing at the
     * released manager.
     */
    private boolean releaseActiveManager()
    {
        boolean result = true;
        
        if (this.currentDeviceManager != null && !autoDetectInProgress) {
            result = this.currentDeviceManager.release();
        }
        
        return result;
    }
    
    /**
     * Receives events from whichever inner manager the walk set and turns them into walk steps or
     * caller callbacks. onConnected and onDisconnected make the decisions; onError only records
     * the error and releases, leaving the next step to onDisconnected.
     */
    private final class StatusHandler implements DeviceStatusHandler 
    {
        /**
         * Checks a LandiReader that reported a connection by reading its version, before the
         * caller is told of the connection.
         */
        private final class ReadVersionResponseHandler implements DeviceResponseHandler {

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
                // no implementation
            }

            @Override
            public void onResponse(Map<Parameter, Object> data) {
                // A missing response code is not Error and goes on to the version check. On Error
                // nothing happens: no connection is completed and no error is recorded.
                ResponseCode responseCode = (ResponseCode) data.get(Parameter.ResponseCode);
                if (ResponseCode.Error != responseCode) {
                    ReaderVersionInfo versionInfo = (ReaderVersionInfo) data.get(Parameter.ReaderVersionInfo);
                    if (versionInfo != null) {
                        // Only a matching hardware type completes the connection; a mismatch goes
                        // to onError and the caller is not told of a connection.
                        if (currentDeviceManager.getType().matchesHardwareType(versionInfo.getHardwareType())) {
                            completeConnection();
                        } else {
                            // Without a caller handler the mismatch is not reported, and the
                            // connection is simply left incomplete.
                            if (statusHandler != null)
                            {
                                onError("Hardware Type Mismatch");
                            }
                        }
                    }
                    else
                    {
                        // A response lacking version data goes to onError for any response code
                        // other than Error, including a missing one.
                        onError("ReadVersionInfo tag not in response");
                    }
                }

            }

            
            
        }

        /**
         * Every connect ends a wrapped round. A LandiReader is checked by a version read first;
         * any other manager either restarts the walk at 0 when a G2x disconnect left
         * reconnectPending set, or completes at once.
         */
        @Override
        public void onConnected() {
            LogUtils.write(logTag, "onConnected() " + (currentDeviceManager == null ? "null" : currentDeviceManager.getType().getDisplayName()));
            autoDetectInProgress = false;
            // reconnectPending is not consulted for a LandiReader, so it stays set until a
            // non-LandiReader manager connects.
            if (currentDeviceManager instanceof LandiReader) {
                currentDeviceManager.getConfigurationManager().readVersion(new ReadVersionResponseHandler());
            } else {
                if (reconnectPending) {
                    reconnectPending = false;
                    // autoDetectInProgress was just cleared, so initializeDevice releases the
                    // manager that connected and starts again at the front; the caller is not told
                    // of this connect.
                    initializeDevice(0);
                } else {
                    completeConnection();
                }
            }
        }
        
        /**
         * Does nothing without currentDeviceManager. Records its type for the G2x test in
         * onDisconnected. The detection flag is cleared without an onDetectionStopped callback.
         */
        private void completeConnection() {
            if (currentDeviceManager != null) {
                connected = true;
                activeDeviceType = currentDeviceManager.getType(); 
                if (statusHandler != null) {
                    isDetectionInProgress = false; 
                    statusHandler.onConnected();
                }
            }
        }

        /**
         * Three cases: after onError, move to the next type without telling the caller; after a
         * completed connection, tell the caller and update the list; otherwise, such as a
         * disconnect before any connection, do nothing.
         */
        @Override
        public void onDisconnected() {
            if (errorOccurred) {
                // Cleared before the walk step, so each recorded error moves the walk at most
                // once.
                errorOccurred = false; 
                connected =false;
                // Example: with three types and activeIndex 2, index 3 is past the end, so
                // initializeDevice wraps to 0 and opens a new round.
                initializeDevice(activeIndex+1);
            } else if (connected) {
                // Cleared before the caller's callback, so a plug event during or after it reports
                // detection again.
                connected = false;
                
                if (statusHandler != null) {
                    statusHandler.onDisconnected();
                }
                
                // A G2x keeps its place in the list; reconnectPending is set instead of moving it.
                if (activeDeviceType == DeviceType.G2x) {
                    reconnectPending = true;
                } else { // Promote the last connected device type to the front of the list
                        // remove returns the type at activeIndex and add puts it first, so index 0
                        // now names it. Example: [A, B, C] with activeIndex 2 becomes [C, A, B],
                        // and the next initialize tries C first.
                        preferredDeviceTypes.add(0, preferredDeviceTypes.remove(activeIndex));
                        activeIndex = 0;
                }
            }
        }

        /**
         * The message picks no branch and is not passed to the caller's handler. Marking the error
         * before releasing lets a later onDisconnected tell an error apart from a normal
         * disconnect.
         */
        @Override
        public void onError(final String errorMessage) {
            // Off the main thread the work is posted, so errorOccurred may be set only after this
            // method has returned.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    
                    public void run() {
                        // handle the error on the main looper
                        errorOccurred = true;
                        releaseActiveManager();
                    }
                });
            } else {
                errorOccurred = true;
                releaseActiveManager();
            }
        }
        
    }

    /**
     * Turns wired headset plug broadcasts into the detection started and stopped callbacks; it
     * never starts, stops or switches an inner manager.
     */
    private final class HeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();        

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                 // A missing state extra gives -1 and, like any value other than 0 or 1, falls to
                 // the empty default branch.
                 int state = intent.getIntExtra("state", -1);
                 switch (state) {
                     case 0:
                         LogUtils.write(logTag, "Headset is unplugged");
                         postOnDetectionStopped();
                         break;
                     case 1:
                         LogUtils.write(logTag, "Headset is plugged");
                         // While connected a plug reports nothing; an unplug reports a stop in any
                         // state, provided a start is outstanding.
                         if (!connected) {
                             postOnDetectionStarted();
                         }
                         break;
                     default:
                         
                 }
             }
        }                
    }

    /**
     * Stores the caller's handler and context, re-registers the receiver, then starts the walk at
     * index 0. It can be called again; the old receiver is removed first, but during an open
     * wrapped round initializeDevice(0) only closes the round.
     */
    @Override
    public boolean initialize(@NonNull Context context, @NonNull DeviceStatusHandler statusHandler) {
        this.statusHandler = statusHandler;
        super.initialize(context);
        // Runs before appContext is replaced, so the receiver is removed from the context it was
        // registered with.
        unregisterHeadsetReceiver();
        appContext = context;

        // The receiver hears plug broadcasts only after registration, so a jack already in use is
        // checked here to report a detection start at once.
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) {
            LogUtils.write(logTag, "audio jack already plugged");
            // The plug broadcast is sticky, so registering may report state 1 again. The flag in
            // postOnDetectionStarted keeps the callback from repeating.
            postOnDetectionStarted();
        }
        registerHeadsetReceiver();
        
        // Returns true unconditionally, even though no device has been detected yet. Success here
        // does not imply isReady().
        // Always starts at the front of the list, which after a disconnect holds the last
        // connected type.
        return this.initializeDevice(0);
    }
    
    /**
     * calibrationParams stay stored across later initialize calls, including ones without
     * calibration, until release() clears them.
     */
    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler, CalibrationParameters calibrationParams) {
        this.calibrationParams = calibrationParams;        
        return initialize(context, deviceStatusHandler);

    }

    /**
     * Needs appContext, which initialize sets just before calling it. An earlier registration is
     * dropped first so repeated calls do not stack registrations on appContext.
     */
    private void registerHeadsetReceiver() {
        if (null != appContext && receiverRegistered) { // avoid the double registration...
            appContext.unregisterReceiver(headsetReceiver);
        }
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        statusIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        appContext.registerReceiver(headsetReceiver, statusIntentFilter);
        receiverRegistered = true;
        
    }

    /**
     * Does nothing before the first initialize or when already unregistered; initialize and
     * release() both call it.
     */
    private void unregisterHeadsetReceiver() {
        if (null != appContext && receiverRegistered) {
            appContext.unregisterReceiver(headsetReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * noDelay is ignored; the call behaves like the two-argument initialize.
     */
    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, @NonNull DeviceStatusHandler deviceStatusHandler) {
        return initialize(context, deviceStatusHandler);
    }

    /**
     * noDelay and connectionTimeout are ignored; the walk uses each manager's own defaults.
     */
    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, int connectionTimeout, @NonNull DeviceStatusHandler deviceStatusHandler) {
        return initialize(context, deviceStatusHandler);
    }

    /**
     * The profile is not applied: the walk initializes each manager without one.
     */
    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, int connectionTimeout, @NonNull String jsonFile, @NonNull DeviceStatusHandler deviceStatusHandler) {
        return initialize(context, deviceStatusHandler);
    }

    /**
     * LED pairing is reported as unsupported through the callback before the walk starts;
     * detection then runs as in the plain initialize.
     */
    @Override
    public boolean initialize(@NonNull Context context, @NonNull Boolean noDelay, @NonNull DeviceStatusHandler deviceStatusHandler, @NonNull LedPairingCallback ledPairingCallback) {
        ledPairingCallback.notSupported();
        return initialize(context, deviceStatusHandler);
    }

    /**
     * Returns this facade rather than the inner manager's configuration manager, so each call
     * passes the null check here and reaches whichever manager is current at that moment.
     */
    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    /**
     * Same as getConfigurationManager: transaction calls come back here and are looked up on the
     * current manager per call.
     */
    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    /**
     * null before the walk sets a manager, or after getDeviceManager returned null for the type
     * being tried.
     */
    @Override
    public DeviceStatus getStatus(){
        if (this.currentDeviceManager != null) {
            return this.currentDeviceManager.getStatus();
        } else {
            return null;
        }
    }

    /**
     * The type of the manager being tried, which during a walk can differ from activeDeviceType,
     * the type that last connected.
     */
    @Override
    public DeviceType getType() {
        return currentDeviceManager != null? currentDeviceManager.getType() : null;
    }

    /**
     * Follows the manager being tried, so during a walk it can turn false when the next type is
     * switched in.
     */
    @Override
    public boolean isReady() {
        return currentDeviceManager != null && currentDeviceManager.isReady();
    }

    /**
     * Clears the status handler on the underlying manager, then releases it unless a detection
     * round is running. Returns true when no inner manager exists. currentDeviceManager is not
     * cleared, so later calls still reach the released manager.
     */
    @Override
    public boolean release() {
        LogUtils.writeInfo(logTag, "release");
        this.calibrationParams = null;
        // Cancels a pending delayed initialization first, so it cannot start a manager after
        // release.
        delayedInitializeHandler.removeCallbacksAndMessages(null);
        unregisterHeadsetReceiver();
        if (currentDeviceManager != null) {
            // Done before releaseActiveManager, so the handler is detached even when an open
            // wrapped round makes that call skip the release.
            this.currentDeviceManager.registerDeviceStatusHandler(null);
        }
        return releaseActiveManager();
    }

    /**
     * Cancels a pending delayed initialization, then hands the handler to the inner manager.
     * Unlike release(), it leaves the receiver registered, calibrationParams set and the inner
     * handler attached, and it releases even during an open wrapped round. Without an inner
     * manager, done runs at once.
     */
    @Override
    public void release(@NonNull ReleaseHandler releaseHandler) {
        LogUtils.writeInfo(logTag, "release with ReleaseHandler");
        delayedInitializeHandler.removeCallbacksAndMessages(null);
        if (currentDeviceManager != null) {
            LogUtils.write(logTag, "release: doing like release() & calling currentDeviceManager.release()");
            currentDeviceManager.release(releaseHandler);
        } else {
            LogUtils.write(logTag, "release: NOT calling currentDeviceManager.release()");
            if (releaseHandler != null) {
                releaseHandler.done();
            }
        }
    }

    /**
     * The pairing listener goes to the manager being tried, so a switch during the walk leaves it
     * with the earlier manager.
     */
    @Override
    public void requestPairing(AudioJackPairingListener pairListener) {
        // call through if we have an active manager...
        if (currentDeviceManager != null) {
            currentDeviceManager.requestPairing(pairListener);
        }
    }

    @Override
    public void requestPairing(@NonNull AudioJackPairingListenerWithDevice pairListener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.requestPairing(pairListener);
        }
    }

    @Override
    public void confirmPairing(@NonNull Boolean isMatching) {
        if (currentDeviceManager != null) {
            currentDeviceManager.confirmPairing(isMatching);
        }
    }

    /**
     * Answers at once with Ignored and no parameters, without touching any inner manager;
     * calibration values reach a manager only through the calibration overload of initialize.
     */
    @Override
    public void startCalibration(@NonNull Context context, @NonNull CalibrationListener listener) {
        listener.onComplete(CalibrationResult.Ignored, null);
    }

    /**
     * Nothing to stop, since startCalibration starts nothing.
     */
    @Override
    public void stopCalibration(@NonNull Context context) {}

    /**
     * Passes the context given here, not appContext.
     */
    @Override
    public void turnOnDeviceViaAudioJack(@NonNull Context context, @NonNull TurnOnDeviceCallback handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.turnOnDeviceViaAudioJack(context, handler);
        }
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        return currentDeviceManager != null ? currentDeviceManager.getActiveCommunicationType() : CommunicationType.UNKNOWN;
    }

    /**
     * The search runs on the manager being tried, so which devices it can find depends on how far
     * the walk has got.
     */
    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean includeBondedDevices, @NonNull Long durationInMilliseconds, @NonNull SearchListener searchListener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(ctx,includeBondedDevices, durationInMilliseconds, searchListener);
        }
    }

    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean includeBondedDevices, @NonNull SearchListener searchListener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(ctx,includeBondedDevices, searchListener);
        }
    }

    /**
     * includeBondedDevices defaults to true; the call goes through the three-argument overload and
     * its null check.
     */
    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull SearchListener searchListener) {
        searchDevices(ctx, true, searchListener);
    }


    @Override
    public void cancelSearch() {
        if (currentDeviceManager != null) {
            currentDeviceManager.cancelSearch();
        }
    }

    @Override
    public void getAlreadyPairedDevices(@NonNull Context context, @NonNull String searchedName, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getAlreadyPairedDevices(context, searchedName, handler);
        }
    }

    /**
     * Only stores the handler. The current inner manager keeps reporting to StatusHandler, which
     * uses the new handler from its next event; a manager set by updateDeviceManager keeps the
     * handler it was given.
     */
    @Override
    public void registerDeviceStatusHandler(@NonNull DeviceStatusHandler statusHandler) {
        this.statusHandler = statusHandler;
    }

    @Override
    public void enableFirmwareUpdateMode(@NonNull DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.enableFirmwareUpdateMode(deviceResponseHandler);
        }
    }

    /**
     * retryCount defaults to 0 and the call goes through the three-argument overload.
     */
    @Override
    public void updateFirmware(@NonNull String firmwareFilePath, @NonNull DeviceResponseHandler handler) {
        updateFirmware(firmwareFilePath,0, handler);
    }

    @Override
    public void updateFirmware(@NonNull String firmwareFilePath, @NonNull Integer retryCount, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.updateFirmware(firmwareFilePath,retryCount, handler);
        }
    }

    @Override
    public void getBatteryStatus(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getBatteryStatus(handler);
        }
    }

    @Override
    public void getBatteryLevelWithChargingStatus(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getBatteryLevelWithChargingStatus(handler);
        }
    }

    @Override
    public void getDeviceStatistics(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getDeviceStatistics(handler);
        }
    }

    /**
     * lowRssi and highRssi are passed through without any range check here.
     */
    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean includeBondedDevices, @NonNull Long durationInMilliseconds, @NonNull Short lowRssi, @NonNull Short highRssi, @NonNull SearchListener searchListener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(ctx,includeBondedDevices, durationInMilliseconds,lowRssi,highRssi,searchListener);
        }
    }

    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean includeBondedDevices, @NonNull Long durationInMilliseconds, @NonNull Short lowRssi, @NonNull Short highRssi, @NonNull List<CommunicationType> communicationTypes, @NonNull SearchListener searchListener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(ctx,includeBondedDevices, durationInMilliseconds,lowRssi,highRssi,communicationTypes,searchListener);
        }
    }

    /**
     * Stops only the inner manager's initialization; a delayed initialization posted by
     * initializeDevice stays pending, and the walk's flags are not changed.
     */
    @Override
    public void stopInitialization() {
        if (currentDeviceManager != null) {
            currentDeviceManager.stopInitialization();
        }
    }

    @Override
    public void cancelFirmwareUpdate() {
        if (currentDeviceManager != null) {
            currentDeviceManager.cancelFirmwareUpdate();
        }
    }

    /**
     * Activates the reader on the current manager; unlike updateDeviceManager, no new manager is
     * created and the device type is not changed.
     */
    @Override
    public Boolean activateDevice(@NonNull Device reader) {
        return currentDeviceManager != null ? currentDeviceManager.getConfigurationManager().activateDevice(reader) : Boolean.FALSE;
    }

    @Deprecated
    @Override
    public List<Device> getAvailableDevices() {
        return currentDeviceManager != null ? currentDeviceManager.getConfigurationManager().getAvailableDevices() : null;
    }

    @Override
    public void generateBeep(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().generateBeep(handler);
        }
    }

    /**
     * codePin may be null and is passed on as it is.
     */
    @Override
    public void bluetoothPairing(@NonNull PairingBluetoothMode pairingMode, @Nullable String codePin, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().bluetoothPairing(pairingMode, codePin, handler);
        }
    }

    @Deprecated
    @Override
    public void clearAIDSList(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().clearAIDSList(handler);
        }
    }

    @Deprecated
    @Override
    public void clearPublicKeys(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().clearPublicKeys(handler);
        }
    }

    @Override
    public void resetDevice(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().resetDevice(handler);
        }
    }

    @Override
    public void retrieveKSN(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().retrieveKSN(handler);
        }
    }

    @Override
    public void retrieveKSN(@NonNull Integer keyLocationIndex, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().retrieveKSN(keyLocationIndex, handler);
        }
    }

    @Override
    public void revokePublicKey(@NonNull PublicKey publicKey, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().revokePublicKey(publicKey, handler);
        }
    }

    /**
     * Not stored in the facade, so a manager the walk switches to later does not get this timeout
     * and it must be set again.
     */
    @Override
    public void setCommandTimeout(@NonNull Integer timeout) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setCommandTimeout(timeout);
        }
    }

    @Deprecated
    @Override
    public void setAmountDOL(@NonNull List<Parameter> list, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setAmountDOL(list,handler);
        }
    }

    @Deprecated
    @Override
    public void setOnlineDOL(@NonNull List<Parameter> list, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setOnlineDOL(list, handler);
        }
    }

    @Deprecated
    @Override
    public void setResponseDOL(@NonNull List<Parameter> list, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setResponseDOL(list, handler);
        }
    }

    @Deprecated
    @Override
    public void setMagStripeDOL(@NonNull List<Parameter> list, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setMagStripeDOL(list, handler);
        }
    }

    @Deprecated
    @Override
    public void setUserInterfaceOptions(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setUserInterfaceOptions(handler);
        }
    }

    @Deprecated
    @Override
    public void setEnergySaverModeTime(@NonNull Integer seconds, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setEnergySaverModeTime(seconds, handler);
        }
    }

    @Deprecated
    @Override
    public void setShutDownModeTime(@NonNull Integer seconds, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setShutDownModeTime(seconds, handler);
        }
    }

    @Deprecated
    @Override
    public void submitAIDList(@NonNull Set<ApplicationIdentifier> applicationIdentifiers, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().submitAIDList(applicationIdentifiers, handler);
        }
    }

    @Deprecated
    @Override
    public void submitAIDWithTLVDataList(@NonNull Set<ApplicationIdentifier> applicationIdentifiers, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().submitAIDWithTLVDataList(applicationIdentifiers, handler);
        }
    }

    @Deprecated
    @Override
    public void setApplicationSelectionFlag(@NonNull ApplicationSelectionOption applicationSelectionOption, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setApplicationSelectionFlag(applicationSelectionOption, handler);
        }
    }

    @Deprecated
    @Override
    public void submitContactlessAIDList(@NonNull Set<ApplicationIdentifier> contactlessApplicationIds, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().submitContactlessAIDList(contactlessApplicationIds, handler);
        }
    }

    @Deprecated
    @Override
    public void submitPublicKey(@NonNull PublicKey publicKey, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().submitPublicKey(publicKey, handler);
        }
    }

    /**
     * The DOL list is not kept here; after a switch of inner manager it must be set again on the
     * new one.
     */
    @Override
    public void setExpectedAmountDOL(@NonNull List<Parameter> list) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setExpectedAmountDOL(list);
        }
    }

    @Override
    public void setExpectedOnlineDOL(@NonNull List<Parameter> list) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setExpectedOnlineDOL(list);
        }
    }

    @Override
    public void setExpectedResponseDOL(@NonNull List<Parameter> list) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setExpectedResponseDOL(list);
        }
    }

    @Override
    public void setExpectedMagStripeDOL(@NonNull List<Parameter> list) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setExpectedMagStripeDOL(list);
        }
    }

    /**
     * The command string is passed on unchanged; the facade neither parses nor checks it.
     */
    @Override
    public void sendRawcommand(@NonNull String command, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().sendRawcommand(command, handler);
        }
    }

    @Override
    public void getDeviceCapabilities(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().getDeviceCapabilities(handler);
        }
    }

    /**
     * Separate from the internal version read in ReadVersionResponseHandler; the result goes only
     * to the caller's handler and no connection state here changes.
     */
    @Override
    public void readVersion(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().readVersion(handler);
        }
    }

    @Override
    public void readKeyMappingInfo(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().readKeyMappingInfo(handler);
        }
    }

    @Override
    public void readCertificateFilesVersion(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().readCertificateFilesVersion(handler);
        }
    }

    /**
     * Key material and locators are passed on unchanged; nothing is kept in this class.
     */
    @Override
    public void loadSessionKey(@NonNull Integer keyLength, @NonNull String sessionKeyLocator, @NonNull String masterKeyLocator, @NonNull String encryptedKey, @NonNull String checkValue, @NonNull String id, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().loadSessionKey(keyLength, sessionKeyLocator, masterKeyLocator, encryptedKey, checkValue, id, handler);
        }
    }

    @Override
    public void loadSessionKey(@NonNull Integer keyLength, @NonNull KeyUsage keyUsage, @NonNull String sessionKeyLocator, @NonNull String masterKeyLocator, @NonNull String encryptedKey,  @NonNull String id, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().loadSessionKey(keyLength, keyUsage, sessionKeyLocator, masterKeyLocator, encryptedKey, id, handler);
        }
    }

    @Override
    public void getFirmwareChecksumInfo(@NonNull FirmwareChecksumType type, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().getFirmwareChecksumInfo(type, handler);
        }
    }

    @Deprecated
    @Override
    public void configureBeep(@NonNull Boolean disableReadMagneticCardBeep, @NonNull Boolean disableRemoveCardBeep, @NonNull Boolean disableEMVStartTransactionBeep, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().configureBeep(disableReadMagneticCardBeep, disableRemoveCardBeep, disableEMVStartTransactionBeep, handler);
        }
    }

    @Override
    public void launchEchoCommand(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().launchEchoCommand(handler);
        }
    }

    @Deprecated
    @Override
    public void setFirmwareVersion(@NonNull FirmwareComponentType firmwareComponentType, @NonNull String version, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setFirmwareVersion(firmwareComponentType, version, handler);
        }
    }

    @Override
    public void getFirmwareVersion(@NonNull FirmwareComponentType firmwareComponentType, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().getFirmwareVersion(firmwareComponentType, handler);
        }
    }

    /**
     * RKI calls, like the rest, go to the current manager's configuration manager, looked up on
     * each call.
     */
    @Override
    public void enableRkiMode(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().enableRkiMode(handler);
        }
    }

    @Override
    public void triggerRki(@NonNull String deviceGroupName, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().triggerRki(deviceGroupName, handler);
        }
    }

    @Deprecated
    @Override
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported, @NonNull Boolean isAMEXSupported, @NonNull Boolean enableCryptogram17, @NonNull Boolean enableOnlineCryptogram, @NonNull Boolean enableOnline, @NonNull Boolean enableMagStripe, @NonNull Boolean enableMagChip, @NonNull Boolean enableQVSDC, @NonNull Boolean enableMSD, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().configureContactlessTransactionOptions(isCVMSupported, isAMEXSupported, enableCryptogram17, enableOnlineCryptogram, enableOnline, enableMagStripe, enableMagChip, enableQVSDC, enableMSD, handler);
        }
    }

    @Override
    @Deprecated
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported, @NonNull Boolean isAMEXSupported, @NonNull Boolean enableCryptogram17, @NonNull Boolean enableOnlineCryptogram, @NonNull Boolean enableOnline, @NonNull Boolean enableMagStripe, @NonNull Boolean enableMagChip, @NonNull Boolean enableQVSDC, @NonNull Boolean enableMSD, @NonNull Integer contactlessOutcomeDisplayTime, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().configureContactlessTransactionOptions(isCVMSupported, isAMEXSupported, enableCryptogram17, enableOnlineCryptogram, enableOnline, enableMagStripe, enableMagChip, enableQVSDC, enableMSD, contactlessOutcomeDisplayTime,handler);
        }
    }

    @Override
    @Deprecated
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported, @NonNull Boolean isAMEXSupported, @NonNull Boolean enableCryptogram17, @NonNull Boolean enableOnlineCryptogram, @NonNull Boolean enableOnline, @NonNull Boolean enableMagStripe, @NonNull Boolean enableMagChip, @NonNull Boolean enableQVSDC, @NonNull Boolean enableMSD, @NonNull Boolean isDPASEmvSupported, @NonNull Boolean isDPASMsrSupported, @NonNull Integer contactlessOutcomeDisplayTime, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().configureContactlessTransactionOptions(isCVMSupported, isAMEXSupported, enableCryptogram17, enableOnlineCryptogram, enableOnline, enableMagStripe, enableMagChip, enableQVSDC, enableMSD, isDPASEmvSupported, isDPASMsrSupported, contactlessOutcomeDisplayTime, handler);
        }
    }

    @Override
    @Deprecated
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported, @NonNull Boolean isAMEXSupported, @NonNull Boolean enableCryptogram17, @NonNull Boolean enableOnlineCryptogram, @NonNull Boolean enableOnline, @NonNull Boolean enableMagStripe, @NonNull Boolean enableMagChip, @NonNull Boolean enableQVSDC, @NonNull Boolean enableMSD, @NonNull Boolean isDPASEmvSupported, @NonNull Boolean isDPASMsrSupported, @NonNull Integer contactlessOutcomeDisplayTime, @NonNull Boolean disableIssuerScript, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().configureContactlessTransactionOptions(isCVMSupported, isAMEXSupported, enableCryptogram17, enableOnlineCryptogram, enableOnline, enableMagStripe, enableMagChip, enableQVSDC, enableMSD, isDPASEmvSupported, isDPASMsrSupported, contactlessOutcomeDisplayTime, disableIssuerScript, handler);
        }
    }

    @Override
    public void setExpectedContactlessOnlineDOL(@NonNull List<Parameter> paramList) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setExpectedContactlessOnlineDOL(paramList);
        }
    }

    @Override
    public void setExpectedContactlessResponseDOL(@NonNull List<Parameter> paramList) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setExpectedContactlessResponseDOL(paramList);
        }
    }

    @Deprecated
    @Override
    public void setContactlessOnlineDOL(@NonNull List<Parameter> paramList, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setContactlessOnlineDOL(paramList, handler);
        }
    }

    @Deprecated
    @Override
    public void setContactlessResponseDOL(@NonNull List<Parameter> paramList, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setContactlessResponseDOL(paramList, handler);
        }
    }

    @Deprecated
    @Override
    public void enableContactless(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().enableContactless(handler);
        }
    }

    @Deprecated
    @Override
    public void disableContactless(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().disableContactless(handler);
        }
    }

    @Deprecated
    @Override
    public void setUserInterfaceOptions(@NonNull Integer cardInsertionTimeout, @NonNull LanguageCode merchantLanguageCode, @NonNull Byte pinPadOptions, @NonNull Byte backlightControl, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setUserInterfaceOptions(cardInsertionTimeout, merchantLanguageCode, pinPadOptions, backlightControl, handler);
        }
    }

    @Deprecated
    @Override
    public void setUserInterfaceOptions(@NonNull Integer cardInsertionTimeout, @NonNull LanguageCode merchantLanguageCode, @NonNull Set<LanguageCode> supportedLanguages, Boolean allowCardholderLanguageSelection, @NonNull Byte pinPadOptions, @NonNull Byte backlightControl, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setUserInterfaceOptions(cardInsertionTimeout, merchantLanguageCode, supportedLanguages, allowCardholderLanguageSelection, pinPadOptions, backlightControl, handler);
        }
    }

    /**
     * Of the three setUserInterfaceOptions overloads, this is the one not marked deprecated; its
     * optional arguments may be null and are passed on as they are.
     */
    @Override
    public void setUserInterfaceOptions(Integer customMessageTimeout, LanguageCode securityPacketLanguage, Boolean isClearScreenActivated, List<LanguageCode> customIdleMessages, Byte additionalDisplayLineConfiguration, Byte displayLineWidth, Byte charWidth, Byte messageWidthCropping, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setUserInterfaceOptions(customMessageTimeout, securityPacketLanguage, isClearScreenActivated, customIdleMessages, additionalDisplayLineConfiguration, displayLineWidth, charWidth, messageWidthCropping, handler);
        }
    }

    @Override
    public void changeSystemLanguage(@NonNull LanguageCode language, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().changeSystemLanguage(language, handler);
        }
    }

    /**
     * Fetched from the current manager on each call; a control obtained before a switch still
     * belongs to the earlier manager. Callers must check for null, as with getKeypadControl.
     */
    @Override
    public DisplayControl getDisplayControl() {
        return currentDeviceManager != null ? currentDeviceManager.getConfigurationManager().getDisplayControl() : null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return currentDeviceManager != null ? currentDeviceManager.getConfigurationManager().getKeypadControl() : null;
    }

    /**
     * Transaction calls go to the inner manager's own transaction manager, fetched on each call
     * rather than cached.
     */
    @Override
    public void sendCommand(@NonNull Map<Parameter, Object> input, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().sendCommand(input, handler);
        }
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().stopWaitingForMagneticCardSwipe();
        }
    }

    /**
     * Cancels on the current manager only; a pending delayed initialization and the walk's state
     * are not affected.
     */
    @Override
    public void cancelLastCommand() {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().cancelLastCommand();
        }
    }

    @Deprecated
    @Override
    public void waitForMagneticCardSwipe(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().waitForMagneticCardSwipe(handler);
        }
    }

    /**
     * Defaults to the ICC interface and goes through the three-argument overload.
     */
    @Override
    public void waitForCardRemoval(@NonNull Integer cardRemovalTimeout, @NonNull DeviceResponseHandler handler) {
        this.waitForCardRemoval(cardRemovalTimeout, PaymentInterface.ICC, handler);
    }

    /**
     * paymentInterface is not annotated and may be null; it is passed on unchanged.
     */
    @Override
    public void waitForCardRemoval(@NonNull Integer cardRemovalTimeout, PaymentInterface paymentInterface, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().waitForCardRemoval(cardRemovalTimeout, paymentInterface, handler);
        }
    }

    @Override
    public void getVasVersion(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().getVasVersion(handler);
        }
    }

    @Override
    public void getVasMerchantCount(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().getVasMerchantCount(handler);
        }
    }

    @Override
    public void clearVasMerchants(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().clearVasMerchants(handler);
        }
    }

    @Override
    public void getVasErrorMessage(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().getVasErrorMessage(handler);
        }
    }

    @Override
    public void getVasExchangedMessageLog(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().getVasExchangedMessageLog(handler);
        }
    }

    @Override
    public void enableVasMode(@NonNull VasMode vasMode, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().enableVasMode(vasMode, handler);
        }
    }

    @Override
    public void enableVasPlseState(@NonNull Boolean isEnabled, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().enableVasPlseState(isEnabled, handler);
        }
    }

    @Override
    public void getVasDataForMerchant(@NonNull Integer merchantIndex, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().getVasDataForMerchant(merchantIndex, handler);
        }
    }

    @Override
    public void enableVasModeForMerchant(@NonNull VasMode vasMode, @NonNull String merchantID, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().enableVasModeForMerchant(vasMode, merchantID, handler);
        }
    }

    /**
     * Merchant settings are not kept by the facade; after a switch of inner manager they must be
     * added again.
     */
    @Override
    public void addVasMerchant(@NonNull VasMode vasMode, @NonNull String merchantId, @NonNull String merchantUrl, @NonNull String categoryFilter, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().addVasMerchant(vasMode, merchantId, merchantUrl, categoryFilter,handler);
        }
    }

    @Override
    public void startVas(@NonNull Integer timeout, @NonNull Boolean canMagneticSwipeEventThatInteruptVASInDualMode, @NonNull Boolean canChipCardInsertedEventThatInteruptVASInDualMode, @NonNull Boolean canKeyPressEventThatInteruptVASInDualMode, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().startVas(timeout, canMagneticSwipeEventThatInteruptVASInDualMode, canChipCardInsertedEventThatInteruptVASInDualMode, canKeyPressEventThatInteruptVASInDualMode,handler);
        }
    }

    @Override
    public void readVersionExt(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().readVersionExt(handler);
        }
    }

    @Override
    public void selectE2EKey(@NonNull Integer keyLocationIndex, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().selectE2EKey(keyLocationIndex, handler);
        }
    }

    @Deprecated
    @Override
    public void getCardInsertionStatus(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().getCardInsertionStatus(handler);
        }
    }

    /**
     * cardType may be null and is passed on unchanged.
     */
    @Override
    public void getCardInsertionStatus(SmartCardType cardType, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().getCardInsertionStatus(cardType, handler);
        }
    }

    @Deprecated
    @Override
    public void getCardPresenceInRFFieldStatus(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().getCardPresenceInRFFieldStatus(handler);
        }
    }

    @Override
    public void startLogRecord(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().startLogRecord(handler);
        }
    }

    /**
     * transactionLogsOnly may be null and is passed on unchanged.
     */
    @Override
    public void startLogRecord(Boolean transactionLogsOnly, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().startLogRecord(transactionLogsOnly, handler);
        }
    }

    @Override
    public void stopLogRecord(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().stopLogRecord(handler);
        }
    }

    @Override
    public void startLogRecordViaUSB(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().startLogRecordViaUSB(handler);
        }
    }

    @Override
    public void stopLogRecordViaUSB(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().stopLogRecordViaUSB(handler);
        }
    }

    @Override
    public void retrieveLog(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().retrieveLog(handler);
        }
    }

    @Override
    public void deleteLog(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().deleteLog(handler);
        }
    }

    @Override
    public void resetLog(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().resetLog(handler);
        }
    }

    @Override
    public void deleteRsaOaepPublicKey(@NonNull String keyName, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().deleteRsaOaepPublicKey(keyName, handler);
        }
    }

    @Override
    public void selectRsaOaepPublicKey(@NonNull String keyName, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().selectRsaOaepPublicKey(keyName, handler);
        }
    }

    @Override
    public void updateRsaOaepPublicKeyDynamically(@NonNull String keyName, @NonNull String keyFile, @NonNull String signature, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().updateRsaOaepPublicKeyDynamically(keyName, keyFile, signature, handler);
        }
    }

    /**
     * The timeout and interface are passed on without checks here.
     */
    @Override
    public void waitForInsertion(@NonNull Integer insertionTimeout, @NonNull PaymentInterface paymentInterface, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().waitForInsertion(insertionTimeout, paymentInterface, handler);
        }
    }

    @Override
    public void powerUpCard(@NonNull PaymentInterface paymentInterface, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().powerUpCard(paymentInterface, handler);
        }
    }

    @Override
    public void powerDownCard(@NonNull PaymentInterface paymentInterface, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().powerDownCard(paymentInterface, handler);
        }
    }

    /**
     * page is passed on as it is; paging rules belong to the inner manager.
     */
    @Override
    public void exchangeAPDU(@NonNull APDUResponseType type, @NonNull PaymentInterface paymentInterface, @NonNull Integer page, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().exchangeAPDU(type, paymentInterface, page, handler);
        }
    }

    /**
     * MAC input and key locator are passed on unchanged to the inner configuration manager.
     */
    @Override
    public void computeMacWithMasterSessionEncryption(@NonNull MacAlgorithm algorithm, @NonNull String keyLocator, @NonNull String macData, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().computeMacWithMasterSessionEncryption(algorithm, keyLocator, macData, handler);
        }
    }

    @Override
    public void computeMacWithMasterSessionEncryption(@NonNull MacAlgorithm algorithm, @NonNull String keyLocator, @NonNull Boolean isEncryptedPANIncludedInMacData, @NonNull Integer encryptedPANOffset, @NonNull Integer encryptedPANLength, @NonNull String macData, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().computeMacWithMasterSessionEncryption(algorithm, keyLocator, isEncryptedPANIncludedInMacData, encryptedPANOffset, encryptedPANLength, macData, handler);
        }
    }

    @Override
    public void verifyMacWithMasterSessionEncryption(@NonNull MacAlgorithm algorithm, @NonNull String keyLocator, @NonNull String mac, @NonNull String macInputData, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().verifyMacWithMasterSessionEncryption(algorithm, keyLocator, mac, macInputData, handler);
        }
    }

    /**
     * An IOException from the inner manager propagates to the caller; with no inner manager
     * nothing is read and nothing is thrown.
     */
    @Override
    public void performJsonProvisioning(@NonNull String jsonFilePath, @NonNull DeviceResponseHandler handler) throws IOException {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().performJsonProvisioning(jsonFilePath, handler);
        }
    }

    @Override
    public void performJsonProvisioningString(@NonNull String jsonString, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().performJsonProvisioningString(jsonString, handler);
        }
    }

    /**
     * Goes to the transaction manager; languageCode may be null and is passed on unchanged.
     */
    @Override
    public void displayPredefinedScreen(@NonNull ScreenIndex screenIndex, LanguageCode languageCode, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getTransactionManager().displayPredefinedScreen(screenIndex, languageCode, handler);
        }
    }

    @Override
    public void getLastErrorCode(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().getLastErrorCode(handler);
        }
    }

    @Override
    public void getE2EEConfig(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().getE2EEConfig(handler);
        }
    }

    /**
     * The enum arguments are not annotated and may be null; they and the primitive values are
     * passed on without checks.
     */
    @Override
    public void setE2EECustomConfig(E2EEMode mode, int nBin, boolean extensiveFlag, EndPanEncryptionType encPANEnd, EncryptionType encryptionType, PaddingType paddingType, MSRFormat msrFormat, EMVFormat emvFormat, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setE2EECustomConfig(mode, nBin, extensiveFlag, encPANEnd, encryptionType, paddingType, msrFormat, emvFormat, handler);
        }
    }

    @Override
    public void resetE2EECustomConfig(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().resetE2EECustomConfig(handler);
        }
    }

    /**
     * level is passed on without a range check here.
     */
    @Override
    public void setE2EEObfuscationLevel(int level, @NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().setE2EEObfuscationLevel(level, handler);
        }
    }

    @Override
    public void destroyDeviceConfig(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().destroyDeviceConfig(handler);
        }
    }

    /**
     * The facade's connected flag changes only when StatusHandler.onDisconnected runs, not when
     * this call is made.
     */
    @Override
    public void turnOffDevice(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().turnOffDevice(handler);
        }
    }

    @Override
    public void getRKIErrorCode(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().getRKIErrorCode(handler);
        }
    }

    /**
     * Goes to the current manager's configuration manager; its result reaches only the caller's
     * handler.
     */
    @Override
    public void readModuleVersion(@NonNull DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getConfigurationManager().readModuleVersion(handler);
        }
    }
}
