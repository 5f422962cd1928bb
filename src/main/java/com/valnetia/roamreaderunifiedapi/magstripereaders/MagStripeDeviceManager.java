/*
 * Adapts SwiperController to the library's device-manager, configuration and transaction
 * interfaces for an audio-jack swipe reader whose type each subclass passes in. initialize must
 * run first: it creates the swiper, and until then every command the reader serves answers
 * CardReaderNotConnected. Such a command records itself and its handler as pending through begin,
 * then starts the swiper; SwiperListener later turns the swiper's callback into one response map
 * for that handler. The connected flag is set by the presence check and cleared by unplugging and
 * by release, and isReady, getStatus and getActiveCommunicationType all read it.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;
import android.text.TextUtils;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
import com.valnetia.roamreaderunifiedapi.constants.EMVFormat;
import com.valnetia.roamreaderunifiedapi.constants.EncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.EndPanEncryptionType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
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
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The audio-jack magnetic-stripe readers, driven through SwiperController. A plugged reader is
 * reported connected once it answers the swiper's presence check (onError when it does not);
 * unplugging it or release reports it disconnected. The card swipe, the KSN and the firmware
 * version are its commands; every other command answers NOT_SUPPORTED_BY_READER.
 */
abstract class MagStripeDeviceManager extends BaseDeviceManager implements ConfigurationManager, TransactionManager {
    private static final String logTag = MagStripeDeviceManager.class.getSimpleName();

    /**
     * Fixed by the subclass constructor; returned by getType and written into the log lines.
     */
    private final DeviceType deviceType;
    /**
     * Created by the first initialize and set back to null by release; begin treats null as no
     * reader to send a command to.
     */
    private SwiperController swiper;
    /**
     * Receives the connected and disconnected reports; replaced on every initialize and by
     * registerDeviceStatusHandler.
     */
    private DeviceStatusHandler statusHandler;
    /**
     * False before any initialize; becomes true only when the presence check answers true, and
     * goes false again on unplug or release.
     */
    private boolean connected;
    /**
     * The command that the swiper's next answer belongs to, and its handler.
     */
    private Command pendingCommand;
    /**
     * answer sets this back to null after posting, while pendingCommand keeps naming the last
     * command begun.
     */
    private DeviceResponseHandler pendingHandler;

    /**
     * Package-private, so only classes in this package, such as the G2x and G4x managers, can
     * create one, each passing its own DeviceType.
     */
    MagStripeDeviceManager(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Can be called again: the swiper is built only when none exists, but the handler is replaced
     * and the presence check rerun each time. It returns true even with nothing plugged in; the
     * connection result reaches the status handler later.
     */
    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        LogUtils.write(logTag, "initialize " + deviceType.getDisplayName());
        // Stored before the presence check below, so the answer delivered to SwiperListener
        // reports to this handler.
        statusHandler = deviceStatusHandler;
        super.initialize(context);
        if (swiper == null) {
            // The application context is passed rather than the caller's, so a short-lived context
            // such as an Activity is not handed to the swiper; the SwiperListener routes every
            // swiper callback back into this manager.
            swiper = SwiperController.createInstance(context.getApplicationContext(), new SwiperListener());
            // Asks the swiper to watch for the reader being plugged in or pulled out; the
            // listener's onDevicePlugged and onDeviceUnplugged act on those events.
            swiper.setDetectDeviceChange(true);
        }
        // The presence check starts here only when something is already in the jack; otherwise it
        // waits for onDevicePlugged to start it.
        if (swiper.isDevicePresent()) {
            swiper.isSwiperHere();
        }
        return true;
    }

