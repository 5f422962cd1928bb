/*
 * A singleton device manager that pairs a card reader over Bluetooth, using the reader's
 * audio-jack link to learn its Bluetooth identity and to confirm a passkey. requestPairing starts
 * a PairingTask on a background thread. The task runs setBtVisible (asks the reader over audio for
 * its address and name), then searchDevice (scans for that exact pair), then openDevice,
 * exchangeData (a 512-byte echo test) and closeDevice. If the Bluetooth stack raises a passkey
 * while opening, onPasskey starts a thread that shows the passkey to the listener, waits up to 30
 * s for confirmPairing, and sends the answer back over audio. Results reach the listener on the
 * main thread after a 1 s delay.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class RP450cDeviceManager extends BaseDeviceManager {

    /**
     * Progress of one Bluetooth echo test. The callbacks set it, and exchangeData reads it once
     * the wait ends; only COMPARE_OK counts as success.
     */
    private enum ExchangeState {
        BEGIN,
        SEND_OK,
        RECEIVE_DATA,
        COMPARE_OK,
        COMPARE_FAIL,
        TIMEOUT,
        ERROR
    }

    private static final String logTag = RP450cDeviceManager.class.getSimpleName();
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static DeviceManager instance = null;

    /**
     * Written by confirmPairing on the caller's thread and read by the audio thread after
     * passkeyConfirmCondition opens; false on timeout or when no pairing waits.
     */
    private boolean passkeyMatched;
    /**
     * Non-null while a pairing is in progress; requestPairing refuses to start another while it is
     * set, and the notify methods clear it.
     */
    private ConditionVariable passkeyConfirmCondition;
    /**
     * Set by requestPairing and cleared only inside the posted success or failure callbacks, so
     * further requests are ignored until a result has been delivered.
     */
    private AudioJackPairingListener pairingListener;

    /**
     * Lazy creation: the first call builds the manager, and every later call returns that same
     * object.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP450cDeviceManager();
        }
        return instance;
    }

    private RP450cDeviceManager() {
    }

    @Override
    protected String getMacAddressPrefix() {
        return "00:1D:FA";
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP450c;
    }

    /**
     * This reader exposes no display or keypad control, so both getters return null.
     */
    @Override
    public DisplayControl getDisplayControl() {
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    /**
     * A call made while a listener is held is silently ignored. Without a context, or with a
     * confirm condition left from an earlier pairing, the listener is stored and then told of
     * failure at once.
     */
    @Override
    public void requestPairing(AudioJackPairingListener pairListener) {
        if (pairingListener == null) {
            pairingListener = pairListener;
            if (context != null && passkeyConfirmCondition == null) {
                passkeyConfirmCondition = new ConditionVariable();
                new PairingTask().startTask();
            } else {
                notifyPairFailed();
            }
        }
    }

    @Override
    public void confirmPairing(Boolean isMatching) {
        // Wakes the audio thread waiting in pairFromAudio. With no pairing waiting, the answer is
        // dropped.
        if (passkeyConfirmCondition != null) {
            passkeyMatched = isMatching;
            passkeyConfirmCondition.open();
        } else {
            passkeyMatched = false;
        }
    }

    /**
     * Runs the whole Bluetooth pairing sequence off the main thread, and also receives the
     * Bluetooth passkey and channel callbacks for the echo test.
     */
    private class PairingTask extends AsyncTask<Void, Void, Void> implements BluetoothManager.PasskeyCallBack, CommunicationCallBack {
        private CommunicationManagerBase channel = null;
        /**
         * Stays 0 until onPasskey runs. pair and openDevice use 0 to decide that they, not the
         * audio thread, report the result.
         */
        private int passkey = 0;
        /**
         * Placeholder values that setBtVisible overwrites with the reader's reply before
         * searchDevice matches against them.
         */
        private String macAddress = "8C:DE:52:6A:61:5E";
        private String deviceName = "M35-111111";
        private boolean deviceFound = false;
        private ConditionVariable searchCondition = null;

        private String receivedText = "";
        private String formattedPasskey = "";

        private ConditionVariable exchangeCondition = null;
        /**
         * The bytes last sent by exchangeData, which onReceive compares against the echo.
         */
        private List<Byte> sentData = new ArrayList<Byte>();
        private ExchangeState exchangeState = ExchangeState.BEGIN;
        /**
         * Exact length of the echo block; onReceive rejects any shorter reply and ignores bytes
         * past this length.
         */
        private final static int SEND_DATA_LEN = 512;

        protected Void pair(Void... params) {
            // Each step runs only if the one before returned 0, so closeDevice runs only after a
            // successful open. A failure is reported here unless a passkey came, in which case the
            // audio confirmation thread reports the result.
            if (0 == this.setBtVisible() && 0 == this.searchDevice() && 0 == this.openDevice()) {
                this.exchangeData();
                this.closeDevice();
            } else if (passkey == 0) {
                notifyPairFailed();
            }
            return null;
        }

        /**
         * Runs on a new thread because it blocks for up to 10 s, then 30 s, then 5 s. It also owns
         * reporting the pairing result, since pair stays silent once a passkey has arrived.
         */
        private void pairFromAudio() {
            new Thread() {
                public void run() {
                    int errorCode, ret;
                    byte[] sendData;
                    byte[] rcvData;
                    int rcvSize;

                    byte passkeyConfirmSend[];
                    byte passkeyConfirmRcv[];

                    LogUtils.write(logTag, "pairFromAudio() thread started");

                    AudioChannel audio = new AudioChannel();
                    errorCode = audio.open();
                    if (errorCode != 0) {
                        LogUtils.write(logTag, "audio open failed,ret=" + errorCode);
                        notifyPairFailed();
                        return;
                    }
                    LogUtils.write(logTag, "audio open successful!");
                    audio.clear();
                    // Two-byte request over audio. The reader's reply is the text the user
                    // compares with the passkey.
                    sendData = new byte[2];
                    sendData[0] = 0x23;
                    sendData[1] = 0x32;
                    ret = audio.exchangeData(sendData, 10000);
                    if (ret != 0) {
                        LogUtils.write(logTag, "audio exchangeData failed,ret=" + ret);
                        audio.close();
                        notifyPairFailed();
                        return;
                    }
                    LogUtils.write(logTag, "audio exchangeData successful!");
                    rcvSize = audio.receivedSize();
                    if (rcvSize == 0) {
                        LogUtils.write(logTag, "no data receive");
                        audio.close();
                        notifyPairFailed();
                        return;
                    }
                    rcvData = audio.readData(rcvSize);
                    LogUtils.write(logTag, "rcvData=" + toLogString(rcvData, true) + " = " + toLogString(rcvData, false));
                    receivedText = new String(rcvData, 0, rcvData.length);
                    // Zero-pads the Bluetooth passkey to the width of the reader's text. For
                    // example, a 6-character reply and passkey 12345 give "%06d", which produces
                    // "012345".
                    formattedPasskey = String.format("%0" + receivedText.length() + "d", passkey);
                    notifyPairConfirmation(receivedText, formattedPasskey);

                    // If confirmPairing already ran, the condition is still open and this returns
                    // at once. A 30 s timeout is treated as "not matching".
                    if (!passkeyConfirmCondition.block(30000)) {
                        passkeyMatched = false;
                        LogUtils.write(logTag, "passkeyConfirmCondition.block timeout");
                    } else {
                        if (passkeyMatched) {
                            LogUtils.write(logTag, "you select:passkey match");
                        } else {
                            LogUtils.write(logTag, "you select:passkey not match");
                        }
                    }
                    // Closed again so that a later block on the same object waits instead of
                    // passing straight through.
                    passkeyConfirmCondition.close();
                    audio.clear();
                    // The third byte carries the user's answer: 1 for match, 0 otherwise.
                    passkeyConfirmSend = new byte[3];
                    passkeyConfirmSend[0] = 0x23;
                    passkeyConfirmSend[1] = 0x33;
                    if (passkeyMatched) {
                        passkeyConfirmSend[2] = 0x01;
                    } else {
                        passkeyConfirmSend[2] = 0x00;
                    }
                    ret = audio.exchangeData(passkeyConfirmSend, 5000);
                    if (ret == 0) {
                        LogUtils.write(logTag, "audio exchangeData successful!");
                        int size = audio.receivedSize();
                        // An empty reply to the confirmation is reported as success whatever the
                        // answer was; a non-empty reply is reported according to passkeyMatched.
                        if (size == 0) {
                            LogUtils.write(logTag, "no data receive");
                            notifyPairSucceeded();
                        } else {
                            passkeyConfirmRcv = audio.readData(size);
                            LogUtils.write(logTag, "rcvData=" + toLogString(passkeyConfirmRcv, true) + " = " + toLogString(passkeyConfirmRcv, false));
                            LogUtils.write(logTag, "audio help bt pair finish");

                            if (passkeyMatched) {
                                notifyPairSucceeded();
                            } else {
                                notifyPairFailed();
                            }
                        }
                    } else {
                        LogUtils.write(logTag, "audio exchangeData failed,ret=" + ret);
                        notifyPairFailed();
                    }
                    audio.close();

                    // Reset so a later requestPairing can create a fresh condition and start a new
                    // task.
                    passkeyConfirmCondition = null;
                    passkeyMatched = false;

                    LogUtils.write(logTag, "pairFromAudio() thread ended");
                }
            }.start();
        }

        /**
         * Called by the Bluetooth stack while openDevice is opening the channel. It blocks that
         * calling thread for 3 s before starting the audio confirmation thread, so it does not
         * wait for the user's answer itself.
         */
        @Override
        public void onPasskey(int passKey) {
            LogUtils.write(logTag, "passKey=" + passKey);
            passkey = passKey;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pairFromAudio();
        }

        /**
         * Only records progress; exchangeData does not wake on it, so the wait continues until a
         * receive, a timeout or an error.
         */
        @Override
        public void onSendOK() {
            LogUtils.write(logTag, "onSendOK");
            exchangeState = ExchangeState.SEND_OK;
        }

        @Override
        public void onProgress(byte[] data) {
            LogUtils.write(logTag, "onProgress");
        }

        /**
         * Compares the echo byte by byte with sentData and opens exchangeCondition so exchangeData
         * can read the verdict. The loop stops at the first difference, so i reaches SEND_DATA_LEN
         * only when all 512 bytes match.
         */
        @Override
        public void onReceive(byte[] data) {
            LogUtils.write(logTag, "onReceive");
            int i;

            exchangeState = ExchangeState.RECEIVE_DATA;
            if (data.length < SEND_DATA_LEN) {
                exchangeState = ExchangeState.COMPARE_FAIL;
                LogUtils.write(logTag, "onReceive--data.length<SEND_DATA_LEN");
                exchangeCondition.open();
                return;
            }
            for (i = 0; i < SEND_DATA_LEN; i++) {
                if (data[i] != sentData.get(i)) {
                    break;
                }
            }
            if (i == SEND_DATA_LEN) {
                exchangeState = ExchangeState.COMPARE_OK;
                LogUtils.write(logTag, "onReceive--COMPARE_OK");
            } else {
                exchangeState = ExchangeState.COMPARE_FAIL;
                LogUtils.write(logTag, "onReceive--COMPARE_FAIL");
            }
            exchangeCondition.open();
        }

        /**
         * Both failure callbacks wake exchangeData, which then returns 3 because the state is not
         * COMPARE_OK.
         */
        @Override
        public void onTimeout() {
            LogUtils.write(logTag, "onTimeout");
            exchangeState = ExchangeState.TIMEOUT;
            exchangeCondition.open();
        }

        @Override
        public void onError(int code, String message) {
            LogUtils.write(logTag, "onError,code=" + code + ",msg=" + message);
            exchangeState = ExchangeState.ERROR;
            exchangeCondition.open();
        }

        /**
         * Gets the reader's Bluetooth address and name over the audio link. The while(true) loop
         * runs once and uses break as an early exit. It returns 0 on success, or 1 to 5 for open
         * failure, exchange failure, empty reply, bad address length and bad name length.
         */
        private int setBtVisible() {
            int ret, macLen, nameLen;
            int rcvSize;
            byte[] rcvData, macArray, nameArray;
            int i, j;
            byte cmdApp[];

            while (true) {
                AudioChannel audio = new AudioChannel();
                ret = audio.open();
                if (ret != 0) {
                    LogUtils.write(logTag, "setBtVisable--audio open failed,ret=" + ret);
                    ret = 1;
                    break;
                }
                LogUtils.write(logTag, "setBtVisable--audio open successful!");
                audio.clear();
                cmdApp = new byte[2];
                cmdApp[0] = 0x23;
                cmdApp[1] = 0x31;
                ret = audio.exchangeData(cmdApp, 10000);
                if (ret != 0) {
                    LogUtils.write(logTag, "setBtVisable--audio exchangeData failed,ret=" + ret);
                    audio.close();
                    ret = 2;
                    break;
                }
                LogUtils.write(logTag, "setBtVisable--audio exchangeData successful!");
                rcvSize = audio.receivedSize();
                if (rcvSize == 0) {
                    LogUtils.write(logTag, "setBtVisable--no data receive");
                    audio.close();
                    ret = 3;
                    break;
                }
                rcvData = audio.readData(rcvSize);
                LogUtils.write(logTag, "rcvData=" + toLogString(rcvData, true) + " = " + toLogString(rcvData, false));

                // Reply layout: [macLen][mac bytes][nameLen][name bytes]
                macLen = rcvData[0] & 0xFF;
                LogUtils.write(logTag, "setBtVisable--macLen=" + macLen);
                // At least one byte, the name length, must follow the address.
                if (macLen + 1 >= rcvData.length) {
                    LogUtils.write(logTag, "setBtVisable--macLen+1>=rcvData.length");
                    ret = 4;
                    audio.close();
                    break;
                }
                macArray = new byte[macLen];
                for (i = 0, j = 1; i < macArray.length; i++, j++) {
                    macArray[i] = rcvData[j];
                }
                // Example: a 29-byte reply with macLen 17 holds the address in bytes 1 to 17 and
                // nameLen in byte 18, so the check allows a name of up to 29 − 17 − 2 = 10 bytes.
                nameLen = rcvData[macLen + 1] & 0xFF;
                LogUtils.write(logTag, "setBtVisable--macLen=" + macLen);
                if (nameLen + 1 > rcvData.length - macLen - 1) {
                    LogUtils.write(logTag, "setBtVisable--nameLen+1>rcvData.length-macLen-1");
                    ret = 5;
                    audio.close();
                    break;
                }

                nameArray = new byte[nameLen];
                // The name starts right after the address and its length byte, at index macLen +
                // 2.
                for (i = 0, j = rcvData[0] + 1 + 1; i < nameArray.length; i++, j++) {
                    nameArray[i] = rcvData[j];
                }

                macAddress = new String(macArray, 0, macArray.length);
                deviceName = new String(nameArray, 0, nameArray.length);

                LogUtils.write(logTag, "setBtVisable ok");
                LogUtils.write(logTag, "btNameStr=" + deviceName + ",btMacStr=" + macAddress);

                audio.close();

                ret = 0;

                break;
            }

            return ret;
        }

        /**
         * Registers the passkey callback before opening, so a passkey raised during the open
         * reaches onPasskey. It returns 0 when opened, 1 when the open fails, and 2 when no
         * Bluetooth channel is available.
         */
        private int openDevice() {
            BluetoothManager.setPasskeyCallback(this);

            channel = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, context);
            if (channel != null) {
                long startTime = System.currentTimeMillis();
                int ret = channel.openDevice(this.macAddress, this, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                if (0 == ret) {
                    LogUtils.write(logTag, "openTime=" + (System.currentTimeMillis() - startTime));
                    // With no passkey seen, the reader paired without confirmation, so success is
                    // reported here. Otherwise the audio thread reports.
                    if (passkey == 0) {
                        notifyPairSucceeded();
                    }
                    return 0;
                } else {
                    LogUtils.write(logTag, "openTime=" + (System.currentTimeMillis() - startTime));
                }
            } else {
                return 2;
            }

            return 1;
        }

        /**
         * Returns 1 when openDevice never obtained a channel; otherwise it releases the channel
         * and returns 0.
         */
        private int closeDevice() {
            if (channel != null) {
                channel.closeResource();
                return 0;
            }
            return 1;
        }

        /* Sends a block of seeded pseudo-random bytes and waits for the reader
           to echo it back; onReceive compares the echo with what was sent. */
        private int exchangeData() {
            if (channel == null) {
                return 1;
            }

            // The fixed seed gives the same 512 bytes on every run. nextInt() % 256 lies between
            // −255 and 255, and the cast keeps only the low eight bits.
            Random rnd = new Random(256);
            sentData.clear();

            for (int i = 0; i < SEND_DATA_LEN; i++) {
                sentData.add((byte) (rnd.nextInt() % 256));
            }
            exchangeState = ExchangeState.BEGIN;
            // Made before the send, so an echo that comes back at once finds it.
            exchangeCondition = new ConditionVariable();
            channel.exchangeData(sentData, 5000);

            // Returns 0 on a matching echo, 3 when woken by a mismatch, short reply, timeout or
            // error, 2 when nothing wakes it within 5 s, and 1 with no channel.
            if (exchangeCondition.block(5000)) {
                exchangeCondition.close();
                if (this.exchangeState == ExchangeState.COMPARE_OK) {
                    LogUtils.write(logTag, "exchangeData ok");
                    return 0;
                } else {
                    return 3;
                }
            } else {
                LogUtils.write(logTag, "exchangeData failed,timeout");
                return 2;
            }
        }

        /**
         * Scans for up to 20 s for a device whose name and identifier both equal the values from
         * setBtVisible. Returns 0 when found, 2 when the scan completes without a match, and 1
         * when no callback arrives in time.
         */
        private int searchDevice() {

            CommunicationManagerBase.DeviceSearchListener btListener = new CommunicationManagerBase.DeviceSearchListener() {
                @Override
                public void discoverComplete() {
                    LogUtils.write(logTag, "discoverComplete");
                    CommunicationManagerBase.stopSearchDevices();
                    searchCondition.open();
                }

                @Override
                public void discoverOneDevice(DeviceInfo deviceInfo) {
                    LogUtils.write(logTag, "name=" + deviceInfo.getName() + ", mac=" + deviceInfo.getIdentifier());
                    if (deviceInfo.getName() == null) {
                        LogUtils.write(logTag, "name=null");
                        return;
                    }
                    // A name match alone is not enough: the identifier must also match before the
                    // scan stops, and other devices with the same name are only logged.
                    if (deviceInfo.getName().equals(deviceName)) {
                        LogUtils.write(logTag, "bt name match,btName=" + deviceName);
                        if (deviceInfo.getIdentifier().equals(macAddress)) {
                            LogUtils.write(logTag, "bt mac match, btMacStr=" + macAddress);
                            CommunicationManagerBase.stopSearchDevices();
                            deviceFound = true;
                            searchCondition.open();
                        } else {
                            LogUtils.write(logTag, "bt mac not match");
                        }
                    }
                }
            };

            this.deviceFound = false;
            // Made before the scan starts, so a device found or a scan ended at once finds it.
            this.searchCondition = new ConditionVariable();
            // A failed start is only logged. The wait below then runs its full 20 s unless a
            // callback opens the condition.
            int ret = CommunicationManagerBase.searchDevices(btListener, false, true, 20000, context);
            if (0 != ret) {
                LogUtils.write(logTag, "scanDevice failed,ret=" + ret);
            }
            if (this.searchCondition.block(20000)) {
                this.searchCondition.close();
                if (this.deviceFound == true) {
                    LogUtils.write(logTag, "find right Device");
                    return 0;
                } else {
                    LogUtils.write(logTag, "not find right Device");
                    return 2;
                }
            }
            return 1;
        }

        /**
         * From Honeycomb on, plain execute() queues tasks one after another, so the thread pool
         * executor is used to let this long task run without holding up other AsyncTasks.
         */
        @SuppressLint("NewApi")
        protected void startTask() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                this.execute();
            }
        }

        /**
         * Hex mode writes each byte as unsigned hex without padding, separated by spaces, with one
         * "0x" prefix. For example, bytes 0x0A and 0xFF give "0xa ff ". Text mode decodes the
         * bytes with the platform charset.
         */
        public String toLogString(byte[] data, Boolean hexFlag) {
            StringBuilder sBuilder = new StringBuilder();
            String retStr = "";
            if (hexFlag == true) {
                for (int i = 0; i < data.length; i++) {
                    sBuilder.append(Integer.toHexString(data[i] & 0xFF) + " ");
                }
                retStr = "0x" + sBuilder;
            } else {
                retStr = new String(data, 0, data.length);
            }
            return retStr;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return pair(params);
        }

        /**
         * Wraps one audio-jack session. The audio callback appends incoming bytes to receivedData
         * under the lock and opens receiveCondition, and exchangeData blocks on that condition.
         * Each use follows the order open, clear, exchangeData, receivedSize, readData, close.
         */
        private class AudioChannel {
            private CommunicationManagerBase channel = null;
            private ConditionVariable receiveCondition = null;
            private int errorCode = 0;
            private List<Byte> receivedData = new ArrayList<Byte>();
            private Lock lock = null;

            public AudioChannel() {
                channel = CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context);
                receiveCondition = new ConditionVariable();
                errorCode = 0;
                lock = new ReentrantLock();
                receivedData.clear();
            }

            /**
             * Clears both the error code and the buffer, so nothing left from an earlier session
             * is read as a reply.
             */
            public int open() {
                int ret;
                errorCode = 0;
                lock.lock();
                receivedData.clear();
                lock.unlock();
                ret = channel.openDevice("", audioCallback, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
                if (ret == 0) {
                    LogUtils.write(logTag, "audio open successful!");
                } else {
                    LogUtils.write(logTag, "audio open failed,ret=" + ret);
                }
                return ret;
            }

            /**
             * Returns 0 only when a reply, error or timeout callback arrives within timeout and no
             * error code was set. It returns −1 if nothing arrives, 1 after onError and 2 after
             * onTimeout. It wakes on the first received chunk, so later chunks may still be
             * arriving.
             */
            public int exchangeData(byte[] data, int timeout) {
                int ret;
                List<Byte> dataToSend = new ArrayList<Byte>();
                errorCode = 0;
                for (int i = 0; i < data.length; i++) {
                    dataToSend.add(data[i]);
                }
                ret = channel.exchangeData(dataToSend, timeout);
                if (!receiveCondition.block(timeout)) {
                    ret = -1;
                }
                receiveCondition.close();
                // A callback error overrides both the send result and the −1 wait timeout.
                if (errorCode != 0) {
                    ret = errorCode;
                }

                return ret;
            }

            public void close() {
                channel.closeResource();

                LogUtils.write(logTag, "audio close successful!");
            }

            public int receivedSize() {
                int size;
                lock.lock();
                size = this.receivedData.size();
                lock.unlock();
                return size;
            }

            /**
             * Takes bytes from the front of the buffer. For example, with 5 bytes buffered,
             * readData(3) returns the first 3 and leaves 2, while readData(8) returns all 5 and
             * empties the buffer.
             */
            public byte[] readData(int size) {

                byte[] data = null;

                lock.lock();

                if (size > receivedData.size()) {
                    data = new byte[receivedData.size()];
                    for (int i = 0; i < receivedData.size(); i++) {
                        data[i] = receivedData.get(i).byteValue();
                    }
                    receivedData.clear();
                } else {
                    data = new byte[size];
                    for (int i = 0; i < size; i++) {
                        data[i] = receivedData.remove(0).byteValue();
                    }
                }

                lock.unlock();

                return data;
            }

            public void clear() {
                lock.lock();
                receivedData.clear();
                lock.unlock();
            }

            /**
             * The callbacks run on the channel's own thread; the lock guards receivedData, which
             * that thread and the reading thread both touch.
             */
            CommunicationCallBack audioCallback = new CommunicationCallBack() {

                @Override
                public void onError(int errorNumber, String errorMessage) {
                    LogUtils.write(logTag, "onError--code=" + errorNumber + ", description:" + errorMessage);
                    // These codes become exchangeData's return value: 1 for an error, 2 for a
                    // timeout.
                    errorCode = 1;
                    receiveCondition.open();
                }

                @Override
                public void onProgress(byte[] data) {
                    LogUtils.write(logTag, "onProgress--data len=" + data.length);
                    LogUtils.write(logTag, "onProgress--data=" + toLogString(data, true));
                }

                @Override
                public void onReceive(byte[] data) {
                    LogUtils.write(logTag, "onReceive--rcv data len=" + data.length);
                    LogUtils.write(logTag, "onReceive--rcv data=" + toLogString(data, true));

                    lock.lock();
                    for (int i = 0; i < data.length; i++) {
                        receivedData.add(data[i]);
                    }

                    lock.unlock();
                    receiveCondition.open();
                }

                @Override
                public void onSendOK() {
                    LogUtils.write(logTag, "onSendOK");
                }

                @Override
                public void onTimeout() {
                    LogUtils.write(logTag, "onTimeout");

                    errorCode = 2;

                    receiveCondition.open();
                }
            };

        }
    }

    /**
     * Posted to the main thread after 1 s. Clearing the confirm condition here, and the listener
     * then, lets a new requestPairing be accepted.
     */
    private void notifyPairSucceeded() {
        passkeyConfirmCondition = null;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                pairingListener.onPairSucceeded();
                pairingListener = null;
            }
        }, 1000);
    }

    /**
     * Like notifyPairSucceeded, this clears the confirm condition at once and drops the listener
     * only after the delayed callback has run.
     */
    private void notifyPairFailed() {
        passkeyConfirmCondition = null;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                pairingListener.onPairFailed();
                pairingListener = null;
            }
        }, 1000);
    }

    /**
     * Leaves the listener in place, because the pairing is still waiting for confirmPairing.
     */
    private void notifyPairConfirmation(final String text, final String passkey) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                pairingListener.onPairConfirmation(text, passkey);
            }
        }, 1000);
    }
}
