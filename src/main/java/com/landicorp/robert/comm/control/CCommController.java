/*
 * Sends typed packets to a device through the audio jack and receives its replies. A caller's
 * packet goes to SendHandler on its own HandlerThread, which splits it into frames with
 * PackageTool and plays each frame through PlayThread. After each frame it waits on the shared
 * mHandoutNotifyQueue for a reply. RecvThread reads decoded frames from DecodeThread, reassembles
 * them, answers data frames with ACK or NAK and pushes each completed packet into that queue.
 * Results and errors are posted to ListenHandler, which calls the application's
 * ICommControllerListener. Open must succeed before any send does work, and Close or a failed Open
 * stops the threads and restores the saved music volume.
 */
package com.landicorp.robert.comm.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.link.CRoutineHandler;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.IToolPack;
import com.landicorp.robert.comm.link.IToolPackContext;
import com.landicorp.robert.comm.link.IToolUnPack;
import com.landicorp.robert.comm.link.PackageTool;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.SyncQueue;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.robert.comm.setting.CSettingFactory;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

/**
 * 这个系统是一个应用声音进行通讯的系统，它由如下主要模块组成： 1、CCommContoller
 * 它结合了CPlayThread,CDecodeThread(类似生产者和消费者)和CPackageTool(应用层解包)，用于发送一般数据和命令； 它可以发送数据和取消命令，和MSR通讯；
 * 2、CPlayThread 播放线程，它用于把一般数据和命令编码成声音数据进行播放（发送），扩音头用于播放声音数据； 3、CDecodeThread
 * 解码线程，它用于解码录音得来的声音数据，并回复给CCommController。录音头用于它的录音源数据。 4、CPackageTool 它由发射端和接收端组成，接收端为
 * CCommController提供接收的交易数据包等功能，这些数据已经经过编码和解码处理，并反馈给CCommController； 应用端为CPackTool提供command和data来形成包，包由数据包头和数据包体组成。 5、CSetting
 * 它用于将系统的参数进行配置，这些参数有播放的波特率、解码时所用的截取的参数等。 6、CCommController.ICommControllerListener
 * 它用于应用层（应用控制器对象）监听CommController的具体事件的发生。例如：参数设置指令、数据发送指令等。
 */
@SuppressLint("HandlerLeak")
public class CCommController {
	/**
	 * Result codes returned by Open and the send methods and reported through onError.
	 * ERROR_SUCCESS is zero and every failure code is negative.
	 */
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_CTRL_SEND_DATA_FAIL = -1;
	public static final int ERROR_CTRL_SEND_DATA_TIMEOUT = -2;
	public static final int ERROR_CTRL_AUDIOTRACK_WRITE = -3;
	public static final int ERROR_CTRL_AUDIORECORD_READ = -4;
	public static final int ERROR_CTRL_AUDIORECORD_INIT = -5;
	public static final int ERROR_CTRL_AUDIOTRACK_INIT = -6;
	public static final int ERROR_CTRL_UNOPEN = -7;
	public static final int ERROR_CTRL_ILLEGALARGUMENTS = -8;
	public static final int ERROR_CTRL_LOSSAUDIOFOCUS = -9;
	public static final int ERROR_CTRL_NODEVICEDETECTED = -10;
	public static final int ERROR_CTRL_UNPACK = -11;
	public static final int ERROR_CTRL_UNKNOWE = -3000;
	/**
	 * 停止线程的等待时间
	 */
	protected static final int SLEEP_TIME_JOIN_THREADEXIT = 10000;
	/**
	 * Descriptions passed with the matching error code in onError. STR_ERROR_UNKNOW replaces a
	 * missing description.
	 */
	protected static final String STR_ERROR_AUDIOTRACK_INIT = "Initial or start AudioTrack occur error.";
	protected static final String STR_ERROR_AUDIORECORD_INIT = "Initial or start AudioRecord occur error.";
	protected static final String STR_ERROR_AUDIORECORD_READ = "AudioRecord record data fail.";
	protected static final String STR_ERROR_AUDIOTRACK_WRITE = "AudioTrack write data fail.";
	protected static final String STR_ERROR_SEND_WAIT_ACK_TIIMEOUT = "Wait ack of sended sub data timeout.";
	protected static final String STR_ERROR_SEND_DEAL_ACK_ERROR = "Deal with ACK of sended sub data wrong.";
	protected static final String STR_ERROR_NODEVICEDETECTED = "No device detected.";
	protected static final String STR_ERROR_LOSSAUDIOFOCUS = "Can't keep holding the AudioFocus.";
	protected static final String STR_ERROR_UNPACK = "Unpack data failure.";
	protected static final String STR_ERROR_UNKNOW = "Unknow error.";

	/**
	 * Result of GetCurrentState. STATE_CLOSE means not opened, STATE_SENDING means a send request
	 * is still queued, and STATE_IDLE covers everything else.
	 */
	public enum CTRL_STATE
	{
		STATE_SENDING, STATE_IDLE, STATE_CLOSE
	}
	/**
	 * Picks the CSettingFactory method used in init. PRJ_COMM_MH uses MHCreate, and any other
	 * value uses F2FCreate.
	 */
	public enum CommProject
	{
		PRJ_COMM_F2F, PRJ_COMM_MH
	}

	/**
	 * 应用控制器对象监听通讯控制器命令解析动作
	 * 
	 * 
	 */
	public interface ICommControllerListener
	{
		/**
		 * 数据发送成功
		 * 
		 * @param sendType
		 *            : 发送的事件类型CommPackage.TYPE_PARAMETER, CommPackage.TYPE_DATA,
		 *            CommPackage.TYPE_CANCEL, CommPackage.TYPE_SHUTDOWN
		 */
		public void onSend(byte sendType);

		/**
		 * 命令控制器接收到参数配置数据
		 * 
		 */
		public void onParameter(byte[] data);

		/**
		 * 命令控制器接收到数据
		 * 
		 */
		public void onData(byte[] data);

		/**
		 * 命令控制器接收数据终止（取消）
		 * 
		 */
		public void onCancel(byte[] data);

		/**
		 * 命令控制器接收到关机命令
		 * 
		 */
		public void onShutdown(byte[] data);

		/**
		 * 命令控制器接收到MSR的简单应答
		 * 
		 */
		public void onMessage(byte[] msgData);

		/**
		 * 命令控制器发生错误回调。
		 * 
		 * @param err
		 *            错误码
		 * @param desc
		 *            : 错误描述
		 */
		public void onError(int err, String desc);

		/**
		 * 设备插入
		 */
		public void onDevicePlugged();

		/**
		 * 设备拔掉
		 */
		public void onDeviceUnplugged();
	};

