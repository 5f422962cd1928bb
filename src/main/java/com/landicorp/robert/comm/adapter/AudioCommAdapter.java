/*
 * Searches for an audio link setting that the attached device can actually use, by opening the
 * controller under many combinations of send volume, audio source, receive baud rate and voltage,
 * and scoring repeated data exchanges under each. startAdapt starts a worker thread that runs
 * overallTestTask, while a separate handler thread forwards progress, information and the final
 * result to the registered listener in posting order. The worker sends each request through the
 * controller and blocks in waitfor on mWaitLock. The controller's callbacks (onParameter, onData,
 * onError) record the outcome in shared flags and wake it with signalfor. Scores collect in
 * mTestParamMap keyed by success rate, the best entry is reported on success, and a RELEASE
 * message posted last tears both threads down.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Return codes used by the search steps: 0 means success, -1 means this setting failed and the
 * search may go on, and -2 means stop, either because the run was interrupted or because no device
 * was found.
 */
public class AudioCommAdapter extends CommAdapter<AudioCommParam> implements CCommController.ICommControllerListener {

    /**
     * Base receive baud rate. The receive list uses it, its half and its quarter with integer
     * division, giving 3675, 1837 and 918.
     */
    protected final static  short TEST_BAUDRATE_STANDARD = 3675;
    /**
     * Largest test frame. The three test buffers are 512, 256 and 128 bytes, and each new
     * combination starts with this frame length.
     */
    protected final static  short TEST_EXCHANGE_SIZE_MAX = 512;

    /**
     * Fixed slack added to every computed exchange wait, in milliseconds.
     */
    protected final static int WAIT_TIMEOUT_MIN               = 3*1000;

    /**
     * Extra milliseconds added to a device open while mIsLaunchFlag is set, that is, until the
     * first device open of a run succeeds.
     */
    protected final static int WAIT_TIMEOUT_LAUNCH            = 6*1000;


    protected CCommController mController = null;
    protected Context mContext = null;



    /**
     * A new thread is created by each initialize. While it is alive, registerAdapterListener and
     * startAdapt both refuse.
     */
    protected CommAdaptThread mCommAdaptThread = null;
    protected CommAdaptListenHandler mCommAdaptListenHandler = null;
    protected HandlerThread mCommAdaptListenHandlerThread = null;

    /**
     * The worker holds this for its whole run, so two workers never run overallTestTask at the
     * same time.
     */
    protected Object mTestTaskLock = new Object();


    /**
     * Together with mParamFlag and mDataFlag, this is the outcome of the current request.
     * resetFlags clears all three before each send.
     */
    protected int mLastError = 0;
    /**
     * The shared setting that overallTestTask overwrites for each combination. Listeners are
     * handed clones of it.
     */
    protected AudioCommParam mCommParam = new AudioCommParam();
    /**
     * Scored settings keyed by success rate. An equal rate replaces the earlier entry, and
     * lastKey() gives the highest rate.
     */
    protected TreeMap<Double, TestParam> mTestParamMap = new TreeMap();

    protected List<byte[]> mTestExchangeDataList = new ArrayList<byte[]>();
    protected byte[] mTestExchangeData = new byte[TEST_EXCHANGE_SIZE_MAX];
    protected byte[] mTestExchangeDataHalf = new byte[TEST_EXCHANGE_SIZE_MAX / 2];
    protected byte[] mTestExchangeDataQuarter = new byte[TEST_EXCHANGE_SIZE_MAX / 4];

    /**
     * Frequencies tried in this order by tryOpen. After the first successful open, the list is cut
     * down to that one frequency. Because it is only filled in the constructor, later runs reuse
     * the narrowed list.
     */
    protected List<Integer> mSampleFrequencyList = new ArrayList<Integer>();
    protected List<Integer> mRecvBaudRateList    = new ArrayList<Integer>();
    protected List<Integer> mVoltageList         = new ArrayList<Integer>();
    protected List<Integer> mWaveList            = new ArrayList<Integer>();
    protected List<Integer> mAudioSourceList     = new ArrayList<Integer>();
    protected List<Float>   mSendVolumeList      = new ArrayList<Float>();


    /**
     * Start of the current combination in progress units. It advances by mOneTestProgress per
     * combination tried.
     */
    protected int mCurrentTestProgress = 0;
    protected int mTotalTestProgress   = 0;
    protected int mOneTestProgress     = 0;

