/*
 * Manages an RP450c card reader and pairs it with the phone over Bluetooth, using the audio jack
 * as a side channel to drive the reader. A pairing request stores the caller's listener and starts
 * a background task. That task sends a command over audio to get the reader's Bluetooth address
 * and name, then opens a Bluetooth connection to that address with a passkey callback registered.
 * When a passkey arrives, the reader's own passkey is read over audio and both keys are posted to
 * the listener. The code then waits for confirmPairing before sending a confirm command back over
 * audio. The listener field, the two condition variables and the match flag are shared by the
 * caller's thread, the task, the passkey callback and main-thread posts, and the listener field
 * blocks new requests until a result is reported.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Device manager for the RP450c reader, including pairing over the audio jack.
 */
public final class RP450cDeviceManager extends BaseBluetoothDeviceManager {
    private static final String TAG = "RP450cDeviceManager";
    /**
     * Holds either an AudioJackPairingListener or an AudioJackPairingListenerWithDevice, so both
     * requestPairing overloads share one field. It stays non-null from a request until success or
     * failure is reported, and while it is set further requests are ignored.
     */
    private Object   pairingListener;
    /**
     * Created by startPairing before the task runs. pairFromAudio blocks on it for the user's
     * answer, and confirmPairing opens it. It is set to null once pairFromAudio finishes or a
     * failure is reported, so a late answer is ignored.
     */
    private ConditionVariable passkeyConfirmCondition;
    /**
     * Created at the start of each PairTask run and opened by pairFromAudio when it finishes.
     * doInBackground waits on it so the result is not reported while the audio passkey exchange is
     * still running.
     */
    private ConditionVariable notifyPairFailedCondition;
    /**
     * The user's answer from confirmPairing. pairFromAudio forces it to false on a 30 s timeout
     * and resets it when done, so an answer never carries over to the next pairing.
     */
    private boolean          passkeysMatch;
    private static DeviceManager instance;

    /**
     * Private, so instances come only from the getInstance methods.
     */
    private RP450cDeviceManager(BaseCommunicationManager bluetoothCommunicationManager) {
        communicationManager = bluetoothCommunicationManager;
    }

    /**
     * Lazily builds the single instance around a LandiCommunicationManager. It returns the same
     * object until release clears it.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP450cDeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    /**
     * The supplied manager is used only when no instance exists yet. If one already exists, the
     * argument is ignored and the existing instance is returned.
     */
    public static DeviceManager getInstance(BaseCommunicationManager bluetoothCommunicationManager) {
        if (instance == null) {
            instance = new RP450cDeviceManager(bluetoothCommunicationManager);
        }
        return instance;
    }

    /**
     * Starts the audio jack pairing task, or reports failure when there is no context
     */
    private void startPairing() {
        // The audio and Bluetooth managers are obtained with the context, so pairing cannot start
        // without one.
        if (context != null) {
            // A fresh condition is created before the task starts, so confirmPairing can record
            // the user's answer as soon as the confirmation is posted.
            passkeyConfirmCondition = new ConditionVariable();
            new PairTask().executePairing();
        } else {
            LogUtils.write(TAG, "notifyPairFailed::request pairing failed");
            // With no audio resource passed, notifyPairFailed skips the reject command and only
            // reports failure to the listener, which also clears it.
            notifyPairFailed(null);
        }
    }

    /**
     * Sub class to handle audio communications during pairing
     */
    private class AudioJackManagerUtil {
        /**
         * Bytes delivered by onReceive, guarded by dataLock because the callback and the pairing
         * thread touch the list concurrently. Readers consume bytes from the front.
         */
        private final List<Byte> receivedData = new ArrayList<Byte>();
        private AudioJackManager audioJackManager = null;
        /**
         * Opened by the callback on receive, error or timeout, and closed again after each wait in
         * exchangeData, so each exchange waits for its own event.
         */
        private ConditionVariable dataReady = null;
        /**
         * Written by the callback and checked by exchangeData after the wait. A value of 1 means
         * an error and 2 means a timeout.
         */
        private int resultCode   = 0;
        private Lock dataLock = null;

        /**
         * Constructor
         */
        public AudioJackManagerUtil() {
            // The audio jack manager is obtained through the shared factory using the outer
            // class's context. That context is non-null when startPairing creates the task.
            audioJackManager = (AudioJackManager) CommunicationManagerBase
                    .getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);