	/**
	 * 命令控制器执行的处理结果通知监听器
     */
	protected ICommControllerListener mListener = null;
	/**
	 * 命令控制器的上下文对象，它用于使用内外的资源（如AudioManager）
     */
	protected Context mContext = null;
	/**
	 * 音频管理器，它用于调节音量、控制静音
     */
	protected AudioManager mAudioManager = null;
	/**
	 * 命令控制器在应用端处理回调的线程句柄
     */
	protected Handler mListenHandler = null;
	/**
	 * Runs the looper behind mListenHandler, so listener callbacks run on this thread rather than
	 * on the send, receive or main threads.
	 */
	protected HandlerThread mListenThread = null;
	/**
	 * MSR播放线程，它用于播放编码好的音频信号，负责和硬件设备打交道
	 */
	protected PlayThread mPlayThread = null;
	/**
	 * MSR解码线程，它用于解码podThread录音所得来的音频信号
	 */
	protected DecodeThread mDecodeThread = null;
	/**
	 * MSR控制器的相关配置参数
	 */
	protected CSetting mSetting = null;
	/**
	 * Holds the same CCtrlRoutineHandler that init gives to mSetting before the play and decode
	 * threads are taken from it.
	 */
	protected Handler mRoutiHandler = null;
	/**
	 * Set and cleared by Open and Close under the controller's monitor. ListenHandler also reads
	 * it to drop callbacks after Close.
	 */
	protected boolean mHaveOpened = false;

	/**
	 * mSendThread hosts SendHandler, which works through one send request at a time. mRecvThread
	 * consumes decoded frames and feeds replies back to it.
	 */
	protected HandlerThread mSendThread = null;
	protected SendHandler mSendHandler = null;
	protected RecvThread mRecvThread = null;

	/**
	 * SendData函数调用过程中PlayThread传给RecvThread的有关通讯信息
	 *
	 */
	protected class HandoutNotify
	{
		/**
		 * 处理成功的标志
		 */
		public static final int REQ_SUCC = 0;
		/**
		 * 处理播放音频信号的写退出事件
		 */
		public static final int REQ_WRITE_FAIL = 1;
		/**
		 * 处理音频信号的数据的读取退出事件
		 */
		public static final int REQ_READ_FAIL = 2;
		/**
		 * 获取错误数据的标志
		 */
		public static final int PARAM_INVALID = -1;

		/**
		 * Posted by flushForSend, SendHandler.Exit and RecvThread on exit. A SendHandler waiting
		 * for a reply returns on it without posting any callback.
		 */
		public static final int REQ_EXIT = 3;

		/** PlayThread从RecvThread接收到的请求动作 */
		private int request = REQ_EXIT;
		/** RecvThread当前接收与处理的包类型 */
		private int packType = PARAM_INVALID;
		/** RecvThread当前接收与处理的分包索引 */
		private int packNum = 0;
		/** RecvThread 当前接收到的包数据 */
		private byte[] data = null;

		/**
		 * Fixed once built. Exit notices carry PARAM_INVALID for type and number and null data.
		 */
		public HandoutNotify(int request, int packType, int packNum, byte[] data)
		{
			this.request = request;
			this.packType = packType;
			this.packNum = packNum;
			this.data = data;
		}

		public int GetPackNum()
		{
			return this.packNum;
		}

		public byte[] GetPackData()
		{
			return this.data;
		}

		public int GetRequest()
		{
			return this.request;
		}

		public int GetPackType()
		{
			return this.packType;
		}
	}

	/**
	 * Channel from RecvThread, and from the flush and exit paths, to SendHandler. increase adds a
	 * notice; decrease with a timeout takes one, and a null result is treated as no reply in time.
	 * SendHandler clears it at the start of each packet.
	 */
	protected SyncQueue<HandoutNotify> mHandoutNotifyQueue = new SyncQueue<HandoutNotify>();

	/**
	 * MSR Controller 的受控应用层回调的等待对象的锁，用于保护监听器的访问
     */
	protected Object mListenerProtectLock = new Object();
	/**
	 * 存放当前的系统的音量设置值，用于释放的时候进行恢复原先系统音量
     */
	protected int mPreSysMediaVolume = 0;

	/**
	 * 初始化设备相关音量
	 */
	protected void initSysMediaVolumn()
	{
		// Before init has fetched the AudioManager, each volume helper returns without doing
		// anything.
		if (mAudioManager == null)
			return;
		// 将系统的音量设置成相应的最大值
		setMediaStreamVolume(mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"initSysMediaVolumn complete.");
	}