    protected ICommAdapterListener<AudioCommParam> mCommAdapterListener = null;
    /**
     * Set by release and checked between steps, so a running search returns -2.
     */
    protected boolean mInterrupted = false;
    /**
     * True only while a thread is blocked in waitfor. onParameter and onData ignore replies that
     * arrive while it is false.
     */
    protected boolean mWaitFlag = false;
    protected Object mWaitLock = new Object();

    protected boolean mParamFlag = false;
    protected boolean mDataFlag = false;

    protected boolean mIsLaunchFlag = true;

    /**
     * context must not be null. A null controller is replaced with CCommControllerEx, and the test
     * buffers and option lists are built once here.
     */
    public AudioCommAdapter(CCommController ctl, Context context) {
        if (context == null)
        {
            throw new IllegalArgumentException("AudioCommAdapter : constructor arguments are invalid" + " ; context = " + context);
        }
        mController = ctl;
        mContext = context;

        if (mController == null)
        {
            mController = new CCommControllerEx();
        }

        initTestEnvironment();
    }

    /**
     * Called under mWaitLock right before each send, so a result left over from an earlier,
     * timed-out request cannot be taken for the new one.
     */
    private void resetFlags() {
        mParamFlag = false;
        mDataFlag = false;
        mLastError = 0;
    }