            dataReady = new ConditionVariable();
            resultCode = 0;
            dataLock = new ReentrantLock();
            receivedData.clear();
        }

        /**
         * Open audio jack resource
         *
         * @return 0 = OK, otherwise = error
         */
        public int open() {
            // Stays -999 only when no audio manager was obtained, so callers see a non-zero
            // failure.
            int ret = -999; //set initial ret value

            if (audioJackManager != null) {
                // Clears any result and buffered bytes left from an earlier exchange before the
                // channel is reused.
                resultCode = 0;

                dataLock.lock();
                receivedData.clear();
                dataLock.unlock();

                if (!audioJackManager.isConnected()) {
                    ret = audioJackManager.openDevice("",
                            callback,
                            CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                    if (ret != 0) {
                        LogUtils.write(TAG, "AudioJackManagerUtil::audio open failed,ret=" + ret);
                    } else {
                        LogUtils.write(TAG, "AudioJackManagerUtil::audio open successful!");
                    }
                } else {
                    // An open channel counts as success without being reopened, and the receive
                    // buffer has still been cleared.
                    return 0;  //already open
                }
            }

            return ret;
        }

        /**
         * Exchange data with device
         *
         * @param bytesToSend Byte array to send
         * @param timeout     Timeout
         * @return 0 = OK
         */
        public int exchangeData(byte[] bytesToSend, int timeout) {
            List<Byte> sendDataList = new ArrayList<Byte>();
            int ret = 0;
            resultCode = 0;

            for (byte element : bytesToSend) {
                sendDataList.add(element);
            }

            // The send is asynchronous. The reply, error or timeout comes back through callback,
            // which is why the code then waits on dataReady.
            ret = audioJackManager.exchangeData(sendDataList, timeout, callback);

            // Waits up to the same timeout for the first callback event. If nothing arrives in
            // time, the result is -1, for example when no reply comes within the 10000 ms
            // pairFromAudio allows.
            if (dataReady.block(timeout) == false) {
                ret = -1;
            }
            // Resets the condition so the next exchange blocks again instead of passing on this
            // exchange's signal.
            dataReady.close();

            // An error (1) or timeout (2) reported by the callback overrides a successful send
            // result.
            if (resultCode != 0) {
                ret = resultCode;
            }

            return ret;
        }

        /**
         * Cancel exchange with device
         *
         * @return 0 = OK
         */
        public int cancelExchange() {
            return audioJackManager.cancelExchange();
        }

        /**
         * Close audio jack interface
         */
        public void close() {
            if (audioJackManager != null) {
                audioJackManager.closeResource();
                LogUtils.write(TAG, "AudioJackManagerUtil::audio close successful!");
            }
        }

        /**
         * Get size of valid data in receive buffer.
         *
         * @return Size of valid data in receive buffer.
         */
        public int availableDataLength() {
            // Taken under the lock so the count matches the buffer at that moment, even if
            // onReceive is appending.
            int len = 0;
            dataLock.lock();
            len = receivedData.size();
            dataLock.unlock();
            return len;
        }

        /**
         * Read data from received data.
         *
         * @param maxLen Size of buffer
         * @return Buffer from received data up to max len
         */
        public byte[] readReceivedData(int maxLen) {
            byte[] dataArray = null;
            int loop;

            dataLock.lock();

            // Asking for more bytes than are buffered returns everything and empties the buffer.
            // For example, maxLen 10 with 4 bytes buffered gives a 4-byte array.
            if (maxLen > receivedData.size()) //return the all received data.
            {
                dataArray = new byte[receivedData.size()];

                for (loop = 0; loop < receivedData.size(); loop++) {
                    dataArray[loop] = receivedData.get(loop);
                }

                receivedData.clear();
            } else {
                // When maxLen is at most the buffered size, exactly maxLen bytes are taken from
                // the front and any rest stays buffered. The callers pass availableDataLength, so
                // this branch takes the whole buffer.
                dataArray = new byte[maxLen];

                for (loop = 0; loop < maxLen; loop++) {
                    dataArray[loop] = receivedData.remove(0);
                }
            }

            dataLock.unlock();

            return dataArray;
        }

        /**
         * Clear all received data
         */
        public void clearReceivedData() {
            dataLock.lock();
            receivedData.clear();
            dataLock.unlock();
        }

        /**
         * A single callback instance serves open and every exchange. It fills the receive buffer
         * and wakes exchangeData through dataReady.
         */
        final CommunicationCallBack callback = new CommunicationCallBack() {
            private final String logTag = "audioCommunicationCallback";

            /**
             * handle error from device.
             */
            @Override
            public void onError(int code, String description) {
                LogUtils.write(logTag, "onError--code=" + code + ", description:" + description);

                ErrorCode errorCode = ErrorCode.getEnum(code);
                // These four codes mean the audio link itself is gone. The device is closed unless
                // Bluetooth is the active channel, because losing audio then does not drop that
                // link.
                if(ErrorCode.AUDIO_STREAM_INTERRUPTED == errorCode
                        || ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED == errorCode
                        || ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION == errorCode
                        || ErrorCode.DEVICE_NOT_DETECTED == errorCode) {
                    // When audio stream is interrupted, device disconnection can be assumed even if the appropriate callbacks is not received.
                    if (RP450cDeviceManager.this.getActiveCommunicationType() != CommunicationType.Bluetooth) {
                        RP450cDeviceManager.this.closeDevice(description);
                    }
                }

                // Wakes exchangeData at once with an error instead of letting it wait out its
                // timeout.
                resultCode = 1;  //error
                dataReady.open();
            }

            /**
             * handle progress info from device.
             */
            @Override
            public void onProgress(byte[] data) {
                LogUtils.write(logTag, "onProgress--data len=" + data.length);
                LogUtils.write(logTag, "onProgress--data=" + ByteUtils.byteArray2HexString(data));
            }

            /**
             * handle interactive information from device.
             */
            @Override
            public void onReceive(byte[] data) {
                LogUtils.write(logTag, "audioUtil::onReceive--rcv data len=" + data.length);
                LogUtils.write(logTag, "audioUtil::onReceive--rcv data=" + ByteUtils.byteArray2HexString(data));

                // Appends under the lock so readers never see a partly added chunk.
                dataLock.lock();

                for (byte received : data) {
                    receivedData.add(received);
                }

                dataLock.unlock();

                // Wakes exchangeData after the first chunk, so an exchange returns as soon as any
                // reply bytes arrive.
                dataReady.open();
            }

            /**
             * notify application layer send out data successfully.
             */
            @Override
            public void onSendOK() {
                LogUtils.write(logTag, "onSendOK");
            }

            /**
             * handle communication timeout.
             */
            @Override
            public void onTimeout() {
                LogUtils.write(logTag, "onTimeout");
                // Marks the exchange as timed out and wakes the waiting caller.
                resultCode = 2;  //timeout
                dataReady.open();
            }
        };
    }


