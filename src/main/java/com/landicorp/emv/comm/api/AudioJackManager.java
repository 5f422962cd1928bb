/*
 * Runs a session with a device on the headset jack through a CCommController, turning its
 * asynchronous listener events into a small state machine and into CommunicationCallBack calls.
 * openDevice opens the controller, starts a callback HandlerThread, sends a parameter handshake
 * and blocks in waitfor until onParameter or onError signals. exchangeData and cancelExchange send
 * a frame, set the state and arm a one-shot timer; the controller's onSend, onData, onMessage,
 * onCancel and onError events advance the state under mLock and post results to the callback
 * thread. closeDevice waits for onShutdown, then closeResource tears everything down. Calibration
 * is forwarded to an AudioCommAdapter sharing the same controller.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommAdapter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.ICommDebug;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioJackManager extends CommunicationManagerBase implements CCommController.ICommControllerListener,CommAdapter.ICommAdapterListener{
//============================================Error Codes==============================================
	public static final int ERROR_AUDIOJACK_SUCCESS=0;
	/**
	 * Codes returned by the methods are zero or negative, and values overlap (-1 means a playback
	 * init failure from openDevice but an unfinished exchange from exchangeData), so a code must
	 * be read together with the method that returned it; codes from 3 upward reach the caller only
	 * through CommunicationCallBack.onError.
	 */
	public static final int ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL=-1;
	public static final int ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL=-2;
	public static final int ERROR_AUDIOJACK_SHAKE_FAIL=-3;
	public static final int ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE=-1;
	public static final int ERROR_AUDIOJACK_DEVICE_NOT_OPEN=-2;
	public static final int ERROR_AUDIOJACK_NO_DEVICE_DETECTED=-4;
	public static final int ERROR_AUDIOJACK_CANCEL_NOT_NEED=-1;
	public static final int ERROR_AUDIOJACK_BE_CANCELING=-3;
	public static final int ERROR_AUDIOJACK_DECODE_WAVE_FAIL=3;
	public static final int ERROR_AUDIOJACK_MEMORY_NOT_ENOUGH=4;
	public static final int ERROR_AUDIOJACK_TIMEOUT=5;
	public static final int ERROR_AUDIOJACK_BYTE_FORMAT_ERROR=6;
	public static final int ERROR_AUDIOJACK_FRAME_FORMAT_ERROR=7;
	public static final int ERROR_AUDIOJACK_UNKNOW_ERROR=8;
	public static final int ERROR_AUDIOJACK_WRITE_DATA_ERROR=9;
	public static final int ERROR_AUDIOJACK_READ_DATA_ERROR=10;
	public static final int ERROR_AUDIOJACK_EXCHANGE_STATE_ERROR=11;
	public static final int ERROR_AUDIOJACK_CANCEL_SUCCESS=12;
	public static final int ERROR_AUDIOJACK_CANCEL_FAIL=13;
	public static final int ERROR_AUDIOJACK_NODEVICEDETECT=14;
	public static final int ERROR_AUDIOJACK_AUDIOFOCUSLOSS=15;
	/**
	 * Passed as the details text with the cancel outcome codes 12 and 13.
	 */
	public static final String STR_CANCEL_SUCCESS="Cancel exchange success.";
	public static final String STR_CANCEL_FAILURE="Cancel exchange failure.";
//============================================Object===================================================	
	public static String getLibVersion(){
		return "2.2."+"28"+".0229";
	}
	private static AudioJackManager sInstance=null;
	/**
	 * The first call with a non-null context creates the instance; later calls return it and
	 * ignore their context, and a null context before creation returns null.
	 */
	public static synchronized AudioJackManager getInstance(Context context){
		if(null!=sInstance) return sInstance;
		if(null!=context){
			sInstance= new AudioJackManager(context);
		}
		return sInstance;
	}
	/**
	 * Returns null until getInstance(Context) has created the instance.
	 */
	public static synchronized AudioJackManager getInstance(){
		if(null!=sInstance) return sInstance;
		return null;
	}
	
	/**
	 * One CCommControllerEx is shared by the exchange path and the calibration adapter, and this
	 * manager receives the adapter's progress, information and completion events.
	 */
	protected AudioJackManager(Context context){
		mContext=context;
		CCommControllerEx controller=new CCommControllerEx();
		mCommController=controller;
		mAudioCommAdapter=new AudioCommAdapter(controller,mContext);
		mAudioCommAdapter.registerAdapterListener(this);
	}
	/**
	 *  The context of Android application.
	 */
	protected Context mContext=null;
