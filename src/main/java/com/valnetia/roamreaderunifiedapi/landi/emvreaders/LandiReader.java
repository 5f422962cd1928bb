/*
 * Turns most reader API calls into a RuaCommand that runs on the shared communicationManager. Each
 * command gets a LandiCommandCallback, which turns the reader's progress, answer or error into a
 * parameter map for the caller's handler. Answers that carry card data get a KSN in one of three
 * ways: it is read from the response, reused from the status stored earlier in the transaction, or
 * fetched with a follow-up EncryptedDataStatus command. State shared across calls includes the
 * expected DOLs used to parse EMV answers, the cached version and capabilities maps, pending AID
 * batches, a held-back RP350x selection answer and the cancel flags. Connection callbacks report
 * opens and closes to the registered status handler, reopen the audio jack reader on a headset
 * plug and drive the one-shot release and turn-on callbacks. Multi-step exchanges chain the next
 * command from inside the previous command's callback: sliced JSON provisioning, batched AID
 * submission and multi-part log retrieval.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.E2EEMode;
import com.valnetia.roamreaderunifiedapi.constants.E2EEParameter;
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
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.BaseTrackData;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.EncryptedDataStatusResponse;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfoExt;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.AJConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiResponseParser;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract reader manager. Subclasses answer the supports checks, and getType() switches on
 * device-specific behaviour such as the RP350x AID handling and the RP450c audio jack turn-on. The
 * object returns itself as both configuration manager and transaction manager, so every public
 * command shares the fields below and the single communicationManager inherited from the base
 * class.
 */
public abstract class LandiReader extends BaseDeviceManager implements ConfigurationManager, TransactionManager {

    private static final String logTag = "LandiReader";
    // DOL lists the reader returns in EMV responses; they are needed to parse the response data.
    protected List<Parameter> amountDOL;
    /**
     * This list, amountDOL, responseDOL and the two contactless lists are passed to
     * LandiResponseParser.parseEMVCommandResponse for every EMV answer and EMV error. They start
     * null until a setter or a JSON profile assigns them, and the setters store the list reference
     * rather than a copy.
     */
    protected List<Parameter> onlineDOL;
    protected List<Parameter> responseDOL;
    protected List<Parameter> contactlessOnlineDOL;
    protected List<Parameter> contactlessResponseDOL;
    /**
     * Sent to the reader by setMagStripeDOL and replaced from the MagStripe key whenever a JSON
     * profile is loaded.
     */
    protected List<Parameter> magstripeDOL;

    /**
     * A single instance per reader. On a headset plug broadcast it updates headsetPlugged and,
     * once the manager is initialized, opens an audio jack device through landiConnectionCallback.
     */
    protected final HeadsetPlugStateReceiver mHeadsetPlugStateReceiver = new HeadsetPlugStateReceiver();

    /**
     * Default timeout handed to almost every RuaCommand. setCommandTimeout replaces it for
     * commands built afterwards. waitForCardRemoval is the one command here that passes its own
     * value instead.
     */
    protected int mTimeout = 10;

    /**
     * Set by registerDeviceStatusHandler and cleared by release. LandiConnectionCallback reports
     * opens and closes to it. A close with a message on the audio jack reinitializes the manager
     * only while this field is non-null.
     */
    protected DeviceStatusHandler currentDeviceStatusHandler;
    protected boolean isRegisteredForHeadsetPlugStateUpdates;
    /**
     * True while the reader waits for a card, a swipe or an application choice. Commands that
     * start such a wait set it. Card events, any success, any error and timeouts clear it, and
     * VasSyncAndGetAuthority sets it again after its answer.
     */
    protected boolean canCallCancelWait;
    /**
     * Calibration data given to the calibration initialize overload. Every DeviceConnectionInfo
     * built for an audio jack open carries it, and release resets it to null.
     */
    protected CalibrationParameters calibrationParams;

    /**
     * Shared connection callback for headset-triggered opens and for every closeDevice call.
     * turnOnDeviceViaAudioJack uses a separate TurnOnDeviceConnectionCallback so its result goes
     * elsewhere.
     */
    protected LandiConnectionCallback landiConnectionCallback = new LandiConnectionCallback();

    // AIDs that RP350x readers select without asking the application
    private static final Set<ApplicationIdentifier> knownAids;
    static {
        // findKnownAid compares by the AID string, so matching relies only on getAID, not on how
        // ApplicationIdentifier defines equality or hashing. Because it returns the matching
        // string, the set's iteration order never changes the result.
        knownAids = new HashSet<>();
        knownAids.add(new ApplicationIdentifier("A0000001524010", null, null));
        knownAids.add(new ApplicationIdentifier("A0000000042203", null, null));
        knownAids.add(new ApplicationIdentifier("A0000000980840", null, null));

    }

    /**
     * Set only by release(ReleaseHandler). notifyReleaseHandler calls it once from the close
     * callback and clears it.
     */
    private ReleaseHandler releaseHandler;
    /**
     * Holds the status handler that release takes over, so the close release starts can still be
     * reported once. onClose clears it after that single post.
     */
    private DeviceStatusHandler internalStatusHandler;
    /**
     * Set by headset plug broadcasts and cleared when a Bluetooth device is activated. While
     * false, close reports go out with a null message instead of the close text.
     */
    private boolean headsetPlugged;
    /**
     * Raw reader answer to EMVStartTransaction, held back on RP350x while the caller chooses an
     * application. sendCommand replays it for a matching final selection, and StopTransaction
     * discards it.
     */
    private byte[] pendingResponseBytes = null;
    /**
     * AID string the held-back answer belongs to. Only an exact string match in
     * EMVFinalApplicationSelection replays pendingResponseBytes.
     */
    private String pendingAid;
    /**
     * True between an internally issued final selection on RP350x and its answer. It hides that
     * command's sent-progress and makes its answer appear under EMVStartTransaction.
     */
    private boolean finalAppSelectionPending;
    /**
     * Set when cancelExecute accepts a cancel. onError consumes it to ignore exactly one
     * CommandCancelFailed error.
     */
    private boolean cancelWaitRequested;

    /**
     * This map and the next hold parsed ReadVersion and ReadCapabilities answers and are reused
     * until release or the next device status post. Null means the next request goes to the reader
     * again.
     */
    private EnumMap<Parameter, Object> cachedVersionMap;
    private EnumMap<Parameter, Object> cachedCapabilitiesMap;
    /**
     * Collects the parts of a multi-part RetrieveLog answer. It is reset only after the complete
     * log has been delivered.
     */
    private StringBuilder deviceLogBuilder = new StringBuilder();

    /**
     * One-shot callback for turnOnDeviceViaAudioJack. postTurnOnDeviceStatus clears it after its
     * first report.
     */
    private TurnOnDeviceCallback turnOnDeviceCallback;
    /**
     * AIDs not yet sent by the current submit call. takePendingAidBatch consumes them from the
     * front, five at most per reader command.
     */
    private List<ApplicationIdentifier> pendingAids;
    /**
     * Read by raiseVolume to reach the audio service and by onClose when it reinitializes the
     * manager.
     */
    protected Context context;
    /**
     * Last encryption status seen in the current transaction, taken from a response carrying a KSN
     * or from an EncryptedDataStatus answer. sendCommand clears it when an EMVStartTransaction
     * begins, and release clears it too.
     */
    private EncryptedDataStatusResponse encryptedDataStatus;

    /**
     * Virtual track data from the latest card swipe detected during an EMV transaction. It is
     * reset to an empty string on open, timeout and error.
     */
    protected String mOnGuardEncryptedPan;
    protected DeviceResponseHandler mConfigureDolHandler;
    protected Command mConfigureDolCommand;

    /**
     * Every DOL is replaced, with an empty list when its type is missing from the JSON. Loading a
     * profile without a type therefore clears that expectation.
     */
    private void loadDolsFromJson(String jsonString) {
        // amountDOL goes through setExpectedAmountDOL, which removes KSN and EncryptedTrack.
        // parseDolList returns a fresh ArrayList, so that removal cannot hit an unmodifiable list
        // here. The full text is parsed again for each of the six types.
        setExpectedAmountDOL(parseDolList(jsonString, "Amount"));
        setExpectedContactlessOnlineDOL(parseDolList(jsonString, "ContactlessOnline"));
        setExpectedContactlessResponseDOL(parseDolList(jsonString, "ContactlessResponse"));
        setExpectedResponseDOL(parseDolList(jsonString, "Response"));
        setExpectedOnlineDOL(parseDolList(jsonString, "Online"));
        setExpectedMagStripeDOL(parseDolList(jsonString, "MagStripe"));
    }