    /**
     * Blocks until signalfor clears mWaitFlag or timeoutMs ms have passed since entry. Returns
     * false on timeout. Spurious wakeups and interrupts loop back to wait again. Callers may
     * already hold mWaitLock, and wait() releases it fully while blocked.
     */
    protected boolean waitfor( long timeoutMs )
    {
        // The callbacks take this same lock, and the sending caller already holds it from the send
        // up to here. A reply that arrives in between therefore waits for the lock, and then still
        // finds mWaitFlag set.
        synchronized (mWaitLock) {
            mWaitFlag = true;
            long waitStart = System.currentTimeMillis();

            do {
                try {
                    mWaitLock.wait(timeoutMs);

                    // Elapsed time is checked before the flag. A wake that comes after timeoutMs
                    // has passed is therefore reported as a timeout, even if signalfor already
                    // cleared the flag.
                    if (System.currentTimeMillis() - waitStart >= timeoutMs) {
                        mWaitFlag = false;
                        return false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (mWaitFlag);
        }

        return true;
    }

    protected void signalfor()
    {
        // The flag is cleared before notify so the waiting loop exits instead of waiting again.
        // notify wakes one waiter.
        synchronized (mWaitLock) {
            mWaitFlag = false;
            mWaitLock.notify();
        }
    }

    /**
     * Fills the buffer with random bytes. For buffers of 6 bytes or more, it then writes a header:
     * four 0xFF bytes, followed by the payload length (length minus 6) as a big-endian 16-bit
     * value. For 512 bytes the length is 506 = 0x01FA, so bytes 4 and 5 become 0x01 and 0xFA.
     * Shorter buffers stay fully random.
     */
    protected void buildTransferData(byte[] data)
    {
        if (data == null)
            return;

        new SecureRandom().nextBytes(data);

        if (data.length < 6)
            return;

        data[3] = (byte)(0xFF);
        data[2] = (byte)(0xFF);
        data[1] = (byte)(0xFF);
        data[0] = (byte)(0xFF);

        short payloadLength = (short)(data.length-6);
        data[4] = (byte)((payloadLength>>8) & 0xFF);
        data[5] = (byte)((payloadLength>>0) & 0xFF);
    }

    /**
     * Only the buffer list is cleared first. The other lists are appended to, so each call adds
     * another copy of every option.
     */
    protected void initTestEnvironment() {
        buildTransferData(mTestExchangeData);
        buildTransferData(mTestExchangeDataHalf);
        buildTransferData(mTestExchangeDataQuarter);

        mTestExchangeDataList.clear();
        mTestExchangeDataList.add(mTestExchangeData);
        mTestExchangeDataList.add(mTestExchangeDataHalf);
        mTestExchangeDataList.add(mTestExchangeDataQuarter);


        mSampleFrequencyList.add(44100);
        mSampleFrequencyList.add(48000);
        mSampleFrequencyList.add(22050);
        mSampleFrequencyList.add(96000);
        mSampleFrequencyList.add(50000);
        mSampleFrequencyList.add(32000);
        mSampleFrequencyList.add(47250);
        mSampleFrequencyList.add(50400);

        mRecvBaudRateList.add((int) TEST_BAUDRATE_STANDARD);
        mRecvBaudRateList.add((int) TEST_BAUDRATE_STANDARD /2);
        mRecvBaudRateList.add((int) TEST_BAUDRATE_STANDARD /4);

        mVoltageList.add(1000);
        mVoltageList.add(3300);
        mVoltageList.add(250);
        mVoltageList.add(60);
        mVoltageList.add(15);

        mAudioSourceList.add(MediaRecorder.AudioSource.MIC);
        mAudioSourceList.add(MediaRecorder.AudioSource.VOICE_RECOGNITION);

        mSendVolumeList.add(1.0f);
        mSendVolumeList.add(0.2f);

        mCurrentTestProgress = 0;
        // Each combination is worth 3 buffers × 22 = 66 progress units.
        mOneTestProgress = mTestExchangeDataList.size() * 22;
        // 3 baud rates × 5 voltages × 2 sources × 2 volumes × 66 + 1 = 3961. The +1 keeps the sum
        // of all 60 combinations (3960) below the total, so progress reaches 1.0 only when the
        // worker posts total/total at the end.
        mTotalTestProgress = mRecvBaudRateList.size() * mVoltageList.size() * mAudioSourceList.size() * mSendVolumeList.size() * mOneTestProgress + 1;
    }

    @Override
    public synchronized boolean registerAdapterListener(ICommAdapterListener<AudioCommParam> lsn) {

        if (mCommAdaptThread != null && mCommAdaptThread.isAlive())
            return false;

        mCommAdapterListener = lsn;

        return true;
    }

    @Override
    public synchronized boolean startAdapt() {

        if (mCommAdapterListener== null
                || (mCommAdaptThread != null && mCommAdaptThread.isAlive()))
            return false;

        if (mController == null  || mContext == null) {
            return false;
        }

        initialize();

        return true;
    }

    @Override
    public synchronized void stopAdapt() {

        release();
    }

    protected synchronized void initialize()
    {
        // Reset before the threads start, so a stop from the previous run does not end the new run
        // at once.
        mInterrupted = false;
        mTestParamMap.clear();
        mCurrentTestProgress = 0;

        // Each run gets its own handler thread. The worker is started only after the handler
        // exists, because the worker posts messages right away.
        mCommAdaptListenHandlerThread = new HandlerThread("Robert.AudioCommAdapter.CommAdaptListenHandlerThread");
        mCommAdaptListenHandlerThread.setDaemon(true);
        mCommAdaptListenHandlerThread.start();
        mCommAdaptListenHandler = new CommAdaptListenHandler(mCommAdaptListenHandlerThread.getLooper());

        mCommAdaptThread = new CommAdaptThread();
        mCommAdaptThread.setDaemon(true);
        mCommAdaptThread.start();
    }

    protected synchronized void release()
    {
        // The flag is set and signalled before the join. A worker blocked in waitfor then wakes
        // now instead of at its timeout, and sees mInterrupted.
        mInterrupted = true;
        signalfor();

        if (mCommAdaptListenHandlerThread != null) {
            // Looper.quit ends the loop without delivering messages still queued, so anything not
            // yet handled is dropped.
            mCommAdaptListenHandlerThread.getLooper().quit();
            mCommAdaptListenHandlerThread = null;
        }

        if (mCommAdaptThread != null) {
            // Skipped when release runs on the worker itself, since joining itself would only
            // stall for the full timeout.
            if (Thread.currentThread().getId() != mCommAdaptThread.getId()) {
                if (mCommAdaptThread.isAlive()) {
                    try {
                        // Waits at most 20 s. The reference is cleared afterwards whether or not
                        // the worker has ended.
                        mCommAdaptThread.join(1000 * 20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            mCommAdaptThread = null;
        }

        if (mTestParamMap != null)
            mTestParamMap.clear();
    }

    /**
     * Tries each sample frequency in order, using the same value for play and record. It skips any
     * frequency that gives fewer than 4 samples per send baud by integer division; for example, a
     * send baud of 12000 skips 44100, because 44100/12000 = 3. Returns 0 on the first successful
     * Open, -2 if interrupted, and -1 if no frequency works.
     */
    protected int tryOpen(AudioCommParam cp)
    {
        for (Integer frequency : mSampleFrequencyList) {

            if (mInterrupted)
                return -2;

            if (frequency/cp.XCP_getSendBaud() < 4)
                continue;

            cp.XCP_setPlaySampleFrequency(frequency);
            cp.XCP_setRecordSampleFrequency(frequency);

            mCommAdaptListenHandler.SendMessageForInfo("Try open controller.", cp.clone());
            if (CCommController.ERROR_SUCCESS == mController.Open(cp, mContext, this, CCommController.CommProject.PRJ_COMM_F2F)) {
                mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", cp.clone());
                Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "try open success." + frequency);

                // Narrows the list to the working frequency, so every later combination and later
                // run tries only this one.
                mSampleFrequencyList.clear();
                mSampleFrequencyList.add(frequency);
                return 0;
            }
        }

        mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", cp.clone());
        return -1;
    }

    // milliseconds needed to transfer len bytes at the given baud rate
    protected int calcElapseTime(int baud, int len)
    {
       // For 64 bytes at 3675 baud: ((64+10)*11+46)*1000/3675 = 860000/3675 = 234 ms after integer
       // division.
       return ((len + 10) * 11 + 46) * 1000 / baud;
    }

    /**
     * Adds the send and receive times for the data frame and for an 8-byte command in each
     * direction, plus 3000 ms of slack. With both baud rates at 3675 and len 64: 234 + 66 + 234 +
     * 66 + 3000 = 3600 ms.
     */
    protected int calcExchangeTime(AudioCommParam cp, int len)
    {
        return
                calcElapseTime(cp.XCP_getSendBaud(), len)  + /*SEND DATA*/
                calcElapseTime(cp.XCP_getSendBaud(), 8) +    /*SEND CMD */
                calcElapseTime(cp.XCP_getRecvBaud(), len)  +
                calcElapseTime(cp.XCP_getRecvBaud(), 8) +
                WAIT_TIMEOUT_MIN;   /*BUFFER TIME*/
    }

    /**
     * Sends the parameter packet and waits for onParameter. The wait is the exchange time for 64
     * bytes, plus 6000 ms while mIsLaunchFlag is set. Returns 0 when onParameter arrived, -2 on an
     * interrupt or when no device is detected, and -1 on any other failure or a timeout.
     */
    protected int tryOpenDevice(AudioCommParam cp)
    {
        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice");
        int waittime = calcExchangeTime(cp, 64);

        if (mIsLaunchFlag)
        {
            waittime += WAIT_TIMEOUT_LAUNCH;
        }

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "Calc OpenDevice Wait Timeout = " + waittime);

        // The lock is held from resetFlags through SendParameter and into waitfor, so no callback
        // can land before the wait starts. wait() releases the lock while blocked.
        synchronized (mWaitLock) {
            mCommAdaptListenHandler.SendMessageForInfo("Try open device.", cp.clone());

            if (mController.isOpened()) {
                if (mInterrupted)
                {
                    Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice but Interrupted.");
                    return -2;
                }

                resetFlags();

                Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice SendParameter.");
                int ret = mController.SendParameter();

                if (ret != 0) {

                    if (ret == CCommController.ERROR_CTRL_NODEVICEDETECTED)
                    {
                        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
                        return -2;
                    }

                    Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice SendParameter fail...");
                    return -1;
                }

                Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice wait result.");
                // A timeout is only logged; mParamFlag decides the result. Because waitfor cleared
                // mWaitFlag, a parameter reply that arrives after this is ignored.
                if (!waitfor(waittime))
                {
                    Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice waitfor timeout...");
                }

                Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice wait result = " + mParamFlag);
                if (mParamFlag)
                {
                    mCommAdaptListenHandler.SendMessageForInfo("Open device success.", cp.clone());
                    return 0;
                }

                mCommAdaptListenHandler.SendMessageForInfo("Open device failure.", cp.clone());
                return -1;
            }

            Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice is not opened...");
            return -1;
        }
    }

    /**
     * Sends one frame and waits for onData or onError. Returns 0 on data, the controller's code if
     * SendData fails, the onError code, or ERROR_CTRL_UNOPEN if the controller is not open.
     * Returns -3000 on an interrupt, a timeout, or a wake with neither flag set, such as the wake
     * release sends.
     */
    protected int tryExchangeData(byte[] data, int waittime)
    {
        synchronized (mWaitLock) {
            if (mController.isOpened()) {
                if (mInterrupted)
                {
                    return -3000;
                }

                resetFlags();

                int ret = mController.SendData(data);

                if (ret != 0) {
                    return ret;
                }
                //close by ondata or onerror

                if (!waitfor(waittime)) {
                    Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryExchangeData waitfor timeout..." + waittime);
                    return (-3000); //timeout --3000
                }

                if (mDataFlag)
                {
                    return 0;
                }

                // onError stores its code without checking mWaitFlag, so a nonzero value here came
                // from an error during or since this request.
                if (mLastError != 0)
                {
                    return mLastError;
                }

                return (-3000); //timeout
            }

            return CCommController.ERROR_CTRL_UNOPEN;
        }
    }

    /**
     * Score for one setting: attempt and success counts, the success rate, and the setting that
     * was tested.
     */
    protected class TestParam implements Cloneable
    {
        /**
         * 0.9f widened to double is about 0.8999999762, just under 0.9, so 18 successes out of 20
         * still pass the ≥ checks.
         */
        public static final double TEST_SUCCESS_RATE = 0.9f;
        public static final int TEST_TOTAL_MIN_COUNT= 10;
        public static final int TEST_TOTAL_MAX_COUNT = 20;
        /**
         * Applies only while no attempt has succeeded: three failures in a row from the start end
         * the test.
         */
        public static final int TEST_FAILURE_CONTINUOUS_COUNT = 3;

        public int mTestSuccessCount = 0;
        public int mTestTotalCount = 0;
        public double mTestSuccessRate = 0.0f;

        public AudioCommParam mAudioCommParam = new AudioCommParam();

        protected TestParam() {
        }

        @Override
        public String toString() {
            String val = super.toString();
            val += " { " + "successCount = " + mTestSuccessCount;
            val += " totalCount = " + mTestTotalCount;
            val += " successRate = " + mTestSuccessRate;
            if (mAudioCommParam != null) {
                val += mAudioCommParam.toString();
            }
            val += " } ";

            return val;
        }

        @Override
        public TestParam clone() {
            TestParam cp = null;
            try {
                cp = (TestParam) super.clone();

                if (mAudioCommParam != null) {
                    cp.mAudioCommParam = mAudioCommParam.clone();
                }
                else {
                    cp.mAudioCommParam = null;
                }

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "TestParam clone throw CloneNotSupportedException : " + e.getMessage());
            }

            return cp;
        }

        public void reset() {
            mTestSuccessCount = 0;
            mTestTotalCount = 0;
            mTestSuccessRate = 0.0f;
        }
    }

    /**
     * Sends the same frame up to 20 times and scores the setting, stopping early once the outcome
     * is settled. Returns 0 on a pass, -1 on a fail, and -2 on an interrupt, no device, or lost
     * audio focus. Scores decided after at least 10 attempts, or after all 20, are stored in
     * mTestParamMap. A failure within the first three attempts is not stored.
     */
    protected int tryExchangeDataTest(byte[] data, TestParam tp)
    {
        tp.reset();

        int ret = 0;
        int waittime = calcExchangeTime(tp.mAudioCommParam, data.length);

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "Calc ExchangeData Wait Timeout = " + waittime);

        for (int i = 0; i < TestParam.TEST_TOTAL_MAX_COUNT; i++) {

            ret = tryExchangeData(data, waittime);

            // Progress within the current combination moves by one unit per attempt, up to 20.
            mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + i + 1, mTotalTestProgress);

            if (mInterrupted)
                return -2;

            if (ret == CCommController.ERROR_CTRL_NODEVICEDETECTED || ret == CCommController.ERROR_CTRL_LOSSAUDIOFOCUS)
            {
                return -2; // nodevice
            }

            if (ret == 0) {
                tp.mTestSuccessCount += 1;
            }

            tp.mTestTotalCount += 1;
            tp.mTestSuccessRate = ((double) tp.mTestSuccessCount / tp.mTestTotalCount);

            // No success yet: the test gives up after three attempts, all of which failed.
            if (tp.mTestSuccessCount == 0)
            {
                 if (tp.mTestTotalCount >= TestParam.TEST_FAILURE_CONTINUOUS_COUNT)
                 {
                     Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryExchangeDataTest : test continue failure");
                     return -1; //failure
                 }
            }
            else if (tp.mTestTotalCount >= TestParam.TEST_TOTAL_MIN_COUNT) //test param for min count
            {
                // The best rate still reachable if every remaining attempt of the 20 succeeds,
                // which is (20 - failures)/20. It drops below 0.9 at 3 failures; for example, 10
                // attempts with 7 successes gives 17/20 = 0.85, so the test fails early.
                double maxSuccessRate = (TestParam.TEST_TOTAL_MAX_COUNT - tp.mTestTotalCount + tp.mTestSuccessCount) / (double) TestParam.TEST_TOTAL_MAX_COUNT;
                // This divides by 20 rather than by the attempts so far, so an early pass needs 18
                // successes. For example, 18 successes out of 18 gives 0.9 and passes, and the
                // score is stored under the key tp.mTestSuccessRate = 1.0.
                double curSuccessRate = tp.mTestSuccessCount / (double) TestParam.TEST_TOTAL_MAX_COUNT;

                if (curSuccessRate >= TestParam.TEST_SUCCESS_RATE) //test success early
                {
                    Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryExchangeDataTest : test success early and new param = " + tp.toString());
                    mTestParamMap.put(tp.mTestSuccessRate, tp.clone());

                    return 0;
                }
                else if (maxSuccessRate < TestParam.TEST_SUCCESS_RATE)
                {
                    // For an equal rate, the entry with more attempts is kept. A first entry at a
                    // given rate is always stored.
                    if (mTestParamMap.get(tp.mTestSuccessRate) != null) {
                        if (mTestParamMap.get(tp.mTestSuccessRate).mTestTotalCount < tp.mTestTotalCount) {
                            mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
                            Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryExchangeDataTest : fail but higher rate param = " + tp.toString());
                        }
                    }
                    else {
                        mTestParamMap.put(tp.mTestSuccessRate, tp.clone());
                        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryExchangeDataTest : fail but first rate param  = " + tp.toString());
                    }

                    Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryExchangeDataTest : test fail and new param = " + tp.toString());
                    return -1; //failure
                }

            }
        }

        // After 20 attempts the score is stored whether it passes or not. A pass needs 18 or more
        // successes.
        mTestParamMap.put(tp.mTestSuccessRate, tp.clone());

        if (tp.mTestSuccessRate >= TestParam.TEST_SUCCESS_RATE)
        {
            Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryExchangeDataTest : test max count for success and new param = " + tp.toString());
            return 0; //success
        }
        else
        {
            Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryExchangeDataTest : test mac count for failure and new param = " + tp.toString());
            return -1; //failure
        }

    }

    /**
     * Tests the three buffer sizes, largest first, with the same setting, and sets the frame
     * length to match each. Stops at the first size that passes (0) or on -2. If all sizes fail,
     * it returns the last result, -1.
     */
    protected int tryExchangeDataOverallTest(AudioCommParam cp)
    {
        int ret = 0;
        // tp is reused across sizes. tryExchangeDataTest resets its counts, and the map keeps
        // clones.
        TestParam tp = new TestParam();

        for (byte[] exchangeData : mTestExchangeDataList)
        {
            cp.XCP_setFrameLength((short)exchangeData.length);
            tp.mAudioCommParam = cp.clone();

            mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.", cp.clone());
            ret = tryExchangeDataTest(exchangeData, tp);

            mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + TestParam.TEST_TOTAL_MAX_COUNT, mTotalTestProgress);

            if (ret == -2)
            {
                mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted," + tp.toString(), tp.mAudioCommParam.clone());
                return ret;
            }
            else if (ret == -1)
            {
                mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail," + tp.toString(), tp.mAudioCommParam.clone());
            }
            else if (ret == 0)      //success
            {
                mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success," + tp.toString(), tp.mAudioCommParam.clone());
                return ret;
            }
            else
            {
                Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + ret);
            }
        }

        return ret;
    }