    /**
     * The calibration parameters are dropped; setup is the same as the two-argument form.
     */
    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler, CalibrationParameters calibrationParams) {
        return initialize(context, deviceStatusHandler);
    }

    /**
     * noDelay changes nothing; setup is the same as the two-argument form.
     */
    @Override
    public boolean initialize(Context context, boolean noDelay, DeviceStatusHandler deviceStatusHandler) {
        return initialize(context, deviceStatusHandler);
    }

    /**
     * Neither noDelay nor connectionTimeout is used; no timeout is applied to the presence check
     * here.
     */
    @Override
    public boolean initialize(Context context, boolean noDelay, int connectionTimeout, DeviceStatusHandler deviceStatusHandler) {
        return initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean initialize(Context context, boolean noDelay, int connectionTimeout, String jsonFile, DeviceStatusHandler deviceStatusHandler) {
        // A swiper has no DOLs to take from the profile.
        return initialize(context, deviceStatusHandler);
    }

    /**
     * The LED pairing callback hears notSupported before setup proceeds as usual; a null callback
     * throws NullPointerException before any setup happens.
     */
    @Override
    public boolean initialize(Context context, Boolean noDelay, DeviceStatusHandler deviceStatusHandler, LedPairingCallback ledPairingCallback) {
        ledPairingCallback.notSupported();
        return initialize(context, deviceStatusHandler);
    }

    /**
     * Deletes the swiper and reports the reader disconnected.
     */
    @Override
    public boolean release() {
        LogUtils.write(logTag, "release " + deviceType.getDisplayName());
        // Guarded so that a second release, or one before initialize, neither touches a missing
        // swiper nor sends a second disconnected report; super.release still runs every time.
        if (swiper != null) {
            swiper.deleteSwiper();
            // With the swiper null, begin answers CardReaderNotConnected and a later initialize
            // builds a new swiper.
            swiper = null;
            connected = false;
            postDeviceStatusOnUiThread(statusHandler, false, null);
        }
        return super.release();
    }

    @Override
    public void release(ReleaseHandler handler) {
        release();
        handler.done();
    }

    /**
     * Mirrors connected, so it stays false between initialize and the presence check's answer.
     */
    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public DeviceType getType() {
        return deviceType;
    }

    /**
     * Only two states are ever reported: OPEN_DEVICE_SUCCESS while connected, and CLOSED
     * otherwise, including while the presence check is still pending.
     */
    @Override
    public DeviceStatus getStatus() {
        return connected ? DeviceStatus.OPEN_DEVICE_SUCCESS : DeviceStatus.CLOSED;
    }

    /**
     * AudioJack is the only channel this reader uses; UNKNOWN stands for not connected.
     */
    @Override
    public CommunicationType getActiveCommunicationType() {
        return connected ? CommunicationType.AudioJack : CommunicationType.UNKNOWN;
    }

    /**
     * Both this getter and getTransactionManager return this object, so configuration and
     * transaction calls share the same swiper and pending-command state.
     */
    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    /**
     * Swaps the handler for later connect and disconnect reports without starting a new presence
     * check; the next initialize replaces it again.
     */
    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler statusHandler) {
        this.statusHandler = statusHandler;
    }

    /**
     * Makes command the one that the swiper's next answer goes to; without a swiper, answers that
     * no reader is connected and returns false.
     */
    private boolean begin(Command command, DeviceResponseHandler handler) {
        // Tests only that the swiper exists, not the connected flag, so after initialize a command
        // reaches the swiper even if no reader has answered the presence check yet.
        if (swiper == null) {
            postResponseOnUiThread(handler, createErrorResponseMap(command, ErrorCode.CardReaderNotConnected));
            return false;
        }
        // Replaces whatever command was pending; from here on, progress and results go to this
        // handler.
        pendingCommand = command;
        pendingHandler = handler;
        return true;
    }

    /**
     * Every success response starts with these two entries, and the caller then adds the command's
     * data; EnumMap keeps the entries in Parameter declaration order.
     */
    private EnumMap<Parameter, Object> createSuccessResponseMap(Command command) {
        EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
        result.put(Parameter.Command, command);
        result.put(Parameter.ResponseCode, ResponseCode.Success);
        return result;
    }

    /**
     * The pending command gets its one answer.
     */
    private void answer(EnumMap<Parameter, Object> response) {
        // Taking the handler and clearing the field before posting means a later callback for the
        // same command no longer has this handler to answer.
        DeviceResponseHandler handler = pendingHandler;
        pendingHandler = null;
        postResponseOnUiThread(handler, response);
    }

    /**
     * Builds the error for pendingCommand, the one begin last recorded, rather than for whichever
     * callback fired. ErrorDetails is added only when non-null, so callers with nothing to add
     * pass null.
     */
    private void answerError(ErrorCode errorCode, String errorDetails) {
        EnumMap<Parameter, Object> response = createErrorResponseMap(pendingCommand, errorCode);
        if (errorDetails != null) {
            response.put(Parameter.ErrorDetails, errorDetails);
        }
        answer(response);
    }

    /**
     * Answers with the decoded card data: masked PAN, expiry date (YYMM), cardholder name, KSN,
     * the encrypted track and the track packed by SwiperController.packEncTrackData.
     */
    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler handler) {
        // begin runs first, so without a swiper the handler gets CardReaderNotConnected and
        // startSwiper is never called; the card data or error comes later through SwiperListener.
        if (begin(Command.WaitForMagneticCardSwipe, handler)) {
            swiper.startSwiper();
        }
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        // Stops only when a swiper exists and is not idle, so calling this with nothing running,
        // or before initialize, does nothing; no answer is posted to the pending handler from
        // here.
        if (swiper != null && swiper.getSwiperControllerState() != SwiperController.SwiperControllerState.STATE_IDLE) {
            swiper.stopSwiper();
        }
    }

    @Override
    public void cancelLastCommand() {
        // Delegates entirely to stopWaitingForMagneticCardSwipe, so the same idle check applies
        // and nothing is posted here.
        stopWaitingForMagneticCardSwipe();
    }

    @Override
    public void retrieveKSN(DeviceResponseHandler handler) {
        // getSwiperKsn's return value is not used; onGetKsnCompleted answers with the KSN under
        // Parameter.KSN.
        if (begin(Command.RetrieveKSN, handler)) {
            swiper.getSwiperKsn();
        }
    }

    /**
     * The firmware version under Parameter.RawResponse. The swiper answers on the calling thread.
     */
    @Override
    public void readVersion(DeviceResponseHandler handler) {
        if (begin(Command.ReadVersion, handler)) {
            String version = swiper.getSwiperFirmwareVersion();
            // TextUtils.isEmpty is true for both null and "", and either is taken to mean no
            // reader answered, reported as DEVICE_NOT_DETECTED for the ReadVersion command that
            // begin recorded.
            if (TextUtils.isEmpty(version)) {
                answerError(ErrorCode.DEVICE_NOT_DETECTED, null);
            } else {
                // Answered right here, so pendingHandler is already cleared when readVersion
                // returns.
                EnumMap<Parameter, Object> response = createSuccessResponseMap(Command.ReadVersion);
                response.put(Parameter.RawResponse, version);
                answer(response);
            }
        }
    }

    /**
     * Runs on the main looper, where SwiperController reports.
     */
    private class SwiperListener implements SwiperController.SwiperStateChangedListener {
        /**
         * A plug event alone does not set connected; only the presence check's answer in
         * onSwiperHere does.
         */
        @Override
        public void onDevicePlugged() {
            swiper.isSwiperHere();
        }

        /**
         * Only connected and the status report change; any pending command and its handler are
         * left as they are.
         */
        @Override
        public void onDeviceUnplugged() {
            connected = false;
            postDeviceStatusOnUiThread(statusHandler, false, null);
        }

        /**
         * The only place connected becomes true. A true answer posts true with no message; a false
         * answer posts false with "No swiper detected" as the detail.
         */
        @Override
        public void onSwiperHere(boolean result) {
            connected = result;
            postDeviceStatusOnUiThread(statusHandler, result, result ? null : "No swiper detected");
        }

        /**
         * Progress goes to pendingHandler without clearing it, so the command stays pending for
         * its final answer.
         */
        @Override
        public void onWaitingForCardSwipe() {
            postProgressOnUiThread(pendingHandler, ProgressMessage.WaitingforCardSwipe, null);
        }

        /**
         * Second progress step of a swipe; the handler still waits for a decode result, an error
         * or a timeout.
         */
        @Override
        public void onCardSwipeDetected() {
            postProgressOnUiThread(pendingHandler, ProgressMessage.SwipeDetected, null);
        }

        /**
         * Ignored; nothing is posted for this state.
         */
        @Override
        public void onWaitingForDevice() {
        }

        /**
         * Ends the pending command, whichever it is, with DEVICE_NOT_DETECTED; connected is left
         * as it was.
         */
        @Override
        public void onNoDeviceDetected() {
            answerError(ErrorCode.DEVICE_NOT_DETECTED, null);
        }

        /**
         * Each value is looked up by key in the swiper's map, and EnumMap accepts null values, so
         * a key the swiper did not send puts null under that Parameter. The command is fixed as
         * WaitForMagneticCardSwipe rather than read from pendingCommand.
         */
        @Override
        public void onDecodeCompleted(HashMap<String, String> data) {
            EnumMap<Parameter, Object> response = createSuccessResponseMap(Command.WaitForMagneticCardSwipe);
            response.put(Parameter.CardType, CardType.MagneticStripe);
            response.put(Parameter.PAN, data.get("maskedPAN"));
            // Passed through as the swiper's string, with no parsing or conversion.
            response.put(Parameter.ApplicationExpirationDate, data.get("expiryDate"));
            response.put(Parameter.CardholderName, data.get("cardholderName"));
            response.put(Parameter.KSN, data.get("ksn"));
            response.put(Parameter.EncryptedTrack, data.get("encTrack"));
            // Built from the three swiper values formatID, encTrack and partialTrack; the raw
            // encrypted track is still sent on its own under EncryptedTrack.
            response.put(Parameter.PackedEncryptedTrack, SwiperController.packEncTrackData(data.get("formatID"), data.get("encTrack"), data.get("partialTrack")));
            answer(response);
        }

        /**
         * The code stays UnknownError, and err.name() goes into ErrorDetails so the caller can see
         * which decode failure the swiper reported.
         */
        @Override
        public void onDecodeError(SwiperController.DecodeResult err) {
            answerError(ErrorCode.UnknownError, err.name());
        }

        /**
         * The swiper's timeout becomes ReaderTimeout for whichever command is pending.
         */
        @Override
        public void onTimeout() {
            answerError(ErrorCode.ReaderTimeout, null);
        }

        /**
         * Reported with the cancel-wait error code for whichever command is pending.
         */
        @Override
        public void onInterrupted() {
            answerError(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand, null);
        }

        /**
         * The swiper's message goes into ErrorDetails; a null message is left out because
         * answerError skips null.
         */
        @Override
        public void onError(String message) {
            answerError(ErrorCode.UnknownError, message);
        }

        /**
         * The command is fixed as RetrieveKSN, the same one retrieveKSN recorded through begin.
         */
        @Override
        public void onGetKsnCompleted(String ksn) {
            EnumMap<Parameter, Object> response = createSuccessResponseMap(Command.RetrieveKSN);
            response.put(Parameter.KSN, ksn);
            answer(response);
        }
    }

    //region Not supported by a magnetic-stripe reader
    @Override
    public void requestPairing(AudioJackPairingListener pairListener) {
        // Both requestPairing overloads report onPairNotSupported on the calling thread; no
        // pairing state is kept, so confirmPairing below has nothing to act on.
        pairListener.onPairNotSupported();
    }

    @Override
    public void requestPairing(AudioJackPairingListenerWithDevice pairListener) {
        pairListener.onPairNotSupported();
    }

    @Override
    public void confirmPairing(Boolean isMatching) {
    }

    @Override
    public void startCalibration(Context context, CalibrationListener calibListener) {
        // Calibration completes inside the call with Ignored and no parameters, so a caller
        // waiting on the listener gets its answer straight away.
        calibListener.onComplete(CalibrationResult.Ignored, null);
    }

    @Override
    public void stopCalibration(Context context) {
    }

    /**
     * Every searchDevices overload ends discovery inside the call without reporting a device; the
     * bonded flag, scan time, signal limits and channel list are never read.
     */
    @Override
    public void searchDevices(Context ctx, SearchListener callback) {
        callback.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context ctx, Boolean includeBondedDevices, SearchListener callback) {
        callback.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context ctx, Boolean includeBondedDevices, Long scanTimeInMilliseconds, SearchListener callback) {
        callback.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context ctx, Boolean includeBondedDevices, Long scanTimeInMilliseconds, Short minimumSignalStrength, Short maximumSignalStrength, SearchListener callback) {
        callback.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context ctx, Boolean includeBondedDevices, Long scanTimeInMilliseconds, Short minimumSignalStrength, Short maximumSignalStrength, List<CommunicationType> communicationTypes, SearchListener callback) {
        callback.onDiscoveryComplete();
    }

    /**
     * Empty, since every search has already finished by the time searchDevices returns.
     */
    @Override
    public void cancelSearch() {
    }

    /**
     * Empty; a presence check started by initialize is not stopped here.
     */
    @Override
    public void stopInitialization() {
    }

    @Override
    public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback) {
        turnOnDeviceCallback.notSupported();
    }

    @Override
    public void getAlreadyPairedDevices(Context context, String searchedName, DeviceResponseHandler responseHandler) {
        // As with every refused command below, the response names this specific Command, so a
        // caller can tell which request was turned down.
        sendCommandNotSupportedError(Command.alreadyPairedDevices, responseHandler);
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EnableFirmwareUpdateMode, responseHandler);
    }

    @Override
    public void updateFirmware(String fileName, DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.UpdateFirmware, responseHandler);
    }

    @Override
    public void updateFirmware(String fileName, Integer retryCount, DeviceResponseHandler responseHandler) {
        // The retry count changes nothing; both updateFirmware forms refuse under UpdateFirmware.
        sendCommandNotSupportedError(Command.UpdateFirmware, responseHandler);
    }

    /**
     * Empty, since updateFirmware never starts an update.
     */
    @Override
    public void cancelFirmwareUpdate() {
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler responseHandler) {
        // Both battery queries refuse, each under its own Command value.
        sendCommandNotSupportedError(Command.BatteryInfo, responseHandler);
    }

    @Override
    public void getBatteryLevelWithChargingStatus(DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.BatteryInfoWithChargingStatus, responseHandler);
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.DeviceStatistics, responseHandler);
    }

    @Override
    public Boolean activateDevice(Device device) {
        // Always false: there is no device to activate, and getAvailableDevices returns nothing to
        // choose from.
        return false;
    }

    @Override
    public List<Device> getAvailableDevices() {
        // A new empty list on every call, so a caller that changes it affects nothing here.
        return new ArrayList<>();
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler deviceResponseHandler) {
        // The AID and public-key calls refuse without reading their arguments, so a null set or
        // key still gets the normal refusal.
        sendCommandNotSupportedError(Command.ClearAIDsList, deviceResponseHandler);
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ClearPublicKeys, deviceResponseHandler);
    }

    @Override
    public void resetDevice(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ResetDevice, deviceResponseHandler);
    }

    @Override
    public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.SubmitPublicKey, deviceResponseHandler);
    }

    @Override
    public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.RevokePublicKey, deviceResponseHandler);
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.SubmitAIDsList, deviceResponseHandler);
    }

    @Override
    public void submitContactlessAIDList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.SubmitContactlessAIDsList, deviceResponseHandler);
    }

    @Override
    public void submitAIDWithTLVDataList(Set<ApplicationIdentifier> applicationIdentifiers, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.SubmitAIDsWithTLVDataList, deviceResponseHandler);
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.SetApplicationSelectionFlag, deviceResponseHandler);
    }

    /**
     * The setExpected…DOL methods are silent no-ops: they take no handler, so unlike the set…DOL
     * methods further down there is nobody to send a refusal to.
     */
    @Override
    public void setExpectedOnlineDOL(List<Parameter> parameters) {
    }

    @Override
    public void setExpectedAmountDOL(List<Parameter> parameters) {
    }

    @Override
    public void setExpectedResponseDOL(List<Parameter> parameters) {
    }

    @Override
    public void setExpectedMagStripeDOL(List<Parameter> parameters) {
    }

    @Override
    public void setExpectedContactlessOnlineDOL(List<Parameter> parameters) {
    }

    @Override
    public void setExpectedContactlessResponseDOL(List<Parameter> parameters) {
    }

    @Override
    public void setOnlineDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler) {
        // Unlike the setExpected forms, each of these answers its handler under the matching
        // Configure command.
        sendCommandNotSupportedError(Command.ConfigureOnlineDOLData, deviceResponseHandler);
    }

    @Override
    public void setAmountDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureAmountDOLData, deviceResponseHandler);
    }

    @Override
    public void setResponseDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureResponseDOLData, deviceResponseHandler);
    }

    @Override
    public void setMagStripeDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureMagStripeDOL, deviceResponseHandler);
    }

    @Override
    public void setContactlessOnlineDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureContactlessOnlineDOLData, deviceResponseHandler);
    }

    @Override
    public void setContactlessResponseDOL(List<Parameter> parameters, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureContactlessResponseDOLData, deviceResponseHandler);
    }

    @Override
    public void generateBeep(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GenerateBeep, deviceResponseHandler);
    }

    @Override
    public void configureBeep(Boolean suppressMagneticCardActionBeep, Boolean suppressRemoveCardBeep, Boolean suppressEMVStartTransactionBeep,
            DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureBeep, deviceResponseHandler);
    }

    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler deviceResponseHandler) {
        // All four setUserInterfaceOptions overloads refuse under ConfigureUserInterfaceOptions,
        // whatever their arguments.
        sendCommandNotSupportedError(Command.ConfigureUserInterfaceOptions, deviceResponseHandler);
    }

    @Override
    public void setUserInterfaceOptions(Integer customMessageTimeout, LanguageCode securityPacketLanguage, Byte displayLineWidth,
            Byte additionalDisplayLineConfiguration, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureUserInterfaceOptions, deviceResponseHandler);
    }

    @Override
    public void setUserInterfaceOptions(Integer customMessageTimeout, LanguageCode securityPacketLanguage, Boolean isClearScreenActivated,
            List<LanguageCode> customIdleMessages, Byte additionalDisplayLineConfiguration, Byte displayLineWidth, Byte charWidth,
            Byte messageWidthCropping, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureUserInterfaceOptions, deviceResponseHandler);
    }

    @Override
    public void setUserInterfaceOptions(Integer timeoutSeconds, LanguageCode defaultLanguageCode, Set<LanguageCode> availableLanguageCodes,
            Boolean allowCardholderToChooseALanguage, Byte pinPadType, Byte backlightControl, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureUserInterfaceOptions, deviceResponseHandler);
    }

    @Override
    public void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ChangeSystemLanguage, deviceResponseHandler);
    }

    /**
     * No timeout is stored; a swipe wait ends in a timeout only through the swiper's onTimeout.
     */
    @Override
    public void setCommandTimeout(Integer commandTimeout) {
    }

    @Override
    public DisplayControl getDisplayControl() {
        // Returns the base class's not-supported display control; getKeypadControl below does the
        // same for the keypad.
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ReadCapabilities, deviceResponseHandler);
    }

    @Override
    public void sendRawcommand(String rawCommand, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.RawCommand, deviceResponseHandler);
    }

    @Override
    public void enableContactless(DeviceResponseHandler deviceResponseHandler) {
        // Contactless on and off are refused just like the contactless option calls below.
        sendCommandNotSupportedError(Command.EnableContactless, deviceResponseHandler);
    }

    @Override
    public void disableContactless(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.DisableContactless, deviceResponseHandler);
    }

    @Override
    public void configureContactlessTransactionOptions(Boolean tornFlagForEmv, Boolean stripDataFlagForAEAndElec, Boolean forceOnlineFlag,
            Boolean limitedUseFlag, Boolean hideEnhancedContactlessFlag, Boolean requireET1Second, Boolean disablePCFPrompt,
            Boolean enableCDCVMPauseFlag, Boolean transactionTimeoutFlag, DeviceResponseHandler deviceResponseHandler) {
        // All four contactless-option overloads refuse under ConfigureContactlessTransaction
        // without reading any flag.
        sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, deviceResponseHandler);
    }

    @Override
    public void configureContactlessTransactionOptions(Boolean tornFlagForEmv, Boolean stripDataFlagForAEAndElec, Boolean forceOnlineFlag,
            Boolean limitedUseFlag, Boolean hideEnhancedContactlessFlag, Boolean requireET1Second, Boolean disablePCFPrompt,
            Boolean enableCDCVMPauseFlag, Boolean transactionTimeoutFlag, Integer ultralightSpeedFactor, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, deviceResponseHandler);
    }

    @Override
    public void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17,
            Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC,
            Boolean enableMSD, Boolean isDPASEmvSupported, Boolean isDPASMsrSupported, Integer contactlessOutcomeDisplayTime,
            DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, deviceResponseHandler);
    }

    @Override
    public void configureContactlessTransactionOptions(Boolean isCVMSupported, Boolean isAMEXSupported, Boolean enableCryptogram17,
            Boolean enableOnlineCryptogram, Boolean enableOnline, Boolean enableMagStripe, Boolean enableMagChip, Boolean enableQVSDC,
            Boolean enableMSD, Boolean isDPASEmvSupported, Boolean isDPASMsrSupported, Integer contactlessOutcomeDisplayTime,
            Boolean disableIssuerScript, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, deviceResponseHandler);
    }

    @Override
    public void setShutDownModeTime(Integer shutDownTimeOut, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ShutDownModeTime, deviceResponseHandler);
    }

    @Override
    public void setEnergySaverModeTime(Integer energySaverTimeOut, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnergySaverModeTime, deviceResponseHandler);
    }

    @Override
    public void loadSessionKey(Integer keyIndex, String encKsn, String encKey, String encPin, String epbName, String epbVal, DeviceResponseHandler deviceResponseHandler) {
        // Both loadSessionKey forms refuse; no key data is stored.
        sendCommandNotSupportedError(Command.LoadSessionKey, deviceResponseHandler);
    }

    @Override
    public void loadSessionKey(Integer keyLength, KeyUsage keyUsage, String keyData, String keyLoadingArea, String mKeyData, String keyDataVerification, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.LoadSessionKey, deviceResponseHandler);
    }

    @Override
    public void retrieveKSN(Integer keyLoadingIndex, DeviceResponseHandler deviceResponseHandler) {
        // Only the no-argument retrieveKSN reaches the swiper; this key-index form is refused
        // under the same RetrieveKSN command.
        sendCommandNotSupportedError(Command.RetrieveKSN, deviceResponseHandler);
    }

    @Override
    public void selectE2EKey(Integer keyLocationIndex, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.SelectE2EKey, deviceResponseHandler);
    }

    @Override
    public void bluetoothPairing(PairingBluetoothMode bluetoothMode, String pinCodeStatus, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.BluetoothPairing, deviceResponseHandler);
    }

    @Override
    public void readVersionExt(DeviceResponseHandler deviceResponseHandler) {
        // Only the plain readVersion is served by the swiper; the extended, module, key-mapping
        // and certificate versions are all refused.
        sendCommandNotSupportedError(Command.ReadVersionExt, deviceResponseHandler);
    }

    @Override
    public void readModuleVersion(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ReadModuleVersion, deviceResponseHandler);
    }

    @Override
    public void readKeyMappingInfo(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ReadKeyMappingInfo, deviceResponseHandler);
    }

    @Override
    public void readCertificateFilesVersion(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ReadCertificateFilesVersion, deviceResponseHandler);
    }

    @Override
    public void getFirmwareChecksumInfo(FirmwareChecksumType firmwareChecksumType, DeviceResponseHandler deviceResponseHandler) {
        // Firmware checksum and firmware version get and set are refused, whatever component type
        // is named.
        sendCommandNotSupportedError(Command.GetFirmwareChecksumInfo, deviceResponseHandler);
    }

    @Override
    public void setFirmwareVersion(FirmwareComponentType firmwareComponentType, String version, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.SetFirmwareVersion, deviceResponseHandler);
    }

    @Override
    public void getFirmwareVersion(FirmwareComponentType firmwareComponentType, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetFirmwareVersion, deviceResponseHandler);
    }

    @Override
    public void getLastErrorCode(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.LastErrorCode, deviceResponseHandler);
    }

    @Override
    public void launchEchoCommand(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EchoCommand, deviceResponseHandler);
    }

    @Override
    public void turnOffDevice(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.TurnOffDevice, deviceResponseHandler);
    }

    @Override
    public void getCardInsertionStatus(DeviceResponseHandler deviceResponseHandler) {
        // CardInsertionStatus is refused by both overloads, including one that names a
        // SmartCardType.
        sendCommandNotSupportedError(Command.CardInsertionStatus, deviceResponseHandler);
    }

    @Override
    public void getCardInsertionStatus(SmartCardType cardType, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.CardInsertionStatus, deviceResponseHandler);
    }

    @Override
    public void getCardPresenceInRFFieldStatus(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.CardPresenceInRFFieldStatus, deviceResponseHandler);
    }

    @Override
    public void startLogRecord(DeviceResponseHandler deviceResponseHandler) {
        // Starting, stopping, retrieving, deleting and resetting logs, over either channel, are
        // all refused.
        sendCommandNotSupportedError(Command.StartLogRecord, deviceResponseHandler);
    }

    @Override
    public void startLogRecord(Boolean transactionLogsOnly, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecord, deviceResponseHandler);
    }

    @Override
    public void stopLogRecord(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StopLogRecord, deviceResponseHandler);
    }

    @Override
    public void startLogRecordViaUSB(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecordViaUSB, deviceResponseHandler);
    }

    @Override
    public void stopLogRecordViaUSB(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StopLogRecordViaUSB, deviceResponseHandler);
    }

    @Override
    public void retrieveLog(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.RetrieveLog, deviceResponseHandler);
    }

    @Override
    public void deleteLog(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.DeleteLog, deviceResponseHandler);
    }

    @Override
    public void resetLog(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ResetLog, deviceResponseHandler);
    }

    @Override
    public void deleteRsaOaepPublicKey(String keyName, DeviceResponseHandler deviceResponseHandler) {
        // The RSA-OAEP key calls refuse without touching the key name, file or signature.
        sendCommandNotSupportedError(Command.DeleteRsaOaepPublicKey, deviceResponseHandler);
    }

    @Override
    public void selectRsaOaepPublicKey(String keyName, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.SelectRsaOaepPublicKey, deviceResponseHandler);
    }

    @Override
    public void updateRsaOaepPublicKeyDynamically(String keyName, String keyFile, String signature, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.UpdateRsaOaepPublicKeyDynamically, deviceResponseHandler);
    }

    @Override
    public void computeMacWithMasterSessionEncryption(MacAlgorithm algorithm, String keyLocator, String macData, DeviceResponseHandler deviceResponseHandler) {
        // MAC computation and verification are refused in every form; the MAC data is never read.
        sendCommandNotSupportedError(Command.ComputeMacMasterSession, deviceResponseHandler);
    }

    @Override
    public void computeMacWithMasterSessionEncryption(MacAlgorithm algorithm, String keyLocator, Boolean isEncryptedPANIncludedInMacData,
            Integer encryptedPANOffset, Integer encryptedPANLength, String macData, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ComputeMacMasterSession, deviceResponseHandler);
    }

    @Override
    public void verifyMacWithMasterSessionEncryption(MacAlgorithm algorithm, String keyLocator, String mac, String macInputData, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.VerifyMacMasterSession, deviceResponseHandler);
    }

    @Override
    public void performJsonProvisioning(String jsonFilePath, DeviceResponseHandler deviceResponseHandler) {
        // Both the file-path and string forms refuse under JsonProvisioning, and the path is never
        // opened.
        sendCommandNotSupportedError(Command.JsonProvisioning, deviceResponseHandler);
    }

    @Override
    public void performJsonProvisioningString(String jsonString, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.JsonProvisioning, deviceResponseHandler);
    }

    @Override
    public void getE2EEConfig(DeviceResponseHandler deviceResponseHandler) {
        // The E2EE configuration calls all refuse, each under its own Command value.
        sendCommandNotSupportedError(Command.GetE2EEConfig, deviceResponseHandler);
    }

    @Override
    public void setE2EECustomConfig(E2EEMode e2EEMode, int encTagLengthList, boolean encKSNLength, EndPanEncryptionType encPANDigits,
            EncryptionType encType, PaddingType padding, MSRFormat msrFormat, EMVFormat emvFormat, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.SetE2EECustomConfig, deviceResponseHandler);
    }

    @Override
    public void resetE2EECustomConfig(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ResetE2EECustomConfig, deviceResponseHandler);
    }

    @Override
    public void setE2EEObfuscationLevel(int selectedLevel, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.E2EEObfuscationLevel, deviceResponseHandler);
    }

    @Override
    public void destroyDeviceConfig(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.DestroyDeviceConfig, deviceResponseHandler);
    }

    @Override
    public void enableRkiMode(DeviceResponseHandler deviceResponseHandler) {
        // Every RKI step, from enabling the mode to reading its error code, is refused.
        sendCommandNotSupportedError(Command.EnableRkiMode, deviceResponseHandler);
    }

    @Override
    public void triggerRki(String serviceName, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.TriggerRki, deviceResponseHandler);
    }

    @Override
    public void getRKIErrorCode(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetRKIErrorCode, deviceResponseHandler);
    }

    @Override
    public void sendCommand(Map<Parameter, Object> input, DeviceResponseHandler deviceResponseHandler) {
        // The Command is read from the input map: a missing entry passes null on, and a value of
        // another type makes the cast throw ClassCastException before any answer.
        sendCommandNotSupportedError((Command) input.get(Parameter.Command), deviceResponseHandler);
    }

    @Override
    public void waitForCardRemoval(Integer cardRemovalTimeout, DeviceResponseHandler deviceResponseHandler) {
        // Both waitForCardRemoval forms, and waitForInsertion, refuse whatever the timeout or
        // payment interface.
        sendCommandNotSupportedError(Command.WaitForCardRemoval, deviceResponseHandler);
    }

    @Override
    public void waitForCardRemoval(Integer cardRemovalTimeout, PaymentInterface paymentInterface, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.WaitForCardRemoval, deviceResponseHandler);
    }

    @Override
    public void waitForInsertion(Integer insertionTimeout, PaymentInterface paymentInterface, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.WaitForInsertion, deviceResponseHandler);
    }

    @Override
    public void powerUpCard(PaymentInterface paymentInterface, DeviceResponseHandler deviceResponseHandler) {
        // Card power and APDU exchange are refused for any PaymentInterface; page and response
        // type are never read.
        sendCommandNotSupportedError(Command.PowerUpCard, deviceResponseHandler);
    }

    @Override
    public void powerDownCard(PaymentInterface paymentInterface, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.PowerDownCard, deviceResponseHandler);
    }

    @Override
    public void exchangeAPDU(APDUResponseType type, PaymentInterface paymentInterface, Integer page, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.APDUExchange, deviceResponseHandler);
    }

    @Override
    public void displayPredefinedScreen(ScreenIndex screenIndex, LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler) {
        // Screens are refused along with the display control, whatever screen index and language
        // are given.
        sendCommandNotSupportedError(Command.DisplayPredefinedScreens, deviceResponseHandler);
    }

    @Override
    public void getVasVersion(DeviceResponseHandler deviceResponseHandler) {
        // Every VAS command is refused, each under its own Command value.
        sendCommandNotSupportedError(Command.GetVasVersion, deviceResponseHandler);
    }

    @Override
    public void getVasMerchantCount(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasMerchantCount, deviceResponseHandler);
    }

    @Override
    public void clearVasMerchants(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ClearVasMerchants, deviceResponseHandler);
    }

    @Override
    public void getVasErrorMessage(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasErrorMessage, deviceResponseHandler);
    }

    @Override
    public void getVasExchangedMessageLog(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasExchangedMessageLog, deviceResponseHandler);
    }

    @Override
    public void enableVasMode(VasMode vasMode, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnableVasMode, deviceResponseHandler);
    }

    @Override
    public void enableVasPlseState(Boolean enablePlseNotification, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnableVasPlseState, deviceResponseHandler);
    }

    @Override
    public void getVasDataForMerchant(Integer merchantIndex, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasDataForMerchant, deviceResponseHandler);
    }

    @Override
    public void enableVasModeForMerchant(VasMode vasMode, String merchantIdentifier, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnableVasModeForMerchant, deviceResponseHandler);
    }

    @Override
    public void addVasMerchant(VasMode vasMode, String merchantIdentifier, String merchantUrl, String categoryFilter, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.AddVasMerchant, deviceResponseHandler);
    }

    @Override
    public void startVas(Integer timeout, Boolean canMagneticSwipeEventThatInteruptVASInDualMode, Boolean canChipCardInsertedEventThatInteruptVASInDualMode,
            Boolean canKeyPressEventThatInteruptVASInDualMode, DeviceResponseHandler deviceResponseHandler) {
        // None of startVas's timeout or interrupt flags are read before it refuses under StartVas.
        sendCommandNotSupportedError(Command.StartVas, deviceResponseHandler);
    }
    //endregion
}