    /**
     * Runs the whole pairing off the main thread, and its onPasskey is registered as the Bluetooth
     * passkey callback while the connection is being opened.
     */
    private class PairTask extends AsyncTask<Void, Void, Void> implements BluetoothManager.PasskeyCallBack {
        /**
         * Audio channel used for the passkey exchange and for the final confirm or reject command.
         * It is built when the task is created.
         */
        RP450cDeviceManager.AudioJackManagerUtil audioJackManagerUtil = new RP450cDeviceManager.AudioJackManagerUtil();
        private String  macAddress;
        private String  btName;
        private boolean pairingSuccessful;
        private CommunicationManagerBase bluetoothCommunicationManager = null;
        /**
         * Stays 0 unless onPasskey is called. setupConnectionViaBluetooth uses 0 to tell a
         * connection that needed no passkey.
         */
        private int     passkey = 0;
        private String  rp450Passkey = "";
        private String  phonePasskey = "";


        /**
         * Start bluetooth discovery
         */
        private void startBluetoothDiscovery() {
            // Discovery failures, including a missing default adapter, are swallowed so pairing
            // goes on without it.
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.startDiscovery();
            } catch (Exception e) {
            }
        }

        /**
         * Cancel bluetooth discovery
         */
        private void cancelBluetoothDiscovery() {
            // Errors are swallowed here too, so a missing adapter cannot stop the cleanup in
            // doInBackground.
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.cancelDiscovery();
            } catch (Exception e) {
            }
        }

        /**
         * Pair from audio
         *
         * @param audioJackManagerUtil Audio jack manager to used to communicate with device
         */
        private void pairFromAudio(RP450cDeviceManager.AudioJackManagerUtil audioJackManagerUtil) {
            // Stays -999 when no audio util was given, so the method goes straight to its final
            // reset and signal.
            int ret = -999; //set initial ret value

            LogUtils.write(TAG, "pairFromAudio::started");

            if (audioJackManagerUtil != null) {
                ret = audioJackManagerUtil.open();
            }

            if (ret != 0) {
                LogUtils.write(TAG, "pairFromAudio::cannot open audio channel, ret: " + ret);
            } else {
                //audio open successful.
                LogUtils.write(TAG, "pairFromAudio::audio open successful!");

                // Drops stale bytes so only the reply to this command is read back.
                audioJackManagerUtil.clearReceivedData();
                byte[] sendData = {(byte) '#', (byte) '2'};

                ret = audioJackManagerUtil.exchangeData(sendData, 10000);

                if (ret != 0) {
                    LogUtils.write(TAG, "pairFromAudio::audio exchangeData failed, ret:" + ret);
                } else {
                    //receive back data.
                    LogUtils.write(TAG, "pairFromAudio::audio exchangeData successful!");

                    int len = audioJackManagerUtil.availableDataLength();

                    if (len != 0) {
                        byte[] rcvData = audioJackManagerUtil.readReceivedData(len);

                        LogUtils.write(TAG, "pairFromAudio::rcvData: " + ByteUtils.byteArray2HexString(rcvData) + " = " + ByteUtils.byteArray2ASCIIString(rcvData));

                        // The whole reply is taken as the reader's passkey text, so its length
                        // decides how the phone's passkey is padded.
                        rp450Passkey = new String(rcvData, 0, rcvData.length);

                        // Pads the phone's passkey with leading zeros to the reader's length. For
                        // example, a reader reply "012345" gives "%06d", and a passkey of 12345
                        // becomes "012345".
                        String fmtString = "%0" + rp450Passkey.length() + "d";
                        phonePasskey = String.format(fmtString, passkey); // add leading Zeros upto length of passkey
                        // Ask user to confirm the two keys match
                        notifyPairConfirmation(rp450Passkey, phonePasskey, btName, macAddress);
                        // With no condition, the wait is skipped and the current passkeysMatch is
                        // used. Otherwise it waits up to 30 s for confirmPairing to open the
                        // condition.
                        if (passkeyConfirmCondition == null || passkeyConfirmCondition.block(30000)) {
                            if (passkeysMatch) {
                                LogUtils.write(TAG, "pairFromAudio::passkeys match");
                            } else {
                                LogUtils.write(TAG, "pairFromAudio::passkeys DON'T match");
                            }

                        } else {
                            LogUtils.write(TAG, "pairFromAudio::passkeyConfirmCondition.block timeout");
                            // Make sure that passkeysMatch is false in the case of timeout.
                            passkeysMatch = false;
                        }

                        if (passkeyConfirmCondition != null) {
                            // Resets the condition so no open state is left behind for another
                            // wait.
                            passkeyConfirmCondition.close();
                        }
                        // Clears the passkey reply so the next availableDataLength counts only the
                        // answer to the confirm command.
                        audioJackManagerUtil.clearReceivedData();

                        if (passkeysMatch) {
                            byte[] confirmData = {(byte) '#', (byte) '3', (byte) 1};
                            // The confirm command allows 5 s, half the 10 s given to the passkey
                            // request.
                            int confirmResult = audioJackManagerUtil.exchangeData(confirmData, 5000);
                            if (confirmResult != 0) {
                                //send check OK failed.
                                LogUtils.write(TAG, "pairFromAudio::audio exchangeData failed, ret: " + confirmResult);
                                LogUtils.write(TAG, "pairFromAudio::cannot exchange data over audio channel");
                            } else {
                                //receive back data.
                                LogUtils.write(TAG, "pairFromAudio::audio exchangeData successful!");

                                // Both an empty reply and any reply mark pairing as successful,
                                // since the user has already confirmed a match.
                                int replyLength = audioJackManagerUtil.availableDataLength();
                                if (replyLength == 0) {
                                    LogUtils.write(TAG, "pairFromAudio::no data receive::pairingSuccessful");
                                    pairingSuccessful = true;
                                } else {
                                    //analyze data
                                    byte[] replyData = audioJackManagerUtil.readReceivedData(replyLength);
                                    LogUtils.write(TAG, "pairFromAudio::rcvData=" + ByteUtils.byteArray2HexString(replyData) + " = " + ByteUtils.byteArray2ASCIIString(replyData));
                                    LogUtils.write(TAG, "pairFromAudio::audio help bt pair finish");
                                    if (passkeysMatch) {
                                        LogUtils.write(TAG, "pairFromAudio::passkeyMatch::pairingSuccessful");
                                        pairingSuccessful = true;
                                    }
                                }
                            }
                        } else {
                            LogUtils.write(TAG, "pairFromAudio::passkeys do not match");
                        }
                    } else {
                        LogUtils.write(TAG, "pairFromAudio::no data received");
                    }
                }
            }
            // Resetting these makes a late confirmPairing fall into its "no pairing waiting"
            // branch. Opening notifyPairFailedCondition releases doInBackground from its 30 s waits
            // on result 0 and on the failure path.
            passkeyConfirmCondition = null;
            // Clearing the condition and the answer means the next pairing starts with no stale
            // confirmation.
            passkeysMatch = false;
            LogUtils.write(TAG, "pairFromAudio:: call notifyPairFailedCondition.open()");
            // The condition is null if doInBackground has already finished and cleared it, so the
            // check avoids touching a finished run.
            if (notifyPairFailedCondition != null) {
                notifyPairFailedCondition.open();
            }
            LogUtils.write(TAG, "pairFromAudio:: ended");
        }

        /**
         * Turn on connected device bluetooth over audio
         *
         * @return true = bluetooth ON, else OFF
         */
        private boolean turnConnectedDeviceBluetoothOn() {
            // Configure bluetooth on device first
            boolean activateBluetooth = true;

            // Uses its own audio util instance, which is closed here before the Bluetooth step
            // starts.
            RP450cDeviceManager.AudioJackManagerUtil audioJackManagerUtil = RP450cDeviceManager.this.new AudioJackManagerUtil();

            // If the channel cannot be opened, Bluetooth is reported as off and nothing is closed.
            int ret = audioJackManagerUtil.open();

            if (ret != 0) {
                activateBluetooth = false;
                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio open failed,ret=" + ret);
            } else //open successful.
            {
                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio open successful!");

                audioJackManagerUtil.clearReceivedData();

                byte[] sendData = new byte[]{'#', '1'};

                ret = audioJackManagerUtil.exchangeData(sendData, 10000);

                if (ret != 0) {
                    LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio exchangeData failed,ret=" + ret);
                    // The channel is closed on this failure path too, so it is not left open after
                    // a failed command.
                    audioJackManagerUtil.close();
                    activateBluetooth = false;
                } else {
                    LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--audio exchangeData successful!");
                    int len = audioJackManagerUtil.availableDataLength();

                    if (len == 0) {
                        LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--no data receive");

                        activateBluetooth = false;
                    } else {
                        byte[] rcvData = audioJackManagerUtil.readReceivedData(len);

                        LogUtils.write(TAG, "rcvData=" + ByteUtils.byteArray2HexString(rcvData) + " = " + ByteUtils.byteArray2ASCIIString(rcvData));

                        int macLen, nameLen;

                        int offset = 0;

                        // Reply layout: a length byte, the address bytes, a length byte, then the
                        // name bytes. Masking with 0xFF reads the length as 0 to 255.
                        macLen = rcvData[offset] & 0x00FF;
                        LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
                        offset += 1;

                        // There must be room for the name-length byte after the address. For
                        // example, an 18-byte reply with macLen 17 gives 1 + 17 = 18, which is not
                        // below 18, so it is rejected.
                        if ((offset + macLen) >= rcvData.length) {
                            //bluetooth mac address length error.
                            LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--macLen+1>rcvData.length");

                            activateBluetooth = false;
                        } else {
                            byte macArray[] = new byte[macLen];

                            for (int loop = 0; loop < macLen; loop++) {
                                macArray[loop] = rcvData[offset++];
                            }

                            nameLen = rcvData[offset] & 0x00FF;
                            LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--macLen=" + macLen);
                            offset += 1;

                            // The name must fit after the first length byte, the address and the
                            // name-length byte. For example, a 30-byte reply with macLen 17 allows
                            // nameLen up to 11, since 12 > 12 is false, while nameLen 12 fails.
                            if ((nameLen + 1) > (rcvData.length - macLen - 1)) {
                                //name length error.
                                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON--nameLen+1>rcvData.length-macLen-1");

                                activateBluetooth = false;
                            } else {
                                byte nameArray[] = new byte[nameLen];

                                // name starts after the mac length byte, the mac and the name length byte
                                offset = 1 + macLen + 1;
                                for (int loop = 0; loop < nameLen; loop++) {
                                    nameArray[loop] = rcvData[offset++];
                                }


                                // The address and name are built from the raw bytes with the
                                // platform default charset. They are later used for the Bluetooth
                                // open and for the Device passed to the listener.
                                macAddress = new String(macArray, 0, macArray.length);
                                btName = new String(nameArray, 0, nameArray.length);

                                LogUtils.write(TAG, "turnConnectedDeviceBluetoothON ok");
                                LogUtils.write(TAG, "btNameStr=" + btName + ",btMacStr=" + macAddress);
                            }
                        }
                    }
                    // Closed after any reply was read, whether parsing worked or not.
                    audioJackManagerUtil.close();
                }
            }
            return activateBluetooth;
        }

        /**
         * The passkey callback is registered only while the connection is being opened. Result 0
         * means it opened after a passkey arrived, 1 means it opened with no passkey, and 2 means
         * the manager was missing or the open failed.
         */
        private int setupConnectionViaBluetooth() {
            int result = 0;
            LogUtils.write(TAG, "setupConnectionViaBluetooth::setPasskeyCallback to " + this);

            // Registering the task lets the Bluetooth layer deliver the passkey to onPasskey,
            // which runs the audio confirmation.
            BluetoothManager.setPasskeyCallback(this);

            bluetoothCommunicationManager = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, RP450cDeviceManager.this.context);
            int ret = 0;

            if (bluetoothCommunicationManager != null) {
                long openStart = System.currentTimeMillis();
                if ((ret = bluetoothCommunicationManager.openDevice(macAddress)) == 0) {
                    long openEnd = System.currentTimeMillis();
                    LogUtils.write(TAG, "openTime=" + (openEnd - openStart));
                    // No passkey means the link opened without a passkey exchange, which
                    // doInBackground reports as already paired.
                    if (passkey == 0) {
                        result = 1;
                        pairingSuccessful = true;
                    }
                } else {
                    result = 2;
                }
            } else {
                result = 2;
            }

            LogUtils.write(TAG, "setupConnectionViaBluetooth::setPasskeyCallback to NULL");
            // Unregistered so a later connection does not call back into this finished task.
            BluetoothManager.setPasskeyCallback(null);

            return result;
        }

        /**
         * Returns 1 when no Bluetooth manager was obtained and 0 once the resource is closed.
         */
        private int closeBluetoothResource() {
            int result = 0;

            // close bluetooth resource
            if (bluetoothCommunicationManager != null) {
                bluetoothCommunicationManager.closeResource();
            } else {
                result = 1;
            }

            return result;
        }


        @Override
        protected Void doInBackground(Void... args) {
            LogUtils.write(TAG, "PairTask.doInBackground entered");

            // Created before any work, so pairFromAudio, which opens it, always has a condition to
            // signal during this run.
            notifyPairFailedCondition = new ConditionVariable();
            boolean isBluetoothOn = turnConnectedDeviceBluetoothOn();
            LogUtils.write(TAG, "isBluetoothOn::" + isBluetoothOn);
            if (isBluetoothOn) {
                startBluetoothDiscovery();

                // The passkey exchange, if any, can run during this call through onPasskey. The
                // result then tells doInBackground whether to wait for it.
                int pairResult = setupConnectionViaBluetooth();
                LogUtils.write(TAG, "setupConnectionViaBluetooth::" + pairResult);
                // Result 1 marks pairing successful here. Result 0 follows a passkey, so it counts
                // only once pairFromAudio has finished and found the user's answer a match.
                if (pairResult == 0 && notifyPairFailedCondition.block(30000) && pairingSuccessful) {
                    LogUtils.write(TAG, "setupConnectionViaBluetooth::Pairing Success");
                    pairingSuccessful = true;
                } else if (1 == pairResult) {
                    LogUtils.write(TAG, "setupConnectionViaBluetooth::Already Paired");
                    pairingSuccessful = true;
                } else {
                    LogUtils.write(TAG, "setupConnectionViaBluetooth::Pairing Failed");
                    pairingSuccessful = false;
                }

                // Discovery is stopped and the Bluetooth connection is released whatever the
                // outcome. The pairing result has already been recorded.
                cancelBluetoothDiscovery();
                closeBluetoothResource();

                // close the connection
                if (bluetoothCommunicationManager != null) {
                    bluetoothCommunicationManager.closeDevice();
                }
            }
            if (pairingSuccessful) {
                // The audio channel the passkey confirmation opened is closed, as on failure.
                audioJackManagerUtil.close();
                notifyPairSuccess(btName, macAddress);
            } else {
                LogUtils.write(TAG, "PairTask.doInBackground block on notifyPairFailedCondition");
                // Returns at once if pairFromAudio has already opened the condition, and otherwise
                // waits up to 30 s. For example, it waits the full time when the reader's
                // Bluetooth could not be turned on.
                notifyPairFailedCondition.block(30000); // hold onto the callback to disconnect until pairing is complete
                // Passing the task's audio util makes the failure path cancel any pending
                // exchange, send the reject command and close the channel.
                notifyPairFailed(audioJackManagerUtil);

                // With no headset and a ready device, the device is closed so the client is told
                // it has disconnected.
                if( !isHeadsetPlugged() && isReady() ) {
                    // Make sure that onDisconnected function will be called on the client.
                    LogUtils.write(TAG, "Call to startCloseDeviceTask to make ensure thatonDisconnected is invoked when headset is not plugged in");
                    closeDevice(null);
                }
            }
            // Cleared so a late pairFromAudio skips opening a condition that belongs to this
            // finished run.
            notifyPairFailedCondition = null;
            LogUtils.write(TAG, "PairTask.doInBackground exited");
            return null;
        }

        @Override
        public void onPasskey(int receivedPasskey) {
            passkey = receivedPasskey;
            int sleepTime = 3000;

            LogUtils.write(TAG, "onPassKey:: " + receivedPasskey + ", now sleep for " + sleepTime + "ms");
            try {
                // Waits 3000 ms before the audio exchange. An interruption is only logged, and
                // pairing still goes ahead.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pairFromAudio(audioJackManagerUtil);
        }

        @SuppressLint("NewApi")
        protected void executePairing() {
            // Runs on the thread pool executor, so this task does not queue behind other
            // AsyncTasks on the serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Notify audiojack listener that pair was successful.
     */
    private void notifyPairSuccess(final String btName, final String btMacAddress) {
        LogUtils.write(TAG, "notifyPairSuccess");

        // Listener callbacks are posted to the main thread after 100 ms, away from the background
        // pairing thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pairingListener != null) {
                    if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                        // return the device in the method signature
                        Device device = createDevice(btName, btMacAddress);
                        ((AudioJackPairingListenerWithDevice) pairingListener).onPairSucceeded(device);
                    } else if (pairingListener instanceof AudioJackPairingListener) {
                        ((AudioJackPairingListener) pairingListener).onPairSucceeded();
                    }
                }
                // Clearing the listener ends the pairing, so a new requestPairing is accepted.
                pairingListener = null;
            }
        }, 100);
    }

    /**
     * Notify audiojack listener that pair failed.
     *
     * @param audioJackManagerUtil The audiojack resource to close
     */
    private void notifyPairFailed(RP450cDeviceManager.AudioJackManagerUtil audioJackManagerUtil) {
        LogUtils.write(TAG, "notifyPairFailed");

        // Clearing the confirmation condition makes a late confirmPairing store false and do
        // nothing else.
        passkeyConfirmCondition = null;

        if (audioJackManagerUtil != null) {

            byte[] commandBytes = {(byte) '#', (byte) '3', (byte) 0};

            // Cancels any exchange still in progress before sending the reject command on the same
            // channel.
            int ret = audioJackManagerUtil.cancelExchange();

            LogUtils.write(TAG, "notifyPairFailed::cancelExchange, ret: " + ret);

            // The reply result is only logged, and the channel is closed whatever it is.
            ret = audioJackManagerUtil.exchangeData(commandBytes, 5000);
            LogUtils.write(TAG, "notifyPairFailed::exchangeData, ret: " + ret);

            audioJackManagerUtil.close();

            LogUtils.write(TAG, "notifyPairFailed::close ");
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is cleared only when one of the two known types is present, and in
                // each case after it has been told.
                if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                    LogUtils.write(TAG, "notifyPairConfirmation with AudioJackPairingListenerWithDevice");
                    ((AudioJackPairingListenerWithDevice) pairingListener).onPairFailed();
                    pairingListener = null;
                } else if (pairingListener instanceof AudioJackPairingListener) {
                    LogUtils.write(TAG, "notifyPairConfirmation with AudioJackPairingListener");
                    ((AudioJackPairingListener) pairingListener).onPairFailed();
                    pairingListener = null;
                } else {
                    LogUtils.write(TAG, "No pairingListener to call for onPairFailed");
                }
            }
        }, 100);
    }

    /**
     * Implementation of the onPairConfirmation(passkey) callback.
     * This is an internal AudioJack function which abstracts the listener from
     * the implementation.
     */
    private void notifyPairConfirmation(final String rp450Passkey, final String phonePasskey, final String btName, final String btMacAddress) {
        // Only posts the confirmation and leaves the listener set, because the result is reported
        // later by notifyPairSuccess or notifyPairFailed.
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.write(TAG, "notifyPairConfirmation");
                if (pairingListener != null) {
                    if (pairingListener instanceof AudioJackPairingListenerWithDevice) {
                        // return the device in the method signature
                        Device device = createDevice(btName, btMacAddress);
                        ((AudioJackPairingListenerWithDevice) pairingListener).onPairConfirmation(rp450Passkey, phonePasskey, device);
                    } else if (pairingListener instanceof AudioJackPairingListener) {
                        ((AudioJackPairingListener) pairingListener).onPairConfirmation(rp450Passkey, phonePasskey);
                    }
                }
            }
        }, 100);
    }

    /**
     * Returns a Device object which represents a virtual combination of the data passed
     * and the device
     *
     * @param btName       Device bluetooth name
     * @param btMacAddress Device bluetooth address
     * @return Device Virtual device
     */
    private Device createDevice(String btName, String btMacAddress) {
        // The device is always described as an RP450c over Bluetooth, using the name and address
        // read from the reader over audio.
        return new Device( DeviceType.RP450c, CommunicationType.Bluetooth, btName, btMacAddress);
    }

    /**
     * Clears the singleton instance and releases resources.
     */
    @Override
    public boolean release() {
        // Clearing the instance makes the next getInstance build a new manager.
        instance = null;
        return super.release();
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP450c;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsRKI() {
        // Remote key injection is reported as unsupported only while the activated channel is the
        // audio jack.
        return getActivatedDeviceCommunicationType() !=  CommunicationType.AudioJack;
    }

    @Override
    public void requestPairing(AudioJackPairingListener pairListener) {
        // Ignored while a pairing is in progress, since the field is cleared only after success or
        // failure is reported.
        if (pairingListener == null) {
            pairingListener = pairListener;
            startPairing();
        }
    }

    @Override
    public void requestPairing(@NonNull AudioJackPairingListenerWithDevice pairListener) {
        // Shares the same guard as the other overload, so only one pairing can run at a time
        // whichever listener type is used.
        if (pairingListener == null) {
            pairingListener = pairListener;
            startPairing();
        }
    }

    @Override
    public void confirmPairing(@NonNull Boolean isMatching) {
        // An answer counts only while pairFromAudio may be waiting. Opening the condition wakes it
        // before its 30 s timeout.
        if (passkeyConfirmCondition != null) {
            passkeysMatch = isMatching;
            passkeyConfirmCondition.open();
        } else {
            // With no pairing waiting, the flag is forced to false, so a stray answer cannot
            // confirm a later pairing.
            passkeysMatch = false;
        }
    }

}