    /**
     * Walks the 60 combinations, with volume outermost and voltage innermost. For each, it opens
     * the controller, then the device, then runs the exchange tests. Returns 0 at the first
     * combination that passes, -2 as soon as any step reports it, and otherwise the last
     * combination's result.
     */
    protected int overallTestTask() {

            int ret = -1;
            // The first device open of a run gets the extra launch wait. The flag is cleared after
            // the first device open that succeeds.
            mIsLaunchFlag = true;

            for (float sendVolume : mSendVolumeList) {
                for (int audioSource : mAudioSourceList) {
                    for (int recvBaudRate : mRecvBaudRateList) {
                        for (int voltage : mVoltageList) {

                                mCommParam.XCP_setSendVolume(sendVolume);
                                mCommParam.XCP_setAudioSource(audioSource);
                                mCommParam.XCP_setRecvBaud((short) recvBaudRate);
                                mCommParam.XCP_setVoltage((short) voltage);

                                // Reset here because tryExchangeDataOverallTest leaves the frame
                                // length at the last size it tested.
                                mCommParam.XCP_setFrameLength(TEST_EXCHANGE_SIZE_MAX);

                                ret = tryOpen(mCommParam);
                                mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + 1, mTotalTestProgress);

                                if (ret == 0) {
                                    ret = tryOpenDevice(mCommParam);
                                    mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + 2, mTotalTestProgress);
                                    if (ret == 0) {
                                        mIsLaunchFlag = false;
                                        ret = tryExchangeDataOverallTest(mCommParam);
                                        if (ret == 0) {
                                            return ret;
                                        }
                                    }
                                }

                                // Advances by 66 units for every combination tried, whether it
                                // failed at the controller open, the device open or the exchange.
                                mCurrentTestProgress += mOneTestProgress;
                                mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress, mTotalTestProgress);
                                if (-2 == ret) {
                                    return ret;
                                }
                            }
                        }
                }
            }

            return ret;
    }

