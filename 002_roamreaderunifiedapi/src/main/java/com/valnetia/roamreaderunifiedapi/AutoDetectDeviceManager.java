package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unified DeviceManager implementation that automatically attempts various types of EMV device based on user preference 
 *
 */
public final class AutoDetectDeviceManager implements DeviceManager
{
    private static final String logTag = AutoDetectDeviceManager.class.getSimpleName();
    
    /**
     * Single process-wide instance. The device list given on the first getInstance call is the one
     * used for its whole life.
     */
    private static AutoDetectDeviceManager instance = null;
    
    private boolean autoDetectInProgress;
    private DeviceManager activeManager;
    private boolean connected;
    private StatusHandler internalStatusHandler;
    private DeviceStatusHandler statusHandler;
    private Context appContext;
    private List<DeviceType> preferredDeviceTypes;
    private DeviceType activeDeviceType;
    private int activeIndex;
    private boolean receiverRegistered;
    private HeadsetReceiver headsetReceiver;
    private boolean audioJackDetectionActive;
    private boolean reconnectPending;
    private boolean errorOccurred;
    protected CalibrationParameters calibrationParams;

    /**
     * Later calls return the existing instance and ignore their list argument.
     */
    public static DeviceManager getInstance(List<DeviceType> DevcLst) {
        if (instance == null) {
            instance = new AutoDetectDeviceManager(DevcLst);
        }        
        return instance;        
    }
    
    private AutoDetectDeviceManager(List<DeviceType> DevcLst) {
        LogUtils.write(logTag, "Construct AutoDetectDeviceManager");
        
        // Copied so that moving the last connected type to the front never reorders the caller's
        // list.
        preferredDeviceTypes = new ArrayList<DeviceType>(DevcLst);
        
        this.internalStatusHandler = new StatusHandler(); 
        this.headsetReceiver = new HeadsetReceiver();
       
    }
    
    /**
     * Walks the preference list one type per failure. An out-of-range index wraps to 0 and marks a
     * detection round. An in-range index while that round is running stops detection instead of
     * switching. With three types, failures on indexes 0, 1 and 2 lead to index 3, which retries
     * index 0. A further failure asks for index 1 and only clears the flag. Always returns true.
     */
    private boolean initializeDevice(int index){
        
        LogUtils.write(logTag, "initialize(" + index + ")");
        if (index < 0 || index >= preferredDeviceTypes.size()) {
            // past the end of the list: start a new detection round from the first device
            stopAudioJackDetection();
            index = 0;
            autoDetectInProgress = true;
        } else {
            if (this.autoDetectInProgress) {
                this.autoDetectInProgress = false;
                LogUtils.write(logTag, "ending auto detection");
                return true;
            }
        }
        
        // Captured before release so the switch away from a LandiReader below can still be
        // detected.
        final DeviceManager previousManager = this.activeManager;
        releaseActiveManager();
        
        // Null for a type with no case in getDeviceManager. Then activeIndex keeps its old value
        // and nothing is initialized.
        this.activeManager = RoamReaderUnifiedAPI.getDeviceManager(preferredDeviceTypes.get(index));
        if (null != activeManager) {
            this.activeIndex = index;
            LogUtils.write(logTag, "Set DM: " + this.activeManager.getType().getDisplayName());
            // Leaving a LandiReader for another type delays initialization by 2500 ms on the main
            // looper. Only this path forwards calibrationParams.
            if ((previousManager instanceof LandiReader) && !(this.activeManager instanceof LandiReader)) {
                
                final Handler handler = new Handler(Looper.getMainLooper());
                Runnable r = new Runnable() {
                    
                    public void run() {
                        // activeManager is read when the runnable runs, so a switch made during
                        // the delay initializes the newer manager.
                        LogUtils.write(logTag, "DM.init: " + activeManager.getType().getDisplayName());
                        if (calibrationParams != null) {
                            activeManager.initialize(appContext, internalStatusHandler, calibrationParams);
                        } else {
                            activeManager.initialize(appContext, internalStatusHandler);
                        }                    }
                };
                LogUtils.write(logTag, "delay before initializing...");
                handler.postDelayed(r, 2500);
            } else {
                LogUtils.write(logTag, "DM.init: " + this.activeManager.getType().getDisplayName());
                this.activeManager.initialize(appContext, internalStatusHandler);
            }
        }
        
        return true;
    }
    
    /**
     * Does nothing and returns true while a detection round is in progress or when no manager is
     * set.
     */
    private boolean releaseActiveManager()
    {
        boolean result = true;
        
        if (this.activeManager != null && !autoDetectInProgress) {
            result = this.activeManager.release();
        }
        
        return result;
    }
    