    /**
     * Lines are rejoined with "\n" after each one, so the text always ends with a newline and
     * other line endings become "\n". The file is decoded with the platform default charset.
     */
    private String readFileContents(@NonNull String jsonFilePath) throws IOException {
        // A missing or unreadable file makes FileInputStream throw FileNotFoundException, an
        // IOException. It reaches the caller of performJsonProvisioning before any command is sent
        // to the reader.
        File file = new File(jsonFilePath);
        FileInputStream fileInputStream = new FileInputStream(file);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
        StringBuilder jsonStringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            jsonStringBuilder.append(line).append("\n");
        }
        bufferedReader.close();
        fileInputStream.close();
        return jsonStringBuilder.toString();
    }

    /**
     * Only the first entry of processor_profile_config_list is read. Any failure (invalid JSON, a
     * missing key, a bad entry) is logged and ends parsing. Entries read before the failure are
     * kept, so the result can be empty or partial.
     */
    private List<Parameter> parseDolList(String jsonString, String type) {
        List<Parameter> dolList = new ArrayList<>();
        try {
            // The path is processor_profile_config_list, then its first object, then dols, then
            // the array under type. An empty profile list makes getJSONObject(0) throw, and that
            // is handled like any other missing key.
            JSONArray dolArray = new JSONObject(jsonString)
                    .getJSONArray("processor_profile_config_list")
                    .getJSONObject(0).getJSONObject("dols")
                    .getJSONArray(type);
            for (int i = 0; i < dolArray.length(); i++) {
                dolList.add(Parameter.getEnumFromString(dolArray.getString(i)));
            }
        } catch (Exception e) {
            // The message names only the type, whatever the actual failure was. An unparsable JSON
            // text therefore logs one such line for each of the six types.
            LogUtils.write(logTag, String.format("There is no parameter named %s", type));
        }
        return dolList;
    }

    /**
     * The hex payload is sent in slices of 1032 hex characters (516 bytes). For example, 2500
     * characters go out as 0-1031, 1032-2063 and 2064-2499. Each Suspended answer from the reader
     * triggers the next slice. Any other answer, or the answer to the last slice, is handed to
     * handler unchanged.
     */
    private void sendJsonChunk(String jsonHex, int currChunk, DeviceResponseHandler handler) {
        // nextChunk is captured by the inner handler and decides, once the reader answers, whether
        // another slice follows.
        int nextChunk = currChunk + 1;
        int startingPoint = currChunk * 1032;
        // For the last slice the end index is clipped to the length. With 2500 characters, the
        // third slice starts at 2064 and takes min(1032, 436) = 436 characters, ending exactly at
        // 2500.
        String chunk = jsonHex.substring(
                startingPoint,
                startingPoint + Math.min(1032, jsonHex.length() - startingPoint));
        LogUtils.write(logTag, String.format("Sending chunk %d, from %d - %d", currChunk + 1, startingPoint, startingPoint + Math.min(1032, jsonHex.length() -  startingPoint)));
        // Every slice is sent as a JsonProvisioning command. A Suspended answer therefore reaches
        // the inner handler either through onSuspended or through the Suspended marker in
        // onSuccess.
        RuaCommand cmd = new RuaCommand(Command.JsonProvisioning, chunk, mTimeout);
        // A new callback and inner handler are built for each slice, each bound to this slice's
        // numbers. The caller's handler is passed along unchanged, so it finally receives a single
        // answer.
        cmd.execute(communicationManager, new LandiCommandCallback(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                if (data.get(Parameter.ResponseCode) == ResponseCode.Suspended) {
                    // nextChunk * 1032 is where the next slice would start; once it reaches the
                    // length, nothing is left to send. With 2064 characters, nextChunk 2 gives
                    // 2064, so the second slice was the last.
                    if (nextChunk * 1032 < jsonHex.length()) {
                        sendJsonChunk(jsonHex, nextChunk, handler);
                    } else {
                        //when we finish sending the file, call the given handler
                        handler.onResponse(data);
                    }
                } else {
                    // An error or a Success on any slice ends the chain at once, and the remaining
                    // slices are never sent.
                    handler.onResponse(data);
                }
            }

            @Override
            public void onProgress(ProgressMessage progressMessage, String additionalMessage) {
                // Shown as "current/total" with total = length / 1032 + 1. For 2500 characters
                // that gives 1/3, 2/3 and 3/3.
                String progressInfo = String.format("%d/%d", currChunk + 1, jsonHex.length() / 1032 + 1);
                // The reader's own additional message is replaced by the slice counter before
                // being passed on.
                handler.onProgress(progressMessage, progressInfo);
            }
        }));
    }

    /**
     * Called on release and on every device status post.
     */
    private void clearCachedMaps() {
        // Both caches are dropped together. A reconnect to a different reader is then never
        // answered with the previous reader's version or capabilities.
        cachedCapabilitiesMap = null;
        cachedVersionMap = null;
    }

    /**
     * The follow-up callback carries the triggering command and the data parsed so far. Both the
     * answer (the EncryptedDataStatus case in onSuccess) and a failure (onError) are then
     * delivered as one response for the original command.
     */
    private void sendEncryptedDataStatus(Command command, EnumMap<Parameter, Object> prevData, DeviceResponseHandler handler) {
        // The query runs with the current mTimeout. Its callback takes over the handler together
        // with the triggering command and the parsed data, and it performs the final delivery.
        RuaCommand cmd = new RuaCommand(Command.EncryptedDataStatus, LandiCommandHelper.getEncryptedDataStatusCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(command, prevData, handler));
    }

    private boolean hasKsn(EnumMap<Parameter, Object> data) {
        // A KSN key mapped to an empty string counts as missing, so such a response falls through
        // to the other checks in handleResponseMap.
        return data.containsKey(Parameter.KSN) &&
                !((String) data.get(Parameter.KSN)).isEmpty();
    }

    /**
     * This check and the four below treat a key mapped to an empty value as absent. If any of them
     * is true, handleResponseMap delivers the map without adding a stored KSN or asking the reader
     * for one.
     */
    private boolean hasRsaOaepData(EnumMap<Parameter, Object> data) {
        return data.containsKey(Parameter.RSAEncryptedDataOAEP) &&
                !data.get(Parameter.RSAEncryptedDataOAEP).toString().isEmpty();
    }

    private boolean hasSwipedDataWkPan(EnumMap<Parameter, Object> data) {
        return data.containsKey(Parameter.SwipedDataWKPAN) &&
                !data.get(Parameter.SwipedDataWKPAN).toString().isEmpty();
    }

    private boolean hasRsaEncryptedWm(EnumMap<Parameter, Object> data) {
        return data.containsKey(Parameter.RSAEncryptedDataWM) &&
                !data.get(Parameter.RSAEncryptedDataWM).toString().isEmpty();
    }

    private boolean hasAesKsn(EnumMap<Parameter, Object> data) {
        return data.containsKey(Parameter.AESKSN) &&
                !data.get(Parameter.AESKSN).toString().isEmpty();
    }

    private boolean hasRoamAesEmvData(EnumMap<Parameter, Object> data) {
        return data.containsKey(Parameter.RoamAESEncryptedEMVdata) &&
                !data.get(Parameter.RoamAESEncryptedEMVdata).toString().isEmpty();
    }

    private EncryptedDataStatusResponse createEncryptedDataStatusResponse(
            EnumMap<Parameter, Object> data) {
        // Only KSN and EncryptedTrack are taken from the map, and either is null when absent. The
        // object's isRoamE2E result then decides whether encrypted track data is packed into this
        // and later maps.
        return new EncryptedDataStatusResponse(
                (String) data.get(Parameter.KSN),
                (String) data.get(Parameter.EncryptedTrack)
        );
    }

    // Returns the first AID of the list that is one of the known AIDs, or null.
    private String findKnownAid(List<ApplicationIdentifier> parsedAIDList) {
        // The outer loop follows the list's order, so when the reader lists two known AIDs, the
        // one listed first is returned.
        for (ApplicationIdentifier parsedAid : parsedAIDList) {
            for (ApplicationIdentifier knownAid : knownAids) {
                if (knownAid.getAID().equals(parsedAid.getAID()))
                    return knownAid.getAID();
            }
        }
        return null;
    }

    /**
     * Null counts as empty. A submit-command success that arrives with no list set is delivered to
     * the caller instead of sending another batch.
     */
    private boolean hasPendingAids() {
        return pendingAids != null && pendingAids.size() > 0;
    }

    /**
     * Takes up to 5 AIDs from the front of pendingAids. For example, 12 AIDs go out as 5, 5 and 2,
     * each batch sent after the reader has answered the previous one. An empty set still sends one
     * empty batch.
     */
    private List<ApplicationIdentifier> takePendingAidBatch(Command command) {
        List<ApplicationIdentifier> batch;
        switch (command) {
            case SubmitAIDsList:
            case SubmitAIDsWithTLVDataList:
            case SubmitContactlessAIDsList:
                break;
            default:
                break;
        }
        // With five or fewer left, the remainder is copied and the list cleared, so hasPendingAids
        // turns false and the next answer goes to the caller. With 7 AIDs, the first call takes 5
        // and leaves 2, and the second call takes those 2.
        if (pendingAids.size() <= 5) {
            batch = new ArrayList<>(pendingAids);
            pendingAids.clear();
        } else {
            // remove(0) keeps the list's order, so AIDs go out in the order the set's iterator
            // produced when it was copied.
            batch = new ArrayList<>(5);
            for (int i = 0; i < 5; ++i) {
                batch.add(pendingAids.remove(0));
            }
        }
        return batch;
    }

    /**
     * The batch is removed from pendingAids while the command string is built, before the reader
     * answers. The submit cases in onSuccess therefore see only what is still left.
     */
    private void submitAidBatch(Command command, DeviceResponseHandler handler) {
        RuaCommand cmd = new RuaCommand(
                command,
                LandiCommandHelper.getSubmitAIDListCommand(command, takePendingAidBatch(command)),
                mTimeout
        );
        // A plain callback is used. An error on any batch takes the default branch of onError,
        // which ends the chain. The rest stays in pendingAids until the next submit replaces it.
        cmd.execute(communicationManager, new LandiCommandCallback(handler));
    }

    private void cancelWait() {
        LogUtils.write(logTag, "cancelWait");
        // When cancelExecute returns false, only a log line is written and no handler is called.
        if (communicationManager.cancelExecute()) {
            // Set only when cancelExecute accepted the cancel. onError uses it to swallow the one
            // CommandCancelFailed error that follows.
            cancelWaitRequested = true;
        } else {
            LogUtils.write(logTag, "Cannot cancel at this point");
        }
    }

    /**
     * Calls the release handler at most once. When posting to the UI thread, the null check runs
     * inside the runnable, because the handler may already have been called and cleared by the
     * time it runs.
     */
    private void notifyReleaseHandler() {
        // The runnable path is taken only when posting to the UI thread is enabled and this code
        // runs off that thread. Otherwise the handler is called inline on the current thread.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (releaseHandler == null) {
                        LogUtils.writeError(logTag, "Cannot post release status on null mReleaseHandler");
                        return;
                    }
                    releaseHandler.done();
                    releaseHandler = null;
                }
            });
        } else if (releaseHandler != null) {
            // Cleared right after the call, so a second close callback finds it null and skips the
            // call.
            releaseHandler.done();
            releaseHandler = null;
        }
    }

    /**
     * Calls BluetoothDevice.isConnected through reflection. Any failure, including a missing
     * method, is rethrown as IllegalStateException; getAlreadyPairedDevices catches it and reports
     * an error.
     */
    public static boolean isConnected(BluetoothDevice device) {
        try {
            // isConnected is looked up at run time on the device's class. A null return fails when
            // unboxed to boolean, and that failure is wrapped like any other.
            return (Boolean) device.getClass().getMethod("isConnected").invoke(device);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Capability hooks for subclasses. supportsNFC gates the contactless commands, and supportsRKI
     * gates key mapping info, certificate file versions and both RKI commands. A false answer goes
     * out through sendCommandNotSupportedError, and no RuaCommand is built.
     */
    protected abstract boolean supportsNFC();

    protected abstract boolean supportsAudioJackInterface();

    protected abstract boolean supportsUSBInterface();

    protected abstract boolean supportsBluetoothInterface();

    protected abstract boolean supportsRKI();

    /**
     * With no activated device, the audio jack is assumed. onClose and onError use this to decide
     * whether to reinitialize or close.
     */
    protected CommunicationType getActivatedDeviceCommunicationType() {
        // The type is read from the activated device each time. Activating a Bluetooth device
        // after an audio jack one therefore changes how later closes and connection errors are
        // handled.
        return communicationManager.getActivatedDevice() != null ? communicationManager.getActivatedDevice().getConnectionType() : CommunicationType.AudioJack;
    }

    @Override
    public boolean initialize(@NonNull Context context, @NonNull DeviceStatusHandler deviceStatusHandler) {
        // Every initialize overload ends in this one, and only the context is passed on to the
        // base class.
        return super.initialize(context);
    }

    @Override
    public boolean initialize(@NonNull Context context, @NonNull DeviceStatusHandler deviceStatusHandler,
                              @NonNull CalibrationParameters calibrationParams) {
        // Kept for the DeviceConnectionInfo built when an audio jack device is opened.
        this.calibrationParams = calibrationParams;
        return initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, @NonNull DeviceStatusHandler deviceStatusHandler) {
        // noDelay is not used by this reader; the call reduces to the two-argument form.
        return initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, int connectionTimeout, @NonNull DeviceStatusHandler deviceStatusHandler) {
        // noDelay and connectionTimeout are both unused here.
        return initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, boolean noDelay, int connectionTimeout, @NonNull String jsonFile, @NonNull DeviceStatusHandler deviceStatusHandler) throws IOException {
        // The DOLs are set from the given JSON text before initialization continues; DOL types
        // absent from it become empty lists.
        loadDolsFromJson(jsonFile);
        // jsonFile is parsed directly as JSON text, not opened as a path. A text that does not
        // parse leaves every expected DOL as an empty list before initialization runs.
        return initialize(context, deviceStatusHandler);
    }

    @Override
    public boolean initialize(@NonNull Context context, @NonNull Boolean noDelay,
                              @NonNull DeviceStatusHandler deviceStatusHandler, @NonNull LedPairingCallback ledPairingCallback) {
        // LED pairing is reported as not supported before initialization goes on, so the callback
        // is answered whatever initialization returns.
        ledPairingCallback.notSupported();
        // noDelay is unboxed, so a null Boolean throws NullPointerException after the callback has
        // already been told that LED pairing is unsupported.
        return initialize(context, noDelay.booleanValue(), deviceStatusHandler);
    }

    @Override
    public boolean release() {
        // The current handler is moved to internalStatusHandler before being cleared, so the close
        // started below can still report its status once (see onClose). closeDevice(null) passes
        // no message, which keeps onClose from reinitializing.
        internalStatusHandler = currentDeviceStatusHandler;
        LogUtils.write(logTag, "release::setting status handler to null");
        currentDeviceStatusHandler = null;
        closeDevice(null);
        // Cleared after the close is requested. A later audio jack open built before calibration
        // data is supplied again carries null calibration parameters. The next transaction starts
        // without a stored encryption status.
        calibrationParams = null;
        encryptedDataStatus = null;
        clearCachedMaps();
        // The base release runs after local state is cleared, and its result becomes this method's
        // result.
        return super.release();
    }

    @Override
    public void release(@NonNull ReleaseHandler handler) {
        // Stored before release() so the close callback can find it. notifyReleaseHandler calls it
        // once and clears it.
        releaseHandler = handler;
        // The boolean from release() is dropped here; completion is signalled only through the
        // handler.
        release();
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        // Returns this object, so configuration and transaction calls share the same fields,
        // caches and callbacks.
        return this;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    @Override
    public void requestPairing(AudioJackPairingListener pairingListener) {
        // Audio jack pairing is not offered. The listener is told so at once, on the calling
        // thread, and nothing is sent to the reader.
        pairingListener.onPairNotSupported();
    }

    @Override
    public void requestPairing(@NonNull AudioJackPairingListenerWithDevice audioJackPairingListenerWithDevice) {
        // Same as the other overload: the listener hears straight away that pairing is not
        // supported.
        audioJackPairingListenerWithDevice.onPairNotSupported();
    }

    /**
     * Both confirmPairing and cancelSearch have empty bodies. requestPairing in this class never
     * starts a pairing that could be confirmed.
     */
    @Override
    public void confirmPairing(@NonNull Boolean confirmation) {

    }

    @Override
    public void cancelSearch() {

    }

    @Override
    public boolean isReady() {
        // Only OPEN_DEVICE_SUCCESS counts as ready; every other status returns false.
        return (communicationManager.getDeviceStatus() == DeviceStatus.OPEN_DEVICE_SUCCESS);
    }

    @Override
    public void registerDeviceStatusHandler(@NonNull DeviceStatusHandler handler) {
        // Replaces any earlier handler. Open and close reports from LandiConnectionCallback go to
        // whichever handler is registered when they arrive.
        currentDeviceStatusHandler = handler;
    }

    @Override
    public void updateFirmware(@NonNull String filePath, @NonNull DeviceResponseHandler responseHandler) {
        // Delegates with a retry count of 0. Both overloads answer not supported, so the file path
        // is never read.
        updateFirmware(filePath, 0, responseHandler);
    }

    @Override
    public void updateFirmware(@NonNull String filePath, @NonNull Integer retryCount, @NonNull DeviceResponseHandler responseHandler) {
        // The retry count and file path are ignored; the answer is a not-supported response for
        // UpdateFirmware.
        sendCommandNotSupportedError(Command.UpdateFirmware, responseHandler);
    }

    @Override
    public void getBatteryStatus(@NonNull DeviceResponseHandler responseHandler) {
        // The answer is a single level value. The BatteryInfo case of onSuccess clamps anything
        // above 100 to 100.
        RuaCommand cmd = new RuaCommand(Command.BatteryInfo, LandiCommandHelper.getBatteryStatusCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void getBatteryLevelWithChargingStatus(@NonNull DeviceResponseHandler responseHandler) {
        // A separate command from getBatteryStatus; its answer also yields IsDeviceCharging in
        // onSuccess.
        RuaCommand cmd = new RuaCommand(
                Command.BatteryInfoWithChargingStatus,
                LandiCommandHelper.getBatteryLevelWithChargingStatusCommand(),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void getDeviceStatistics(@NonNull DeviceResponseHandler deviceResponseHandler) {
        // Device statistics are answered as not supported without contacting the reader.
        sendCommandNotSupportedError(Command.DeviceStatistics, deviceResponseHandler);
    }

    @Override
    public void enableFirmwareUpdateMode(@NonNull final DeviceResponseHandler responseHandler) {
        sendCommandNotSupportedError(Command.EnableFirmwareUpdateMode, responseHandler);
    }

    @Override
    public void startCalibration(@NonNull Context context, @NonNull CalibrationListener listener) {
        // The adapter is created here when missing, so calibration can run before a device has
        // been opened.
        if (communicationManager.getCommunicationAdapter() == null) {
            // The new adapter receives the context passed to this method, not the context field.
            communicationManager.setCommunicationAdapter(new LandiCommunicationAdapter());
            communicationManager.getCommunicationAdapter().setContext(context);
        }
        // Calibration results go to the listener through the communication manager, not through
        // any DeviceResponseHandler.
        communicationManager.startCalibration(listener);
    }

    @Override
    public void stopCalibration(@NonNull Context context) {
        // The context argument is not used; stopping is left entirely to the communication
        // manager.
        communicationManager.stopCalibration();
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        return communicationManager.getActiveCommunicationType();
    }

    @Override
    public void turnOnDeviceViaAudioJack(@NonNull Context context, @NonNull TurnOnDeviceCallback turnOnDeviceCallback) {
        // Stored first because every outcome, including not supported, is reported through
        // postTurnOnDeviceStatus, which calls the callback once and clears it.
        this.turnOnDeviceCallback = turnOnDeviceCallback;
        DeviceType type = getType();
        // Only RP450c can be turned on this way; other types report notSupported.
        if (DeviceType.RP450c != type) {
            // With asked false, postTurnOnDeviceStatus calls notSupported on the stored callback
            // and then clears it.
            postTurnOnDeviceStatusOnUiThread(false, false, null);
            return;
        }
        if (!isWiredHeadsetConnected(context)) {
            // asked true with success false makes the callback report failed with this message,
            // and no open is attempted.
            postTurnOnDeviceStatusOnUiThread(true, false, "No audiojack device detected");
            return;
        }
        // Activated before the open, so getActivatedDeviceCommunicationType reports AudioJack
        // while the open is pending.
        Device device = Device.newAudioJackDeviceInstance(getType());
        activateDevice(device);
        DeviceConnectionInfo deviceConnectionInfo = new DeviceConnectionInfo(device, calibrationParams);
        // The context goes to the base initialize directly, and no status handler is involved. The
        // open result therefore reaches only the turn-on callback.
        initialize(context);
        // A TurnOnDeviceConnectionCallback is used instead of landiConnectionCallback. Open
        // success or failure is then reported to turnOnDeviceCallback and not to the registered
        // status handler.
        openDevice(deviceConnectionInfo, new AJConnectionBehavior(), new TurnOnDeviceConnectionCallback());
    }

    @Override
    public void stopInitialization() {
        // Cancels an open in progress on the communication manager. No handler is called directly
        // from here.
        communicationManager.cancelOpen();
    }

    @Override
    public void cancelFirmwareUpdate() {
        communicationManager.cancelFirmwareUpdate();
    }

    @Override
    public Boolean activateDevice(@NonNull Device device) {
        LogUtils.write(logTag, "activateReader::" + device);
        // The device is stored on the communication manager, and later opens, closes and error
        // handling read the connection type from it.
        communicationManager.setActivatedDevice(device);

        // a plugged headset no longer counts once a Bluetooth device is activated
        if (device.getConnectionType() == CommunicationType.Bluetooth && headsetPlugged) {
            headsetPlugged = false;
        }
        // Always returns true; activation cannot fail in this class.
        return true;
    }

    @Override
    public List<Device> getAvailableDevices() {
        // A new empty list on every call, so no devices are ever listed and callers may change the
        // result freely.
        return new ArrayList<>();
    }

    @Override
    public void generateBeep(@NonNull DeviceResponseHandler responseHandler) {
        // Answered by the default branch of onSuccess, so the map holds only Command and
        // ResponseCode.
        RuaCommand cmd = new RuaCommand(Command.GenerateBeep, LandiCommandHelper.getGenerateBeepCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void clearAIDSList(@NonNull DeviceResponseHandler responseHandler) {
        // Deprecated commands still go to the reader. Their answer carries only Command and
        // ResponseCode, through the default branch.
        RuaCommand cmd = new RuaCommand(Command.ClearAIDsList, LandiCommandHelper.getClearAIDsListCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void clearPublicKeys(@NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.ClearPublicKeys, LandiCommandHelper.getClearPubliKeysCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void resetDevice(@NonNull DeviceResponseHandler responseHandler) {
        // The reset answer likewise takes the default branch. Cached version and capabilities stay
        // until the next device status post or release.
        RuaCommand cmd = new RuaCommand(Command.ResetDevice, LandiCommandHelper.getResetReaderCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void retrieveKSN(@NonNull DeviceResponseHandler responseHandler) {
        // Uses key loading index 1. The KSN comes back in the RetrieveKSN case of onSuccess as the
        // hex form of the raw answer.
        RuaCommand cmd = new RuaCommand(Command.RetrieveKSN, LandiCommandHelper.getRetrieveKSNCommand(1), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void retrieveKSN(@NonNull Integer keyLoadingIndex, @NonNull DeviceResponseHandler responseHandler) {
        // The index is passed to the command helper without a local range check.
        RuaCommand cmd = new RuaCommand(Command.RetrieveKSN, LandiCommandHelper.getRetrieveKSNCommand(keyLoadingIndex), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void revokePublicKey(@NonNull PublicKey publicKey, @NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.RevokePublicKey, LandiCommandHelper.getRevokePublicKeyCommand(publicKey), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void bluetoothPairing(@NonNull PairingBluetoothMode bluetoothMode, @Nullable String pinCodeStatus, @NonNull DeviceResponseHandler responseHandler) {
        // pinCodeStatus may be null and is passed to the helper as is.
        RuaCommand cmd = new RuaCommand(Command.BluetoothPairing, LandiCommandHelper.getBluetoothPairingCommand(bluetoothMode, pinCodeStatus), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void setCommandTimeout(@NonNull Integer timeout) {
        // Only commands built after this call use the new value; a RuaCommand already executing
        // keeps the timeout it was built with. A null Integer throws on unboxing.
        mTimeout = timeout.intValue();
    }

    @Deprecated
    @Override
    public void setAmountDOL(@NonNull List<Parameter> dol, @NonNull DeviceResponseHandler responseHandler) {
        // setExpectedAmountDOL stores and trims dol itself, so the list sent to the reader also
        // lacks KSN and EncryptedTrack.
        setExpectedAmountDOL(dol);
        RuaCommand cmd = new RuaCommand(
                Command.ConfigureAmountDOLData,
                LandiCommandHelper.getConfigureDOLListCommand(
                        Command.ConfigureAmountDOLData,
                        dol
                ),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void setOnlineDOL(@NonNull List<Parameter> dol, @NonNull DeviceResponseHandler responseHandler) {
        // The expectation is stored before the reader answers. A failed configuration still
        // changes how later EMV answers are parsed.
        setExpectedOnlineDOL(dol);
        RuaCommand cmd = new RuaCommand(
                Command.ConfigureOnlineDOLData,
                LandiCommandHelper.getConfigureDOLListCommand(
                        Command.ConfigureOnlineDOLData,
                        onlineDOL
                ),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void setResponseDOL(@NonNull List<Parameter> dol, @NonNull DeviceResponseHandler responseHandler) {
        setExpectedResponseDOL(dol);
        RuaCommand cmd = new RuaCommand(
                Command.ConfigureResponseDOLData,
                LandiCommandHelper.getConfigureDOLListCommand(
                        Command.ConfigureResponseDOLData,
                        responseDOL
                ),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void setMagStripeDOL(@NonNull List<Parameter> dol, @NonNull DeviceResponseHandler responseHandler) {
        setExpectedMagStripeDOL(dol);
        // Like the online and response setters, the list is stored and sent as given, with none of
        // the KSN and EncryptedTrack removal done for amountDOL.
        RuaCommand cmd = new RuaCommand(
                Command.ConfigureMagStripeDOL,
                LandiCommandHelper.getConfigureDOLListCommand(
                        Command.ConfigureMagStripeDOL,
                        magstripeDOL
                ),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void setUserInterfaceOptions(@NonNull DeviceResponseHandler responseHandler) {
        // The payload comes entirely from the helper; no argument of this overload shapes it.
        RuaCommand cmd = new RuaCommand(
                Command.ConfigureUserInterfaceOptions,
                LandiCommandHelper.getSetUserInterfaceOptionsCommand(),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void setEnergySaverModeTime(@NonNull Integer secondsToSleep, @NonNull DeviceResponseHandler responseHandler) {
        // The accepted range is 0 to 1800 seconds inclusive. Anything else is rejected locally
        // without contacting the reader.
        if (!(secondsToSleep >= 0 && secondsToSleep <= 1800)) {
            // The rejection map carries the same Command, ResponseCode and ErrorCode keys a reader
            // error would, so callers handle local and reader rejections alike. For example, 1801
            // seconds is refused here with InvalidParameters.
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.EnergySaverModeTime);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        // secondsToSleep is unboxed for the helper call, and the reader's answer takes the default
        // branch of onSuccess.
        RuaCommand cmd = new RuaCommand(
                Command.EnergySaverModeTime,
                LandiCommandHelper.getEnergySaverModeTimeCommand(secondsToSleep),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void setShutDownModeTime(@NonNull Integer secondsToShutdown, @NonNull DeviceResponseHandler responseHandler) {
        // The accepted range is 0 to 3600 seconds inclusive, rejected locally otherwise.
        if (!(secondsToShutdown >= 0 && secondsToShutdown <= 3600)) {
            // 3601 or -1 seconds fail here with InvalidParameters, tagged with ShutDownModeTime.
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.ShutDownModeTime);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        RuaCommand cmd = new RuaCommand(
                Command.ShutDownModeTime,
                LandiCommandHelper.getShutDownModeTimeCommand(secondsToShutdown),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void submitAIDList(@NonNull Set<ApplicationIdentifier> aids, @NonNull DeviceResponseHandler responseHandler) {
        // The set is copied into a list so that batches can be removed from the front, in the
        // set's iteration order. A new submit replaces any list still pending.
        pendingAids = new ArrayList<>(aids);
        // Only the first batch is sent here. The SubmitAIDsList case in onSuccess sends the rest,
        // one batch per reader answer, with the same handler.
        submitAidBatch(Command.SubmitAIDsList, responseHandler);
    }

    @Deprecated
    @Override
    public void submitAIDWithTLVDataList(@NonNull Set<ApplicationIdentifier> aids, @NonNull DeviceResponseHandler responseHandler) {
        // Same batching as submitAIDList. The command type travels with each batch, so the helper
        // receives the TLV variant for every batch.
        pendingAids = new ArrayList<>(aids);
        submitAidBatch(Command.SubmitAIDsWithTLVDataList, responseHandler);
    }

    @Deprecated
    @Override
    public void setApplicationSelectionFlag(@NonNull ApplicationSelectionOption option, @NonNull DeviceResponseHandler responseHandler) {
        // Refused locally whatever option is given.
        sendCommandNotSupportedError(Command.SetApplicationSelectionFlag, responseHandler);
    }

    @Deprecated
    @Override
    public void submitContactlessAIDList(@NonNull Set<ApplicationIdentifier> aids, @NonNull DeviceResponseHandler responseHandler) {
        // Contactless AIDs share pendingAids with the contact submits. Starting one submit while
        // another is in progress replaces the AIDs the first one had not yet sent.
        pendingAids = new ArrayList<>(aids);
        submitAidBatch(Command.SubmitContactlessAIDsList, responseHandler);
    }

    @Deprecated
    @Override
    public void submitPublicKey(@NonNull PublicKey key, @NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.SubmitPublicKey, LandiCommandHelper.getSubmitPublicKeyListCommand(key), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void setExpectedAmountDOL(@NonNull List<Parameter> amountDOL) {
        // The list is kept by reference, and KSN and EncryptedTrack are removed from the caller's
        // own list. An unmodifiable list makes remove throw UnsupportedOperationException.
        this.amountDOL = amountDOL;
        this.amountDOL.remove(Parameter.KSN);
        this.amountDOL.remove(Parameter.EncryptedTrack);
        LogUtils.write(logTag, "setExpectedAmountDOL::" + this.amountDOL.toString());
    }

    @Override
    public void setExpectedOnlineDOL(@NonNull List<Parameter> onlineDOL) {
        // Stored as given. Later changes the caller makes to the list also change parsing, and no
        // entries are removed.
        this.onlineDOL = onlineDOL;
        LogUtils.write(logTag, "setExpectedOnlineDOL::" + this.onlineDOL.toString());
    }

    @Override
    public void setExpectedResponseDOL(@NonNull List<Parameter> responseDOL) {
        this.responseDOL = responseDOL;
        LogUtils.write(logTag, "setExpectedResponseDOL::" + this.responseDOL.toString());
    }

    @Override
    public void setExpectedMagStripeDOL(@NonNull List<Parameter> magstripeDOL) {
        this.magstripeDOL = magstripeDOL;
        LogUtils.write(logTag, "setExpectedMagStripeDOL::" + this.magstripeDOL.toString());
    }

    @Override
    public void sendRawcommand(@NonNull String rawCommand, @NonNull DeviceResponseHandler responseHandler) {
        // The string is passed unchanged as the command payload. The answer comes back as hex in
        // RawResponse, and RawResponseWithResponseCode adds a code at the end.
        RuaCommand cmd = new RuaCommand(Command.RawCommand, rawCommand, mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void getDeviceCapabilities(@NonNull DeviceResponseHandler responseHandler) {
        // The cache is filled only by a capabilities response that passes the checks in onSuccess.
        // It is cleared on release and whenever a device status is posted through
        // postDeviceStatusOnStatusHandler. A new map is built for each answer.
        if (cachedCapabilitiesMap != null) {
            //use cached map
            EnumMap<Parameter, Object> dataMap = new EnumMap<>(Parameter.class);
            dataMap.put(Parameter.Command, Command.ReadCapabilities);
            dataMap.put(Parameter.ResponseCode, ResponseCode.Success);
            // putAll copies the cached entries into this new map, so a caller editing its map
            // leaves the cache map itself unchanged.
            dataMap.putAll(cachedCapabilitiesMap);
            postResponseOnUiThread(responseHandler, dataMap);
        } else {
            // Only a fresh reader answer that passes the checks in onSuccess can fill the cache
            // again.
            RuaCommand cmd = new RuaCommand(Command.ReadCapabilities, LandiCommandHelper.getReadCapabilitiesCommand(), mTimeout);
            cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
        }
    }

    @Override
    public void readVersion(@NonNull DeviceResponseHandler responseHandler) {
        // Same caching rules as getDeviceCapabilities: filled by a valid ReadVersion answer,
        // cleared on release and on device status posts.
        if (cachedVersionMap != null) {
            //use cached map
            EnumMap<Parameter, Object> dataMap = new EnumMap<>(Parameter.class);
            dataMap.put(Parameter.Command, Command.ReadVersion);
            dataMap.put(Parameter.ResponseCode, ResponseCode.Success);
            dataMap.putAll(cachedVersionMap);
            postResponseOnUiThread(responseHandler, dataMap);
        } else {
            RuaCommand cmd = new RuaCommand(Command.ReadVersion, LandiCommandHelper.getReadVersionCommand(), mTimeout);
            cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
        }
    }

    @Override
    public void getLastErrorCode(@NonNull DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> dataMap = new EnumMap<>(Parameter.class);
        dataMap.put(Parameter.Command, Command.LastErrorCode);
        dataMap.put(Parameter.ResponseCode, ResponseCode.Success);
        // Answered locally from the adapter's static last error code, without a reader command.
        dataMap.put(Parameter.LastErrorCode, LandiCommunicationAdapter.lastErrorCode);
        // Posted like any reader answer, so the caller gets it through the same handler path even
        // though no command was sent.
        postResponseOnUiThread(responseHandler, dataMap);
    }

    @Override
    public void readKeyMappingInfo(@NonNull DeviceResponseHandler responseHandler) {
        // Readers without RKI support answer not supported at once, and the reader is not
        // contacted.
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.ReadKeyMappingInfo, responseHandler);
            return;
        }
        RuaCommand cmd = new RuaCommand(Command.ReadKeyMappingInfo, LandiCommandHelper.getReadKeyMappingInfoCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void readCertificateFilesVersion(@NonNull DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.ReadCertificateFilesVersion, responseHandler);
            return;
        }
        RuaCommand cmd = new RuaCommand(Command.ReadCertificateFilesVersion, LandiCommandHelper.getReadCertificateFilesVersionCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void loadSessionKey(@NonNull Integer keyLength, @NonNull String keyData, @NonNull String keyLoadingArea, @NonNull String mKeyData, @NonNull String mKeyTDESVerificationData, @NonNull String keyDataVerification, @NonNull DeviceResponseHandler responseHandler) {
        // keyLength must be 0 or 1; with 1, the TDES verification data is required as well.
        // TextUtils.isEmpty treats null as empty. keyDataVerification is not checked.
        if (TextUtils.isEmpty(keyData) ||
                !(0 <= keyLength && keyLength <= 1) ||
                TextUtils.isEmpty(keyLoadingArea) ||
                TextUtils.isEmpty(mKeyData) ||
                ((1 == keyLength) && TextUtils.isEmpty(mKeyTDESVerificationData))) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.LoadSessionKey);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        // The six strings reach the helper unchanged once the checks above have passed.
        RuaCommand cmd = new RuaCommand(
                Command.LoadSessionKey,
                LandiCommandHelper.getLoadSessionKeyCommand(keyLength, keyData, keyLoadingArea, mKeyData, mKeyTDESVerificationData, keyDataVerification),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void loadSessionKey(@NonNull Integer keyLength, @NonNull KeyUsage keyUsage, @NonNull String keyData, @NonNull String keyLoadingArea, @NonNull String mKeyData, @NonNull String keyDataVerification, @NonNull DeviceResponseHandler responseHandler) {
        // Same checks as the other overload, without the TDES verification data.
        if (TextUtils.isEmpty(keyData) ||
                !(0 <= keyLength && keyLength <= 1) ||
                TextUtils.isEmpty(keyLoadingArea) ||
                TextUtils.isEmpty(mKeyData)) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.LoadSessionKey);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        // keyUsage is not validated here; only the helper reads it.
        RuaCommand cmd = new RuaCommand(
                Command.LoadSessionKey,
                LandiCommandHelper.getLoadSessionKeyCommand(keyLength, keyUsage, keyData, keyLoadingArea, mKeyData, keyDataVerification),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void getVasVersion(@NonNull DeviceResponseHandler responseHandler) {
        // Parsed in the GetVasVersion case of onSuccess into VasVersion.
        RuaCommand cmd = new RuaCommand(Command.GetVasVersion, LandiCommandHelper.getVASVersionCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void getVasMerchantCount(@NonNull DeviceResponseHandler responseHandler) {
        // The count is read as an integer from the whole answer by HexUtils.byteArrayToInt.
        RuaCommand cmd = new RuaCommand(
                Command.GetVasMerchantCount,
                LandiCommandHelper.getVASMerchantsCountCommand(),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void clearVasMerchants(@NonNull DeviceResponseHandler responseHandler) {
        // A first answer byte of 3 turns this into a VasBadLength error in onSuccess.
        RuaCommand cmd = new RuaCommand(
                Command.ClearVasMerchants,
                LandiCommandHelper.getClearVASMerchantsCommand(),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));

    }

    @Override
    public void getVasErrorMessage(@NonNull DeviceResponseHandler responseHandler) {
        // The answer text is stored under LastVasErrorMessage.
        RuaCommand cmd = new RuaCommand(
                Command.GetVasErrorMessage,
                LandiCommandHelper.getVASErrorMessageCommand(),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void getVasExchangedMessageLog(@NonNull DeviceResponseHandler responseHandler) {
        // The answer is stored under VasExchangedMessageLog.
        RuaCommand cmd = new RuaCommand(
                Command.GetVasExchangedMessageLog,
                LandiCommandHelper.getVASExchangedMessageLogCommand(),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void enableVasMode(@NonNull VasMode mode, @NonNull DeviceResponseHandler responseHandler) {
        // Shares the VasBadLength mapping with clearVasMerchants in onSuccess.
        RuaCommand cmd = new RuaCommand(
                Command.EnableVasMode,
                LandiCommandHelper.getEnableVasModeCommand(mode),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void enableVasPlseState(@NonNull Boolean enablePlseNotification, @NonNull DeviceResponseHandler responseHandler) {
        // The answer takes the default branch and carries only the command and response code.
        RuaCommand cmd = new RuaCommand(
                Command.EnableVasPlseState,
                LandiCommandHelper.getEnableVasPlseStateCommand(enablePlseNotification),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));

    }

    @Override
    public void getVasDataForMerchant(@NonNull Integer merchantIdx, @NonNull DeviceResponseHandler responseHandler) {
        // merchantIdx is passed unchecked. The answer is parsed by parseVasData, the same parser
        // used for startVas.
        RuaCommand cmd = new RuaCommand(
                Command.GetVasDataForMerchant,
                LandiCommandHelper.getVasDataForMerchantCommand(merchantIdx),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void enableVasModeForMerchant(@NonNull VasMode vasMode, @NonNull String merchantIdentifier, @NonNull DeviceResponseHandler responseHandler) {
        // A first answer byte of 2 is reported as VasBadValue; any other value stays Success.
        RuaCommand cmd = new RuaCommand(
                Command.EnableVasModeForMerchant,
                LandiCommandHelper.getEnableVasModeForMerchantCommand(vasMode, merchantIdentifier),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void addVasMerchant(@NonNull VasMode vasMode, @NonNull String merchantIdentifier, @NonNull String merchantUrl, @NonNull String categoryFilter, @NonNull DeviceResponseHandler responseHandler) {
        // Same VasBadValue mapping as enableVasModeForMerchant. None of the four strings is
        // checked locally.
        RuaCommand cmd = new RuaCommand(
                Command.AddVasMerchant,
                LandiCommandHelper.getAddVasMerchantCommand(vasMode, merchantIdentifier, merchantUrl, categoryFilter),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void startVas(@NonNull Integer timeout, @NonNull Boolean canMagneticSwipeEventThatInteruptVASInDualMode, @NonNull Boolean canChipCardInsertedEventThatInteruptVASInDualMode, @NonNull Boolean canKeyPressEventThatInteruptVASInDualMode, @NonNull DeviceResponseHandler responseHandler) {
        // timeout only goes into the payload; the RuaCommand itself waits for mTimeout.
        RuaCommand cmd = new RuaCommand(
                Command.StartVas,
                LandiCommandHelper.getStartVasCommand(
                        timeout,
                        canMagneticSwipeEventThatInteruptVASInDualMode,
                        canChipCardInsertedEventThatInteruptVASInDualMode,
                        canKeyPressEventThatInteruptVASInDualMode
                ),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void getFirmwareChecksumInfo(@NonNull FirmwareChecksumType firmwareChecksumType, @NonNull DeviceResponseHandler responseHandler) {
        // The answer is decoded as ASCII, and non-ASCII characters are replaced before it is
        // stored as FirmwareChecksum.
        RuaCommand cmd = new RuaCommand(
                Command.GetFirmwareChecksumInfo,
                LandiCommandHelper.getFirmwareChecksumCommand(firmwareChecksumType),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void configureBeep(@NonNull Boolean suppressMagneticCardActionBeep, @NonNull Boolean suppressRemoveCardBeep, @NonNull Boolean suppressEMVStartTransactionBeep, @NonNull DeviceResponseHandler responseHandler) {
        // The three flags are passed to the helper with no local checks.
        RuaCommand cmd = new RuaCommand(
                Command.ConfigureBeep,
                LandiCommandHelper.getConfigureBeepCommand(
                        suppressMagneticCardActionBeep,
                        suppressRemoveCardBeep,
                        suppressEMVStartTransactionBeep
                ),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void setFirmwareVersion(@NonNull FirmwareComponentType firmwareComponentType, @NonNull String version, @NonNull DeviceResponseHandler responseHandler) {
        // At most 30 characters. Longer versions are rejected before any command is built.
        if (!(version.length() <= 30)) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.SetFirmwareVersion);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        // Exactly 30 characters is still accepted, and so is an empty version.
        RuaCommand cmd = new RuaCommand(
                Command.SetFirmwareVersion,
                LandiCommandHelper.getSetFirmwareVersionCommand(firmwareComponentType, version),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void getFirmwareVersion(@NonNull FirmwareComponentType firmwareComponentType, @NonNull DeviceResponseHandler responseHandler) {
        // Parsed by parseFirmwareVersion in onSuccess.
        RuaCommand cmd = new RuaCommand(
                Command.GetFirmwareVersion,
                LandiCommandHelper.getGetFirmwareVersionCommand(firmwareComponentType),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void enableRkiMode(@NonNull DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.EnableRkiMode, responseHandler);
            return;
        }
        RuaCommand cmd = new RuaCommand(
                Command.EnableRkiMode,
                LandiCommandHelper.getEnableRkiModeCommand(),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void triggerRki(@NonNull String serviceName, @NonNull DeviceResponseHandler responseHandler) {
        if (!supportsRKI()) {
            sendCommandNotSupportedError(Command.TriggerRki, responseHandler);
            return;
        }
        // triggerRki does not use RuaCommand; the communication manager runs it with the service
        // name. The result still arrives through a LandiCommandCallback and reaches onSuccess or
        // onError.
        communicationManager.triggerRki(serviceName, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported, @NonNull Boolean isAMEXSupported, @NonNull Boolean enableCryptogram17, @NonNull Boolean enableOnlineCryptogram, @NonNull Boolean enableOnline, @NonNull Boolean enableMagStripe, @NonNull Boolean enableMagChip, @NonNull Boolean enableQVSDC, @NonNull Boolean enableMSD, @NonNull DeviceResponseHandler responseHandler) {
        // -1 selects the command form without an outcome display time.
        configureContactlessTransactionOptions(
                isCVMSupported,
                isAMEXSupported,
                enableCryptogram17,
                enableOnlineCryptogram,
                enableOnline,
                enableMagStripe,
                enableMagChip,
                enableQVSDC,
                enableMSD,
                -1,
                responseHandler
        );
    }

    @Deprecated
    @Override
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported, @NonNull Boolean isAMEXSupported, @NonNull Boolean enableCryptogram17, @NonNull Boolean enableOnlineCryptogram, @NonNull Boolean enableOnline, @NonNull Boolean enableMagStripe, @NonNull Boolean enableMagChip, @NonNull Boolean enableQVSDC, @NonNull Boolean enableMSD, @NonNull Integer contactlessOutcomeDisplayTime, @NonNull DeviceResponseHandler responseHandler) {
        // The DPAS EMV and DPAS MSR flags default to false in this overload.
        configureContactlessTransactionOptions(
                isCVMSupported,
                isAMEXSupported,
                enableCryptogram17,
                enableOnlineCryptogram,
                enableOnline,
                enableMagStripe,
                enableMagChip,
                enableQVSDC,
                enableMSD,
                false,
                false,
                contactlessOutcomeDisplayTime,
                responseHandler
        );
    }

    @Deprecated
    @Override
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported, @NonNull Boolean isAMEXSupported, @NonNull Boolean enableCryptogram17, @NonNull Boolean enableOnlineCryptogram, @NonNull Boolean enableOnline, @NonNull Boolean enableMagStripe, @NonNull Boolean enableMagChip, @NonNull Boolean enableQVSDC, @NonNull Boolean enableMSD, @NonNull Boolean isDPASEmvSupported, @NonNull Boolean isDPASMsrSupported, @NonNull Integer contactlessOutcomeDisplayTime, @NonNull DeviceResponseHandler responseHandler) {
        // Issuer scripts stay enabled here, so bit 7 of byte1 stays clear.
        configureContactlessTransactionOptions(
                isCVMSupported,
                isAMEXSupported,
                enableCryptogram17,
                enableOnlineCryptogram,
                enableOnline,
                enableMagStripe,
                enableMagChip,
                enableQVSDC,
                enableMSD,
                isDPASEmvSupported,
                isDPASMsrSupported,
                contactlessOutcomeDisplayTime,
                false,
                responseHandler
        );
    }

    @Deprecated
    @Override
    public void configureContactlessTransactionOptions(@NonNull Boolean isCVMSupported, @NonNull Boolean isAMEXSupported, @NonNull Boolean enableCryptogram17, @NonNull Boolean enableOnlineCryptogram, @NonNull Boolean enableOnline, @NonNull Boolean enableMagStripe, @NonNull Boolean enableMagChip, @NonNull Boolean enableQVSDC, @NonNull Boolean enableMSD, @NonNull Boolean isDPASEmvSupported, @NonNull Boolean isDPASMsrSupported, @NonNull Integer contactlessOutcomeDisplayTime, @NonNull Boolean disableIssuerScript, @NonNull DeviceResponseHandler responseHandler) {
        // Support is checked before the time bound, so a reader without NFC answers not supported
        // even for an out-of-range time.
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessTransaction, responseHandler);
            return;
        }

        // Only the upper bound is checked. The time goes out as four hex digits, so 0xFFFF (65535)
        // is the largest value that fits. Negative values select the short form below.
        if (contactlessOutcomeDisplayTime > 0xFFFF) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.ConfigureContactlessTransaction);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }

        // Bits in byte1: disableIssuerScript 7, isCVMSupported 6, DPAS EMV 4, DPAS MSR 3, AMEX 2,
        // cryptogram 17 1, online cryptogram 0. Bit 5 is never set. For example, CVM plus online
        // cryptogram gives 0x41.
        byte byte1 = 0;
        // |= on a byte narrows implicitly, so bit 7 makes byte1 negative (0x80 is -128). The &
        // 0xFF in the format calls turns it back into 128, printed as 80.
        if (disableIssuerScript) byte1 |= (1 << 7);
        if (isDPASEmvSupported) byte1 |= (1 << 4);
        if (isDPASMsrSupported) byte1 |= (1 << 3);
        if (isCVMSupported) byte1 |= (1 << 6);
        if (isAMEXSupported) byte1 |= (1 << 2);
        if (enableCryptogram17) byte1 |= (1 << 1);
        if (enableOnlineCryptogram) byte1 |= (1 << 0);
        // Bits in byte2: online 7, magstripe 4, mag chip 3, qVSDC 2, MSD 0. Bits 6, 5 and 1 stay
        // 0. For example, online plus qVSDC gives 0x84.
        byte byte2 = 0;
        if (enableOnline) byte2 |= (1 << 7);
        if (enableMagStripe) byte2 |= (1 << 4);
        if (enableMagChip) byte2 |= (1 << 3);
        if (enableQVSDC) byte2 |= (1 << 2);
        if (enableMSD) byte2 |= (1 << 0);

        String cmd;
        // A time of 0 or more is appended as four hex digits (3000 gives "0BB8"). -1, which the
        // shorter overloads pass, or any other negative value leaves it out.
        if (-1 < contactlessOutcomeDisplayTime) {
            // With CVM and online cryptogram (0x41), online and qVSDC (0x84) and a time of 3000,
            // this gives FF812400000441840BB800.
            cmd = String.format("FF8124000004%02X%02X%04X00", byte1 & 0xFF, byte2 & 0xFF, contactlessOutcomeDisplayTime);
        } else {
            // The same flags without a time give FF8124000002418400.
            cmd = String.format("FF8124000002%02X%02X00", byte1 & 0xFF, byte2 & 0xFF);
        }

        // The reader's answer goes through the default branch of onSuccess.
        RuaCommand rcmd = new RuaCommand(Command.ConfigureContactlessTransaction, cmd, mTimeout);
        rcmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void setExpectedContactlessOnlineDOL(@NonNull List<Parameter> contactlessOnlineDOL) {
        // Stored by reference and used when parsing contactless EMV answers; nothing is sent to
        // the reader.
        this.contactlessOnlineDOL = contactlessOnlineDOL;
        LogUtils.write(logTag, "setExpectedContactlessOnlineDOL::" + this.contactlessOnlineDOL.toString());
    }

    @Override
    public void setExpectedContactlessResponseDOL(@NonNull List<Parameter> contactlessResponseDOL) {
        this.contactlessResponseDOL = contactlessResponseDOL;
        LogUtils.write(logTag, "setExpectedContactlessResponseDOL::" + this.contactlessResponseDOL.toString());
    }

    @Deprecated
    @Override
    public void setContactlessOnlineDOL(@NonNull List<Parameter> contactlessOnlineDOL, @NonNull DeviceResponseHandler responseHandler) {
        // Support is checked before storing, so a reader without NFC keeps its previous
        // contactless expectation.
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessOnlineDOLData, responseHandler);
            return;
        }
        setExpectedContactlessOnlineDOL(contactlessOnlineDOL);
        RuaCommand cmd = new RuaCommand(
                Command.ConfigureContactlessOnlineDOLData,
                LandiCommandHelper.getConfigureDOLListCommand(
                        Command.ConfigureContactlessOnlineDOLData,
                        this.contactlessOnlineDOL
                ),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void setContactlessResponseDOL(@NonNull List<Parameter> contactlessResponseDOL, @NonNull DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.ConfigureContactlessResponseDOLData, responseHandler);
            return;
        }
        setExpectedContactlessResponseDOL(contactlessResponseDOL);
        RuaCommand cmd = new RuaCommand(
                Command.ConfigureContactlessResponseDOLData,
                LandiCommandHelper.getConfigureDOLListCommand(
                        Command.ConfigureContactlessResponseDOLData,
                        this.contactlessResponseDOL
                ),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void enableContactless(@NonNull DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.EnableContactless, responseHandler);
            return;
        }
        // true selects enabling; disableContactless builds the same helper command with false.
        RuaCommand cmd = new RuaCommand(
                Command.EnableContactless,
                LandiCommandHelper.getEnableContactlessCommand(true),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void disableContactless(@NonNull DeviceResponseHandler responseHandler) {
        if (!supportsNFC()) {
            sendCommandNotSupportedError(Command.DisableContactless, responseHandler);
            return;
        }
        RuaCommand cmd = new RuaCommand(
                Command.DisableContactless,
                LandiCommandHelper.getEnableContactlessCommand(false),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void setUserInterfaceOptions(@NonNull Integer timeoutSeconds, @NonNull LanguageCode languageCode, @NonNull Byte pinPadType, @NonNull Byte backlightControl, @NonNull DeviceResponseHandler responseHandler) {
        // The reader gets milliseconds in 16 bits, so the accepted range is 3 to 65 seconds. 65
        // gives 65000 (0xFDE8); 66 gives 66000, which exceeds 0xFFFF. backlightControl must be 0
        // or 1.
        if (!(timeoutSeconds * 1000 <= 0xFFFF) ||
                !(backlightControl == 0 || backlightControl == 1) ||
                !(timeoutSeconds * 1000 >= 3000)) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        StringBuilder builder = new StringBuilder("FF810600");
        // The payload is the timeout in milliseconds as four hex digits, then the language code in
        // hex, then one byte each for PIN pad type and backlight. With 30 seconds the first field
        // is 7530, and a 12-character payload gets the length 0006.
        String data = String.format(
                "%04X%s%02X%02X",
                timeoutSeconds * 1000,
                languageCode.getISO689CodeInHex(),
                pinPadType,
                backlightControl
        );
        // The length field is the payload size in bytes (hex characters divided by two), written
        // as four hex digits.
        builder.append(String.format("%04X%s00", data.length() / 2, data));

        RuaCommand cmd = new RuaCommand(Command.ConfigureUserInterfaceOptions, builder.toString(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void setUserInterfaceOptions(@NonNull Integer timeoutSeconds, @NonNull LanguageCode defaultLanguageCode, @NonNull Set<LanguageCode> availableLanguageCodes, Boolean allowCardholderToChooseALanguage, @NonNull Byte pinPadType, @NonNull Byte backlightControl, @NonNull DeviceResponseHandler responseHandler) {
        // Same limits as the four-option overload. Here the helper receives the timeout in seconds
        // and builds the whole payload itself.
        if (!(timeoutSeconds * 1000 <= 0xFFFF) ||
                !(backlightControl == 0 || backlightControl == 1) ||
                !(timeoutSeconds * 1000 >= 3000)) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        RuaCommand cmd = new RuaCommand(
                Command.ConfigureUserInterfaceOptions,
                LandiCommandHelper.getExtendedSetUserInterfaceOptionsCommand(
                        timeoutSeconds,
                        defaultLanguageCode,
                        availableLanguageCodes,
                        allowCardholderToChooseALanguage,
                        pinPadType,
                        backlightControl
                ),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void setUserInterfaceOptions(Integer customMessageTimeout, LanguageCode securityPacketLanguage, Boolean isClearScreenActivated, List<LanguageCode> customIdleMessages, Byte additionalDisplayLineConfiguration, Byte displayLineWidth, Byte charWidth, Byte messageWidthCropping, @NonNull DeviceResponseHandler responseHandler) {
        // No local checks; every argument goes to the helper as given.
        RuaCommand cmd = new RuaCommand(
                Command.ConfigureUserInterfaceOptions,
                LandiCommandHelper.getDisplayUserInterfaceOptionsCommand(customMessageTimeout, securityPacketLanguage, isClearScreenActivated,
                        customIdleMessages, additionalDisplayLineConfiguration, displayLineWidth, charWidth, messageWidthCropping),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void sendCommand(@NonNull Map<Parameter, Object> props, @NonNull DeviceResponseHandler responseHandler) {
        LogUtils.write(logTag, "sendCommand");
        Command command = (Command) props.get(Parameter.Command);
        // props must hold Parameter.Command, since a switch on a null enum throws
        // NullPointerException. Commands not listed below are ignored and no response is posted
        // for them.
        switch (command) {
            case EMVStartTransaction:
                canCallCancelWait = true;
                // A status left over from an earlier transaction would otherwise be merged into
                // this transaction's responses by handleResponseMap, attaching an old KSN.
                encryptedDataStatus = null;
                // fall through
            case EMVContinueTransaction:
            case MagStripeTransaction: {
                // getType() and the whole props map go to the helper, which builds the payload for
                // all three commands.
                RuaCommand cmd = new RuaCommand(command, LandiCommandHelper.getTransactionCommand(getType(), props), mTimeout);
                cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
                break;
            }
            case StopTransaction: {
                // drop a held back AID selection response on RP350x
                if (getType() == DeviceType.RP350x && pendingResponseBytes != null) {
                    pendingResponseBytes = null;
                    pendingAid = null;
                }
                // The stop command is built from props as well. Its sent-progress asks the
                // cardholder to remove the card.
                RuaCommand cmd = new RuaCommand(command, LandiCommandHelper.getTransactionStopCommand(props), mTimeout);
                cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
                break;
            }
            case EMVFinalApplicationSelection: {
                // when the selected AID is the one held back from EMVStartTransaction,
                // replay the stored reader response instead of sending a command
                if (getType() == DeviceType.RP350x && pendingResponseBytes != null && props.containsKey(Parameter.ApplicationIdentifier)) {
                    // Only an exact string match with the held-back AID replays the stored
                    // response. Any other AID is sent to the reader as a normal final selection.
                    String selectedAid = props.get(Parameter.ApplicationIdentifier).toString();
                    if (selectedAid.equals(pendingAid)) {
                        // The stored bytes go through a fresh callback so the replay follows the
                        // same path as a real reader answer: command-sent handling, then
                        // selection-completed progress (which clears canCallCancelWait), then
                        // onSuccess parsing with the current DOLs.
                        LandiCommandCallback commandCallback = new LandiCommandCallback(responseHandler);
                        commandCallback.onCommandSent(command, null);
                        commandCallback.onProgress(Command.EMVFinalApplicationSelection, ProgressMessage.ApplicationSelectionCompleted, "C002");
                        commandCallback.onSuccess(Command.EMVFinalApplicationSelection, pendingResponseBytes);
                        // Cleared after the replay so that a second final selection goes to the
                        // reader instead of replaying the same bytes again.
                        pendingResponseBytes = null;
                        pendingAid = null;
                        return;
                    }
                }
                // Reached on readers other than RP350x, when a different AID is chosen, or when
                // nothing is held back.
                RuaCommand cmd = new RuaCommand(command, LandiCommandHelper.getFinalAppSelectionCommand(props), mTimeout);
                cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
                break;
            }
            case EMVResumeTransaction: {
                // No props are used; the resume payload is fixed.
                RuaCommand cmd = new RuaCommand(command, LandiCommandHelper.getResumeTransactionCommand(), mTimeout);
                cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
                break;
            }
            default: {
                break;
            }
        }

    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        // Neither stop method takes a handler. Any result appears in the waiting command's own
        // callback, for instance as CommandCancelledUponReceiptOfACancelWaitCommand in
        // handleErrorMap.
        cancelWait();
    }

    @Override
    public void cancelLastCommand() {
        cancelWait();
    }

    @Override
    public void waitForMagneticCardSwipe(@NonNull DeviceResponseHandler responseHandler) {
        LogUtils.writeInfo(logTag, "startMagStripeTransaction");
        // Marks the reader as waiting for a swipe before the command is sent.
        canCallCancelWait = true;
        RuaCommand cmd = new RuaCommand(
                Command.WaitForMagneticCardSwipe,
                LandiCommandHelper.getReadMagStripeCommand(),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void waitForCardRemoval(@NonNull Integer timeout, @NonNull DeviceResponseHandler responseHandler) {
        // Contact ICC is the default interface for this overload.
        waitForCardRemoval(timeout, PaymentInterface.ICC, responseHandler);
    }

    @Override
    public void waitForCardRemoval(@NonNull Integer timeout, PaymentInterface paymentInterface, @NonNull DeviceResponseHandler responseHandler) {
        // The timeout is sent in milliseconds in 16 bits, so 0 to 65 seconds are accepted. The
        // command's own timeout is this same value, not mTimeout.
        if (!(timeout * 1000 <= 0xFFFF) || !(timeout >= 0)) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.WaitForCardRemoval);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        canCallCancelWait = true;
        // The reader gets milliseconds, while the command's own timeout is the plain value. For
        // example, 20 puts 20000 in the payload and uses 20 as the command timeout.
        RuaCommand rcmd = new RuaCommand(Command.WaitForCardRemoval, LandiCommandHelper.getWaitForCardRemovalCommand(timeout.intValue() * 1000, paymentInterface), timeout);
        rcmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void performJsonProvisioning(@NonNull String jsonFilePath, @NonNull DeviceResponseHandler responseHandler) throws IOException {
        // The whole file is read into memory before anything is sent.
        String jsonString = readFileContents(jsonFilePath);
        performJsonProvisioningString(jsonString, responseHandler);
    }

    @Override
    public void performJsonProvisioningString(@NonNull String jsonStringValue, @NonNull DeviceResponseHandler responseHandler) {
        // The reader takes the JSON as hex, so the length given to the start command is the hex
        // length. A 600-character ASCII document becomes 1200 hex characters and goes out in two
        // slices of 1032 and 168.
        String jsonHex = HexUtils.convertASCII2HexaDecimal(jsonStringValue);
        // Only the length is sent first; the slices follow once the reader answers Suspended.
        RuaCommand cmd = new RuaCommand(Command.JsonProvisioning, LandiCommandHelper.getStartJsonProvisioningCommand(jsonHex.length()), mTimeout);

        cmd.execute(communicationManager, new LandiCommandCallback(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> data) {
                // The start command's Suspended begins the slices at index 0. Any other first
                // answer ends provisioning without sending data.
                if (data.get(Parameter.ResponseCode) == ResponseCode.Suspended) {
                    // This handler is passed as the final handler, so the outcome of the last
                    // slice comes back into this method and is posted through the else branch
                    // below.
                    sendJsonChunk(jsonHex, 0, this);
                } else {
                    if (data.get(Parameter.ResponseCode) == ResponseCode.Success) {
                        // The DOLs are taken from the original text, not the hex, and only after
                        // the reader reports Success. A failed provisioning leaves the expected
                        // DOLs as they were.
                        loadDolsFromJson(jsonStringValue);
                    }
                    EnumMap<Parameter, Object> map = new EnumMap<>(data);
                    postResponseOnUiThread(responseHandler, map);
                }
            }

            @Override
            public void onProgress(ProgressMessage progressMessage, String additionalMessage) {
                // Progress from every slice arrives here with the current/total text and is posted
                // to the caller's handler.
                postProgressOnUiThread(responseHandler, progressMessage, additionalMessage);
            }
        }));
    }

    @Override
    public void getE2EEConfig(@NonNull DeviceResponseHandler responseHandler) {
        LogUtils.writeInfo(logTag, "start E2EECustomConfig");
        // The answer is split on ';' in the GetE2EEConfig case of onSuccess.
        String payloadRaw = LandiCommandHelper.getE2EECustomConfigCommand();
        RuaCommand rcmd = new RuaCommand(Command.GetE2EEConfig, payloadRaw, mTimeout);
        rcmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void setE2EECustomConfig(E2EEMode e2EEMode, int encTagLengthList, boolean encKSNLength, EndPanEncryptionType encPANDigits, EncryptionType encType, PaddingType padding, MSRFormat msrFormat, EMVFormat emvFormat, @NonNull DeviceResponseHandler handler) {
        LogUtils.writeInfo(logTag, "start E2EECustomConfig");
        // All eight settings go to the helper unchecked, and the answer takes the default branch.
        String payloadRaw = LandiCommandHelper.getSetE2EECustomConfigCommand(e2EEMode, encTagLengthList, encKSNLength, encPANDigits, encType, padding, msrFormat, emvFormat);
        RuaCommand rcmd = new RuaCommand(Command.SetE2EECustomConfig, payloadRaw, mTimeout);
        rcmd.execute(communicationManager, new LandiCommandCallback(handler));
    }

    @Override
    public void resetE2EECustomConfig(@NonNull DeviceResponseHandler responseHandler) {
        LogUtils.writeInfo(logTag, "start resetE2EECustomConfig");
        String payloadRaw = LandiCommandHelper.resetE2EECustomConfigCommand();
        RuaCommand rcmd = new RuaCommand(Command.ResetE2EECustomConfig, payloadRaw, mTimeout);
        rcmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void setE2EEObfuscationLevel(int selectedLevel, @NonNull DeviceResponseHandler responseHandler) {
        LogUtils.writeInfo(logTag, "setE2EEObfuscationLevel");
        // The level is passed as given, with no local range check.
        String payloadRaw = LandiCommandHelper.getE2EEObfuscationLevelCommand(selectedLevel);
        RuaCommand rcmd = new RuaCommand(Command.E2EEObfuscationLevel, payloadRaw, mTimeout);
        rcmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void destroyDeviceConfig(@NonNull DeviceResponseHandler responseHandler) {
        LogUtils.writeInfo(logTag, "start destroyDeviceConfig");
        String payloadRaw = LandiCommandHelper.getDestroyDeviceConfigCommand();
        RuaCommand rcmd = new RuaCommand(Command.DestroyDeviceConfig, payloadRaw, mTimeout);
        rcmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    protected void postDeviceStatusOnStatusHandler(DeviceStatusHandler handler, boolean success, String message) {
        // A device status change clears the cached version and capabilities, so the next
        // readVersion or getDeviceCapabilities asks the reader again.
        clearCachedMaps();
        super.postDeviceStatusOnStatusHandler(handler, success, message);
    }

    protected void raiseVolume() {
        // The remaining room is computed once, and the music stream is raised one step per
        // iteration up to its maximum.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The current volume is read once. For example, a maximum of 15 with a current volume of 9
        // gives 6 raise steps.
        int roomToGo = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // FLAG_VIBRATE is the only flag passed, so no volume panel is requested.
        for (int i = 0; i < roomToGo; i++)
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
    }

    protected void openDevice(DeviceConnectionInfo deviceConnectionInfo, ConnectionBehavior connectionBehavior, ConnectionCallback connectionCallback) {
        if (communicationManager != null) {
            // The manager owns the connection; open results reach connectionCallback.
            communicationManager.open(deviceConnectionInfo, connectionBehavior, connectionCallback);
        } else {
            // With no manager, only a log line is written. The callback is never called, so no
            // status is reported.
            LogUtils.write(logTag, "Landi communication manager is null");
        }
    }

    protected void closeDevice(String message) {
        if (communicationManager != null) {
            // Every close reports to landiConnectionCallback. A null message marks a
            // release-driven close and keeps onClose from reinitializing.
            communicationManager.close(message, landiConnectionCallback);
        } else {
            LogUtils.write(logTag, "Landi communication manager is null");
        }
    }

    boolean isHeadsetPlugged() {
        // Package-private read of the flag maintained by the headset receiver and activateDevice.
        return headsetPlugged;
    }

    boolean isWiredHeadsetConnected(Context context) {
        AudioManager audioManager = context != null ?  (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
        // A null context or a missing audio service counts as no headset.
        return audioManager != null ? audioManager.isWiredHeadsetOn() : false;
    }

    @Override
    public void readVersionExt(@NonNull DeviceResponseHandler responseHandler) {
        // The raw answer becomes a ReaderVersionInfoExt without the length check applied to
        // ReadVersion.
        RuaCommand cmd = new RuaCommand(Command.ReadVersionExt, LandiCommandHelper.getReadVersionCommandExt(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void selectE2EKey(@NonNull Integer keyLocationIndex, @NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.SelectE2EKey, LandiCommandHelper.getSelectE2ECommand(keyLocationIndex), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void getCardInsertionStatus(@NonNull DeviceResponseHandler responseHandler) {
        // Deprecated form fixed to ICC; the other overload takes the card type.
        RuaCommand cmd = new RuaCommand(Command.CardInsertionStatus, LandiCommandHelper.getCardInsertionStatusCommand(SmartCardType.ICC), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void getCardInsertionStatus(SmartCardType cardType, @NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.CardInsertionStatus, LandiCommandHelper.getCardInsertionStatusCommand(cardType), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Deprecated
    @Override
    public void getCardPresenceInRFFieldStatus(@NonNull DeviceResponseHandler responseHandler) {
        // The parsed answer is stored under IsCardPresentInRFField.
        RuaCommand cmd = new RuaCommand(Command.CardPresenceInRFFieldStatus, LandiCommandHelper.getCardPresenceInRFFieldStatusCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void startLogRecord(@NonNull DeviceResponseHandler responseHandler) {
        // Boolean.TRUE is passed, the same as calling the other overload with transactionLogsOnly
        // true.
        RuaCommand cmd = new RuaCommand(Command.StartLogRecord, LandiCommandHelper.getStartLogRecordCommand(Boolean.TRUE), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void startLogRecord(Boolean transactionLogsOnly, @NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.StartLogRecord, LandiCommandHelper.getStartLogRecordCommand(transactionLogsOnly), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void stopLogRecord(@NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.StopLogRecord, LandiCommandHelper.getStopLogRecordCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void startLogRecordViaUSB(@NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.StartLogRecordViaUSB, LandiCommandHelper.getStartLogRecordViaUSBCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void stopLogRecordViaUSB(@NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.StopLogRecordViaUSB, LandiCommandHelper.getStopLogRecordViaUSBCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void retrieveLog(@NonNull DeviceResponseHandler responseHandler) {
        // Each call fetches one part. onSuccess repeats the call while the reader signals more.
        RuaCommand cmd = new RuaCommand(Command.RetrieveLog, LandiCommandHelper.getRetrieveLogCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void deleteLog(@NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.DeleteLog, LandiCommandHelper.getDeleteLogCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void resetLog(@NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.ResetLog, LandiCommandHelper.getResetLogCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void deleteRsaOaepPublicKey(@NonNull String keyName, @NonNull DeviceResponseHandler responseHandler) {
        // Delete and select share one parser, used for both success and error answers.
        RuaCommand cmd = new RuaCommand(Command.DeleteRsaOaepPublicKey, LandiCommandHelper.getDeleteRsaOaepPublicKeyCommand(keyName), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void selectRsaOaepPublicKey(@NonNull String keyName, @NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.SelectRsaOaepPublicKey, LandiCommandHelper.getSelectRsaOaepPublicKeyCommand(keyName), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void updateRsaOaepPublicKeyDynamically(@NonNull String keyName, @NonNull String keyFile, @NonNull String signature, @NonNull DeviceResponseHandler responseHandler) {
        // The three strings go to the helper unchecked.
        RuaCommand cmd = new RuaCommand(
                Command.UpdateRsaOaepPublicKeyDynamically,
                LandiCommandHelper.getUpdateRsaOaepPublicKeyDynamicallyCommand(keyName, keyFile, signature),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void waitForInsertion(@NonNull Integer insertionTimeout, @NonNull PaymentInterface paymentInterface, @NonNull DeviceResponseHandler responseHandler) {
        // Same 0 to 65 second range as waitForCardRemoval, but here the command waits for
        // mTimeout.
        if (!(insertionTimeout * 1000 <= 0xFFFF) || !(insertionTimeout >= 0)) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.WaitForInsertion);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        canCallCancelWait = true;
        RuaCommand rcmd = new RuaCommand(Command.WaitForInsertion, LandiCommandHelper.getWaitForInsertionCommand(insertionTimeout.intValue() * 1000, paymentInterface), mTimeout);
        rcmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void powerUpCard(@NonNull PaymentInterface paymentInterface, @NonNull DeviceResponseHandler responseHandler) {
        // Power up and power down differ only in the boolean passed to the same helper.
        RuaCommand cmd = new RuaCommand(Command.PowerUpCard, LandiCommandHelper.getPowerCardCommand(true, paymentInterface), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void powerDownCard(@NonNull PaymentInterface paymentInterface, @NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.PowerDownCard, LandiCommandHelper.getPowerCardCommand(false, paymentInterface), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void exchangeAPDU(@NonNull APDUResponseType type, @NonNull PaymentInterface paymentInterface, @NonNull Integer page, @NonNull DeviceResponseHandler responseHandler) {
        // type, interface and page are passed unchecked, and the answer is parsed by
        // parseAPDUExchangeCommandResponse.
        RuaCommand cmd = new RuaCommand(Command.APDUExchange, LandiCommandHelper.getAPDUExchangeCommand(type, paymentInterface, page), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void displayPredefinedScreen(@NonNull ScreenIndex screenIndex, LanguageCode languageCode, @NonNull DeviceResponseHandler responseHandler) {
        // languageCode may be null and is passed as is.
        RuaCommand cmd = new RuaCommand(
                Command.DisplayPredefinedScreens,
                LandiCommandHelper.displayPredefinedScreensCommand(screenIndex, languageCode),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void launchEchoCommand(@NonNull DeviceResponseHandler responseHandler) {
        // The payload is a fixed string, and the answer is returned as hex in RawResponse.
        RuaCommand cmd = new RuaCommand(Command.EchoCommand, "FFFFFFFF0009010203040506070809", mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void computeMacWithMasterSessionEncryption(@NonNull MacAlgorithm algorithm, @NonNull String keyLocator, @NonNull String macData, @NonNull DeviceResponseHandler responseHandler) {
        // Checked even though the parameters are annotated @NonNull, because the annotations are
        // not enforced at run time.
        if (keyLocator == null || macData == null) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.ComputeMacMasterSession);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        RuaCommand cmd = new RuaCommand(
                Command.ComputeMacMasterSession,
                LandiCommandHelper.getComputeMacCommand(algorithm, keyLocator, macData),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void computeMacWithMasterSessionEncryption(@NonNull MacAlgorithm algorithm, @NonNull String keyLocator, @NonNull Boolean isEncryptedPANIncludedInMacData, @NonNull Integer encryptedPANOffset, @NonNull Integer encryptedPANLength, @NonNull String macData, @NonNull DeviceResponseHandler responseHandler) {
        // The PAN offset and length are passed unchecked; only the two strings are tested.
        if (keyLocator == null || macData == null) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.ComputeMacMasterSession);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        RuaCommand cmd = new RuaCommand(
                Command.ComputeMacMasterSession,
                LandiCommandHelper.getComputeMacCommand(algorithm, keyLocator, isEncryptedPANIncludedInMacData, encryptedPANOffset, encryptedPANLength, macData),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void verifyMacWithMasterSessionEncryption(@NonNull MacAlgorithm algorithm, @NonNull String keyLocator, @NonNull String mac, @NonNull String macInputData, @NonNull DeviceResponseHandler responseHandler) {
        // All three strings are tested before anything is sent.
        if (keyLocator == null || mac == null || macInputData == null) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, Command.VerifyMacMasterSession);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, map);
            return;
        }
        RuaCommand cmd = new RuaCommand(
                Command.VerifyMacMasterSession,
                LandiCommandHelper.getVerifyMacCommand(algorithm, keyLocator, mac, macInputData),
                mTimeout
        );
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void turnOffDevice(@NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.TurnOffDevice, LandiCommandHelper.getTurnOffDeviceCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void getRKIErrorCode(@NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.GetRKIErrorCode, LandiCommandHelper.getGetRKIErrorCodeCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    public void readModuleVersion(@NonNull DeviceResponseHandler responseHandler) {
        RuaCommand cmd = new RuaCommand(Command.ReadModuleVersion, LandiCommandHelper.getReadModuleVersionCommand(), mTimeout);
        cmd.execute(communicationManager, new LandiCommandCallback(responseHandler));
    }

    @Override
    @SuppressLint("MissingPermission")
    public void getAlreadyPairedDevices(Context context, @NonNull String searchedName, @NonNull DeviceResponseHandler responseHandler) {
        // Starts as Error, so the catch block only needs to add ErrorDetails. The result is
        // delivered on the calling thread, not posted to the UI thread.
        Map<Parameter, Object> map = new HashMap<>();
        map.put(Parameter.Command, Command.alreadyPairedDevices);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        try {
            // BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth. The
            // resulting NullPointerException lands in the catch and is reported as an error.
            Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            Map<String, String> pairedDevices = new HashMap<>();
            for (BluetoothDevice device : bondedDevices) {
                // Case-insensitive substring match, so an empty searchedName matches every bonded
                // device. A device with no name throws here and ends the whole scan as an error.
                if (device.getName().toLowerCase().contains(searchedName.toLowerCase())) {
                    String state;
                    // isConnected throws IllegalStateException when reflection fails, and that
                    // also ends the scan as an error.
                    if (isConnected(device)) {
                        state = "Connected";
                    } else {
                        state = "Paired";
                    }
                    // Keyed by name, so bonded devices sharing a name collapse into one entry, the
                    // last one seen.
                    pairedDevices.put(device.getName(), state);
                }
            }
            // The map from name to Connected or Paired goes out as RawResponse. An empty map is
            // still a Success.
            map.put(Parameter.ResponseCode, ResponseCode.Success);
            map.put(Parameter.RawResponse, pairedDevices);
            responseHandler.onResponse(map);
        } catch (Exception e) {
            // ErrorDetails holds the exception's message, which may be null.
            map.put(Parameter.ErrorDetails, e.getMessage());
            responseHandler.onResponse(map);
        }
    }

    private class HeadsetPlugStateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_HEADSET_PLUG is acted on; other actions are ignored.
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The state extra is 0 for unplugged and 1 for plugged. A missing extra gives -1
                // and is ignored.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:     //unplugged
                        LogUtils.write(logTag, "Headset is unplugged");
                        // Unplugging only clears the flag; no close is started from here.
                        headsetPlugged = false;
                        break;
                    case 1:     //plugged
                        LogUtils.write(logTag, "Headset is plugged");
                        headsetPlugged = true;
                        // Opening is attempted only once the manager is initialized. The plugged
                        // flag is recorded either way and decides whether close messages are
                        // passed on.
                        if (isInitialized()) {
                            // Same activation and open as turnOnDeviceViaAudioJack, but without
                            // initialize and with landiConnectionCallback, so the result goes to
                            // the device status handler.
                            Device device = Device.newAudioJackDeviceInstance(getType());
                            activateDevice(device);
                            DeviceConnectionInfo deviceConnectionInfo = new DeviceConnectionInfo(
                                    device,
                                    calibrationParams
                            );
                            openDevice(deviceConnectionInfo, new AJConnectionBehavior(), landiConnectionCallback);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Each event funnels into postTurnOnDeviceStatusOnUiThread. After the first report the
     * callback is null, and later events only log an error.
     */
    private class TurnOnDeviceConnectionCallback implements ConnectionCallback {

        @Override
        public void onOpenSuccess() {
            // Success is reported before the log line is written.
            postTurnOnDeviceStatusOnUiThread(true, true, null);
            LogUtils.write(logTag, "TurnOnDeviceLandiConnectionCallback::onOpenSuccess");
        }

        @Override
        public void onOpenError(DeviceStatus deviceStatus) {
            String errorMessage = deviceStatus.toString();
            // The failure message is the manager's current device status; the status passed in is
            // only logged.
            postTurnOnDeviceStatusOnUiThread(true, false, communicationManager.getDeviceStatus().toString());
            LogUtils.write(logTag, "TurnOnDeviceLandiConnectionCallback::onOpenError::message" + errorMessage);
        }

        /**
         * A close is reported as a failure with the close message, unless an earlier event has
         * already used the callback.
         */
        @Override
        public void onClose(String message) {
            LogUtils.write(logTag, "TurnOnDeviceLandiConnectionCallback::onClose::message::" + message);
            postTurnOnDeviceStatusOnUiThread(true, false, message);
        }
    }

    /**
     * One-shot. asked false reports notSupported; otherwise success or failure is reported. The
     * callback is then cleared, so later connection events do not report again.
     */
    protected void postTurnOnDeviceStatus(final boolean asked, final boolean success, final String error) {
        // Reached again after the callback was used, the call only logs.
        if (turnOnDeviceCallback == null) {
            LogUtils.writeError(logTag, "null turnOnDeviceCallback cannot post status::" + turnOnDeviceCallback + "::error::" + error);
            return;
        }
        if (!asked) {
            turnOnDeviceCallback.notSupported();
        } else if (success) {
            turnOnDeviceCallback.success();
        } else {
            turnOnDeviceCallback.failed(error);
        }
        // Cleared after whichever outcome was reported.
        turnOnDeviceCallback = null;
    }

    protected void postTurnOnDeviceStatusOnUiThread(final boolean asked, final boolean success, final String error) {
        // Same threading rule as notifyReleaseHandler: off the UI thread with posting enabled, the
        // report is queued; otherwise it runs inline.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postTurnOnDeviceStatus(asked, success, error);
                }
            });
        } else {
            postTurnOnDeviceStatus(asked, success, error);
        }
    }

    /**
     * Connection callback for opens and closes that report to the device status handler rather
     * than to the turn-on callback.
     */
    protected class LandiConnectionCallback implements ConnectionCallback {
        protected LandiConnectionCallback() {
        }

        @Override
        public void onOpenSuccess() {
            LogUtils.write(logTag, "LandiConnectionCallback::onOpenSuccess::Open device in " + getActivatedDeviceCommunicationType() + " success");
            // A new connection starts without a stored swiped PAN.
            mOnGuardEncryptedPan = "";
            // The handler registered when the open completes receives the success.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, true, null);
        }

        @Override
        public void onOpenError(DeviceStatus deviceStatus) {
            String errorMessage = deviceStatus.toString();
            LogUtils.writeError(logTag, "LandiConnectionCallback::onOpenError::message::" + errorMessage);
            // The DeviceStatus text becomes the failure message passed to the status handler.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, errorMessage);
        }

        @Override
        public void onClose(String message) {
            LogUtils.write(logTag, "LandiConnectionCallback::onClose::message::" + message);

            LogUtils.write(logTag, "LandiConnectionCallback::onClose::isHeadsetPluggedIn::" + headsetPlugged);

            if (currentDeviceStatusHandler != null) {
                // the error message is only posted while the headset is plugged in
                postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, headsetPlugged ? message : null);
                // Only a close with a message on the audio jack triggers a new initialize. release
                // closes with a null message and clears currentDeviceStatusHandler first, so a
                // released reader is not reinitialized.
                if (message != null && (getActivatedDeviceCommunicationType() == CommunicationType.AudioJack)) {
                    initialize(context, currentDeviceStatusHandler);
                }
            } else if (internalStatusHandler != null) {
                // Used only when release cleared currentDeviceStatusHandler before this close
                // completed.
                LogUtils.write(logTag, "posting status on internal release handler");
                postDeviceStatusOnUiThread(internalStatusHandler, false, headsetPlugged ? message : null);
                // Cleared after one post, so a later close has no internal handler to report to.
                internalStatusHandler = null;
            }
            // A handler given to release(ReleaseHandler) is called from here, after the close has
            // been reported to the status handler.
            if (releaseHandler != null) {
                notifyReleaseHandler();
            }
        }
    }

    /* package */ class LandiCommandCallback implements CommandCallback {

        /**
         * One instance serves one command. Its handler is dropped after the final response, so
         * nothing is delivered twice. command and prevData are set only on the EncryptedDataStatus
         * follow-up and hold the triggering command and the data parsed from its response.
         */
        private DeviceResponseHandler responseHandler;
        /**
         * Null for ordinary commands. For the follow-up query it names the command whose answer is
         * being completed.
         */
        private final Command command;
        private EnumMap<Parameter, Object> prevData = null;


        /**
         * Used only by sendEncryptedDataStatus; all other commands use the one-argument
         * constructor.
         */
        private LandiCommandCallback(Command command, EnumMap<Parameter, Object> prevData, @NonNull DeviceResponseHandler handler) {
            this.responseHandler = handler;
            this.command = command;
            this.prevData = prevData;
        }

        /* package */ LandiCommandCallback(@NonNull DeviceResponseHandler handler) {
            // A null command and null prevData mark an ordinary command callback.
            this(null, null, handler);
        }


        /**
         * Decides where the KSN of a response comes from, checking in this order. A KSN in the
         * response itself is stored for the rest of the transaction. A response carrying any other
         * encrypted payload is delivered as is. Otherwise a KSN stored earlier in this transaction
         * is added. Only when none of these applies is the reader queried with
         * EncryptedDataStatus, whose answer is merged into this map before delivery.
         */
        private void handleResponseMap(Command cmd, EnumMap<Parameter, Object> map) {
            if (hasKsn(map)) {
                // Replaces any status stored earlier in the transaction, so later responses get
                // this KSN.
                encryptedDataStatus = createEncryptedDataStatusResponse(map);

                // For Roam E2E data the encrypted track is also packed into the map before
                // delivery.
                if (encryptedDataStatus.isRoamE2E())
                    BaseTrackData.addPackEncryptedTrackData(map);

                postResponseOnUiThread(responseHandler, map);
                // Cleared so this callback has no handler left for later events.
                responseHandler = null;
            } else if (hasRsaOaepData(map)
                    || hasSwipedDataWkPan(map)
                    || hasRsaEncryptedWm(map)
                    || hasAesKsn(map)
                    || hasRoamAesEmvData(map)) {
                // These payloads are delivered without a KSN and without updating the stored
                // status.
                postResponseOnUiThread(responseHandler, map);
                responseHandler = null;
            } else if (encryptedDataStatus != null) {
                // The stored status is reused for later responses of the same transaction, so they
                // need no extra reader round trip.
                map.put(Parameter.KSN, encryptedDataStatus.getKSN());
                // Only Roam E2E statuses add the encrypted track; others add the KSN alone.
                if (encryptedDataStatus.isRoamE2E()) {
                    map.put(Parameter.EncryptedTrack, encryptedDataStatus.getEncryptedTrack());
                    BaseTrackData.addPackEncryptedTrackData(map);
                }
                postResponseOnUiThread(responseHandler, map);
                responseHandler = null;
            } else {
                // The handler is handed to the follow-up callback, which delivers the merged map.
                sendEncryptedDataStatus(cmd, map, responseHandler);
            }
        }

        /**
         * A response cancelled by cancelWait is delivered at once. Any other error code goes on to
         * the EncryptedDataStatus query with the map built so far.
         */
        private void handleErrorMap(EnumMap<Parameter, Object> map, ErrorCode code, String message, Command command) {
            if (code == ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand) {
                // A cancel result skips the status query, so the caller learns at once that the
                // wait ended.
                postResponseOnUiThread(responseHandler, map);
                responseHandler = null;
            } else {
                // The query's callback merges its answer into this error map. If the query fails
                // too, the map is delivered with the error keys it already has.
                sendEncryptedDataStatus(command, map, responseHandler);
            }
        }

        @Override
        public void onCommandSent(Command command, String message) {
            LogUtils.write(logTag, "LandiCommandCallback::onCaseSent::Command::" + command.toString() + "::message::" + message);
            // No progress is sent once the handler has been dropped.
            if (responseHandler != null) {
                switch (command) {
                    case CancelWait:
                        // For CancelWait, the progress is delivered directly rather than posted to
                        // the UI thread.
                        responseHandler.onProgress(ProgressMessage.CommandSent, "");
                        break;
                    case WaitForMagneticCardSwipe:
                        postProgressOnUiThread(responseHandler, ProgressMessage.WaitingforCardSwipe, " Command " + command + " sent. Please swipe the card.");
                        break;
                    case EMVStartTransaction:
                        postProgressOnUiThread(responseHandler, ProgressMessage.PleaseInsertCard, " Command " + command + " sent. Please Insert Card after beep.");
                        break;
                    case StopTransaction:
                        postProgressOnUiThread(responseHandler, ProgressMessage.PleaseRemoveCard, " Command " + command + " sent. Please remove Card after beep.");
                        break;
                    case EMVFinalApplicationSelection:
                        // no progress for a selection issued internally after a known AID was found
                        if (!finalAppSelectionPending) {
                            postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent, " Command " + command + " sent. Waiting for response.");
                        }
                        break;
                    default:
                        // All other commands get a generic sent message.
                        postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent, " Command " + command + " sent. Waiting for response.");
                        break;
                }
            }
        }

        @Override
        public void onCommandTimeout(Command command, String message) {
            LogUtils.write(logTag, "LandiCommandCallback::onCaseTimeout::Command::" + command.toString() + "::message::" + message);
            // A timeout ends the command: cancelling is turned off, the swiped PAN is reset, and
            // the caller gets ReaderTimeout.
            canCallCancelWait = false;
            // The map names the command that timed out.
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, command);
            map.put(Parameter.ResponseCode, ResponseCode.Error);
            map.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
            mOnGuardEncryptedPan = "";
            postResponseOnUiThread(responseHandler, map);
            responseHandler = null;
        }

        @Override
        public void onProgress(Command command, ProgressMessage progress, String message) {
            // A card event means the reader is no longer waiting, so cancelling is turned off. The
            // next block turns it back on whenever the reader again waits for the card or for
            // application selection.
            if (ProgressMessage.SwipeDetected == progress
                    || ProgressMessage.CardInserted == progress
                    || ProgressMessage.TapDetected == progress
                    || ProgressMessage.ApplicationSelectionCompleted == progress) {
                canCallCancelWait = false;
            }

            if (ProgressMessage.UnknownAID == progress
                    || ProgressMessage.ICCErrorSwipeCard == progress
                    || ProgressMessage.ReinsertCard == progress
                    || ProgressMessage.SwipeErrorReswipeMagStripe == progress
                    || ProgressMessage.PleaseInsertCard == progress
                    || ProgressMessage.ContactlessTransactionRevertedToContact == progress
                    || ProgressMessage.ContactlessInterfaceFailedTryContact == progress
                    || ProgressMessage.ApplicationSelectionStarted == progress) {
                canCallCancelWait = true;
            }

            LogUtils.write(logTag, "LandiCommandCallback::onProgress::Command::" + command.toString() + "::message::" + message);
            // Progress is posted after the flags are updated, for every progress value.
            postProgressOnUiThread(responseHandler, progress, message);
        }

        @Override
        public void onSuccess(Command command, byte[] message) {
            if (LogUtils.isEnabled()) {
                if (message != null && message.length > 0)
                    LogUtils.write(logTag, "LandiCommandCallback::onSuccess::Command::" + command.toString() + "::message::" + ByteUtils.byteArray2HexString(message));
                else
                    LogUtils.write(logTag, "LandiCommandCallback::onSuccess::Command::" + command.toString());
            }

            // Any completed command ends the window for cancelWait; VasSyncAndGetAuthority reopens
            // it below.
            canCallCancelWait = false;

            // A fresh map is built for each answer. Command is put first, so a case may overwrite
            // it, as EncryptedDataStatus does.
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);

            map.put(Parameter.Command, command);

            if (message != null && message.length > 0) {
                // A response consisting of exactly these bytes is reported as Suspended, which
                // drives the sliced JSON provisioning. Every other response, empty or not, counts
                // as Success here.
                if (ByteUtils.byteArray2HexString(message).equals("63F2"))
                    map.put(Parameter.ResponseCode, ResponseCode.Suspended);
                else
                    map.put(Parameter.ResponseCode, ResponseCode.Success);
            } else {
                map.put(Parameter.ResponseCode, ResponseCode.Success);
            }

            // The command reported by the communication layer selects the parser and the delivery
            // path.
            switch (command) {
                case WaitForMagneticCardSwipe: {
                    // Marked as magnetic card data before the parsed swipe fields are added.
                    map.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                    map.putAll(LandiResponseParser.parseReadMagneticCardDataCommandResponse(message));
                    postProgressOnUiThread(responseHandler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
                    // A swipe response is never delivered directly; it always goes through the
                    // EncryptedDataStatus query so that the KSN is merged in.
                    sendEncryptedDataStatus(command, map, responseHandler);
                    break;
                }
                // This is the follow-up answer. The command is set back to the one that triggered
                // the query, so the caller sees its own command. prevData is merged before the
                // status fields, so on a duplicate key the status value wins.
                case EncryptedDataStatus: {
                    map.put(Parameter.Command, this.command);
                    if (prevData != null)
                        map.putAll(prevData);
                    map.putAll(LandiResponseParser.parseEncryptedDataStatusCommandResponse(message));
                    // Stored for later responses of the same transaction; see handleResponseMap.
                    encryptedDataStatus = createEncryptedDataStatusResponse(map);

                    if (encryptedDataStatus.isRoamE2E())
                        BaseTrackData.addPackEncryptedTrackData(map);

                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case EMVStartTransaction:
                case EMVFinalApplicationSelection: {
                    // The DOLs stored by the setters or the JSON profile decide how the response
                    // bytes are split into fields, so they must match what the reader was
                    // configured with.
                    map.putAll(LandiResponseParser.parseEMVCommandResponse(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, message));

                    ResponseType responseType;

                    if (map.containsKey(Parameter.ResponseType)) {
                        responseType = (ResponseType) map.get(Parameter.ResponseType);
                    } else {
                        // Without a response type, the parsed data is delivered as is.
                        postResponseOnUiThread(responseHandler, map);
                        responseHandler = null;
                        break;
                    }

                    // A response type the cases do not name falls to default and is delivered as
                    // parsed.
                    switch (responseType) {
                        case TRANSACTION_DATA:
                        case CONTACTLESS_MAGNETIC_CARD_DATA:
                        case REFERRAL_DATA: {
                            // Transaction, contactless magstripe and referral data all get their
                            // KSN through handleResponseMap.
                            handleResponseMap(command, map);
                            break;
                        }
                        case CARD_SWIPE_DETECTED: {
                            postProgressOnUiThread(responseHandler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
                            handleResponseMap(command, map);
                            // Read after the swipe response has been handled. It becomes null when
                            // the response has no VirtualTrackData, and is reset to "" on open,
                            // timeout and error.
                            mOnGuardEncryptedPan = (String) map.get(Parameter.VirtualTrackData);
                            break;
                        }
                        case TAPDETECTED: {
                            // The tap is announced as progress before the KSN handling, so the
                            // caller sees the tap first.
                            postProgressOnUiThread(responseHandler, ProgressMessage.TapDetected, null);
                            handleResponseMap(command, map);
                            break;
                        }
                        case LIST_OF_AIDS:
                            // Among the AIDs the reader lists, the first known one is chosen. On
                            // RP350x it is selected automatically.
                            String selectedAid = findKnownAid((List<ApplicationIdentifier>) map.get(Parameter.ListOfApplicationIdentifiers));
                            // Other device types always receive the list.
                            if (getType() == DeviceType.RP350x && selectedAid != null) {
                                // Set before sending, so onCommandSent suppresses the command-sent
                                // progress and the response is relabelled as EMVStartTransaction
                                // below. The caller is not told that a second command was issued.
                                finalAppSelectionPending = true;
                                Map<Parameter, Object> action = new HashMap<>();
                                action.put(Parameter.Command, Command.EMVFinalApplicationSelection);
                                // Through sendCommand, the action takes the
                                // EMVFinalApplicationSelection case. It replays a held-back answer
                                // for a matching AID and otherwise sends a final selection to the
                                // reader.
                                action.put(Parameter.ApplicationIdentifier, selectedAid);
                                // The same handler is passed on to the new command's callback,
                                // which delivers the final result. This callback keeps its
                                // reference but receives nothing further.
                                sendCommand(action, responseHandler);
                            } else {
                                // On other device types, or when no listed AID is known, the list
                                // goes to the caller, who must answer with
                                // EMVFinalApplicationSelection.
                                postResponseOnUiThread(responseHandler, map);
                                responseHandler = null;
                            }
                            break;
                        // This case reshapes answers only on RP350x; on every device type the map
                        // is then posted below.
                        case LIST_OF_APPLICATION_IDENTIFIERS: {
                            if (getType() == DeviceType.RP350x) {
                                switch (command) {
                                    case EMVStartTransaction:
                                        if (map.containsKey(Parameter.ApplicationIdentifier)
                                                && map.containsKey(Parameter.ApplicationLabel)
                                                && map.containsKey(Parameter.ApplicationPriorityIndicator)) {

                                            // appPI is the priority indicator as bytes. With 81,
                                            // the first byte ANDed with 128 gives 128 and the
                                            // answer is held back; with 01 it gives 0 and the
                                            // answer goes out unchanged.
                                            byte[] appPI = HexUtils.convertHexToByteArray(map.get(Parameter.ApplicationPriorityIndicator).toString());

                                            List<ApplicationIdentifier> list = new ArrayList<>();
                                            // A one-entry list built from the answer's own AID,
                                            // priority and label, which is also checked against
                                            // the known AIDs.
                                            list.add(new ApplicationIdentifier(
                                                    map.get(Parameter.ApplicationIdentifier).toString(),
                                                    map.get(Parameter.ApplicationPriorityIndicator).toString(),
                                                    map.get(Parameter.ApplicationLabel).toString()
                                            ));
                                            // an AID with the high bit of its priority indicator set that is not a
                                            // known AID is reported as an AID list; the reader response is kept
                                            // until the application makes its final selection
                                            if (((appPI[0] & 128) > 0)
                                                    && findKnownAid(list) == null) {
                                                // The reader's original response bytes are kept so
                                                // that an EMVFinalApplicationSelection for this same
                                                // AID can be answered from them without a new reader
                                                // command. StopTransaction discards them.
                                                pendingAid = map.get(Parameter.ApplicationIdentifier).toString();
                                                pendingResponseBytes = message;
                                                // The parsed transaction fields are dropped. The
                                                // caller sees only a one-entry AID list and must
                                                // choose, just as if the reader had asked for
                                                // application selection.
                                                map.clear();
                                                map.put(Parameter.Command, Command.EMVStartTransaction);
                                                map.put(Parameter.ResponseCode, ResponseCode.Success);
                                                map.put(Parameter.ResponseType, ResponseType.LIST_OF_AIDS);
                                                map.put(Parameter.CardType, CardType.ContactEMV);
                                                map.put(Parameter.ListOfApplicationIdentifiers, list);
                                                // Calling onProgress directly reports the start of
                                                // selection. It also sets canCallCancelWait, because
                                                // ApplicationSelectionStarted is one of the progress
                                                // values that allow cancelling.
                                                onProgress(Command.EMVStartTransaction, ProgressMessage.ApplicationSelectionStarted, "C001");
                                            }
                                        }
                                        break;
                                    case EMVFinalApplicationSelection:
                                        if (finalAppSelectionPending) {
                                            // The caller only issued EMVStartTransaction, so the
                                            // answer to the internally issued selection is
                                            // reported under that command, and the flag is reset
                                            // for the next transaction.
                                            map.put(Parameter.Command, Command.EMVStartTransaction);
                                            finalAppSelectionPending = false;
                                        }
                                        break;
                                }
                            }
                            // Posted for every device type and command, whether reshaped or not.
                            postResponseOnUiThread(responseHandler, map);
                            responseHandler = null;
                            break;
                        }
                        default: {
                            postResponseOnUiThread(responseHandler, map);
                            responseHandler = null;
                            break;
                        }
                    }
                    break;
                }
                case EMVContinueTransaction:
                case MagStripeTransaction:
                case EMVResumeTransaction: {
                    // Continuation answers always go through handleResponseMap, so the same KSN
                    // handling applies to them.
                    map.putAll(LandiResponseParser.parseEMVCommandResponse(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, message));
                    handleResponseMap(command, map);
                    break;
                }
                case SubmitAIDsList:
                case SubmitContactlessAIDsList:
                case SubmitAIDsWithTLVDataList: {
                    // Remaining AIDs are sent with the same handler, so the caller gets a single
                    // response, after the last batch.
                    if (hasPendingAids()) {
                        // Each success sends the next batch with the same handler. With 12 AIDs,
                        // the answers to the first two batches trigger batches two and three, and
                        // the third answer reaches the caller.
                        submitAidBatch(command, responseHandler);
                    } else {
                        postResponseOnUiThread(responseHandler, map);
                        responseHandler = null;
                    }
                    break;
                }
                case CancelWait: {
                    // The CancelWait answer is passed straight to the handler, not posted to the
                    // UI thread, and the handler is kept.
                    if (this.responseHandler != null) {
                        this.responseHandler.onResponse(map);
                    }
                    break;
                }
                case RawCommand: {
                    if (message != null && message.length > 0) {
                        // Raw answer bytes as hex.
                        map.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(message));
                        // The raw answer is also given with a fixed suffix appended. The error
                        // path appends the error code's value in the same place, so callers see
                        // one layout for both.
                        map.put(Parameter.RawResponseWithResponseCode, ByteUtils.byteArray2HexString(message) + "9000");
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case EchoCommand: {
                    if (message != null && message.length > 0) {
                        // Only the hex answer is added; the echo has no code-suffixed copy.
                        map.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(message));
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case ReadVersion: {
                    cachedVersionMap = LandiResponseParser.parseReaderVersion(message, getType());
                    ReaderVersionInfo reader = (ReaderVersionInfo) cachedVersionMap.get(Parameter.ReaderVersionInfo);
                    // Accepted only with at least 190 bytes and a non-empty hardware type.
                    // Otherwise the cache stays empty and the caller gets UnknownError instead of
                    // partial data.
                    if (message.length < 190 || reader == null || TextUtils.isEmpty(reader.getHardwareType())) {
                        //if the correct length isn't received, respond with error message;
                        cachedVersionMap = null;
                        // The error map replaces the reader answer entirely, so none of the parsed
                        // fields reach the caller.
                        EnumMap<Parameter, Object> errorMap = createErrorResponseMap(Command.ReadVersion, ErrorCode.UnknownError);
                        postResponseOnUiThread(responseHandler, errorMap);
                    } else {
                        map.putAll(cachedVersionMap);
                        postResponseOnUiThread(responseHandler, map);
                    }
                    responseHandler = null;
                    break;
                }
                case ReadVersionExt: {
                    // No length check is made; the parsed object is added whatever its content.
                    map.put(Parameter.ReaderVersionInfoExt, ReaderVersionInfoExt.newInstance(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case CollectKeyedCardData: {
                    // Keyed card data goes through the status query so that a KSN is merged in.
                    // The OnGuard variant below is delivered as parsed.
                    map.putAll(LandiResponseParser.parseKeyedCardDataReturned(message));
                    sendEncryptedDataStatus(command, map, responseHandler);
                    break;
                }
                case CollectKeyedCardDataOnGuard: {
                    map.putAll(LandiResponseParser.parseKeyedCardDataReturned(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case KeyPadControl: {
                    // An empty keypad answer is reported as PIN bypass.
                    if (message == null || message.length == 0) {
                        map.put(Parameter.ResponseCode, ResponseCode.Error);
                        map.put(Parameter.ErrorCode, ErrorCode.PIN_BY_PASS);
                    } else {
                        // The parser is chosen by the PIN type configured in KeyPadControl. With
                        // no control, or another PIN type, only the command and response code are
                        // returned.
                        if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN) {
                            map.putAll(LandiResponseParser.parseTDESBlockPINKeypadControlResponse(ByteUtils.byteArray2HexString(message)));
                        }
                        if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN) {
                            map.putAll(LandiResponseParser.parseMasterSessionPINKeypadControlResponse(ByteUtils.byteArray2HexString(message)));
                        }
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case BatteryInfo: {
                    // Values above 100 are clamped, so 0x7F (127) reports 100.
                    if (HexUtils.byteArrayToInt(message) > 100) {
                        map.put(Parameter.BatteryLevel, 100);
                    } else {
                        map.put(Parameter.BatteryLevel, HexUtils.byteArrayToInt(message));
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case BatteryInfoWithChargingStatus: {
                    int batteryValue = HexUtils.byteArrayToInt(message);
                    // 255 is reported as charging with an unknown level (-1). Otherwise the device
                    // is not charging and the value is clamped to 100: 87 reports 87, 120 reports
                    // 100.
                    if (batteryValue == 255) {
                        map.put(Parameter.IsDeviceCharging, true);
                        map.put(Parameter.BatteryLevel, -1);
                    } else {
                        int batteryLevel = batteryValue > 100 ? 100 : batteryValue;
                        map.put(Parameter.IsDeviceCharging, false);
                        map.put(Parameter.BatteryLevel, batteryLevel);
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case DeviceStatistics: {
                    map.putAll(LandiResponseParser.parseDeviceStatistics(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case RetrieveKSN: {
                    // The whole answer is the KSN, stored as hex.
                    map.put(Parameter.KSN, ByteUtils.byteArray2HexString(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case ClearVasMerchants:
                case EnableVasMode: {
                    // A first byte of 3 is reported as VasBadLength; every other value keeps the
                    // Success code set above.
                    if (message[0] != 0 && message[0] == 3) {
                        map.put(Parameter.ResponseCode, ResponseCode.Error);
                        map.put(Parameter.ErrorCode, ErrorCode.VasBadLength);
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case AddVasMerchant:
                case EnableVasModeForMerchant: {
                    // A first byte of 2 is reported as VasBadValue; every other value stays
                    // Success.
                    if (message[0] != 0 && message[0] == 2) {
                        map.put(Parameter.ResponseCode, ResponseCode.Error);
                        map.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case GetFirmwareChecksumInfo: {
                    String checkSum = ByteUtils.byteArray2ASCIIString(message);
                    checkSum = StringUtils.replaceNonASCIICharacters(checkSum);
                    map.put(Parameter.FirmwareChecksum, checkSum);
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case GetFirmwareVersion: {
                    map.putAll(LandiResponseParser.parseFirmwareVersion(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case GetVasVersion: {
                    map.putAll(LandiResponseParser.parseVASDataForParameter(message, Parameter.VasVersion));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case GetVasErrorMessage: {
                    map.putAll(LandiResponseParser.parseVASDataForParameter(message, Parameter.LastVasErrorMessage));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case GetVasExchangedMessageLog: {
                    map.putAll(LandiResponseParser.parseVASDataForParameter(message, Parameter.VasExchangedMessageLog));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case GetVasDataForMerchant:
                case StartVas: {
                    // Merchant data and startVas answers share parseVasData.
                    map.putAll(LandiResponseParser.parseVasData(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case VasProceedWithPaymentResponseChosen:
                case VasDontProceedWithPaymentResponseChosen: {
                    // First byte 2 maps to VasBadValue and 20 to VasParameterNotSet; any other
                    // value stays Success.
                    if (message[0] != 0) {
                        if (message[0] == 2) {
                            map.put(Parameter.ResponseCode, ResponseCode.Error);
                            map.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
                        } else if (message[0] == 20) {
                            map.put(Parameter.ResponseCode, ResponseCode.Error);
                            map.put(Parameter.ErrorCode, ErrorCode.VasParameterNotSet);
                        }
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case VasSyncAndGetAuthority: {
                    // Set after the general reset above, so cancelling stays possible after this
                    // response.
                    canCallCancelWait = true;
                    if (message[0] == 0) {
                        // Only first-byte values 0 and 1 set the flag; any other value leaves it
                        // out of the map. The second byte is read as the VAS response code.
                        map.put(Parameter.VasShouldProceedWithPayment, false);
                    } else if (message[0] == 1) {
                        map.put(Parameter.VasShouldProceedWithPayment, true);
                    }
                    map.put(Parameter.VasResponseCodeInfo, VasResponseCode.getEnum(message[1]));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case CollectZipCode: {
                    // The ZIP code is the answer decoded as ASCII and kept as a string.
                    map.put(Parameter.ZipCode, ByteUtils.byteArray2ASCIIString(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case CollectTipAmount: {
                    // The tip is the answer decoded as ASCII and kept as text.
                    map.put(Parameter.TipAmount, ByteUtils.byteArray2ASCIIString(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case CaptureKeyPress: {
                    map.putAll(LandiResponseParser.parseKeyPressedCaptured(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case GetVasMerchantCount: {
                    map.put(Parameter.VasMerchantCount, HexUtils.byteArrayToInt(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case CardInsertionStatus: {
                    // Each status answer is parsed into a single value under its own key.
                    map.put(Parameter.CardInsertionStatus, LandiResponseParser.parseCardInsertionStatusResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case CardPresenceInRFFieldStatus: {
                    map.put(Parameter.IsCardPresentInRFField, LandiResponseParser.parseCardPresenceInRFFieldStatusResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case CustomMenuSelection: {
                    map.put(Parameter.CustomMenuSelectionResponse, LandiResponseParser.parseCustomMenuSelectionResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case RetrieveLog: {
                    Map<String, Object> logMap = LandiResponseParser.parseDeviceLogsResponse(message);
                    // The log can arrive in several parts. Each part is appended, and while the
                    // reader signals more, retrieveLog is issued again with the same handler. The
                    // builder is reset only after the last part has been delivered.
                    deviceLogBuilder.append(logMap.get("logKey"));
                    // The remaining flag is unboxed, so the parser must always supply it under
                    // logRemainingIndicatorKey.
                    boolean additionalLogRemaining = (Boolean) logMap.get("logRemainingIndicatorKey");
                    if (additionalLogRemaining) {
                        // getConfigurationManager returns this object, so the next part is
                        // requested with a new callback and the same handler. The parts collect in
                        // deviceLogBuilder; for example, AB then CD gives ABCD.
                        getConfigurationManager().retrieveLog(responseHandler);
                    } else {
                        map.put(Parameter.DeviceLogs, deviceLogBuilder.toString());
                        postResponseOnUiThread(responseHandler, map);
                        responseHandler = null;
                        deviceLogBuilder.setLength(0);
                    }
                    break;
                }
                case DeleteRsaOaepPublicKey:
                case SelectRsaOaepPublicKey: {
                    map.putAll(LandiResponseParser.parseSelectAndDeletePublicKeyResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case UpdateRsaOaepPublicKeyDynamically: {
                    map.putAll(LandiResponseParser.parseUpdateRsaOaepPublicKeyResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case PowerUpCard:
                case PowerDownCard:
                case WaitForInsertion:
                case WaitForCardRemoval: {
                    // The four card power and wait commands share this parser in both the success
                    // and the error path.
                    map.putAll(LandiResponseParser.parseLoadRsaOaepCertificateResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case APDUExchange: {
                    map.putAll(LandiResponseParser.parseAPDUExchangeCommandResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case ComputeMacMasterSession: {
                    // The MAC answer is parsed from its hex form.
                    map.putAll(LandiResponseParser.parseComputeMacResponse(ByteUtils.byteArray2HexString(message)));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case VerifyMacMasterSession: {
                    // The verification outcome is stored under VerifyMacResult.
                    map.put(Parameter.VerifyMacResult, LandiResponseParser.parseVerifyMacResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case GetE2EEConfig: {
                    if (responseHandler != null) {
                        try {
                            // Everything but digits and ';' is dropped, and values are paired with
                            // E2EEParameter.values() by position, so "1;0;2" sets the first three
                            // parameters. Surplus values or parameters are left out. An empty
                            // field, as in "1;;2", or an empty answer fails parseInt and is
                            // reported as InvalidParameters.
                            String config = ByteUtils.byteArray2ASCIIString(message).replaceAll("[^0-9;]", "");
                            // split drops trailing empty strings, so 1;0; yields two fields, not
                            // three.
                            String[] fields = config.split(";");
                            HashMap<E2EEParameter, Enum> e2eeConfig = new HashMap<>();
                            E2EEParameter[] values = E2EEParameter.values();
                            for (int i = 0; i < values.length && i < fields.length; i++) {
                                int value = Integer.parseInt(fields[i]);
                                // Each parameter maps the integer to its own enum through
                                // getEnumValue.
                                e2eeConfig.put(values[i], values[i].getEnumValue(value));
                            }
                            map.put(Parameter.E2EEConfig, e2eeConfig);
                            postResponseOnUiThread(responseHandler, map);
                            responseHandler = null;
                        } catch (Exception e) {
                            LogUtils.write(logTag, e);
                            // The partially filled config is not added; besides the command, the
                            // map carries only the error keys.
                            map.put(Parameter.ResponseCode, ResponseCode.Error);
                            map.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                            postResponseOnUiThread(responseHandler, map);
                            responseHandler = null;
                        }
                    }
                    break;
                }
                case GetRKIErrorCode: {
                    map.putAll(LandiResponseParser.parseGetRKIErrorCodeResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case ReadModuleVersion: {
                    map.putAll(LandiResponseParser.parseReadModuleVersionResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case ReadKeyMappingInfo: {
                    map.putAll(LandiResponseParser.parseKeyMappingInfo(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case ReadCertificateFilesVersion: {
                    map.putAll(LandiResponseParser.parseCertificateFilesVersion(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case ReadCapabilities: {
                    cachedCapabilitiesMap = LandiResponseParser.parseReaderCapabilities(getType(), message);
                    // A capabilities answer shorter than 31 bytes, or one lacking the serial
                    // number or terminal capabilities, is rejected the same way and not cached.
                    if (message.length < 31
                            || !cachedCapabilitiesMap.containsKey(Parameter.InterfaceDeviceSerialNumber)
                            || !cachedCapabilitiesMap.containsKey(Parameter.TerminalCapabilities)) {
                        //if the correct length isn't received, respond with error message;
                        cachedCapabilitiesMap = null;
                        EnumMap<Parameter, Object> errorMap = createErrorResponseMap(Command.ReadCapabilities, ErrorCode.UnknownError);
                        postResponseOnUiThread(responseHandler, errorMap);
                    } else {
                        // Only a validated answer is cached and merged into the response.
                        map.putAll(cachedCapabilitiesMap);
                        postResponseOnUiThread(responseHandler, map);
                    }
                    responseHandler = null;
                    break;
                }
                default:
                    // Commands without a case here are delivered with only Command and
                    // ResponseCode.
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
            }
        }

        @Override
        public void onError(Command commandInError, ErrorCode errorCode, String errorMessage, byte[] message) {
            // an error caused by a pending cancelWait request is ignored
            if (cancelWaitRequested && errorCode == ErrorCode.CommandCancelFailedUponReceiptOfACancelWaitCommand) {
                // The flag is cleared on first use, so only one such error is swallowed per
                // accepted cancelWait.
                cancelWaitRequested = false;
                LogUtils.write(logTag, "Ignoring cancelWait error::" + errorCode);
                return;
            }

            // Any error drops the swiped PAN. It is also reset on timeout and when a device opens.
            mOnGuardEncryptedPan = "";
            if (LogUtils.isEnabled()) {
                if (message != null && message.length > 0)
                    LogUtils.write(logTag, "LandiCommandCallback::onError::Command::" + commandInError.toString() + "::errorCode::" + errorCode + "::message::" + errorMessage + "::response::" + ByteUtils.byteArray2HexString(message));
                else
                    LogUtils.write(logTag, "LandiCommandCallback::onError::Command::" + commandInError.toString() + "::errorCode::" + errorCode + "::message::" + errorMessage);
            }
            // Cleared only after the cancel check, so a swallowed cancel error leaves this flag
            // and the PAN as they were.
            canCallCancelWait = false;

            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);

            // When the status query fails, the original command and its data are delivered
            // instead. No error code is added, so the caller receives the data already parsed,
            // with its original response code.
            if (Command.EncryptedDataStatus == commandInError && prevData != null) {
                map.put(Parameter.Command, this.command);
                map.putAll(prevData);
            }

            if (Command.EncryptedDataStatus != commandInError) {
                // Every failing command other than the status query is tagged with its own command
                // and error code.
                map.put(Parameter.Command, commandInError);
                map.put(Parameter.ResponseCode, ResponseCode.Error);
                map.put(Parameter.ErrorCode, errorCode);
            }

            // A lost connection closes the device on every transport except Bluetooth. On
            // Bluetooth it closes only when the message mentions the Bluetooth channel. The close
            // then reaches the status handler through LandiConnectionCallback.
            if (ErrorCode.CardReaderNotConnected == errorCode) {
                // The error is delivered before the device is closed.
                postResponseOnUiThread(responseHandler, map);
                responseHandler = null;
                if (getActivatedDeviceCommunicationType() != CommunicationType.Bluetooth || errorMessage.contains("Bluetooth channel"))
                    closeDevice(errorMessage);
                return;
            }

            switch (commandInError) {
                case MagStripeTransaction:
                case EMVStartTransaction:
                case EMVContinueTransaction:
                case EMVFinalApplicationSelection:
                case EMVResumeTransaction:
                    try {
                        // Partial EMV data from the error answer is added when the parser can read
                        // it.
                        map.putAll(LandiResponseParser.parseEMVCommandResponse(commandInError, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, message));
                    } catch (Exception e) {
                        // the response bytes may be missing
                        LogUtils.write(logTag, e);
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                case WaitForMagneticCardSwipe: {
                    // A failed swipe is still parsed and then passed to handleErrorMap, which may
                    // run the status query.
                    map.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                    map.putAll(LandiResponseParser.parseReadMagneticCardDataCommandResponse(message));
                    handleErrorMap(map, errorCode, errorMessage, commandInError);
                    break;
                }
                case CancelWait: {
                    if (this.responseHandler != null) {
                        // As on success, a CancelWait error goes straight to the handler, which is
                        // kept.
                        this.responseHandler.onResponse(map);
                    }
                    break;
                }
                case RawCommand: {
                    if (message != null && message.length > 0) {
                        map.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(message));
                        map.put(Parameter.RawResponseWithResponseCode, ByteUtils.byteArray2HexString(message) + errorCode.getValue());
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case CustomMenuSelection: {
                    // An error value of 65535 is reported as CustomMenuSelectionAborted; other
                    // codes pass through unchanged. Tip and zip code entry below use the same
                    // mapping.
                    if (errorCode.getErrorCodeValue() == 65535L) {
                        map.put(Parameter.ErrorCode, ErrorCode.CustomMenuSelectionAborted);
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case CollectTipAmount: {
                    if (errorCode.getErrorCodeValue() == 65535L) {
                        map.put(Parameter.ErrorCode, ErrorCode.TipEntryAborted);
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case CollectZipCode: {
                    if (errorCode.getErrorCodeValue() == 65535L) {
                        map.put(Parameter.ErrorCode, ErrorCode.CollectZipCodeAborted);
                    }
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case UpdateRsaOaepPublicKeyDynamically: {
                    // Public key updates parse the error answer too, so reader details reach the
                    // caller.
                    map.putAll(LandiResponseParser.parseUpdateRsaOaepPublicKeyResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case DeleteRsaOaepPublicKey:
                case SelectRsaOaepPublicKey: {
                    map.putAll(LandiResponseParser.parseSelectAndDeletePublicKeyResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                case PowerUpCard:
                case PowerDownCard:
                case WaitForInsertion:
                case WaitForCardRemoval: {
                    map.putAll(LandiResponseParser.parseLoadRsaOaepCertificateResponse(message));
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
                default: {
                    // All other errors carry just Command, ResponseCode and ErrorCode.
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
            }
        }

        @Override
        public void onSuspended(Command command) {
            EnumMap<Parameter, Object> map = new EnumMap<>(Parameter.class);
            map.put(Parameter.Command, command);
            map.put(Parameter.ResponseCode, ResponseCode.Suspended);

            switch (command) {
                case JsonProvisioning: {
                    // For JSON provisioning, Suspended reaches the handler directly and the
                    // handler is kept, because the internal provisioning handler answers it by
                    // sending the first or next slice. Other commands treat Suspended as their
                    // final answer and drop the handler.
                    responseHandler.onResponse(map);
                    break;
                }
                default: {
                    postResponseOnUiThread(responseHandler, map);
                    responseHandler = null;
                    break;
                }
            }
        }
    }

}