//------------------ICommControllerListener----------------

    @Override
    public void onParameter(byte[] data) {

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onParameter");

        // This blocks until the worker releases mWaitLock inside wait(). A success is recorded
        // only while a wait is active, so a reply after a timeout is dropped.
        synchronized (mWaitLock) {
            if (mWaitFlag) {
                mParamFlag = true;
                signalfor();

                Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onParameter len = " + data.length);
            }
        }
    }

    @Override
    public void onData(byte[] data) {

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onData");

        // Same pattern as onParameter, for data replies: the flag is set only during an active
        // wait.
        synchronized (mWaitLock) {

            if (mWaitFlag) {
                mDataFlag = true;
                signalfor();

                Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onData len = " + data.length);
            }
        }
    }

    /**
     * This callback and the ones after it, apart from onError, only log. They neither set flags
     * nor wake a waiting request.
     */
    @Override
    public void onCancel(byte[] data) {

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onCancel");
    }

    @Override
    public void onShutdown(byte[] data) {

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onShutdown");
    }

    @Override
    public void onMessage(byte[] data) {

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onMessage");
    }

    @Override
    public void onError(int error, String msg) {

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onError");

        // Unlike the data callbacks, this does not check mWaitFlag. The code is always stored and
        // a signal always sent, so an error outside a wait remains until the next resetFlags.
        synchronized (mWaitLock) {

            mLastError = error;

            signalfor();

            Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onError - code = " + error + " " + msg);
        }
    }

    @Override
    public void onDevicePlugged() {

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onDevicePlugged");
    }

    @Override
    public void onDeviceUnplugged() {

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onDeviceUnplugged");
    }

    @Override
    public void onSend(byte type) {

        Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onSend type = " + type);
    }