    /**
     * Only handlers of the audio jack subtype are told, and only on a change of state, so repeated
     * plug events give one onDetectionStarted.
     */
    private void startAudioJackDetection()
    {
        if (this.statusHandler instanceof DeviceStatusHandlerWithAudioJackDetection) {
            if (!this.audioJackDetectionActive) {
                this.audioJackDetectionActive = true;    
                ((DeviceStatusHandlerWithAudioJackDetection)this.statusHandler).onDetectionStarted();
            }
        }
    }
    
    private void stopAudioJackDetection()
    {
        if (this.statusHandler instanceof DeviceStatusHandlerWithAudioJackDetection) {
            if (this.audioJackDetectionActive) {
                this.audioJackDetectionActive = false;    
                ((DeviceStatusHandlerWithAudioJackDetection)this.statusHandler).onDetectionStopped();
            }
        }
    }
    
    /**
     * Handler given to every underlying manager. It decides whether to advance, retry or report
     * before anything reaches the app's statusHandler.
     */
    private final class StatusHandler implements DeviceStatusHandler 
    {
        /**
         * Confirms that a LandiReader is the expected hardware before the connection is reported.
         * An Error response code produces no callback at all.
         */
        private final class ReadVersionResponseHandler implements DeviceResponseHandler {

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
                // no implementation
            }

            @Override
            public void onResponse(Map<Parameter, Object> inputParametersMap) {
                ResponseCode responseCode = (ResponseCode) inputParametersMap.get(Parameter.ResponseCode);
                if (ResponseCode.Error != responseCode) {
                    ReaderVersionInfo versionInfo = (ReaderVersionInfo) inputParametersMap.get(Parameter.ReaderVersionInfo);
                    if (versionInfo != null) {
                        // A mismatch or a missing version goes through onError, so the next
                        // onDisconnected moves on to the following type. A mismatch is only routed
                        // there when an app handler is set.
                        if (activeManager.getType().matchesHardwareType(versionInfo.getHardwareType())) {
                            completeConnection();
                        } else {
                            if (statusHandler != null)
                            {
                                onError("Hardware Type Mismatch");
                            }
                        }
                    }
                    else
                    {
                        onError("ReadVersionInfo tag not in response");
                    }
                }

            }

            
            
        }

        @Override
        public void onConnected() {
            LogUtils.write(logTag, "onConnected() " + (activeManager == null ? "null" : activeManager.getType().getDisplayName()));
            autoDetectInProgress = false;
            // Landi readers are reported only after the version check above succeeds.
            if (activeManager instanceof LandiReader) {
                activeManager.getConfigurationManager().readVersion(new ReadVersionResponseHandler());
            } else {
                // Set after a G2x disconnect. Instead of reporting, detection restarts from the
                // first preferred type.
                if (reconnectPending) {
                    reconnectPending = false;
                    initializeDevice(0);
                } else {
                    completeConnection();
                }
            }
        }
        
        /**
         * Does nothing without activeManager. Records its type for the G2x test in onDisconnected.
         * The detection flag is cleared without an onDetectionStopped callback.
         */
        private void completeConnection() {
            if (activeManager != null) {
                connected = true;
                activeDeviceType = activeManager.getType(); 
                if (statusHandler != null) {
                    audioJackDetectionActive = false; 
                    statusHandler.onConnected();
                }
            }
        }

        /**
         * After an error the app is not told, and the next type is tried. A disconnect while
         * neither connected nor in error is ignored.
         */
        @Override
        public void onDisconnected() {
            if (errorOccurred) {
                errorOccurred = false; 
                connected =false;
                initializeDevice(activeIndex+1);
            } else if (connected) {
                connected = false;
                
                if (statusHandler != null) {
                    statusHandler.onDisconnected();
                }
                
                // G2x keeps its place. The flag makes the next onConnected restart from index 0.
                if (activeDeviceType == DeviceType.G2x) {
                    reconnectPending = true;
                } else { // Promote the last connected device type to the front of the list
                        // With [G4x, RP350x, RP450c] and activeIndex 2, the list becomes [RP450c,
                        // G4x, RP350x] and activeIndex 0, so the next initialize tries RP450c
                        // first.
                        preferredDeviceTypes.add(0, preferredDeviceTypes.remove(activeIndex));
                        activeIndex = 0;
                }
            }
        }