//============================================Exchange=================================================	
	/**
	 * Opens the communication controller.
	 * After executing, the controller is opened, 
	 * but the device is not yet ready until "onParameter" arrives.
	 * 
	 * @param param
	 * The comm parameter.
	 * @param context
	 * The application context.
	 * @param listener
	 * The listener of the communication controller.
	 * @return
	 * The controller's result code, 0 on success.
	 */	
	protected int openAJDevice(AudioCommParam param,Context context,CCommController.ICommControllerListener listener){
		// Events from the opened controller (onParameter, onData and the others) go to the given
		// listener, which is this manager when called from openDevice.
		return mCommController.Open(param, context, listener,CCommController.CommProject.PRJ_COMM_F2F);
	}
	
	protected CCommController mCommController=null;
	private CommunicationCallBack mCallBack = null;
	/**
	 * Guards mState, mWaiting, mOpened, the pending lists and the exchange timer; every controller
	 * event and timer task synchronizes on it.
	 */
	private Object mLock = new Object();
	/**
	 * One-shot timer for the current exchange or cancel; replaced on each launch and cancelled
	 * once a result arrives.
	 */
	private Timer mExchangeTimer=null;
	protected  AudioCommAdapter mAudioCommAdapter=null;
	/**
	 * True while a thread is blocked in waitfor; signalfor clears it to release that thread.
	 */
	private boolean mWaiting=false;
	/**
	 * Set only by onParameter during the handshake and cleared by launchDevice, closeResource and
	 * a no-device error; most events are ignored while it is false.
	 */
	private boolean mOpened=false;
	private CalibrateParamCallback mCalibrateCallback=null;
	/**
	 * Progress and receive data that arrive while a send is still in progress;
	 * they are delivered once the send completes.
	 * */
	private List<byte[]> mPendingProgress=new ArrayList<byte[]>();
	/**
	 * Holds at most one frame, because onData clears it before adding, and onSend delivers only
	 * its last element.
	 */
	private List<byte[]> mPendingReceive =new ArrayList<byte[]>();
	/**
	 * Duplex delivers data in any open state, while master-slave buffers data that arrives during
	 * a send and applies the exchange and cancel timeouts.
	 */
	private CommunicationMode mCommMode=CommunicationMode.MODE_DUPLEX;
	