	/**
	 * Called in init before any volume change, so restoreSysMediaVolumn in release can put back
	 * the level the stream had before Open.
	 */
	protected void saveCurrentSysMediaVolumn()
	{
		if (mAudioManager == null)
			return;
		// 1. 保存当前系统整体的音量值
		mPreSysMediaVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	protected void restoreSysMediaVolumn()
	{
		if (mAudioManager == null)
			return;
		// 1. 恢复系统前的预设的音量
		setMediaStreamVolume(mPreSysMediaVolume);
	}

	/**
	 * Sets STREAM_MUSIC to a target level. If the direct set does not land exactly, it falls back
	 * to single-step adjustments. Flags of 0 mean no system volume UI is shown.
	 */
	private void setMediaStreamVolume(int streamVolume)
	{
		if (mAudioManager == null)
			return;
		// The early return matters because SendHandler calls initSysMediaVolumn before every play
		// attempt, usually with the stream already at maximum.
		if (streamVolume == mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
			return;
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume,
				0);
		// 检测音量设置是否成功，若不成功则逐级调节音量
		int curMusicStreamVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (curMusicStreamVolume != streamVolume)
		{
			// Example: a target of 15 that reads back as 12 gives steps 3 and ADJUST_RAISE, so
			// three single raises are made. A target of 12 reading back 15 gives three lowers.
			int steps = Math.abs(curMusicStreamVolume - streamVolume);
			int direction = (curMusicStreamVolume < streamVolume) ? AudioManager.ADJUST_RAISE
					: AudioManager.ADJUST_LOWER;
			for (int i = 0; i < steps; ++i)
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						direction, 0);
		}

		// A mismatch is only logged. Callers carry on at whatever level the stream reached.
		int finalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (finalVolume != streamVolume)
		{
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"setMediaStreamVolumn fail." + streamVolume);
		}
	}

	public synchronized boolean isOpened()
	{
		return this.mHaveOpened;
	}

	public synchronized int Open(AudioCommParam param, Context cx,
			ICommControllerListener listener, CommProject project)
	{
		// Only the listener and context are checked. A null param or project reaches init and the
		// settings factory unchanged.
		if (listener == null || cx == null)
			throw new IllegalArgumentException(
					"CCommController : Open arguments are invalid ; listener="
							+ listener + " cx=" + cx);
		// Reopening closes first, so a second Open stops all threads and rebuilds them with the
		// new settings and listener.
		if (mHaveOpened)
			Close();

		int result = init(param, cx, listener, project);
		if (result == ERROR_SUCCESS)
			mHaveOpened = true;
		else
		{
			// init may fail after starting some threads. release stops whatever was created and
			// restores the volume, and init's error code is still returned.
			release();
			mHaveOpened = false;
		}

		return result;
	}

	/**
	 * 初始化控制器的配置参数及各处理线程
	 */
	protected int init(AudioCommParam param, Context cx,
			ICommControllerListener listener, CommProject project)
	{
		// 0. 保存cx对象，并获取AudioManager对象。HandlerThread
		this.mContext = cx;
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// 0.1 保存系统音量，调节系统音量
		saveCurrentSysMediaVolumn();

		// 1. 初始化 CCommController应用回调监听器
		synchronized (this.mListenerProtectLock)
		{
			this.mListener = listener;
		}
		// 2. 初始化 MSR的通讯配置参数对象
		if (CommProject.PRJ_COMM_MH == project)
			mSetting = CSettingFactory.MHCreate(param);
		else
			mSetting = CSettingFactory.F2FCreate(param);
		// 3. 初始化MSR控制器的播放线程、解码线程，注册播放线程、解码线程的消息回调监听器，同时将MSR控制器的相应的配置参数传递给对应的线程
		CCtrlRoutineHandler routineHandler = new CCtrlRoutineHandler(
				Looper.getMainLooper());
		// The routine handler is bound to the main looper, so play and decode events from
		// CCtrlRoutineHandler are handled on the main thread.
		mRoutiHandler = routineHandler;
		mSetting.setRoutineHandler(routineHandler);
		mPlayThread = mSetting.getPlayThread();
		mDecodeThread = mSetting.getDecodeThread();

		// Daemon threads do not keep the process alive if release is never called.
		mPlayThread.setDaemon(true);
		mDecodeThread.setDaemon(true);
		// 4. 初始化监听回调消息的处理线程。
		mListenThread = new HandlerThread("Robert.CCommController.ListenThread");
		mListenThread.setDaemon(true);
		mListenThread.start();
		// 由于HandlerThread 只是实例化后线程是处于待命状态,执行下一行时才启动使用 //
		mListenHandler = new ListenHandler(mListenThread.getLooper());

		// 5. 初始化发送命令解包线程并启动，解包线程将请求交给播放线程，解包线程同时处理发送了数据包的应答包的接收。
		mSendThread = new HandlerThread("Robert.CCommController.SendThread");

		mSendThread.setDaemon(true);
		mSendThread.start();
		// 由于HandlerThread 只是实例化后线程是处于待命状态,执行下一行时才启动使用
		mSendHandler = new SendHandler(mSendThread.getLooper());
		// 提高发送线程的优先级
		android.os.Process.setThreadPriority(mSendThread.getThreadId(), -1);

		// 6. 初始化分包发送数据的同步队列
		mRecvThread = new RecvThread();
		mRecvThread.setDaemon(true);
		mRecvThread.start();
		// 下面三个线程播放编码处理数据
		mPlayThread.Reset();
		// Both audio threads are started before ResumePlay and ResumeDecode. A false from either
		// returns the matching init error, and Open then calls release.
		mPlayThread.start();
		mDecodeThread.start();
		// 初始化录音与扩音OpenSL环境
		boolean bInit = mPlayThread.ResumePlay();
		if (!bInit)
		{
			return CCommController.ERROR_CTRL_AUDIOTRACK_INIT;
		}
		bInit = mDecodeThread.ResumeDecode();
		if (!bInit)
		{
			return CCommController.ERROR_CTRL_AUDIORECORD_INIT;
		}
		return CCommController.ERROR_SUCCESS;
	}

	/**
	 * Stops the threads in the order decode, send, receive, play, then quits the listen looper.
	 * Each join waits at most SLEEP_TIME_JOIN_THREADEXIT milliseconds, and an interrupt while
	 * joining is printed before teardown continues. Each thread field is null-checked, so a partly
	 * completed init can be released.
	 */
	protected void release()
	{
		if (mDecodeThread != null)
		{
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release decodeThread");
			mDecodeThread.Stop();
			try
			{
				mDecodeThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (mSendThread != null)
		{
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release sendThread");
			// Quitting the looper drops queued send requests. Exit then marks the handler exited,
			// interrupts its thread and queues REQ_EXIT, so a SendHandler blocked waiting for a
			// reply returns and the join can finish.
			mSendHandler.getLooper().quit();
			mSendHandler.Exit();
			try
			{
				mSendThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (mRecvThread != null)
		{
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release recvThread");
			// Exit interrupts RecvThread's unbounded wait on the decode queue. When it leaves its
			// loop, RecvThread also posts REQ_EXIT.
			mRecvThread.Exit();
			try
			{
				mRecvThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (mPlayThread != null)
		{
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release playThread");
			// 直接退出而且没延时
			mPlayThread.Flush();
			mPlayThread.Stop();
			try
			{
				mPlayThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		if (mListenThread != null)
		{
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release listenThread");
			// Looper.quit discards callbacks still queued for the listener. The listen thread is
			// not joined.
			mListenThread.getLooper().quit();
		}
		mPlayThread = null;
		mDecodeThread = null;
		mSendHandler = null;
		mSendThread = null;
		mRecvThread = null;
		// 恢复系统音量
		restoreSysMediaVolumn();
		mContext = null;
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"ready wait listenThread quit");
		// 置空监听器
		synchronized (this.mListenerProtectLock)
		{
			this.mListener = null;
		}
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"release complete.");
	}

	/**
	 * 检测设备是否已经插入 使用同步方式，一般用于发送数据前的检测。而 isDevicePresent() 则是采用异步方式。
	 * 
	 * @return true : 存在 ； false : 不存在
	 */
	protected boolean checkDeviceExist()
	{
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"checkDeviceExist");
		// Presence is read from AudioManager.isWiredHeadsetOn, so any wired headset counts as the
		// device. The result is false before init.
		return (this.mAudioManager != null) ? this.mAudioManager
				.isWiredHeadsetOn() : false;
	}

	/**
	 * 刷新发送的队列
	 * 将所有待发送的对列清空，除了当前处于发送状态的命令包处于保留状态。
	 */
	protected void flushForSend()
	{
		// Does nothing while closed. Queued requests are removed by message code, which equals the
		// packet type, and ACK and NOACK codes are skipped.
		if (!this.mHaveOpened)
			return;
		// 0. 检测构成组包的请求命令，若无发送的队列有此类命令包，则将其清空
		for (byte type : CommPackage.COMMPACKTYPE)
		{
			if (type != CommPackage.TYPE_ACK
					&& type != CommPackage.TYPE_NOACK
					&& null != mSendHandler)
				mSendHandler.removeMessages(type);
		}
		// The REQ_EXIT notice makes a SendHandler that is waiting for a reply abandon its current
		// packet without callbacks. If nothing is waiting, the notice stays queued until the next
		// packet clears the queue.
		if (null != mHandoutNotifyQueue)
			mHandoutNotifyQueue.increase(new HandoutNotify(
					HandoutNotify.REQ_EXIT, HandoutNotify.PARAM_INVALID,
					HandoutNotify.PARAM_INVALID, null));
	}

	/**
	 * 关闭控制器
	 */
	public synchronized void Close()
	{
		// 0. 检测MSR Controller是否处于打开状态，若处于未打开状态直接返回
		if (!this.mHaveOpened)
			return;
		// 1. 将MSR控制器所有相关的线程释放
		release();
		// 2. 将MSR控制器的开启标志置为关闭
		this.mHaveOpened = false;
	}

	/**
	 * 发送MSR的通讯的相关参数信息
	 * 
	 * @return ERROR_SUCCESS : 代表传送成功 ; ERROR_CTRL_SEND_DATA_FAIL : 代表传送失败 ;
	 *         ERROR_CTRL_SEND_DATA_TIMEOUT : 代表传送时超时
	 */
	public synchronized int SendParameter()
	{
		// The packet holds, in order: byte 0 set to 0; play baud rate; record baud rate; output
		// voltage setting; byte 7 set to 0x01; and frame max length. Each numeric value takes two
		// big-endian bytes. Build.MODEL follows from byte 10. For example, a 7-byte model gives
		// fullBufLen 17, while a 60-byte model gives 70, so modelBufLen drops to 54 and the buffer
		// is capped at 64.
		byte[] modelBuf = Build.MODEL.getBytes();
		int modelBufLen = modelBuf.length;
		int fullBufLen = modelBufLen + 10;
		// 整个参数包最长64字节，超出部分截去手机型号
		if (fullBufLen > 64)
		{
			modelBufLen -= (fullBufLen - 64);
			fullBufLen = 64;
		}
		// This guard returns ERROR_CTRL_UNKNOWE without queuing anything.
		if (modelBufLen < 0)
		{
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"SendParameter model len is negative!");
			return ERROR_CTRL_UNKNOWE;
		}
		// 0. 根据MSR配置参数对象和MSR Controller的本身相关参数，构成发送的命令
		byte[] data = new byte[fullBufLen];
		data[0] = 0; // key bistream
		// Example: a play rate of 2400 is 0x0960, stored as 0x09 in byte 1 and 0x60 in byte 2.
		data[1] = (byte) ((this.mSetting.getPlayBaudRate() >> 8) & 0xFF);
		data[2] = (byte) (this.mSetting.getPlayBaudRate() & 0xFF);
		data[3] = (byte) ((this.mSetting.getRecordBaudRate() >> 8) & 0xFF);
		data[4] = (byte) (this.mSetting.getRecordBaudRate() & 0xFF);
		data[5] = (byte) ((this.mSetting.getDeviceOuputVoltage() >> 8) & 0xFF);
		data[6] = (byte) (this.mSetting.getDeviceOuputVoltage() & 0xFF);
		data[7] = 0x01; // default support ack
		data[8] = (byte) ((this.mSetting.getFrameMaxLength() >> 8) & 0xFF);
		data[9] = (byte) (this.mSetting.getFrameMaxLength() & 0xFF);
		System.arraycopy(modelBuf , 0, data, 10, modelBufLen); //数据部分，目前是手机型号

		// Parameters go through SendNow, so any queued request is discarded first.
		return SendNow(CommPackage.TYPE_PARAMETER, data);
	}

	/**
	 * 发送一般数据
	 * 
	 * @param data
	 *            一般数据
	 * @return ERROR_SUCCESS : 代表传送成功 ; ERROR_CTRL_SEND_DATA_FAIL : 代表传送失败 ;
	 *         ERROR_CTRL_SEND_DATA_TIMEOUT : 代表传送时超时
	 */
	public synchronized int SendData(byte[] data)
	{
		// ERROR_SUCCESS only means the request was queued. Completion arrives later as onSend and
		// failure as onError. No onData follows a sent data packet, because received data comes
		// from RecvThread.
		return SendNow(CommPackage.TYPE_DATA, data);
	}

	/**
	 * 发送取消命令
	 * 
	 * @return ERROR_SUCCESS : 代表传送成功 ; ERROR_CTRL_SEND_DATA_FAIL : 代表传送失败 ; 传送时超时
	 */
	public synchronized int SendCancel()
	{
		// Cancel and shutdown carry no payload. The device's reply data reaches onCancel or
		// onShutdown once the send completes.
		return SendNow(CommPackage.TYPE_CANCEL, null);
	}

	/**
	 * 发送关机命令
	 * 
	 * @return ERROR_SUCCESS : 代表传送成功 ; ERROR_CTRL_SEND_DATA_FAIL : 代表传送失败 ;
	 *         ERROR_CTRL_SEND_DATA_TIMEOUT : 代表传送时超时
	 */
	public synchronized int SendShutDown()
	{
		return SendNow(CommPackage.TYPE_SHUTDOWN, null);
	}

	/**
	 * 设置是否开启发送命令重试功能. 必须在 @Open 函数调用之后调用才有效。
	 * 
	 * @param enable
	 *            true : 开启 ； false ： 不开启
	 * @return true : 设置成功 ； false ： 设置失败
	 */
	public synchronized boolean EnableRetry(boolean enable)
	{
		// The retry count applies per frame. Enabled allows 3 replays after the first play;
		// disabled ends the send at the first failed wait.
		if (!this.mHaveOpened || null == mSendHandler)
			return false;
		mSendHandler.enableRetry(enable);
		return true;
	}

	public synchronized CTRL_STATE GetCurrentState()
	{
		if (!this.mHaveOpened)
		{
			return CTRL_STATE.STATE_CLOSE;
		}
		// Only queued requests count. A packet SendHandler is already playing or waiting on has
		// left the message queue, so the state reads STATE_IDLE during that send.
		for (byte type : CommPackage.COMMPACKTYPE)
		{
			if (type != CommPackage.TYPE_ACK && type != CommPackage.TYPE_NOACK
					&& this.mSendHandler.hasMessages(type))
				return CTRL_STATE.STATE_SENDING;
		}
		return CTRL_STATE.STATE_IDLE;
	}

	/**
	 * 刷新发送的队列 将所有待发送的对列清空，除了当前处于发送状态的命令包处于保留状态。
	 * 
	 */
	public synchronized void flushSending()
	{
		this.flushForSend();
	}

	/**
	 * 检测设备是否已经插入
	 * 
	 * @return true : 存在 ； false : 不存在
	 */
	public synchronized boolean isDevicePresent()
	{
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"isDevicePresent");
		return this.checkDeviceExist();
	}

	/**
	 * 发送Pack 但不马上发送
	 * 
	 * @param type
	 * @param data
	 * @return
	 */
	public synchronized int Send(byte type, byte[] data)
	{
		// 1. 检测MSR控制器对象是否处于未SendProcess状态，且 start方法是否调用成功。
		// 检测发送线程和发送Handler句柄
		if (!this.mHaveOpened)
			return ERROR_CTRL_UNOPEN;
		// 检测设备是否已经插入
		if (!this.checkDeviceExist())
			return ERROR_CTRL_NODEVICEDETECTED;

		// 2. 检测发送的cmdType的有效性，若其类型有效，则将此命令下达给PODThreadHandler
		for (byte cType : CommPackage.COMMPACKTYPE)
		{
			// ACK and NOACK are rejected as caller types because only RecvThread produces them.
			// Any type outside COMMPACKTYPE gets ERROR_CTRL_ILLEGALARGUMENTS.
			if (cType != CommPackage.TYPE_ACK
					&& cType != CommPackage.TYPE_NOACK && cType == type)
			{
				// The payload is cloned so the caller may reuse its array while the send thread is
				// still packing it.
				byte[] send_data = data != null ? data.clone() : null;
				// The packet type doubles as the message code, which lets flushForSend and
				// GetCurrentState find queued requests by type.
				this.mSendHandler.obtainMessage(type, send_data).sendToTarget();
				return ERROR_SUCCESS;
			}
		}
		return ERROR_CTRL_ILLEGALARGUMENTS;
	}

	/**
	 * 发送Pack 不等待，马上发送
	 * 
	 * @param type
	 * @param data
	 * @return
	 */
	public synchronized int SendNow(byte type, byte[] data)
	{
		// Flushing first means the new packet replaces anything queued and cuts short a send that
		// is waiting for a reply.
		flushSending();
		return Send(type, data);
	}

	/**
	 * MSR控制器的handler线程
	 */
	@SuppressLint("HandlerLeak")
	protected class ListenHandler extends Handler
	{

		/* 今后跟控制器有关的监听回调 在其中增加case匹配即可 */
		/**
		 * 发送成功回调 arg1 返回发送类型
		 */
		public static final int LISTEN_CALLBACK_ONSEND = 0x00;
		/**
		 * 参数设置 接收OBJ ， byte[]
		 */
		public static final int LISTEN_CALLBACK_ONPARAMETER = 0x01;
		/**
		 * 数据回调 obj
		 */
		public static final int LISTEN_CALLBACK_ONDATA = 0x02;
		/**
		 * 取消回调
		 */
		public static final int LISTEN_CALLBACK_ONCANCEL = 0x03;
		/**
		 * 关机回调
		 */
		public static final int LISTEN_CALLBACK_ONSHUTDOWN = 0x04;
		/**
		 * 消息回调 obj 字节数组 可以自行解析
		 */
		public static final int LISTEN_CALLBACK_ONMESSAGE = 0x05;

		/**
		 * arg1 = 错误类型 obj = 错误描述 String
		 */
		public static final int LISTEN_CALLBACK_ONERROR = 0x06;
		/**
		 * 设备插入
		 */
		public static final int LISTEN_CALLBACK_DEVICEPLUGGED = 0x07;
		/**
		 * 设备拔掉
		 */
		public static final int LISTEN_CALLBACK_DEVICEUNPLUGGED = 0x08;

		public ListenHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// The listener is copied under mListenerProtectLock but called outside it, so a
			// callback can call back into the controller without holding that lock. Messages
			// handled after Close or release are dropped.
			ICommControllerListener listener = null;
			synchronized (mListenerProtectLock)
			{
				// 解析获取 msg 信息
				listener = mListener;
				// 1. 检测用于CCommController的应用监听回调监听器是否有效
				if (listener == null || !mHaveOpened)
					// 若此处为空，代表 CCommController对象已经被释放或者Close了
					return;
			}
			if (listener == null)
				return;
			byte[] bytes;
			switch (msg.what)
			{
			case LISTEN_CALLBACK_ONSEND:
				Logger.shareInstance().writeLog(
						"I-CCommController.txt",
						"ListenCallback - onSend - ");
				// arg1 carries the sent packet type, narrowed back to a byte for onSend.
				listener.onSend((byte) msg.arg1);
				break;

			case LISTEN_CALLBACK_ONPARAMETER:
				// A null payload becomes an empty array, so the listener's data methods never
				// receive null.
				bytes = (byte[]) msg.obj;
				if (null == bytes)
					bytes = new byte[0];
				Logger.shareInstance().writeLog(
						"I-CCommController.txt",
						"ListenCallback - onParameter - " + bytes.length
								+ " " + bytes);
				listener.onParameter(bytes);
				break;

			case LISTEN_CALLBACK_ONDATA:
				bytes = (byte[]) msg.obj;
				if (null == bytes)
					bytes = new byte[0];
				Logger.shareInstance().writeLog(
						"I-CCommController.txt",
						"ListenCallback - onData - " + bytes.length + " "
								+ bytes);
				listener.onData(bytes);
				break;

			case LISTEN_CALLBACK_ONCANCEL:
				bytes = (byte[]) msg.obj;
				if (null == bytes)
					bytes = new byte[0];
				Logger.shareInstance().writeLog(
						"I-CCommController.txt",
						"ListenCallback - onCancel - " + bytes.length + " "
								+ bytes);
				listener.onCancel(bytes);
				break;
			case LISTEN_CALLBACK_ONSHUTDOWN:
				bytes = (byte[]) msg.obj;
				if (null == bytes)
					bytes = new byte[0];
				Logger.shareInstance().writeLog(
						"I-CCommController.txt",
						"ListenCallback - onShutDown - " + bytes.length + " "
								+ bytes);
				listener.onShutdown(bytes);
				break;
			case LISTEN_CALLBACK_ONMESSAGE:
				bytes = (byte[]) msg.obj;
				if (null == bytes)
					bytes = new byte[0];
				Logger.shareInstance().writeLog(
						"I-CCommController.txt",
						"ListenCallback - onMessage - " + bytes.length + " "
								+ bytes);
				listener.onMessage(bytes);
				break;

			case LISTEN_CALLBACK_ONERROR:
				String desc = (String) msg.obj;
				if (desc == null)
					desc = STR_ERROR_UNKNOW;
				Logger.shareInstance().writeLog(
						"I-CCommController.txt",
						"ListenCallback - onError - " + desc);
				// arg1 carries the error code and obj its description.
				listener.onError(msg.arg1, desc);
				break;

			/*
			 * 监听设备的插入
			 */
			case LISTEN_CALLBACK_DEVICEPLUGGED:
				Logger.shareInstance().writeLog(
						"I-CCommController.txt",
						"ListenCallback - devicePlugged");
				listener.onDevicePlugged();
				break;
			/*
			 * 监听设备的拔出
			 */
			case LISTEN_CALLBACK_DEVICEUNPLUGGED:
				Logger.shareInstance().writeLog(
						"I-CCommController.txt",
						"ListenCallback - deviceUnplugged");
				listener.onDeviceUnplugged();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * MSR控制器的发送Handler线程，是本身MSR控制器处理线程模块的其中一个重要的组成部分。
	 */
	protected class SendHandler extends Handler
	{

		/** mExit 标识 表示从这里退出发送 */
		private boolean exited = false;

		/** 根据发送的包数目的过程中，SendHandler把相应的包相应包号发送给PlayThread */
		private short packNum = 0;

		/** 打包函数 */
		private IToolPack toolPack;
		/** 打包针对上下文操作 */
		private IToolPackContext toolPackContext;
		/** 这个变量表示最大重发次数 */
		private int retryCount = 3;

		/**
		 * SendHandler模块的构造函数，其主要是将相应Looper对象和打包操作对象引用赋值给对应的成员变量
		 * 
		 * @param looper
		 */
		public SendHandler(Looper looper)
		{
			// Each SendHandler owns one PackageTool used through both interfaces, so packing state
			// is only touched on the send thread.
			super(looper);
			// 初始化打包对象
			PackageTool packageTool = new PackageTool();
			this.toolPack = packageTool;
			this.toolPackContext = packageTool;
		}

		/**
		 * Only two limits exist: 3 when enabled, 0 when disabled. The default set in the field is
		 * 3.
		 */
		public void enableRetry(boolean enable)
		{
			if (enable)
				this.retryCount = 3;
			else
				this.retryCount = 0;
		}

		/**
		 * 退出交易处理的线程。 线程的循环结束，开始发送事件给监听回调 线程自动的结束
		 */
		public void Exit()
		{
			// exited is checked on entry to handleMessage and after each wait, so every later
			// request is dropped.
			this.exited = true;
			this.getLooper().getThread().interrupt();
			/*
			 * 唤醒等待应答的发送流程使其退出
			 */
			mHandoutNotifyQueue.increase(new HandoutNotify(
					HandoutNotify.REQ_EXIT, HandoutNotify.PARAM_INVALID,
					HandoutNotify.PARAM_INVALID, null));
			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"curThreadID = " + getLooper().getThread().getId()
							+ " name:" + getLooper().getThread().getName());
		}

		/*
		 * 处理send的OP_SEND复合命令，原子操作
		 */
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (this.exited)
			{
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"SendHandler - mExit is true,return and loss all msgs");
				return;
			}
			byte[] payload = (byte[]) msg.obj;
			byte[] replyData = null;
			int what = msg.what;
			// Only these four types are sent, and any other code returns silently. Because of this
			// filter, the ACK/NOACK check in the loop always holds, so every frame waits for a
			// reply.
			if (what != CommPackage.TYPE_SHUTDOWN
					&& what != CommPackage.TYPE_DATA
					&& what != CommPackage.TYPE_PARAMETER && what != CommPackage.TYPE_CANCEL)
				return;
			byte pType = ((byte) what);
			// 1. 进行组包或者解包操作。
			this.toolPackContext.ResetContext();
			this.toolPackContext.SetPackSize(mSetting.getFrameMaxLength());
			this.toolPackContext.SetPackNum(this.packNum);
			int packCount = this.toolPack.PackData(pType, payload);
			// The next packet starts 8 past the number the context reports. For example, a report
			// of 5 makes the next packet start at 13, and values beyond 32767 wrap negative
			// through the short cast.
			this.packNum = (short) (this.toolPackContext.GetPackNum() + 8);
			// 检测设备是否存在
			boolean bDevPresent = checkDeviceExist();
			// Without a device the request is dropped silently, with no onSend or onError.
			if (!bDevPresent)
			{
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"SendHandler - Ready send but isDevicePresent = false,return");
				return;
			}

			// 2. 发送符合通讯格式的分包数据
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready clear NotifyQueue.");
			// Clearing drops stale notices, such as a leftover REQ_EXIT from flushForSend, so the
			// waits below start from an empty queue.
			mHandoutNotifyQueue.clear();
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"clear NotifyQueue complete.");
			// i only advances when a frame gets an accepted reply. Each pass of the inner loop
			// replays the same encoded frame.
			for (int i = 0; i < packCount;)
			{
				// resend_count restarts for each frame, so the retry limit applies per frame
				// rather than per packet.
				int resend_count = 0;
				// 编码发送数据
				short[] code = mPlayThread.EncodeData(toolPack.GetPackByIndex(i).getPackData());
				// 根据相应的发送速度和码长计算大概时间
				int time_wait = mPlayThread.PlayTime(code)
						+ 2000;
				// 输出发送帧
				Logger.shareInstance()
						.writeLog("I-CCommController.txt",
								"SendHandler - sub frame data [" + i + "]:"
										+ StringUtil
												.byte2HexStr(toolPack
														.GetPackByIndex(i)
														.getPackData(),true));
				// 针对错误状态进行计数处理
				while (true)
				{
					// The volume is pushed to maximum before every attempt. release later restores
					// the level saved at init.
					initSysMediaVolumn();

					// A device removed in the middle of a send also ends it silently, without an
					// error callback.
					bDevPresent = checkDeviceExist();
					if(!bDevPresent){
						Logger.shareInstance().writeLog("I-CCommController.txt",
							"SendHandler - Sending but isDevicePresent = false,return");
						return;
					}
					// 2.1 发送其中的一组分包数据，并等待回应或者超时。
					// 向播放线程中加入编码后的数据

					Logger.shareInstance().writeLog(
							"I-CCommController.txt",
							"ready play [" + i + "]"
									+ toolPack.GetPackByIndex(i));
					mPlayThread.Play(code, pType, toolPack.GetPackByIndex(i).getFrameNumber());
					Logger.shareInstance().writeLog(
							"I-CCommController.txt", "play ok to queue");
					// ACK/NAK包之外的包都需要等待应答
					if (pType != CommPackage.TYPE_ACK && pType != CommPackage.TYPE_NOACK)
					{

						// 2.2 提交数据写请求给应答包接收线程
						// 等待一定时间
						HandoutNotify handout = mHandoutNotifyQueue.decrease(time_wait);

						// mExited 线程退出
						boolean isExit = this.exited;
						if (isExit)
						{
							Logger.shareInstance().writeLog(
									"I-CCommController.txt",
									"SendHandler - mExit is true,return");
							return;
						}
						// A REQ_SUCC notice is accepted in three ways. For a DATA frame, an ACK
						// numbered one past the frame is accepted, so frame 12 needs ACK 13,
						// matching RecvThread's packnum + 1. For the other types, any reply of the
						// same type is accepted. On the last DATA frame, where packCount - i <= 1,
						// a completed DATA or MESSAGE packet is also accepted. Any other notice
						// counts as a failed attempt.
						if (null != handout)
						{
							// 收到退出通知
							if (handout.GetRequest() == HandoutNotify.REQ_EXIT)
							{
								Logger.shareInstance().writeLog(
										"I-CCommController.txt",
										"SendHandler - HanoutNotify.REQ_EXIT");
								return;
							}
							// 如果是成功的
							if (handout.GetRequest() == HandoutNotify.REQ_SUCC)
							{
								// 数据包收到对应包号的ACK应答
								boolean returnData = pType == CommPackage.TYPE_DATA
										&& (handout.GetPackType() == CommPackage.TYPE_ACK)
										&& handout.GetPackNum() == (short) (toolPack
												.GetPackByIndex(i)
												.getFrameNumber() + 1);
								// 收到ack时候的处理
								if (returnData)
								{
									// 添入返回数据
									replyData = handout.GetPackData();
									// replyData keeps the payload of the latest accepted reply.
									// Only parameter, cancel and shutdown pass it to the listener.
									Logger.shareInstance()
											.writeLog("I-CCommController.txt",
													"SendHandler - HanoutNotify.REQ_SUCC recv ACK");
									// 序号自增进入下一个
									++i;
									// 是否发送成功结束退出
									break;
								}
								// 非数据包收到同类型的应答
								else if (pType != CommPackage.TYPE_DATA
										&& (pType == (byte) handout
												.GetPackType()))
								{
									/* 相应的包相应包号有正确应答 */
									replyData = handout.GetPackData();
									Logger.shareInstance()
											.writeLog("I-CCommController.txt",
													"SendHandler - HanoutNotify.REQ_SUCC recv "
															+ pType);
									// 序号自增进入下一个
									++i;
									break;
								}
								// 若是最后一包数据，收到设备返回的数据包或消息包也视为发送成功
								else if ((pType == CommPackage.TYPE_DATA)
										&& (CommPackage.TYPE_DATA == (byte) handout
												.GetPackType() || CommPackage.TYPE_MESSAGE == (byte) handout
												.GetPackType())
										&& packCount - i <= 1)
								{
									// replyData is not set on this path. The received packet
									// reaches the application through RecvThread's onData or
									// onMessage.
									Logger.shareInstance()
											.writeLog("I-CCommController.txt",
													"SendHandler - HanoutNotify.REQ_SUCC recv D/M "
															+ handout
																	.GetPackType());
									// 序号自增进入下一个
									++i;
									break;

								}
							}
							else
							{
								// 收到失败包的处理
								// 播放写请求
								if (handout.GetRequest() == HandoutNotify.REQ_WRITE_FAIL)
								{
									// A playback write failure ends the send at once, with no
									// retries.
									mListenHandler
											.obtainMessage(
													ListenHandler.LISTEN_CALLBACK_ONERROR,
													CCommController.ERROR_CTRL_AUDIOTRACK_WRITE,
													0,
													STR_ERROR_AUDIOTRACK_WRITE)
											.sendToTarget();

									Logger.shareInstance()
											.writeLog(	"I-CCommController.txt",	"SendHandler - HanoutNotify.REQ_WRITE_FAIL");
									return;
								}
								// Other failures, such as REQ_READ_FAIL, fall through to the retry
								// count below.
								Logger.shareInstance().writeLog(
										"I-CCommController.txt",
										"SendHandler - HanoutNotify.FAIL");
							}
						}
						// 等待应答超时，未收到任何通知
						else
						{
							if (isExit)
							{
								Logger.shareInstance()
										.writeLog("I-CCommController.txt",
												"SendHandler - mHandoutNotifyQueue.decrease null but mExit = true");
								return;
							}
							// A timeout counts as a failed attempt, just like a rejected reply.
							Logger.shareInstance()
									.writeLog("I-CCommController.txt", "SendHandler - mHandoutNotifyQueue.decrease null but mExit = false");
							
						}

						// 如果是这样的包错误 就重新发送
						if (++resend_count > this.retryCount)
						{
							// Example with retries enabled: attempts 1 to 3 fail and replay, and
							// the 4th failure makes resend_count 4, which exceeds 3. The last wait
							// picks the error: null gives ERROR_CTRL_SEND_DATA_TIMEOUT, and a
							// received but unaccepted notice gives ERROR_CTRL_SEND_DATA_FAIL.
							if (null == handout)
							{
								Logger.shareInstance()
										.writeLog("I-CCommController.txt", "SendHandler - resend max times - timeout");
								// 发送错误回调 time out
								mListenHandler
										.obtainMessage(
												ListenHandler.LISTEN_CALLBACK_ONERROR,
												CCommController.ERROR_CTRL_SEND_DATA_TIMEOUT,
												0,
												STR_ERROR_SEND_WAIT_ACK_TIIMEOUT)
										.sendToTarget();
							}
							else
							{
								Logger.shareInstance()
										.writeLog(	"I-CCommController.txt",
												"SendHandler - resend max times - ACK ERROR");
								// 收包错误或者等待ACK超时未接收到
								mListenHandler
										.obtainMessage(
												ListenHandler.LISTEN_CALLBACK_ONERROR,
												CCommController.ERROR_CTRL_SEND_DATA_FAIL,
												0,
												STR_ERROR_SEND_DEAL_ACK_ERROR)
										.sendToTarget();
							}
							// 结束本次发送
							return;
						}
						else
						{ // 进入下一轮
							Logger.shareInstance()
								.writeLog("I-CCommController.txt", "SendHandler - resend - " + resend_count);
						}
					}
				}
			}

			/*
			 * 分发发送回调
			 */
			mListenHandler.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONSEND, pType, 0)
					.sendToTarget();
			// onSend is posted once every frame is accepted. DATA then returns in the default
			// branch. Parameter, cancel and shutdown also get their own callback carrying the
			// reply data, which may be null.
			int callbackWhat;
			switch (pType)
			{
				case CommPackage.TYPE_PARAMETER:
					// 写parameter成功回调
					callbackWhat = ListenHandler.LISTEN_CALLBACK_ONPARAMETER;
					break;
				case CommPackage.TYPE_CANCEL:
					// 写MSR取消成功回调
					callbackWhat = ListenHandler.LISTEN_CALLBACK_ONCANCEL;
					break;
				case CommPackage.TYPE_SHUTDOWN:
					// 输出ONSHUTDOW命令
					callbackWhat = ListenHandler.LISTEN_CALLBACK_ONSHUTDOWN;
					break;
				default:
					return;
			}

			// 3. 回调命令给应用监听器中对应的回调方法(除一般数据包外)。
			mListenHandler.obtainMessage(callbackWhat, replyData).sendToTarget();
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"SendHandler - send to ListenHandler - " + callbackWhat);
		}
	}

	/**
	 * MSR控制器的播放、解码线程的回调Handler。
	 */
	@SuppressLint("HandlerLeak")
	protected class CCtrlRoutineHandler extends CRoutineHandler
	{
		/**
		 * Runs on the main looper. Write events are only logged, while record and play init
		 * failures become onError calls on the listen thread.
		 */
		public CCtrlRoutineHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			/* 由播放线程回调：播放写失败 */
			case EVENT_PLAY_WRITE_FAIL:
				Logger.shareInstance().writeLog(
							"I-CCommController.txt",
							"CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
				break;
			case EVENT_PLAY_WRITE_COMPLETE: // 播放写成功回调
				Logger.shareInstance()
						.writeLog(	"I-CCommController.txt",
								"CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
				// A completed write is only logged whatever the frame type. No callback is posted
				// for it.
				int frameType = msg.arg1;
				// 除ACK/NAK包外的写成功不回调给监听线程
				if (frameType != -1
						&& frameType != CommPackage.TYPE_ACK
						&& frameType != CommPackage.TYPE_NOACK)
				{
					Logger.shareInstance()
							.writeLog(	"I-CCommController.txt",
									"EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
				}
				break;
			case EVENT_RECORD_INIT_FAIL: // 录音初始化失败
				Logger.shareInstance()
						.writeLog(	"I-CCommController.txt",
								"CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:"
										+ STR_ERROR_AUDIORECORD_INIT);
				mListenHandler
						.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR,
								CCommController.ERROR_CTRL_AUDIORECORD_INIT,
								0, STR_ERROR_AUDIORECORD_INIT).sendToTarget();
				break;
			case EVENT_PLAY_INIT_FAIL: // 播放初始化失败
				Logger.shareInstance()
						.writeLog(	"I-CCommController.txt",
								"CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:"
										+ STR_ERROR_AUDIOTRACK_INIT);
				mListenHandler
						.obtainMessage(ListenHandler.LISTEN_CALLBACK_ONERROR,
								CCommController.ERROR_CTRL_AUDIOTRACK_INIT, 0,
								STR_ERROR_AUDIOTRACK_INIT).sendToTarget();

				break;

			default:
				break;
			}
		}
	}

	protected class RecvThread extends Thread
	{
		/**
		 * 线程的背景退出标识
		 */
		protected boolean mExit = false;

		/** 从解码队列取数据时无限等待 */
		protected static final long PACK_WAIT_ALWAYSE = 0;
		/**
		 * Two separate PackageTool instances are used, one to reassemble incoming frames and one
		 * to build ACK and NAK replies. Neither shares context with the other or with
		 * SendHandler's tool.
		 */
		protected IToolUnPack mToolUnPack;
		protected IToolPack mToolPack;
		protected IToolPackContext mToolUnPackContext;
		protected IToolPackContext mToolPackContext;
		/** 它用于一般的数据包的解包操作 */
		protected PackageTool mUnPackageTool = new PackageTool();
		/** 它用于应答包的组包操作 */
		protected PackageTool mPackageTool = new PackageTool();
		protected RecvThread()
		{
			this.mToolUnPack = this.mUnPackageTool;
			this.mToolUnPackContext = this.mUnPackageTool;
			this.mToolPack = this.mPackageTool;
			this.mToolPackContext = this.mPackageTool;
		}

		/**
		 * Packs a reply starting at the given number and plays each frame straight through
		 * PlayThread, without waiting for any answer. Callers pass the received frame number plus
		 * 1.
		 */
		private void sendDataWithoutAck(byte packType, short packNum,
				byte[] data)
		{
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"RecvThread SendDataWithoutACK [" + packType + "]["
							+ packNum + "]");
			this.mToolPackContext.ResetContext();
			this.mToolPackContext.SetPackSize(mSetting.getFrameMaxLength());
			this.mToolPackContext.SetPackNum(packNum);
			// 进行组包操作
			int count = this.mToolPack.PackData(packType, data);
			for (int i = 0; i < count; ++i)
			{
				mPlayThread.Play(mToolPack.GetPackByIndex(i).getPackData());
			}
		}

		/**
		 * mExit is only checked after GetDataFromDecodeQueue returns. The interrupt is what ends
		 * its unbounded wait.
		 */
		public void Exit()
		{
			this.mExit = true;
			this.interrupt();
		}

		@Override
		public void run()
		{
			super.run();
			// 重置相应的解包速率和起始的PACK_NUM值
			mDecodeThread.Reset();
			while (true)
			{
				// 此处应该是无限等待
				byte[] data = mDecodeThread
						.GetDataFromDecodeQueue(PACK_WAIT_ALWAYSE);

				if (null != data)
				{
					// AddPack returns 0 when a packet is complete and FRAME_NOT_OVER or
					// FRAME_REPEAT for partial or duplicate frames. Any other value is treated as
					// an error.
					CommPackage cp = new CommPackage(data);
					// 加上包，加完后判断是否是一包结束了，应该有结束的标识
					int addResult = mToolUnPack.AddPack(cp);
					// 包的类型
					byte frameType = cp.getFrameType();
					// 包的接收号
					short packnum = cp.getFrameNumber();
					// 0 表示整包接收完成
					if (0 == addResult)
					{
						// 解包得到完整数据
						byte[] message = mToolUnPack.UnPackData();
						// Each completed packet, of any type, is offered to the send thread, which
						// decides whether it answers the frame in flight. This is how ACK,
						// parameter, cancel and shutdown replies reach SendHandler.
						Logger.shareInstance()
								.writeLog("I-CCommController.txt",
										"RecvThread - FRAME_SUCCESS - "
												+ frameType);
						// 通知发送流程收到完整的包
						mHandoutNotifyQueue.increase(new HandoutNotify(
									HandoutNotify.REQ_SUCC, frameType,
									packnum, message));
						// 消息包
						if (frameType == CommPackage.TYPE_MESSAGE)
						{
							// MESSAGE packets go to onMessage. DATA packets are ACKed with packnum
							// + 1 before onData. Other completed types are only logged here.
							mListenHandler
									.obtainMessage(
											ListenHandler.LISTEN_CALLBACK_ONMESSAGE,
											message).sendToTarget();
						}
						// 数据包
						else if (frameType == CommPackage.TYPE_DATA)
						{
							// 发送确认ACK包
							sendDataWithoutAck(CommPackage.TYPE_ACK, (short) (packnum + 1), null);
							// 回调到处理
							mListenHandler
									.obtainMessage(
											ListenHandler.LISTEN_CALLBACK_ONDATA,
											message).sendToTarget();
						}
						else
						{
							Logger.shareInstance()
									.writeLog("I-CCommController.txt",
										"RecvThread - FRAME_SUCCESS - ??? "
												+ frameType);
						}
					}
					// -10、-11 表示包未收完或重复，其余为异常包
					else if (PackageTool.FRAME_NOT_OVER != addResult
							&& PackageTool.FRAME_REPEAT != addResult)
					{
						// A failed DATA frame is answered with a NAK numbered packnum + 1. For
						// every failed frame, whatever its type, the application gets
						// ERROR_CTRL_UNPACK.
						Logger.shareInstance()
								.writeLog("I-CCommController.txt",
									"RecvThread - FRAME_FAIL " + addResult
											+ " and SEND NAK "
											+ (packnum + 1));
						// 数据包出错则回复NAK
						if (cp.getFrameType() == CommPackage.TYPE_DATA)
						{
							sendDataWithoutAck(CommPackage.TYPE_NOACK,
									(short) (packnum + 1),
									null);
						}
						// 把错误回调到应用
						mListenHandler
								.obtainMessage(
										ListenHandler.LISTEN_CALLBACK_ONERROR,
										CCommController.ERROR_CTRL_UNPACK, 0,
										STR_ERROR_UNPACK).sendToTarget();
					}
					else
					{
						// 包未收完或重复
						Logger.shareInstance()
								.writeLog(
										"I-CCommController.txt",
										"RecvThread - FRAME_NOT_OVER or REPEAT "
												+ addResult);
						// 数据包回复ACK
						if (cp.getFrameType() == CommPackage.TYPE_DATA)
						{
							// Partial and duplicate DATA frames are also ACKed with packnum + 1,
							// so the sender's per-frame wait still gets a reply.
							sendDataWithoutAck(CommPackage.TYPE_ACK,
									(short) (packnum + 1), null);
						}
					}
				}
				// Checked after every return from the decode queue, with or without data. Leaving
				// the loop posts REQ_EXIT so a sender still waiting is released.
				if (mExit)
				{
					// 根据命令被关闭
					// 通知发送流程退出
					mHandoutNotifyQueue.increase(new HandoutNotify(
							HandoutNotify.REQ_EXIT,
							HandoutNotify.PARAM_INVALID,
							HandoutNotify.PARAM_INVALID, null));
					break;
				}
			}
		}
	}

}