        @Override
        public void onError(final String errorMessage) {
            // The error flag and release always happen on the main looper, the same thread the
            // delayed initialization uses. The app's handler is not told of the error here.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    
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
     * Tracks the wired headset only to start or stop the audio jack detection callbacks.
     */
    private final class HeadsetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();        

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                 // -1 when the extra is missing. Any value other than 0 or 1 is ignored.
                 int state = intent.getIntExtra("state", -1);
                 switch (state) {
                     case 0:
                         LogUtils.write(logTag, "Headset is unplugged");
                         stopAudioJackDetection();
                         break;
                     case 1:
                         LogUtils.write(logTag, "Headset is plugged");
                         // A plug while a reader is connected does not start detection.
                         if (!connected) {
                             startAudioJackDetection();
                         }
                         break;
                     default:
                         
                 }
             }
        }                
    }
    
    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        // Unregisters against the previous context before appContext is replaced.
        unregisterHeadsetReceiver();
        appContext = context;
        statusHandler = deviceStatusHandler;

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) {
            LogUtils.write(logTag, "audio jack already plugged");
            // The plug broadcast is sticky, so registering may report state 1 again. The flag in
            // startAudioJackDetection keeps the callback from repeating.
            startAudioJackDetection();
        }
        registerHeadsetReceiver();
        
        // Always starts at the front of the list, which after a disconnect holds the last
        // connected type.
        return this.initializeDevice(0);
    }
    
    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler, CalibrationParameters calibrationParams) {
        // Kept until release().
        this.calibrationParams = calibrationParams;        
        return initialize(context, deviceStatusHandler);

    }

    private void registerHeadsetReceiver() {
        // Requires appContext, which initialize sets before calling this.
        if (null != appContext && receiverRegistered) { // avoid the double registration...
            appContext.unregisterReceiver(headsetReceiver);
        }
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        statusIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        appContext.registerReceiver(headsetReceiver, statusIntentFilter);
        receiverRegistered = true;
        
    }

    private void unregisterHeadsetReceiver() {
        if (null != appContext && receiverRegistered) {
            appContext.unregisterReceiver(headsetReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * The accessors below return null or false until a manager is selected. What they return
     * belongs to the current device and changes when detection switches types.
     */
    @Override
    public ConfigurationManager getConfigurationManager() {
        if (this.activeManager != null) {
            return this.activeManager.getConfigurationManager();
        } else {
            return null;
        }
    }

    @Override
    public DeviceStatus getStatus(){
        if (this.activeManager != null) {
            return this.activeManager.getStatus();
        } else {
            return null;
        }
    }
    
    @Override
    public TransactionManager getTransactionManager() {
        if (this.activeManager != null) {
            return this.activeManager.getTransactionManager();
        }  else {
        	return null;
        
        }
    }

    @Override
    public DeviceType getType() {
        if (this.activeManager != null) {
            return this.activeManager.getType();
        } else {
            return null;
        }
    }

    @Override
    public boolean isReady() {
        if (this.activeManager != null) {
            return this.activeManager.isReady();
        } else {
            return false;
        }
    }

    /**
     * Expects activeManager to be set. Clears the status handler on the underlying manager, then
     * releases it unless a detection round is running.
     */
    @Override
    public boolean release() {
        boolean result = false; 
        this.calibrationParams = null;
        unregisterHeadsetReceiver();
        this.activeManager.registerDeviceStatusHandler(null);
        result = releaseActiveManager();
        return result;
    }

    @Override
    public void requestPairing(AudioJackPairingListener pairListener) {
        // call through if we have an active manager...
        if (this.activeManager != null) {
            this.activeManager.requestPairing(pairListener);
        }
    }

    @Override
    public void confirmPairing(Boolean isMatching) {
        // noop here...
    }

    @Override
    public void startCalibration(Context context, CalibrationListener listener) {
        // Calibration is not supported here. The listener is told Ignored at once, on the calling
        // thread.
        listener.onComplete(CalibrationResult.Ignored, null);
    }

    @Override
    public void stopCalibration(Context context) {
        // noop
    }
    
    @Override
    public void searchDevices(Context ctx, SearchListener callback) {
        if (this.activeManager != null) {
            this.activeManager.searchDevices(ctx, callback);
        }
    }

    @Override
    public void cancelSearch() {
        if (this.activeManager != null) {
            this.activeManager.cancelSearch();
        }
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler statusHandler) {
        // Replaces only the app-facing handler. Underlying managers keep reporting to the internal
        // handler.
        this.statusHandler = statusHandler;
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler) {
        if (this.activeManager != null) {
            this.activeManager.enableFirmwareUpdateMode(responseHandler);
        }
    }

    @Override
    public void updateFirmware(String FirmwareFilePath, DeviceResponseHandler responseHandler) {
        if (this.activeManager != null) {
            this.activeManager.updateFirmware(FirmwareFilePath, responseHandler);
        }
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler deviceResponseHandler) {
        if (this.activeManager != null) {
            this.activeManager.getBatteryStatus(deviceResponseHandler);
        }
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler responseHandler) {
        if (this.activeManager != null) {
            this.activeManager.getDeviceStatistics(responseHandler);
        }
    }

}