//------------------CommAdaptThread----------------

    protected class CommAdaptThread extends Thread {

        protected CommAdaptThread() {
            super();
        }

        @Override
        public void run()
        {
            super.run();

            // Keeps a new worker from starting its search while an earlier worker, whose join
            // timed out, is still running.
            synchronized (mTestTaskLock) {
                Date bDate = new Date();

                int ret = overallTestTask();

                Date eDate = new Date();
                long elapsedMs = eDate.getTime() - bDate.getTime();

                // For example, 3725042 ms is formatted as 1:2:5.42; the millisecond part is not
                // zero-padded.
                long sec = (elapsedMs / 1000) % 60;
                long min = (elapsedMs / 1000 / 60) % 60;
                long hour = (elapsedMs / 1000 / 60 / 60) % 60;

                StringBuilder sb = new StringBuilder();
                sb.append("Elapse time : " + hour + ":" + min + ":" + sec + "." + (elapsedMs % 1000));

                // The outcomes are reported differently: -2 leaves progress where it is, -1 pushes
                // progress to full and reports an empty setting, and 0 reports the best stored
                // setting.
                if (ret == -2) {
                    //close
                    mCommAdaptListenHandler.SendMessageForInfo(sb.toString(), new AudioCommParam());
                    mCommAdaptListenHandler.SendMessageForComplete(ret, new AudioCommParam());
                } else if (ret == -1) {
                    //fail
                    mCommAdaptListenHandler.SendMessageForInfo(sb.toString(), new AudioCommParam());
                    mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
                    mCommAdaptListenHandler.SendMessageForComplete(ret, new AudioCommParam());
                } else if (ret == 0) {
                    // lastKey is the highest rate. Every stored failing score is below 0.9, so
                    // when ret is 0 this entry is the passing setting.
                    TestParam tp = mTestParamMap.get(mTestParamMap.lastKey());
                    mCommAdaptListenHandler.SendMessageForInfo(sb.toString(), tp.mAudioCommParam);
                    mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
                    mCommAdaptListenHandler.SendMessageForComplete(ret, tp.mAudioCommParam);
                } else {
                    //error
                    Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "CommAdaptThread : overallTestTask return unknow code : " + ret);
                }

                // Posted last on every path, so teardown happens only after the listener has
                // received everything posted before it.
                mCommAdaptListenHandler.SendMessageForRelease();
            }
        }
    }

    /**
     * Makes listener calls on the handler thread in posting order. Each call runs under the
     * adapter's monitor, so it never overlaps registerAdapterListener, startAdapt or stopAdapt.
     */
    protected class CommAdaptListenHandler extends Handler
    {
        public final static int HANDLER_WHAT_PROGRESS = 0;
        public final static int HANDLER_WHAT_INFO = 1;
        public final static int HANDLER_WHAT_COMPLETE = 2;
        public final static int HANDLER_WHAT_RELEASE = 3;

        public CommAdaptListenHandler(Looper looper) {
            super(looper);
        }

        public void SendMessageForProgress(int cur, int total) {
            obtainMessage(HANDLER_WHAT_PROGRESS, cur, total).sendToTarget();
        }

        public void SendMessageForInfo(String text, AudioCommParam cp) {
            // The text and the setting travel together in a two-element list, which handleMessage
            // unpacks by index.
            List objList = new ArrayList(2);
            objList.add(text);
            objList.add(cp);

            obtainMessage(HANDLER_WHAT_INFO, objList).sendToTarget();
        }

        public void SendMessageForComplete(int ret, AudioCommParam cp) {
            obtainMessage(HANDLER_WHAT_COMPLETE, ret, 0, cp).sendToTarget();
        }

        public void SendMessageForRelease() {
            obtainMessage(HANDLER_WHAT_RELEASE).sendToTarget();
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            synchronized (AudioCommAdapter.this) {
                // With no listener, every message is dropped, including RELEASE, so teardown then
                // does not run from here.
                if (mCommAdapterListener == null)
                    return;

                switch (msg.what) {
                    case HANDLER_WHAT_PROGRESS: {
                        // For example, 66 of 3961 gives about 0.017. Values above 1 are logged and
                        // clamped to 1.
                        double val = ((double) msg.arg1) / msg.arg2;
                        if (val > 1.0) {
                            Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "CommAdaptListenHandler : HANDLER_WHAT_PROGRESS rate error = " + val);
                            val = 1;
                        }
                        mCommAdapterListener.onProgress(val);
                    }
                    break;

                    case HANDLER_WHAT_INFO: {
                        try {
                            List objList = (List) msg.obj;
                            if (objList != null) {
                                String val = (String) objList.get(0);
                                AudioCommParam cp = (AudioCommParam) objList.get(1);
                                mCommAdapterListener.onInformation(val, cp);
                            }
                        } catch (Exception e) {
                            Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "CommAdaptListenHandler : HANDLER_WHAT_INFO Exception = " + e.getMessage());
                        }
                    }
                    break;

                    case HANDLER_WHAT_COMPLETE: {
                        try {
                            AudioCommParam val = (AudioCommParam) msg.obj;
                            mCommAdapterListener.onComplete(msg.arg1, val);
                        } catch (Exception e) {
                            Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "CommAdaptListenHandler : HANDLER_WHAT_COMPLETE Exception = " + e.getMessage());
                        }
                    }
                    break;

                    case HANDLER_WHAT_RELEASE: {
                        // RELEASE is the last message the worker posts, so every earlier progress,
                        // info and complete message has already been delivered before the looper
                        // quits. This runs on the handler thread, so release() joins the worker,
                        // which has finished or is about to. A run that the listener started
                        // since then has its own handler, and this one only quits its looper.
                        if (this == mCommAdaptListenHandler)
                            release();
                        else
                            getLooper().quit();
                    }
                    break;
                }
            }
        }
    }



}