//============================================State====================================================	
	private enum State{
		STATE_CLOSED, 
		STATE_OPENING,
		STATE_IDLE,
		STATE_SENDING,
		STATE_RECVING, 
		STATE_CANCELING, 
		STATE_CLOSING
	};
	
	/**
	 * Moves CLOSED to OPENING in launchDevice, then IDLE; exchangeData sets SENDING, onSend sets
	 * RECVING, and onData, onError or a timer return it to IDLE; cancelExchange sets CANCELING and
	 * closeDevice sets CLOSING before CLOSED.
	 */
	private State mState = State.STATE_CLOSED;

	/**
	 * Blocks on mLock, which releases the monitor so controller events can enter and call
	 * signalfor; returns true only if signalled before the timeout elapses, and an
	 * InterruptedException simply continues the loop.
	 */
	protected boolean waitfor(long timeout) {
		synchronized (mLock) {
			this.mWaiting = true;
			long startTime = System.currentTimeMillis();
			while (true) {
				try {
					mLock.wait(timeout);
					// Elapsed time is measured from the first wait, so a spurious wakeup at 5000
					// of 12000 ms waits again but still returns false once 12000 ms have passed.
					if ((System.currentTimeMillis() - startTime) >= timeout) {
						mWaiting = false;
						return false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!this.mWaiting)
					break;
			}
			return true;
		}
	}
	/**
	 * mWaiting must be cleared before notify, otherwise a woken waitfor would loop and wait again.
	 */
	protected void signalfor() {
		synchronized (mLock) {
			this.mWaiting = false;
			mLock.notify();
		}
	}
	
	/**
	 * Starts a timer that runs the given task once the timeout expires,
	 * replacing any timer that is still pending.
	 * */
	protected void launchExchangeTimer(TimerTask task,long timeout) {
		synchronized (mLock) {
			// A null task or a timeout of zero or less arms nothing and leaves any current timer
			// running.
			if(null==task||timeout<=0)return;
			if (null != mExchangeTimer)
				mExchangeTimer.cancel();
			// A new daemon Timer per launch, because a cancelled Timer cannot schedule again.
			mExchangeTimer = new Timer("Robert.AudioJackManager.Exchange.Timer",true);
			mExchangeTimer.schedule(task, timeout);
		}
	}
	
	/**
	 * Cancels the pending exchange timer, if any.
	 * */
	protected void cancelExchangeTimer(){
		synchronized (mLock) {
			if(null!=mExchangeTimer){
				mExchangeTimer.cancel();
				mExchangeTimer=null;
			}
		}
	}
	
	/**
	 * Called with mLock held from openDevice; returns SHAKE_FAIL (-3) and releases the controller
	 * if the parameter frame cannot be sent or the handshake does not complete.
	 */
	private int launchDevice(long timeout) {
		synchronized (mLock) {
			Logger.shareInstance().writeLog("I-AudioJackManger.txt","launchDevice : start...");
			mOpened=false;
			if(0!=mCommController.SendParameter()){
				closeResource();
				return ERROR_AUDIOJACK_SHAKE_FAIL;
			}
			// Setting OPENING after SendParameter is enough because onParameter cannot enter mLock
			// until waitfor releases it.
			mState=State.STATE_OPENING;
			if (!this.waitfor(timeout)) {
				Logger.shareInstance().writeLog("I-AudioJackManger.txt","openDevice waitfor timeout...");
			}
			Logger.shareInstance().writeLog("I-AudioJackManger.txt","launchDevice : end...");
			// The result depends on mOpened, not on waitfor: an onError during the handshake also
			// signals, but leaves mOpened false and so fails.
			if (mOpened) {
				mState=State.STATE_IDLE;
				return ERROR_AUDIOJACK_SUCCESS;
			}else {
				closeResource();
				return ERROR_AUDIOJACK_SHAKE_FAIL;
			}
		}
	}
//============================================CallBack================================================
	protected class CallBackHandler extends Handler{
//============================================Structure================================================		
		public class CallBackParams{
			/**
			 * The callback is captured when the message is posted, so a later setCallBack does not
			 * redirect messages already queued.
			 */
			public CommunicationCallBack cb=null;
			public byte[] data=null;
			public int code=0;
			public String details=null;
			public CallBackParams(CommunicationCallBack cb){
				this.cb=cb;
			}
		}
		
		/**
		 * Callbacks run on the looper's thread in posting order, off the controller's threads.
		 */
		public CallBackHandler(Looper looper){
			super(looper);
		}
		
//============================================Const====================================================		
		public static final int CALLBACK_ON_SENDOK =0x01;
		public static final int CALLBACK_ON_PROGRESS =0x02;
		public static final int CALLBACK_ON_RECEIVE =0x03;
		public static final int CALLBACK_ON_TIMEOUT =0x04;
		public static final int CALLBACK_ON_ERROR =0x05;
//============================================Post Msg=================================================		
		public void PostMessageForSendOK(CommunicationCallBack cb){
			CallBackParams params=new CallBackParams(cb);
			this.obtainMessage(CALLBACK_ON_SENDOK, params).sendToTarget();
		}
		public void PostMessageForProgress(byte[] data,CommunicationCallBack cb){
			CallBackParams params=new CallBackParams(cb);
			params.data=data;
			this.obtainMessage(CALLBACK_ON_PROGRESS, params).sendToTarget();
		}
		public void PostMessageForReceive(byte[] data,CommunicationCallBack cb){
			CallBackParams params=new CallBackParams(cb);
			params.data=data;
			this.obtainMessage(CALLBACK_ON_RECEIVE, params).sendToTarget();
		}
		public void PostMessageForError(int code,String details,CommunicationCallBack cb){
			CallBackParams params=new CallBackParams(cb);
			params.code=code;
			params.details=details;
			this.obtainMessage(CALLBACK_ON_ERROR, params).sendToTarget();
		}
		public void PostMessageForTimeout(CommunicationCallBack cb){
			CallBackParams params=new CallBackParams(cb);
			this.obtainMessage(CALLBACK_ON_TIMEOUT, params).sendToTarget();
		}
//============================================Handle Msg===============================================	
		@Override
		public void handleMessage(Message msg){
			// Messages without params or without a callback are dropped, and unknown codes are
			// ignored.
			super.handleMessage(msg);
			CallBackParams params=(CallBackParams)msg.obj;
			if(null==params)return;
			CommunicationCallBack cb=params.cb;
			if(null==cb)return;
			switch (msg.what) {
			case CALLBACK_ON_SENDOK:
				cb.onSendOK();
				break;
			case CALLBACK_ON_PROGRESS:
				cb.onProgress(params.data);
				break;
			case CALLBACK_ON_RECEIVE:
				cb.onReceive(params.data);
				break;
			case CALLBACK_ON_ERROR:
				cb.onError(params.code,params.details);
				break;
			case CALLBACK_ON_TIMEOUT:
				cb.onTimeout();
				break;
			default:
				break;
			}
		}
	}
	private CallBackHandler mCallBackHandler=null;
	private HandlerThread mCallBackThread =null;
	
	@Override
	public void setCallBack(CommunicationCallBack cb){
		// Takes effect for the next posted event; events already queued keep the callback they
		// captured.
		mCallBack = cb;
	}
	@Override
	public CommunicationCallBack getCallBack() {
		return mCallBack;
	}
//============================================Controller Listener======================================
	@Override
	public void onSend(byte sendType) {
		// Ignored until the handshake has set mOpened.
		synchronized (mLock) {
			if(!mOpened)return;
			// Only a data packet (TYPE_DATA) completes a send; every other sendType is ignored.
			if(sendType==CommPackage.TYPE_DATA){
				do{
					// A send completes in SENDING; in duplex mode it is also accepted in any open
					// state, but never while closing or closed.
					if(State.STATE_SENDING==mState){
						break;
					}
					if(CommunicationMode.MODE_DUPLEX!=mCommMode)return;
					if(State.STATE_CLOSING==mState)return;
					if(State.STATE_CLOSED==mState)return;
				}while(false);
				mState=State.STATE_RECVING;
				// With no callback the pending lists are not flushed; exchangeData clears them on
				// the next send.
				if(null==mCallBack) return;
				//post sendOK call back
				Logger.shareInstance().writeLog("I-AudioJackManger.txt","onSend : onSendOK");
				if(null!=mCallBackHandler)
					mCallBackHandler.PostMessageForSendOK(mCallBack);
				// Progress is posted after sendOK and in arrival order; for example two buffered
				// messages and one buffered frame give sendOK, two onProgress, then one onReceive.
				int size=mPendingProgress.size();
				//post progress call back
				do{
					if(0>=size)break;
					Logger.shareInstance().writeLog("I-AudioJackManger.txt","onSend : onProgress = " + size);
					if(null!=mCallBackHandler)
						for(int i=0;i<size;++i)
							mCallBackHandler.PostMessageForProgress(mPendingProgress.get(i), mCallBack);
					mPendingProgress.clear();
				}while(false);
				//post receive call back
				do{
					// A buffered frame means the reply came back during the send, so the exchange
					// ends here with the timer cancelled and the state IDLE.
					size=mPendingReceive.size();
					if(size<=0)break;
					cancelExchangeTimer();
					mState=State.STATE_IDLE;
					Logger.shareInstance().writeLog("I-AudioJackManger.txt","onSend : onReceive = " + size);
					if(null!=mCallBackHandler)
						mCallBackHandler.PostMessageForReceive(mPendingReceive.get(size-1), mCallBack);
					mPendingReceive.clear();
				}while(false);
			}
		}
	}

	@Override
	public void onParameter(byte[] parameter) {
		synchronized (mLock) {
			// Acts only while launchDevice is blocked in OPENING; late or unsolicited parameter
			// frames are ignored.
			if(mWaiting&&State.STATE_OPENING==mState){
				cancelExchangeTimer();
				mOpened=true;
				Logger.shareInstance().writeLog("I-AudioJackManger.txt","onParameter : open success");
				signalfor();
			}			
		}
	}

	@Override
	public void onData(byte[] data) {
		synchronized (mLock) {
			if(!mOpened)return;
			// Delivered in RECVING or, in duplex mode, in any state except CLOSING and CLOSED, so
			// in duplex a frame during SENDING is posted at once and only master-slave buffers it.
			do{
				if(State.STATE_RECVING==mState){
					break;
				}
				if(CommunicationMode.MODE_DUPLEX==mCommMode
						&&State.STATE_CLOSING!=mState
						&&State.STATE_CLOSED!=mState){
					break;
				}
				// data arrived before the send completed, keep it for onSend
				if(State.STATE_SENDING==mState){
					// Clearing first keeps only the newest frame for onSend.
					mPendingReceive.clear();
					mPendingReceive.add(data);
					Logger.shareInstance().writeLog("I-AudioJackManger.txt","onData : sending but recv data,then add to dataList");
				}
				return;
			}while(false);
			// A delivered frame ends the exchange, so the timeout task will not fire.
			cancelExchangeTimer();
			mState=State.STATE_IDLE;
			if(null==mCallBack){
				return;
			}
			Logger.shareInstance().writeLog("I-AudioJackManger.txt","onData : onReceive = "+data.length);
			if(null!=mCallBackHandler)
				mCallBackHandler.PostMessageForReceive(data, mCallBack);
		}		
	}

	@Override
	public void onCancel(byte[] parameter) {
		synchronized (mLock) {
			if(!mOpened)return;
			// Accepted in CANCELING, or in duplex mode in any state except CLOSING and CLOSED;
			// success is reported through onError with code 12.
			do{
				if(State.STATE_CANCELING==mState){
					break;
				}
				if(CommunicationMode.MODE_DUPLEX!=mCommMode)return;
				if(State.STATE_CLOSING==mState)return;
				if(State.STATE_CLOSED==mState)return;
			}while(false);
			cancelExchangeTimer();
			mState=State.STATE_IDLE;
			if(null==mCallBack)return;
			Logger.shareInstance().writeLog("I-AudioJackManger.txt","onCancel : onError cancel success.");
			if(null!=mCallBackHandler)
				mCallBackHandler.PostMessageForError(ERROR_AUDIOJACK_CANCEL_SUCCESS,STR_CANCEL_SUCCESS, mCallBack);
		}	
	}

	@Override
	public void onShutdown(byte[] parameter) {
		synchronized (mLock) {
			// Acts only while closeDevice is blocked in CLOSING.
			if(mWaiting&&State.STATE_CLOSING==mState){
				cancelExchangeTimer();
				mState=State.STATE_CLOSED;
				Logger.shareInstance().writeLog("I-AudioJackManger.txt","onShutdown : close success");
				signalfor();
			}
		}		
	}

	@Override
	public void onMessage(byte[] parameter) {
		synchronized (mLock) {
			if(!mOpened)return;
			// Same gate as onData; unlike data, a message leaves the state and timer untouched, so
			// several may arrive before the reply.
			do{
				if(State.STATE_RECVING==mState){
					break;
				}
				if(CommunicationMode.MODE_DUPLEX==mCommMode
						&&State.STATE_CLOSING!=mState
						&&State.STATE_CLOSED!=mState){
					break;
				}
				// message arrived before the send completed, keep it for onSend
				if(State.STATE_SENDING==mState){
					// Buffered messages accumulate and are all delivered by onSend.
					mPendingProgress.add(parameter);
					Logger.shareInstance().writeLog("I-AudioJackManger.txt","onData : sending but recv message,then add to messageList = " + mPendingProgress.size());
				}
				return;
			}while(false);
			if(null==mCallBack){
				return;
			}
			if(null!=mCallBackHandler)
				mCallBackHandler.PostMessageForProgress(parameter, mCallBack);
		}	
	}

	@Override
	public void onError(int code, String description) {
		synchronized (mLock) {
			int errcode=ERROR_AUDIOJACK_UNKNOW_ERROR;
			// Maps controller codes to this class's codes; any unlisted code becomes UNKNOW_ERROR
			// (8).
			switch (code) {
			case CCommController.ERROR_CTRL_UNPACK:
				// Unpack errors are dropped entirely, without a callback and without waking a
				// waiter.
				return;
			case CCommController.ERROR_CTRL_NODEVICEDETECTED:
				errcode=ERROR_AUDIOJACK_NODEVICEDETECT;
				break;
			case CCommController.ERROR_CTRL_LOSSAUDIOFOCUS:
				errcode=ERROR_AUDIOJACK_AUDIOFOCUSLOSS;
				break;
			case CCommController.ERROR_CTRL_AUDIOTRACK_INIT:
				errcode=ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;
				break;
			case CCommController.ERROR_CTRL_AUDIORECORD_INIT:
				errcode=ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
				break;
			case CCommController.ERROR_CTRL_AUDIORECORD_READ:
				errcode=ERROR_AUDIOJACK_READ_DATA_ERROR;
				break;
			case CCommController.ERROR_CTRL_AUDIOTRACK_WRITE:
			case CCommController.ERROR_CTRL_SEND_DATA_FAIL:
				errcode=ERROR_AUDIOJACK_WRITE_DATA_ERROR;
				break;
			case CCommController.ERROR_CTRL_SEND_DATA_TIMEOUT:
				errcode=ERROR_AUDIOJACK_TIMEOUT;
				break;
			default:
				break;
			}
			do {
				if(!mOpened)break;
				// the device is no longer detected
				if(ERROR_AUDIOJACK_NODEVICEDETECT==errcode) {
					// Losing the device clears mOpened, so later calls report DEVICE_NOT_OPEN
					// until openDevice runs again.
					mOpened=false;
				}
				// && binds tighter than ||: the error is reported during SENDING or RECVING,
				// during CANCELING in master-slave mode, or in duplex mode in any state except
				// CLOSING and CLOSED.
				if(!(State.STATE_RECVING==mState
						||State.STATE_SENDING==mState
						||State.STATE_CANCELING==mState&&CommunicationMode.MODE_MASTERSLAVE==mCommMode
						||CommunicationMode.MODE_DUPLEX==mCommMode&&State.STATE_CLOSING!=mState&&State.STATE_CLOSED!=mState)){
					break;
				}
				cancelExchangeTimer();
				mState=State.STATE_IDLE;
				if(null==mCallBack) break;
				Logger.shareInstance().writeLog("I-AudioJackManger.txt","onError : onError ["+errcode+"] "+description);
				if(null!=mCallBackHandler)
					mCallBackHandler.PostMessageForError(errcode,description, mCallBack);
			} while (false);
			// Always signals, so a blocked launchDevice or closeDevice stops waiting as soon as
			// any mapped error arrives.
			signalfor();
		}		
	}

	@Override
	public void onDevicePlugged() {
	}

	@Override
	public void onDeviceUnplugged() {
	}
//============================================ICommunicationsManager====================================	
	@Override
	public ArrayList<DeviceInfo> getBondedDevices() {
		return null;
	}

	@Override
	public int getCommunicationMode() {
		// 1 for duplex, 0 for master-slave.
		if(CommunicationMode.MODE_DUPLEX==mCommMode) return 1;
		return 0;
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.AUDIOJACK;
	}
	
	@Override
	public void downLoad(String firmwareFileName,
			DownloadCallback dlCB) {
	}

	@Override
	public synchronized boolean isConnected() {
		// Requires the controller to be open, the handshake to have succeeded and a headset to be
		// plugged in.
		synchronized (mLock) {
			do{
				if(!mCommController.isOpened())break;
				if(!mOpened)break;
				return isWiredHeadsetOn();
			}while(false);
			return false;
		}
	}
	
	/*
	 * Reports whether a wired headset (the audio jack device) is plugged in.
	 */
	protected boolean isWiredHeadsetOn(){
		if(null!=mContext){
			// Uses the platform AudioManager's wired-headset flag; without a context it reports
			// false.
			AudioManager audioManager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			return audioManager.isWiredHeadsetOn();
		}
		return false;
	}
	
	@Override
	public synchronized int openDevice(
			String identifiers,
			CommParameter param, 
			final CommunicationCallBack cb,
			final CommunicationMode commMode) {
		// Waits up to 12000 ms for the handshake.
		return openDevice(identifiers, param, cb, commMode, 12000L);
	}
	
	public synchronized int openDevice(
			String identifiers,
			CommParameter param, 
			final CommunicationCallBack cb,
			final CommunicationMode commMode,
			long timeout) {
		Logger.shareInstance().writeLog("I-AudioJackManger.txt","openDevice : enter...");
		// Tears down any previous session so each open starts from a closed controller and no
		// callback thread.
		closeResource();
		Logger.shareInstance().writeLog("I-AudioJackManger.txt","openDevice : closeResource ok...");
		do{
			// Returns NO_DEVICE_DETECTED (-4) without touching the controller when nothing is
			// plugged in.
			if(!isWiredHeadsetOn())
				return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
			AudioCommParam ajParam=null;
			if(null!=param) ajParam=param.getAudioCommParam();
			int count=0;
			int err=ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
			// up to three attempts; only the two resource errors are retried
			do{
				++count;
				err=openAJDevice(ajParam,mContext, this);
				if(0==err){
					err=ERROR_AUDIOJACK_SUCCESS;
					break;
				}
				switch (err) {
				case CCommController.ERROR_CTRL_AUDIOTRACK_INIT:
					closeResource();
					err=ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;
					// In a do-while, continue jumps to the count<3 test, so two track failures
					// followed by success still proceed, while three failures return the last
					// mapped code.
					continue;
				case CCommController.ERROR_CTRL_AUDIORECORD_INIT:
					closeResource();
					err=ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
					continue;
				default:
					closeResource();
					return ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
				}
			}while(count<3);								
			if(ERROR_AUDIOJACK_SUCCESS!=err) return err;
		}while(false);
		Logger.shareInstance().writeLog("I-AudioJackManger.txt","openDevice : open Controller ok...");
		synchronized (mLock) {
			// Mode and callback are stored before the handshake so the first events already see
			// them.
			mCallBack = cb;
			mCommMode=commMode;
			cancelExchangeTimer();
			// A fresh callback thread per session; closeResource quits and discards it.
			mCallBackThread=new HandlerThread("Robert.AudioJackManager.CallBackThread");
			mCallBackThread.start();
			mCallBackHandler=new CallBackHandler(mCallBackThread.getLooper());
			Logger.shareInstance().writeLog("I-AudioJackManger.txt","openDevice : ready launchDevice...");
			// mLock is held here but released while launchDevice waits.
			return launchDevice(timeout);
		}
	}

	@Override
	public synchronized int exchangeData(List<Byte> send, long dwTimeOut,
			final CommunicationCallBack cb) {
		synchronized (mLock) {
			// Both the controller and the handshake must be open; otherwise DEVICE_NOT_OPEN (-2).
			if(!mCommController.isOpened()) return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			if(!mOpened) return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			do{
				if(!isWiredHeadsetOn())return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
				// Master-slave allows a new exchange only from IDLE and otherwise returns
				// EXCHANGE_NOT_COMPLETE (-1); duplex sends from any state.
				if(State.STATE_IDLE==mState){
					break;
				}
				if(CommunicationMode.MODE_DUPLEX==mCommMode) break;
				return ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
			}while(false);
			mCallBack = cb;
			cancelExchangeTimer();
			// Leftovers of an earlier exchange must not be delivered with this one.
			mPendingReceive.clear();
			mPendingProgress.clear();
			do{				
				byte[] data = StringUtil.ByteList2byteArray(send);				
				int result = mCommController.SendData(data);
				if (result !=0) {
					Logger.shareInstance().writeLog("I-AudioJackManger.txt","SendData Fail...");
					return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
				}
				// Set while mLock is still held, so onSend for this frame always finds SENDING.
				mState=State.STATE_SENDING;
				launchExchangeTimer(new TimerTask() {
					@Override
					public void run() {
						synchronized (mLock) {
							// Fires only in master-slave mode and only if no reply has ended the
							// exchange; it drops unsent data, returns to IDLE and posts onTimeout,
							// so duplex exchanges never time out here.
							if(State.STATE_RECVING!=mState&&State.STATE_SENDING!=mState)return;
							if(CommunicationMode.MODE_MASTERSLAVE!=mCommMode)return;
							mCommController.flushSending();
							mState=State.STATE_IDLE;
							if(null==mCallBack)return;
							if(null!=mCallBackHandler)
								mCallBackHandler.PostMessageForTimeout(mCallBack);
						}						
					}
				}, dwTimeOut);
				
				return  ERROR_AUDIOJACK_SUCCESS;
			}while(false);
		}
	}

	@Override
	public synchronized int cancelExchange() {
		synchronized (mLock) {
			if(!mCommController.isOpened()) return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			if(!mOpened) return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
			if(!isWiredHeadsetOn())return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;
			// Only master-slave rejects a second cancel while one is pending, with BE_CANCELING
			// (-3); duplex may resend.
			if(CommunicationMode.MODE_DUPLEX!=mCommMode){
				if(State.STATE_CANCELING==mState){
					return ERROR_AUDIOJACK_BE_CANCELING;
				}
			}
			cancelExchangeTimer();
			do{ 
				// Success here means the cancel frame was sent; the outcome arrives later through
				// onCancel or the timer.
				int result = mCommController.SendCancel();
				if (0!=result) {
					Logger.shareInstance().writeLog("I-AudioJackManger.txt","SendCancel Fail...");
					return ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
				}
				mState=State.STATE_CANCELING;
				// If no cancel confirmation arrives within 8000 ms in master-slave mode, unsent
				// data is dropped, the state returns to IDLE and CANCEL_FAIL (13) is posted.
				launchExchangeTimer(new TimerTask() {							
					@Override
					public void run() {
						synchronized (mLock) {
							if(CommunicationMode.MODE_DUPLEX==mCommMode)return;
							if (State.STATE_CANCELING == mState) {									
								mCommController.flushSending();
								mState=State.STATE_IDLE;
								if(null==mCallBack)return;
								if(null!=mCallBackHandler)
									mCallBackHandler.PostMessageForError(ERROR_AUDIOJACK_CANCEL_FAIL,STR_CANCEL_FAILURE, mCallBack);
							}
						}						
					}
				}, 8000);
				return ERROR_AUDIOJACK_SUCCESS;
			}while(false);
		}
	}

	@Override
	public synchronized void closeDevice() {
		synchronized (mLock) {
			do{
				// The shutdown exchange is attempted only when the session is open and a headset
				// is present; every path ends in closeResource.
				if(!mCommController.isOpened())break;
				if(!mOpened)break;
				cancelExchangeTimer();
				if(!isWiredHeadsetOn())break;
				do{
					// CLOSING must be set before sending so onShutdown, which cannot run until
					// waitfor releases mLock, accepts the reply.
					mState=State.STATE_CLOSING;
					if (0!= mCommController.SendShutDown()) break;
					// Waits up to 12000 ms; a timeout or a mapped onError ends the wait and the
					// resources are released anyway.
					if (!this.waitfor(12000L)) {
						Logger.shareInstance().writeLog("I-AudioJackManger.txt","closeDevice waitfor timeout...");
						break;
					}
				}while(false);
			}while(false);
			closeResource();
		}
	}

	@Override
	public synchronized void closeResource() {
		// Runs on every open, failure and close, so it must work when nothing is open.
		mCommController.Close();
		cancelExchangeTimer();
		synchronized (mLock) {
			mOpened=false;
			mState=State.STATE_CLOSED;
			if(null!=mCallBackThread){
				// Quitting the looper discards callbacks not yet delivered.
				mCallBackThread.quit();
				// The join is skipped on the callback thread itself, since a thread cannot finish
				// while joining itself; otherwise it waits at most 10 s.
				if(mCallBackThread.getId()!=Thread.currentThread().getId()){
					try {
						mCallBackThread.join(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mCallBackThread=null;
				mCallBackHandler=null;
			}
		}
	}

	public synchronized void closeAudioResource() {
		// Same as closeResource.
		this.closeResource();
	}

	@Override
	public synchronized int openDevice(String identifiers,
			final CommunicationCallBack cb,
			final CommunicationMode commMode) {
		// Opens with default communication parameters.
		return openDevice(identifiers, null, cb, commMode);
	}
	@Override
	public synchronized int openDevice(String identifiers) {
		// The cast selects the param overload, which opens in master-slave mode with no callback.
		return openDevice(identifiers, (CommParameter) null);
	}
	@Override
	public synchronized int openDevice(String identifiers,
			final CommunicationCallBack cb) {
		// Opens in duplex mode with default parameters.
		return openDevice(identifiers, null, cb,CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public synchronized int exchangeData(List<Byte> send, long timeOut) {
		// Reuses the callback set by openDevice or setCallBack.
		return exchangeData(send, timeOut, mCallBack);
	}

	@Override
	public synchronized int openDevice(String identifiers, CommParameter param) {
		// Master-slave with no callback until setCallBack or exchangeData supplies one.
		return openDevice(identifiers, param, null, CommunicationMode.MODE_MASTERSLAVE);
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifiers,
			String secretPIN, final CommunicationCallBack cb) {
		return 0;
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifiers,
			String secretPIN, final CommunicationCallBack cb,
			final CommunicationMode commMode) {
		return 0;
	}

	@Override
	public void breakOpenProcess() {
	}

	@Override
	public void newDownload(String firmwareFileSource,
			DownloadCallback dlCB) {		
	}

	@Override
	public void cancelDownload() {
	}

	public synchronized ICommDebug getDebugCtrl() {
		// Returns the shared Logger as the debug control.
		return Logger.shareInstance();
	}

	@Override
	public synchronized boolean calibrateCommParameter(String identifiers,
			CalibrateParamCallback cb) {
		// A null callback is rejected without starting; the result is whatever startAdapt reports.
		if(null==cb) return false;
		mCalibrateCallback=cb;
		return mAudioCommAdapter.startAdapt();
	}

	@Override
	public synchronized void stopCalibrate() {
		mAudioCommAdapter.stopAdapt();
	}

	@Override
	public void onProgress(double progress) {
		// Locks the manager itself, so it waits while any synchronized public method, including
		// openDevice or closeDevice blocked in a wait, holds it.
		synchronized (this) {
			CalibrateParamCallback cb=mCalibrateCallback;
			if(null==cb)return;
			cb.onProgress(progress);
		}
	}

	public void onInformation(String information,AudioCommParam deviceInfo) {
		synchronized (this) {
			CalibrateParamCallback cb=mCalibrateCallback;
			if(null==cb)return;
			cb.onInformation(information);
		}
	}

	public void onComplete(int result,AudioCommParam deviceInfo) {
		synchronized (this) {
			CalibrateParamCallback cb=mCalibrateCallback;
			if(null==cb)return;
			// Wraps the adapter's parameters as an audio-jack CommParameter so they can be passed
			// back to openDevice.
			cb.onComplete(result,new CommParameter(deviceInfo,CommParameter.CommParamType.TYPE_AUDIOJACK));
		}
	}

	@Override
	public void onComplete(int result,Object deviceInfo) {
		// The Object overloads from the adapter listener cast to AudioCommParam; any other type
		// throws ClassCastException.
		onComplete(result,(AudioCommParam)deviceInfo);
	}

	@Override
	public void onInformation(String information,Object deviceInfo) {
		onInformation(information,(AudioCommParam)deviceInfo);
	}
}
