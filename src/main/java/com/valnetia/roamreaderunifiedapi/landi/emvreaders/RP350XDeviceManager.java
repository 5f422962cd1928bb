/*
 * Manages an audio-jack card reader as a single shared object that is also its TransactionManager,
 * on top of LandiReader. getInstance builds that object lazily around a communication manager, and
 * release clears it so a later getInstance builds a fresh one. initialize stores the application
 * context and status handler, raises the volume, runs base initialization, then registers a
 * headset plug receiver, and release undoes that registration. Reader commands are built as hex
 * strings, wrapped in RuaCommand with mTimeout and run through the shared communicationManager,
 * and LandiCommandCallback relays each result to the caller's handler. Every discovery overload
 * reports one fixed audio jack device, and unsupported features answer with not-supported controls
 * or error notifications.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

public final class RP350XDeviceManager extends LandiReader implements TransactionManager {
    /**
     * The one shared manager: null until the first getInstance call, and null again after release.
     */
    private static DeviceManager instance;

    //region Static Methods
    public static DeviceManager getInstance() {
        //Create a singleton instance
        if (instance == null) {
            // With no argument, the first call builds its own LandiCommunicationManager.
            instance = new RP350XDeviceManager(new LandiCommunicationManager());
        }

        return instance;
    }
    /**
     * The given communicationManager is used only when no instance exists yet; if one exists, it
     * is returned unchanged and the argument is ignored.
     */
    public static DeviceManager getInstance(BaseCommunicationManager communicationManager) {
        //Create a singleton instance
        if (instance == null) {
            instance = new RP350XDeviceManager(communicationManager);
        }

        return instance;
    }
    //endregion

    private RP350XDeviceManager(BaseCommunicationManager communicationManager) {
        // Every command in this class runs through this field, so it fixes the transport for the
        // life of the instance.
        this.communicationManager = communicationManager;
    }

    //region Interface Methods
    /**
     * Registers for headset plug state updates and initializes the reader.
     *
     * @param ctx - a Context instance
     * @param deviceStatusHandler - a DeviceStatusHandler instance
     */
    @Override
    public boolean initialize(@NonNull Context ctx, @NonNull DeviceStatusHandler deviceStatusHandler) {
        LogUtils.write(this.getClass().getSimpleName(), "initialize");
        // On a second initialize, the receiver registered on the old context is removed before the
        // context is replaced, so that context does not keep a second registration.
        if (context!=null && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
        }
        // The application context is stored rather than the caller's context, so the registered
        // receiver is not tied to an Activity that may be destroyed.
        context = ctx.getApplicationContext();
        currentDeviceStatusHandler = deviceStatusHandler;

        raiseVolume();
        // Initialized first: a reader plugged in already is reported while registering.
        boolean result = super.initialize(ctx, deviceStatusHandler);

        // The flag set next is what release and a later initialize check before unregistering.
        registerAudioJackListener(context, mHeadsetPlugStateReceiver);
        isRegisteredForHeadsetPlugStateUpdates = true;

        // The receiver is registered whether or not base initialization succeeded; only the
        // returned value reports the failure.
        return result;
    }

    /**
     * Unregisters the audio jack listener and releases the reader.
     */
    @Override
    public boolean release() {
        LogUtils.write(this.getClass().getSimpleName(), "release");
        // Unregistering only when the flag is set avoids the IllegalArgumentException Android
        // throws for a receiver that is not registered.
        if (isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
        }
        isRegisteredForHeadsetPlugStateUpdates = false;
        // Clearing the shared reference makes the next getInstance build a new manager, which can
        // take a different communication manager.
        instance = null;
        return super.release();
    }
    //endregion

    //region Protected Overrides
    @Override
    protected boolean supportsNFC() {
        // Of the interface and feature flags, only the audio jack one is true; NFC, Bluetooth, USB
        // and RKI all report false.
        return false;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }
    //endregion

    //region Device Manager Methods
    @Override
    public DeviceType getType() {
        return DeviceType.RP350x;
    }

    /**
     * Reports the audio jack device; the scan parameters are ignored.
     */
    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean listBondedDevices, @NonNull Long scanTimeInMilliseconds, @NonNull SearchListener deviceDiscoveryListener) {
        //Search is not needed for audio jack
        searchDevices(ctx, true, deviceDiscoveryListener);
    }

    /**
     * Reports the audio jack device and completes discovery; listBondedDevices is ignored.
     */
    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean listBondedDevices, @NonNull SearchListener deviceDiscoveryListener) {
        //Device is available
        deviceDiscoveryListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "RP350x", "Audio Jack"));

        // Discovery finishes at once on the calling thread, right after the single device is
        // reported, with no scan or timeout.
        deviceDiscoveryListener.onDiscoveryComplete();
    }

    /**
     * Reports the audio jack device.
     */
    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull SearchListener deviceDiscoveryListener) {
        searchDevices(ctx, true, deviceDiscoveryListener);
    }

    /**
     * Reports the audio jack device; the scan parameters are ignored.
     */
    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean listBondedDevices, @NonNull Long scanTimeInMilliseconds, @NonNull Short minimumSignalStrength, @NonNull Short maximumSignalStrength, @NonNull SearchListener deviceDiscoveryListener) {
        searchDevices(ctx, true, deviceDiscoveryListener);
    }

    /**
     * Reports the audio jack device; the scan parameters are ignored.
     */
    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean listBondedDevices, @NonNull Long scanTimeInMilliseconds, @Nullable Short minimumSignalStrength, @Nullable Short maximumSignalStrength, @NonNull List<CommunicationType> communicationTypes, @NonNull SearchListener deviceDiscoveryListener) {
        // communicationTypes is not checked, so the audio jack device is reported even when the
        // list leaves out AudioJack.
        searchDevices(ctx, true, deviceDiscoveryListener);
    }

    @Override
    public void generateBeep(@NonNull DeviceResponseHandler deviceResponseHandler) {
        // The helper supplies the command hex, and the reply comes back through
        // LandiCommandCallback, which passes it to deviceResponseHandler.
        RuaCommand generateBeepCommand = new RuaCommand(Command.GenerateBeep, LandiCommandHelper.getGenerateBeepCommand(), mTimeout);

        generateBeepCommand.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));
    }

    @Override
    public void getDeviceCapabilities(@NonNull DeviceResponseHandler deviceResponseHandler) {
        RuaCommand readCapabilities = new RuaCommand(Command.ReadCapabilities, LandiCommandHelper.getReadCapabilitiesCommand(), mTimeout);

        // Same pattern as generateBeep: one RuaCommand with mTimeout, and the result goes to the
        // caller's handler.
        readCapabilities.execute(communicationManager,new LandiCommandCallback(deviceResponseHandler));
    }

    @Override
    public DisplayControl getDisplayControl() {
        // The RP350x has no display control here, so a not-supported control is returned.
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        // Likewise for the keypad: callers get a not-supported control.
        return getNotSupportedKeyPadControl();
    }

    /**
     * This method is deprecated.
     */
    @Override
    @Deprecated
    public void setUserInterfaceOptions(@NonNull Integer cardInsertionTimeoutInSeconds, @NonNull LanguageCode merchantLanguageCode, @NonNull Byte pinPadOptions,@NonNull Byte backlightControl, @NonNull DeviceResponseHandler deviceResponseHandler) {
        //Parameter validation
        if ((cardInsertionTimeoutInSeconds*1000)>0xFFFF || (backlightControl!=0 && backlightControl!=1)) {
            // The timeout in milliseconds must fit in two bytes: 65 s gives 65000 and passes,
            // while 66 s gives 66000, which exceeds 0xFFFF and is rejected; backlight must be
            // exactly 0 or 1.
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
            response.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

            // The error goes to the handler on the UI thread and nothing is sent to the reader.
            postResponseOnUiThread(deviceResponseHandler, response);
            return;
        }

        // Fixed command prefix, followed by a four-hex-digit data length, then the data and a
        // trailing 00.
        StringBuilder command = new StringBuilder("FF810600");

        //Build the data
        StringBuilder data = new StringBuilder();

        //2 bytes for card insertion timeout in MS
        data.append(String.format("%04X", cardInsertionTimeoutInSeconds*1000));

        //Merchant language code
        data.append(merchantLanguageCode.getISO689CodeInHex());

        //1 byte for pin pad options
        data.append(String.format("%02X", pinPadOptions));

        //1 byte for backlight control
        data.append(String.format("%02X", backlightControl));

        //Append the data length
        command.append(String.format("%04X", (data.length()/2)));

        //Append the data
        command.append(data.toString());

        //Append trailing 00
        command.append("00");

        // Example: a 30 s timeout gives 30000 ms, written as "7530", then the language hex, then
        // pinPadOptions and backlight as two hex digits each (a negative Byte formats as its
        // unsigned value). The length field is the data's hex character count halved, so 12
        // characters of data gives "0006".
        RuaCommand setUserInterfaceOptionsCommand = new RuaCommand(Command.ConfigureUserInterfaceOptions, command.toString(), mTimeout);
        setUserInterfaceOptionsCommand.execute(communicationManager, new LandiCommandCallback(deviceResponseHandler));
    }

    /**
     * This method is deprecated. This method is not supported by the RP350x.
     */
    @Override
    @Deprecated
    public void setUserInterfaceOptions(@NonNull Integer cardInsertionTimeoutInSeconds, @NonNull LanguageCode merchantLanguageCode, @NonNull Set<LanguageCode> languagesToDisplay, Boolean showLanguageMenu, @NonNull Byte pinPadOptions,@NonNull Byte backlightControl, @NonNull DeviceResponseHandler deviceResponseHandler) {
        // This overload never contacts the reader and reports NOT_SUPPORTED_BY_READER for
        // ConfigureUserInterfaceOptions through the handler.
        notifyHandlerOfError(Command.ConfigureUserInterfaceOptions, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
    }

    @Override
    public void changeSystemLanguage(@NonNull LanguageCode languageCode, @NonNull DeviceResponseHandler deviceResponseHandler) {
        // Language changes are refused the same way, reporting NOT_SUPPORTED_BY_READER for
        // ChangeSystemLanguage.
        notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
    }
    //endregion
}
