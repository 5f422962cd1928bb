/*
 * Holds the device lifecycle and Bluetooth search shared by the readers of this family. initialize
 * drops any earlier headset-plug registration, runs LandiReader's initialize and checks that the
 * subclass supports the activated device's connection type. It then either waits for the audio
 * jack or opens the device straight away. The search sends bonded and discovered devices through
 * one filter that keeps only names matching getType and reports each identifier once. Firmware
 * updates and the language change go through communicationManager and answer through
 * LandiCommandCallback.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the readers that are found by a Bluetooth search and reached over Bluetooth, USB or the
 * audio jack (RP450c, and RP750x through the keypad and display base). initialize opens the
 * activated device and reports to the status handler; without an activated device the audio jack
 * is used, and the reader is opened once it is plugged in, as on the RP350x.
 */
public abstract class BaseBluetoothDeviceManager extends LandiReader {
    private static final String TAG = "BaseBluetoothDeviceManager";
    /**
     * Scan time used when the caller gives none, in milliseconds.
     */
    private static final long SEARCH_TIME = 30000L;

    /** Made by the first getDisplayControl / getKeypadControl of the readers that have them. */
    protected DisplayControl mDisplayControl;
    protected KeyPadControl mKeyPadControl;
    /**
     * Listener of the latest search, kept so that cancelSearch can complete its discovery.
     */
    private SearchListener searchListener;

