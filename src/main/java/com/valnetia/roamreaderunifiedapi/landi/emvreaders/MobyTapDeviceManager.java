/*
 * Connects to and drives a single built-in NFC reader through the Landi command layer, exposed as
 * a lazily created singleton that also serves as its own configuration and transaction manager. Of
 * the initialize overloads, only the one taking a CommunicationAdapterInterface does anything: it
 * attaches the adapter to the communication manager and opens it 500 ms later. The result of that
 * open reaches the caller's DeviceStatusHandler through MobyTapConnectionCallback, and release
 * closes the adapter through the same callback. Searching reports one fixed local device and
 * completes at once. Display operations validate their input, then send RuaCommands built by
 * LandiCommandHelper, while most other device features reply with a not-supported error.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

/**
 * Reader manager for the built-in tap device, with a flag-based lifecycle: initialize with an
 * adapter sets the flag, and release clears it and closes the adapter.
 */
public class MobyTapDeviceManager extends LandiReader
{
    /**
     * Built on the first call to getDisplayControl and reused by later calls.
     */
    private DisplayControl displayControl;
    /**
     * Set to true by the adapter-taking initialize and set to false by release. The delayed open
     * checks it, and isInitialized, isReady and activateDevice return it. It is set before the
     * connection opens, so true does not mean the open succeeded.
     */
    private boolean initialized;

    /**
     * One instance is used both for the open in initialize and the close in release, so open and
     * close events go to the same handler field.
     */
    private final MobyTapConnectionCallback connectionCallback;
    /**
     * Holds the singleton built by getInstance. Because of it, callers share state such as the
     * initialized flag, the stored device and the listener.
     */
    private static DeviceManager instance;
    private static final String TAG = "MobyTapDeviceManager";
    /**
     * Replaced on each searchDevices call and returned by getAvailableDevices.
     */
    private Device device;
    /**
     * The listener from the most recent search, kept so cancelSearch can signal completion to it.
     */
    private SearchListener searchListener;

    /**
     * Private so that getInstance is the only way to create an instance. The communicationManager
     * field it assigns comes from the superclass.
     */
    private MobyTapDeviceManager(BaseCommunicationManager communicationManager) {
        connectionCallback = new MobyTapConnectionCallback();
        this.communicationManager = communicationManager;
    }

    /**
     * The first call builds the manager with a new LandiCommunicationManager, and every later call
     * returns that same object.
     */
    public static DeviceManager getInstance() {

        if (instance == null) {
            instance = new MobyTapDeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    /**
     * Returns this object, so configuration calls reach the same instance and state as device
     * calls.
     */
    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    /**
     * Returns this object, like getConfigurationManager.
     */
    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    public DeviceType getType() {
        return DeviceType.MOBYTAP;
    }

    /**
     * NFC is the only capability reported as supported. Audio jack, USB, Bluetooth and remote key
     * injection are all reported as unsupported.
     */
    @Override
    protected boolean supportsNFC() {
        return true;
    }


    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }

    /**
     * This overload has no communication adapter, so it changes nothing and returns false. Only
     * the overload that takes an adapter can start the reader.
     */
    public boolean initialize(@NonNull Context context, @NonNull final DeviceStatusHandler deviceStatusHandler) {
        return false;
    }

    public boolean initialize(@NonNull Context context, @NonNull final DeviceStatusHandler deviceStatusHandler, @NonNull CalibrationParameters calibrationParameters) {
        return false;
    }

    /**
     * Stores the status handler and context, attaches the adapter, schedules the open, and returns
     * whatever the superclass initialize returns. The open's success or failure is not part of
     * that return value; it arrives later through connectionCallback.
     */
    public boolean initialize(@NonNull Context context, @NonNull final DeviceStatusHandler deviceStatusHandler, @NonNull CommunicationAdapterInterface communicationAdapter) {
        // Set before the open is scheduled, so the delayed open sees true unless release clears it
        // in the meantime.
        initialized = true;
        currentDeviceStatusHandler = deviceStatusHandler;

        // The adapter is kept on the communication manager, which is where release later finds it
        // to close it and where commands find it to execute.
        communicationManager.setCommunicationAdapter(communicationAdapter);
        this.context = context;

        // new Handler() binds to the Looper of the calling thread, so this overload must be called
        // on a thread that has one, such as the main thread. The open call then runs on that
        // thread 500 ms later, after super.initialize has already returned, unless release came
        // in between.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (initialized) {
                    communicationAdapter.open(null, connectionCallback);
                }
            }
        }, 500);
        // Returns before the open has run, because the open is posted 500 ms ahead.
        return super.initialize(context);

    }

    /**
     * Also returns false without doing anything, like the other overloads that have no adapter.
     */
    public boolean initialize(@NonNull Context context, boolean disconnectPreviousDevice, @NonNull final DeviceStatusHandler deviceStatusHandler) {
        return false;
    }

    @Override
    public boolean initialize(@NonNull final Context context, boolean disconnectPreviousDevice, int bluetoothPageScanTimeoutDurationInMs, @NonNull DeviceStatusHandler deviceStatusHandler) {
        return false;
    }

    @Override
    public boolean initialize(@NonNull final Context context, @NonNull Boolean disconnectPreviousDevice, @NonNull DeviceStatusHandler deviceStatusHandler, @NonNull LedPairingCallback ledPairingCallback) {
        return false;
    }

    /**
     * Returns the same flag as isReady, which is true from initialize until release, whether or
     * not the open succeeded.
     */
    @Override
    protected boolean isInitialized() {
        return initialized;
    }

    public boolean isReady() {

        return initialized;
    }

    /**
     * Clears the flag first, so an open still waiting in its 500 ms delay is skipped. If an
     * adapter is attached, it is closed with an empty message through connectionCallback and then
     * detached, so a second release does nothing beyond clearing the flag. The method always
     * returns true.
     */
    public boolean release() {
        initialized = false;
        if (communicationManager.getCommunicationAdapter() != null) {
            communicationManager.getCommunicationAdapter().close("", connectionCallback);
            communicationManager.setCommunicationAdapter(null);
        }

        return true;
    }

    /**
     * Runs the synchronous release and then calls done immediately on the caller's thread.
     */
    @Override
    public void release(@NonNull ReleaseHandler releaseHandler) {
        release();
        releaseHandler.done();
    }

    /**
     * Ignores the context, the bonded-devices flag, the timeout, both signal-strength limits and
     * the communication types. It builds one fixed local device and calls onDeviceDiscovered and
     * then onDiscoveryComplete, both before the method returns.
     */
    @Override
    public void searchDevices(@NonNull Context context, @NonNull Boolean includeBondedDevices, @NonNull Long searchTimeoutInMilliseconds, @Nullable Short minimumSignalStrength, @Nullable Short maximumSignalStrength, @NonNull List<CommunicationType> communicationTypesToSearch, @NonNull SearchListener searchListener) {
        this.searchListener = searchListener;
        device = new Device(DeviceType.MOBYTAP, CommunicationType.Local, "MOBY-TAP", "MOBY-TAP");
        searchListener.onDeviceDiscovered(device);

        searchListener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(@NonNull Context context, @NonNull Boolean includeBondedDevices, @NonNull Long searchTimeoutInMilliseconds, @Nullable Short minimumSignalStrength, @Nullable Short maximumSignalStrength, @NonNull SearchListener searchListener) {
        // Passes a new empty raw ArrayList as the types to search. The full overload ignores this
        // list anyway.
        searchDevices(context, includeBondedDevices, searchTimeoutInMilliseconds, minimumSignalStrength, maximumSignalStrength, new ArrayList(), searchListener);
    }

    @Override
    public void searchDevices(@NonNull Context context, @NonNull Boolean includeBondedDevices, @NonNull Long scanTimeInMilliseconds, @NonNull SearchListener searchListener) {
        // The scanTimeInMilliseconds argument is dropped. It passes 30000 ms and zero for both
        // signal limits, and the full overload ignores all of these values.
        searchDevices( context, includeBondedDevices, 30000L, (short) 0, (short) 0, searchListener);
    }

    @Override
    public void searchDevices(@NonNull Context context, @NonNull Boolean includeBondedDevices, @NonNull SearchListener searchListener) {
        // Uses the fixed 30000 ms timeout, which the full overload ignores in the end.
        searchDevices( context, includeBondedDevices, 30000L, searchListener);
    }

    @Override
    public void searchDevices(@NonNull Context context, @NonNull SearchListener searchListener) {
        // Defaults the bonded-devices flag to true. It has no effect here, since searchDevices
        // ignores it.
        searchDevices( context, true, searchListener);
    }

    /**
     * Search finishes before searchDevices returns, so there is nothing to stop. This only reports
     * completion again to the listener stored by the last search.
     */
    @Override
    public void cancelSearch() {
        searchListener.onDiscoveryComplete();
    }

    /**
     * Calibration does not apply to this device. The listener gets Ignored with a null second
     * argument at once, on the calling thread.
     */
    @Override
    public void startCalibration(@NonNull Context context, @NonNull CalibrationListener calibrationListener) {
        calibrationListener.onComplete(CalibrationResult.Ignored, null);
    }

    /**
     * Does nothing, because startCalibration never leaves a calibration running.
     */
    public void stopCalibration(@NonNull Context context) {

    }

    /**
     * Always reports Local, which matches the communication type of the device that searchDevices
     * builds.
     */
    public CommunicationType getActiveCommunicationType() {
        return CommunicationType.Local;
    }

    /**
     * Turning the device on through the audio jack is not available, so the callback gets
     * notSupported on the calling thread.
     */
    public void turnOnDeviceViaAudioJack(@NonNull Context context, @NonNull TurnOnDeviceCallback turnOnDeviceCallback) {
        turnOnDeviceCallback.notSupported();
    }

    /**
     * The device argument is not used. The result is just the initialized flag.
     */
    @Override
    public Boolean activateDevice(@NonNull Device device) {
        return initialized;
    }

    @Override
    public List<Device> getAvailableDevices() {
        // Copies the list into a new ArrayList, so callers get a list they can change. Before any
        // search has run, the device field is still null, so the list holds one null element.
        return  new ArrayList<Device>(Collections.singletonList(device));
    }

    @Nullable
    public DisplayControl getDisplayControl() {

        // The anonymous DisplayControl is created once and reused. It reads the inherited
        // communicationManager and mTimeout when each command runs.
        if (displayControl == null) {
            displayControl = new DisplayControl()
            {
                public void enableBackLight(boolean enable, @NonNull DeviceResponseHandler deviceResponseHandler) {
                    // Each display method follows the same pattern. It builds a RuaCommand from a
                    // Command id, the bytes from LandiCommandHelper and mTimeout, and then runs it
                    // on communicationManager. LandiCommandCallback passes the device's response
                    // to the handler.
                    RuaCommand command = new RuaCommand(Command.EnableBacklight, LandiCommandHelper.getEnableBacklightCommand(enable), mTimeout);
                    command.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));

                }

                @Override
                public void clearDisplay(@NonNull DeviceResponseHandler deviceResponseHandler) {
                    RuaCommand command = new RuaCommand(Command.ClearDisplay, LandiCommandHelper.getClearDisplayCommand(), mTimeout);
                    command.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));
                }

                @Override
                public void returnToHomeScreen(@NonNull DeviceResponseHandler deviceResponseHandler) {
                    RuaCommand command = new RuaCommand(Command.ReturnToHomeScreen, LandiCommandHelper.getReturnToHomeScreenCommand(), mTimeout);
                    command.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));
                }

                public void writeText(@NonNull Integer row, @NonNull Integer col, @NonNull DisplayTextCharset displayTextCharset, @NonNull String message, @NonNull DeviceResponseHandler deviceResponseHandler) {
                    // Input is rejected if row or col is null or the charset is EMVL9. In that
                    // case no command is sent, and an error map with DisplayText, Error and
                    // InvalidParameters is posted to the handler on the UI thread.
                    if (row != null && col != null && displayTextCharset != DisplayTextCharset.EMVL9) {
                        RuaCommand command = new RuaCommand(Command.DisplayText, LandiCommandHelper.getWriteTextCommand(row, col, displayTextCharset, message), mTimeout);
                        command.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));
                    } else {
                        EnumMap enumMap = new EnumMap<>(Parameter.class);
                        enumMap.put(Parameter.Command, Command.DisplayText);
                        enumMap.put(Parameter.ResponseCode, ResponseCode.Error);
                        enumMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                        postResponseOnUiThread(deviceResponseHandler, enumMap);
                    }
                }

                // Uses the same checks and the same DisplayText command id as writeText. Only the
                // command bytes differ, because they come from the code-table builder.
                public void writeTextUsingCodeTable(@NonNull Integer row, @NonNull Integer col, @NonNull DisplayTextCharset displayTextCharset, @NonNull String message, @NonNull DeviceResponseHandler deviceResponseHandler) {
                    if (row != null && col != null && displayTextCharset != DisplayTextCharset.EMVL9) {
                        RuaCommand command = new RuaCommand(Command.DisplayText, LandiCommandHelper.getWriteTextUsingCodeTableCommand(row, col, displayTextCharset, message), mTimeout);
                        command.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));
                    } else {
                        EnumMap enumMap = new EnumMap<>(Parameter.class);
                        enumMap.put(Parameter.Command, Command.DisplayText);
                        enumMap.put(Parameter.ResponseCode, ResponseCode.Error);
                        enumMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                        postResponseOnUiThread(deviceResponseHandler, enumMap);
                    }
                }

                public void showMenuOptions(@NonNull String menuTitle, @NonNull List<String> menuItems, @NonNull DisplayTextCharset customMenuBytesCharset, @NonNull DeviceResponseHandler deviceResponseHandler) {
                    // An empty menuItems list is rejected with InvalidParameters under
                    // CustomMenuSelection. A list with at least one item is sent as it is; the
                    // title and the items are not checked here.
                    if (menuItems.size() == 0) {
                        EnumMap enumMap = new EnumMap<>(Parameter.class);
                        enumMap.put(Parameter.Command, Command.CustomMenuSelection);
                        enumMap.put(Parameter.ResponseCode, ResponseCode.Error);
                        enumMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                        postResponseOnUiThread(deviceResponseHandler, enumMap);
                    } else {
                        RuaCommand command = new RuaCommand(Command.CustomMenuSelection, LandiCommandHelper.getCustomMenuSelectionCommand(menuTitle, menuItems, customMenuBytesCharset), mTimeout);
                        command.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));
                    }
                }

                public void changeBackgroundImage(@NonNull String imageFileName, @NonNull DeviceResponseHandler deviceResponseHandler) {
                    // A null file name is answered with an InvalidParameters error map. Any other
                    // name, including an empty one, is sent to the device as a
                    // ChangeBackgroundImage command.
                    if (imageFileName == null) {
                        EnumMap enumMap = new EnumMap<>(Parameter.class);
                        enumMap.put(Parameter.Command, Command.ChangeBackgroundImage);
                        enumMap.put(Parameter.ResponseCode, ResponseCode.Error);
                        enumMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                        postResponseOnUiThread(deviceResponseHandler, enumMap);
                    } else {
                        RuaCommand command = new RuaCommand(Command.ChangeBackgroundImage, LandiCommandHelper.getChangeBackgroundImageCommand(imageFileName), mTimeout);
                        command.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));
                    }
                }

                public void setBacklightControl(Boolean enableAutoBrightnessControl, Byte backlightBrightness, DeviceResponseHandler deviceResponseHandler) {
                    // Brightness must be between 1 and 100 inclusive. For example, 0 or 101 gets
                    // InvalidParameters, while 50 is sent. The auto-brightness flag is passed
                    // through without being checked.
                    if (backlightBrightness < 1 || backlightBrightness > 100) {
                        EnumMap enumMap = new EnumMap<>(Parameter.class);
                        enumMap.put(Parameter.Command, Command.SetBacklightControl);
                        enumMap.put(Parameter.ResponseCode, ResponseCode.Error);
                        enumMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                        postResponseOnUiThread(deviceResponseHandler, enumMap);
                    } else {
                        RuaCommand command = new RuaCommand(Command.SetBacklightControl, LandiCommandHelper.getSetBacklightControlCommand(enableAutoBrightnessControl, backlightBrightness), mTimeout);
                        command.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));
                    }
                }

                // The red, green and blue values are not range-checked here. They go straight to
                // the command builder.
                public void changeBackgroundColor(int red, int green, int blue, @NonNull DeviceResponseHandler deviceResponseHandler) {
                    RuaCommand command = new RuaCommand(Command.ChangeBackgroundColor, LandiCommandHelper.getChangeBackgroundColorCommand(red, green, blue), mTimeout);
                    command.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));
                }
            };
        }

        return displayControl;
    }

    @Nullable
    public KeyPadControl getKeypadControl() {
        // Returns the shared not-supported keypad control from the superclass, because this device
        // has no keypad operations.
        return getNotSupportedKeyPadControl();
    }

    /**
     * Does nothing. The handler is not called.
     */
    public void changeSystemLanguage(@NonNull LanguageCode languageCode, @NonNull DeviceResponseHandler deviceResponseHandler) {

    }

    public void generateBeep(@NonNull DeviceResponseHandler deviceResponseHandler) {
        // The beep, magnetic-swipe, log, battery, VAS, reset, timer and key-update requests each
        // reply through sendCommandNotSupportedError, using their own Command id so callers can
        // tell which request failed.
        sendCommandNotSupportedError(Command.GenerateBeep, deviceResponseHandler);
    }



    public void waitForMagneticCardSwipe(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.WaitForMagneticCardSwipe, deviceResponseHandler);
    }

    /**
     * Does nothing, because waitForMagneticCardSwipe never starts a wait.
     */
    public void stopWaitingForMagneticCardSwipe() {

    }

    public void startLogRecord(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecord, deviceResponseHandler);
    }

    /**
     * The transactionLogsOnly flag does not matter here, because both startLogRecord overloads
     * send the same not-supported reply.
     */
    public void startLogRecord(Boolean transactionLogsOnly, @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecord, deviceResponseHandler);
    }

    public void stopLogRecord(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StopLogRecord, deviceResponseHandler);
    }

    public void retrieveLog(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.RetrieveLog, deviceResponseHandler);
    }

    public void deleteLog(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.DeleteLog, deviceResponseHandler);
    }

    public void resetLog(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ResetLog, deviceResponseHandler);
    }

    /**
     * Both battery queries reply with not-supported, each under its own Command id.
     */
    public void getBatteryStatus(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.BatteryInfo, deviceResponseHandler);
    }

    public void getBatteryLevelWithChargingStatus(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.BatteryInfoWithChargingStatus, deviceResponseHandler);
    }

    /**
     * VAS is not supported, so each VAS query, setting and start request replies with
     * not-supported under its own Command id. None of their arguments are used.
     */
    public void getVasVersion(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasVersion, deviceResponseHandler);
    }

    public void getVasMerchantCount(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasMerchantCount, deviceResponseHandler);
    }

    public void clearVasMerchants(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ClearVasMerchants, deviceResponseHandler);
    }

    public void getVasErrorMessage(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasErrorMessage, deviceResponseHandler);
    }

    public void getVasExchangedMessageLog(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasExchangedMessageLog, deviceResponseHandler);
    }

    public void enableVasMode(@NonNull VasMode vasMode, @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnableVasMode, deviceResponseHandler);
    }

    public void enableVasPlseState(@NonNull Boolean enablePlseNotification, @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnableVasPlseState, deviceResponseHandler);
    }

    public void getVasDataForMerchant(@NonNull Integer merchantIndex, @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasDataForMerchant, deviceResponseHandler);
    }

    public void enableVasModeForMerchant(@NonNull VasMode vasMode, @NonNull String merchantIdentifier, @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnableVasModeForMerchant, deviceResponseHandler);
    }

    public void addVasMerchant(@NonNull VasMode vasMode, @NonNull String merchantIdentifier, @NonNull String merchantUrl, @NonNull String categoryFilter, @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.AddVasMerchant, deviceResponseHandler);
    }

    public void startVas(@NonNull Integer timeout, @NonNull Boolean canMagneticSwipeEventThatInteruptVASInDualMode, @NonNull Boolean canChipCardInsertedEventThatInteruptVASInDualMode, @NonNull Boolean canKeyPressEventThatInteruptVASInDualMode, @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartVas, deviceResponseHandler);
    }

    /**
     * Resetting the device is not available and gets the not-supported reply.
     */
    public void resetDevice(@NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ResetDevice, deviceResponseHandler);
    }

    /**
     * Neither deprecated power timer is available. The timeout values are ignored.
     */
    @Deprecated
    public void setShutDownModeTime(@NonNull Integer shutDownTimeOut, @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ShutDownModeTime, deviceResponseHandler);
    }

    @Deprecated
    public void setEnergySaverModeTime(@NonNull Integer energySaverTimeOut, @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnergySaverModeTime, deviceResponseHandler);
    }

    /**
     * The key name, the key file and the signature are ignored. The reply is not-supported.
     */
    public void updateRsaOaepPublicKeyDynamically(@NonNull String keyName, @NonNull String keyFile, @NonNull String signature, @NonNull DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.UpdateRsaOaepPublicKeyDynamically, deviceResponseHandler);
    }

    /**
     * Turns connection events from the adapter into status updates posted on the UI thread to
     * currentDeviceStatusHandler, which is the handler that initialize stored.
     */
    private class MobyTapConnectionCallback implements ConnectionCallback {
        @Override
        public void onOpenSuccess() {
            LogUtils.write(TAG, "MobyTapConnectionCallback::onOpenSuccess::");
            // A successful open is reported as connected (true) with no message.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, true, null);

        }

        @Override
        public void onOpenError(DeviceStatus deviceStatus) {
            LogUtils.write(TAG, "MobyTapConnectionCallback::onOpenError::");
            // A failed open is reported as not connected, with the DeviceStatus name as the
            // message.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, deviceStatus.toString());
        }

        @Override
        public void onClose(String message) {
            LogUtils.write(TAG, "MobyTapConnectionCallback::onClose::");
            postDeviceStatusOnUiThread(currentDeviceStatusHandler,  false, message);
            // The handler is cleared after the close has been reported. The next initialize call
            // sets a new one.
            currentDeviceStatusHandler = null;
        }
    }

}