    @Override
    public boolean initialize(@NonNull Context ctx, @NonNull DeviceStatusHandler deviceStatusHandler) {
        LogUtils.write(TAG, "initialize");
        // A second initialize first unregisters the receiver from the context it was registered
        // with, before context is replaced.
        if (context != null && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = false;
        }
        context = ctx.getApplicationContext();
        currentDeviceStatusHandler = deviceStatusHandler;
        // The base initialize runs before the type check, and its result is what a supported type
        // returns.
        boolean result = super.initialize(ctx, deviceStatusHandler);

        CommunicationType type = getActivatedDeviceCommunicationType();
        // With an unsupported type, the status handler hears false with the reason, and no open is
        // tried.
        if (!supports(type)) {
            postDeviceStatusOnUiThread(deviceStatusHandler, false, type + " is not supported by " + getType());
            return false;
        }
        if (type == CommunicationType.AudioJack) {
            // opened by HeadsetPlugStateReceiver, at once when a reader is plugged in already
            raiseVolume();
            registerAudioJackListener(context, mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = true;
        } else {
            // Bluetooth and USB are opened at once with the activated device, and the result is
            // reported through landiConnectionCallback.
            openDevice(new DeviceConnectionInfo(communicationManager.getActivatedDevice()), null, landiConnectionCallback);
        }
        return result;
    }

    private boolean supports(CommunicationType type) {
        // Each interface is decided by the subclass, and any type other than these three is
        // unsupported.
        switch (type) {
            case AudioJack:
                return supportsAudioJackInterface();
            case Bluetooth:
                return supportsBluetoothInterface();
            case USB:
                return supportsUSBInterface();
            default:
                return false;
        }
    }

    @Override
    public boolean release() {
        // The receiver is unregistered only if initialize registered it; the flag is cleared
        // either way before the base release.
        if (isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(context, mHeadsetPlugStateReceiver);
        }
        isRegisteredForHeadsetPlugStateUpdates = false;
        return super.release();
    }

    /**
     * Whether a device that the search found is a reader of this manager: its name starts with the
     * type's name (as "RP450c-1234" for RP450c).
     */
    protected boolean isReader(DeviceInfo deviceInfo) {
        return getType().matchesHardwareType(deviceInfo.getName());
    }

    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull SearchListener listener) {
        // Bonded devices are included by default.
        searchDevices(ctx, true, listener);
    }

    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean includeBondedDevices, @NonNull SearchListener listener) {
        searchDevices(ctx, includeBondedDevices, SEARCH_TIME, listener);
    }

    /**
     * The signal strengths are not filtered on: the search does not report them.
     */
    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean includeBondedDevices, @NonNull Long scanTimeInMilliseconds,
                              @Nullable Short minimumSignalStrength, @Nullable Short maximumSignalStrength, @NonNull SearchListener listener) {
        searchDevices(ctx, includeBondedDevices, scanTimeInMilliseconds, listener);
    }

    /**
     * Only Bluetooth devices are searched: without Bluetooth in the list, discovery completes at once.
     */
    @Override
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean includeBondedDevices, @NonNull Long scanTimeInMilliseconds,
                              @Nullable Short minimumSignalStrength, @Nullable Short maximumSignalStrength,
                              @NonNull List<CommunicationType> communicationTypes, @NonNull SearchListener listener) {
        if (communicationTypes.contains(CommunicationType.Bluetooth)) {
            searchDevices(ctx, includeBondedDevices, scanTimeInMilliseconds, listener);
        } else {
            listener.onDiscoveryComplete();
        }
    }

    /**
     * Reports the bonded readers first when asked, then those the Bluetooth discovery finds
     * within the scan time, each once; then onDiscoveryComplete, also when the search could not
     * start (Bluetooth off).
     */
    @Override
    @SuppressLint("MissingPermission")
    public void searchDevices(@NonNull Context ctx, @NonNull Boolean includeBondedDevices, @NonNull Long scanTimeInMilliseconds, @NonNull final SearchListener listener) {
        // Each call replaces the listener that cancelSearch completes and starts a fresh set, so
        // duplicates are removed within one search only.
        searchListener = listener;
        final Set<String> reported = new HashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter on the phone, bonded devices are skipped and the search result
        // decides.
        if (includeBondedDevices && adapter != null) {
            for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                report(new DeviceInfo(bonded.getName(), bonded.getAddress()), reported, listener);
            }
        }
        int result = CommunicationManagerBase.searchDevices(new CommunicationManagerBase.DeviceSearchListener() {
            @Override
            public void discoverOneDevice(DeviceInfo deviceInfo) {
                report(deviceInfo, reported, listener);
            }

            @Override
            public void discoverComplete() {
                listener.onDiscoveryComplete();
            }
        }, false, true, scanTimeInMilliseconds, ctx);
        // A nonzero result means no discovery runs: bonded devices already reported stand, and
        // discovery completes at once.
        if (result != 0) {
            LogUtils.write(TAG, "search not started: " + result);
            listener.onDiscoveryComplete();
        }
    }

    private void report(DeviceInfo deviceInfo, Set<String> reported, SearchListener listener) {
        // Devices without a name are skipped before isReader. reported.add is false for an
        // identifier seen already, so a bonded reader that discovery finds again is reported only
        // once.
        if (deviceInfo.getName() != null && isReader(deviceInfo) && reported.add(deviceInfo.getIdentifier())) {
            // Found readers are always reported as Bluetooth devices, with the DeviceInfo
            // attached.
            listener.onDeviceDiscovered(new Device(getType(), CommunicationType.Bluetooth, deviceInfo.getName(), deviceInfo.getIdentifier(), deviceInfo));
        }
    }

    /**
     * Stops the search and completes discovery on the listener of the last search.
     */
    @Override
    public void cancelSearch() {
        // The listener is cleared afterwards, so a second cancelSearch completes nothing.
        CommunicationManagerBase.stopSearchDevices();
        if (searchListener != null) {
            searchListener.onDiscoveryComplete();
            searchListener = null;
        }
    }

    /**
     * Loads the firmware file into the open reader through the communication manager: progress
     * ("current/total"), then the response of Command.UpdateFirmware.
     */
    @Override
    public void updateFirmware(@NonNull String filePath, @NonNull Integer retryCount, @NonNull DeviceResponseHandler responseHandler) {
        communicationManager.updateFirmware(filePath, retryCount, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void changeSystemLanguage(@NonNull LanguageCode languageCode, @NonNull DeviceResponseHandler responseHandler) {
        // The command bytes for the language come from LandiCommandHelper, and mTimeout is the
        // command's timeout.
        RuaCommand cmd = new RuaCommand(Command.ChangeSystemLanguage, LandiCommandHelper.getChangeSystemLanguageCommand(languageCode), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }
}
