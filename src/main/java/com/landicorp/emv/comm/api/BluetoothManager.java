/*
 * Opening sets up three pieces that share mLock: a HandlerThread that runs every callback and the
 * broadcast receiver, a ReadThread that parses frames and hands them to onFrame, and the exchange
 * state that onFrame, the timer task and cancelExchange clear. openDevice always begins with
 * closeResource, which is the only teardown path: it detaches everything under the lock, then
 * closes the socket and joins the threads outside it. closeDevice first sends a shutdown frame and
 * waits up to FRAME_TIMEOUT for its reply. Failures of a call come back as negative return codes,
 * and errors on the link go to onError.
 */
package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.landicorp.download.download;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameParseException;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Singleton manager for a device on Bluetooth: an RFCOMM socket (serial port profile) that carries
 * FrameUtil's Bluetooth frames. A request goes out as one data frame; the device answers with
 * message frames (progress) and one data frame (the answer). A cancel and a shutdown frame are
 * answered with a frame of the same type. Callbacks run on a dedicated thread, in arrival order.
 */
@SuppressLint("MissingPermission")
public class BluetoothManager extends CommunicationManagerBase {
	public interface PasskeyCallBack {
		/**
		 * The passkey of a pairing request from the device being opened.
		 */
		void onPasskey(int passkey);
	}

	public static final UUID SERIAL_PORT_UUID=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
//============================================Error Codes==============================================
	public static final int ERROR_BLUETOOTH_SUCCESS=0;
	/**
	 * Negative codes are return values of the calls; the positive ones below are reported through
	 * onError instead.
	 */
	public static final int ERROR_BLUETOOTH_NOT_ENABLED=-1;
	public static final int ERROR_BLUETOOTH_INVALID_ADDRESS=-2;
	public static final int ERROR_BLUETOOTH_CONNECT_FAIL=-3;
	public static final int ERROR_BLUETOOTH_DEVICE_NOT_OPEN=-4;
	public static final int ERROR_BLUETOOTH_EXCHANGE_NOT_COMPLETE=-5;
	public static final int ERROR_BLUETOOTH_WRITE_FAIL=-6;
	/**
	 * Reported through onError, as are FrameUtil's FRAME_ codes for a frame that does not parse.
	 */
	public static final int ERROR_BLUETOOTH_CANCEL_SUCCESS=12;
	public static final int ERROR_BLUETOOTH_DISCONNECTED=20;

	/**
	 * onFrame switches on these; a frame of any other type is dropped.
	 */
	private static final byte TYPE_DATA=0x44;
	private static final byte TYPE_MESSAGE=0x4D;
	private static final byte TYPE_CANCEL=0x43;
	private static final byte TYPE_SHUTDOWN=0x53;
	/**
	 * How long a frame may take to arrive once its first bytes are there, and the shutdown reply.
	 */
	private static final int FRAME_TIMEOUT=3000;
//============================================Object===================================================
	private static BluetoothManager sInstance=null;
	/**
	 * Static, so it outlives any one open; the receiver reads it at each pairing request, and
	 * closeResource does not clear it.
	 */
	private static PasskeyCallBack sPasskeyCallBack=null;

	/**
	 * Only the first call with a non-null context creates the instance; a null context before that
	 * returns null, and later contexts are ignored.
	 */
	public static synchronized BluetoothManager getInstance(Context context){
		if(null==sInstance&&null!=context){
			sInstance=new BluetoothManager(context);
		}
		return sInstance;
	}

	/**
	 * The callback of the pairing requests that come while a device is open; null for none.
	 */
	public static void setPasskeyCallback(PasskeyCallBack cb){
		sPasskeyCallBack=cb;
	}

	protected BluetoothManager(Context context){
		mContext=context;
	}

	private final Context mContext;
	/**
	 * Guards the callback, handler, threads, socket fields and exchange state; onFrame, the timer
	 * task and the public calls all take it.
	 */
	private final Object mLock=new Object();
	private final download mDownload=new download();
	private CommunicationCallBack mCallBack=null;
	private CommunicationMode mCommMode=CommunicationMode.MODE_DUPLEX;
	private BluetoothDevice mDevice=null;
	/**
	 * Volatile because breakOpenProcess reads it without mLock while openDevice is blocked in
	 * connect.
	 */
	private volatile BluetoothSocket mSocket=null;
	/**
	 * Written only through write, whose callers all hold mLock, so frames never interleave.
	 */
	private OutputStream mOutput=null;
	private ReadThread mReadThread=null;
	/**
	 * Created on each open and quit by closeResource; its looper runs both the callbacks and the
	 * receiver.
	 */
	private HandlerThread mCallBackThread=null;
	private Handler mCallBackHandler=null;
	private boolean mReceiverRegistered=false;
	/**
	 * An exchange waits for its answer; master-slave allows one at a time.
	 */
	private boolean mExchanging=false;
	private Timer mExchangeTimer=null;
	/**
	 * Set by closeDevice and opened by onFrame when the shutdown reply arrives.
	 */
	private ConditionVariable mShutdown=null;
	/**
	 * Non-null only while openDeviceWithSetpin's open is in progress.
	 */
	private String mSecretPIN=null;

	/**
	 * Registered with the callback thread's handler, so it runs on that thread, in order with the
	 * callbacks.
	 */
	private final BroadcastReceiver mReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(null==device||!device.equals(mDevice))return;
			// The error is posted before closeResource quits the callback thread safely, so it is
			// still delivered; closeResource runs here on that very thread, which join skips.
			if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())){
				BluetoothLog.w("BluetoothManager","device disconnected");
				postError(ERROR_BLUETOOTH_DISCONNECTED,"Bluetooth disconnected.");
				closeResource();
				return;
			}
			// A PIN pairing while a secret PIN is set is answered directly; any other variant
			// falls through to the passkey callback.
			int variant=intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,BluetoothDevice.ERROR);
			if(BluetoothDevice.PAIRING_VARIANT_PIN==variant&&null!=mSecretPIN){
				device.setPin(mSecretPIN.getBytes(StandardCharsets.US_ASCII));
				return;
			}
			// A request without a passkey extra reads BluetoothDevice.ERROR and is not passed on.
			int passkey=intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY,BluetoothDevice.ERROR);
			PasskeyCallBack cb=sPasskeyCallBack;
			if(null!=cb&&BluetoothDevice.ERROR!=passkey)
				cb.onPasskey(passkey);
		}
	};
//============================================Frames===================================================
	private class ReadThread extends Thread {
		private final InputStream mInput;
		/**
		 * Cleared by closeResource from another thread; it also keeps parse errors that arrive
		 * after a close from being reported.
		 */
		private volatile boolean mRunning=true;

		ReadThread(InputStream input){
			super("BluetoothManager.ReadThread");
			mInput=input;
		}

		@Override
		public void run() {
			while(mRunning){
				try {
					// A frame is parsed once its first bytes are there, so the frame timeout
					// covers the frame alone.
					if(0==mInput.available()){
						// available() does not block, so the thread sleeps 10 ms between checks
						// and sees mRunning between them.
						Thread.sleep(10);
						continue;
					}
					// Reads one whole frame within FRAME_TIMEOUT and handles it on this thread.
					onFrame(FrameUtil.UnPackBluetoothFrame(mInput,FRAME_TIMEOUT));
				} catch (FrameParseException e) {
					BluetoothLog.e("BluetoothManager",e.getMessage());
					if(mRunning)
						postError(e.getErrorType(),e.getMessage());
				} catch (TimeoutException e) {
					// An incomplete frame is logged and dropped, and reading goes on with the
					// bytes that follow.
					BluetoothLog.e("BluetoothManager","frame incomplete");
				} catch (IOException e) {
					// A closed socket ends the thread; closeResource closes the socket before it
					// joins.
					break;
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private void onFrame(CommData frame){
		// The callback is captured under the lock, so one set later does not receive this frame.
		synchronized (mLock) {
			final CommunicationCallBack cb=mCallBack;
			final byte[] data=StringUtil.ByteList2byteArray(frame.getData());
			switch (frame.getType()) {
			case TYPE_MESSAGE:
				post(new Runnable() {
					@Override
					public void run() {
						cb.onProgress(data);
					}
				}, cb);
				break;
			case TYPE_DATA:
				// The exchange ends before onReceive is posted, so a master-slave exchange can
				// start again from inside onReceive; this also cancels the timeout timer.
				endExchange();
				post(new Runnable() {
					@Override
					public void run() {
						cb.onReceive(data);
					}
				}, cb);
				break;
			case TYPE_CANCEL:
				endExchange();
				postError(ERROR_BLUETOOTH_CANCEL_SUCCESS,"Cancel exchange success.");
				break;
			case TYPE_SHUTDOWN:
				// Null unless closeDevice is waiting, so a shutdown reply at any other time does
				// nothing.
				if(null!=mShutdown)
					mShutdown.open();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Callers hold mLock. A timer task that has already started still sees mExchanging false and
	 * reports nothing.
	 */
	private void endExchange(){
		mExchanging=false;
		if(null!=mExchangeTimer){
			mExchangeTimer.cancel();
			mExchangeTimer=null;
		}
	}

	/**
	 * The runnable is dropped when there is no callback or the manager is closed (no handler), so
	 * the runnables never run a null callback.
	 */
	private void post(Runnable r,CommunicationCallBack cb){
		synchronized (mLock) {
			if(null!=cb&&null!=mCallBackHandler)
				mCallBackHandler.post(r);
		}
	}

	private void postError(final int code,final String description){
		synchronized (mLock) {
			// Errors go to the callback current at that moment, not to the one of an earlier
			// exchange.
			final CommunicationCallBack cb=mCallBack;
			post(new Runnable() {
				@Override
				public void run() {
					cb.onError(code,description);
				}
			}, cb);
		}
	}

	/**
	 * Sends one frame of the given type; 0 when it was written.
	 */
	private int write(byte type,List<Byte> data){
		// The frame is laid out as STX, type, frame number and length (two big-endian bytes each),
		// data, LRC, ETX, which is 8 bytes around the data; 3 data bytes give an 11-byte write.
		CommFrame frame=FrameUtil.PackBluetoothFrame(new CommData(type,data));
		int length=frame.getFrameLength();
		byte[] bytes=new byte[length+8];
		bytes[0]=frame.getSTX();
		bytes[1]=frame.getFrameType();
		bytes[2]=(byte)(frame.getFrameNumber()>>8);
		bytes[3]=(byte)frame.getFrameNumber();
		bytes[4]=(byte)(length>>8);
		bytes[5]=(byte)length;
		for(int i=0;i<length;++i)
			bytes[6+i]=frame.getFrameData().get(i);
		bytes[6+length]=frame.getFrameLRC();
		bytes[7+length]=frame.getETX();
		try {
			// Callers check isConnected under mLock first, so mOutput is set here.
			mOutput.write(bytes);
			mOutput.flush();
			return ERROR_BLUETOOTH_SUCCESS;
		} catch (IOException e) {
			BluetoothLog.e("BluetoothManager","write failed: "+e.getMessage());
			return ERROR_BLUETOOTH_WRITE_FAIL;
		}
	}
//============================================ICommunicationsManager====================================
	@Override
	public void setCallBack(CommunicationCallBack cb){
		synchronized (mLock) {
			mCallBack=cb;
		}
	}

	@Override
	public CommunicationCallBack getCallBack(){
		synchronized (mLock) {
			return mCallBack;
		}
	}

	@Override
	public int getCommunicationMode(){
		if(CommunicationMode.MODE_DUPLEX==mCommMode) return 1;
		return 0;
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel(){
		return DeviceCommunicationChannel.BLUETOOTH;
	}

	@Override
	public ArrayList<DeviceInfo> getBondedDevices(){
		// Null without an adapter; otherwise every bonded device, of whatever kind.
		BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
		if(null==adapter) return null;
		ArrayList<DeviceInfo> devices=new ArrayList<DeviceInfo>();
		for(BluetoothDevice device:adapter.getBondedDevices())
			devices.add(new DeviceInfo(device.getName(),device.getAddress()));
		return devices;
	}

	@Override
	public boolean isConnected(){
		synchronized (mLock) {
			BluetoothSocket socket=mSocket;
			return null!=mReadThread&&null!=socket&&socket.isConnected();
		}
	}

	@Override
	public int openDevice(String identifiers){
		// All overloads end in the four-argument openDevice; with no callback, post drops every
		// event and only return codes report results.
		return openDevice(identifiers,(CommParameter)null);
	}

	@Override
	public int openDevice(String identifiers,CommParameter param){
		return openDevice(identifiers,param,null,CommunicationMode.MODE_MASTERSLAVE);
	}

	@Override
	public int openDevice(String identifiers,CommunicationCallBack cb){
		// Duplex when a callback is given without a mode.
		return openDevice(identifiers,null,cb,CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public int openDevice(String identifiers,CommunicationCallBack cb,CommunicationMode commMode){
		return openDevice(identifiers,null,cb,commMode);
	}

	/**
	 * Connects to the device with the Bluetooth address identifiers. A pairing that the connection
	 * starts reaches the PasskeyCallBack meanwhile.
	 */
	@Override
	public synchronized int openDevice(String identifiers,CommParameter param,CommunicationCallBack cb,
			CommunicationMode commMode){
		// Any earlier connection is dropped first, so a second open replaces the first.
		closeResource();
		BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
		// These checks return before any state is set, so a failure leaves the manager closed.
		if(null==adapter||!adapter.isEnabled()) return ERROR_BLUETOOTH_NOT_ENABLED;
		if(null==identifiers||!BluetoothAdapter.checkBluetoothAddress(identifiers))
			return ERROR_BLUETOOTH_INVALID_ADDRESS;
		// The callback thread and receiver exist before connect, so a pairing request raised
		// during connect reaches the receiver.
		synchronized (mLock) {
			mCallBack=cb;
			mCommMode=commMode;
			mDevice=adapter.getRemoteDevice(identifiers);
			mCallBackThread=new HandlerThread("BluetoothManager.CallBackThread");
			mCallBackThread.start();
			mCallBackHandler=new Handler(mCallBackThread.getLooper());
			IntentFilter filter=new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			// The handler argument makes the receiver run on the callback thread.
			mContext.registerReceiver(mReceiver,filter,null,mCallBackHandler);
			mReceiverRegistered=true;
		}
		try {
			// a discovery still running slows the connection down
			adapter.cancelDiscovery();
			BluetoothSocket socket=mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			// Published before connect, so breakOpenProcess can close it from another thread.
			mSocket=socket;
			// Blocks until connected or failed; the synchronized method holds this object's
			// monitor meanwhile, but not mLock.
			socket.connect();
			synchronized (mLock) {
				// closeResource cleared mSocket during connect (a disconnect broadcast or a new
				// teardown), so the open counts as failed.
				if(socket!=mSocket) throw new IOException("closed while connecting");
				mOutput=socket.getOutputStream();
				// Starting the read thread is what makes isConnected true.
				mReadThread=new ReadThread(socket.getInputStream());
				mReadThread.start();
			}
		} catch (IOException e) {
			// breakOpenProcess closed the socket, or the device did not answer
			BluetoothLog.e("BluetoothManager","connect failed: "+e.getMessage());
			closeResource();
			return ERROR_BLUETOOTH_CONNECT_FAIL;
		}
		return ERROR_BLUETOOTH_SUCCESS;
	}

	/**
	 * As openDevice, and a pairing that asks for a PIN gets secretPIN.
	 */
	@Override
	public int openDeviceWithSetpin(String identifiers,String secretPIN,CommunicationCallBack cb){
		return openDeviceWithSetpin(identifiers,secretPIN,cb,CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifiers,String secretPIN,CommunicationCallBack cb,
			CommunicationMode commMode){
		// Both methods synchronize on this object, so two PIN opens do not mix their PINs;
		// clearing it afterwards leaves later pairings to the passkey callback.
		mSecretPIN=secretPIN;
		int ret=openDevice(identifiers,null,cb,commMode);
		mSecretPIN=null;
		return ret;
	}

	@Override
	public void breakOpenProcess(){
		// Only a socket that is still connecting is closed; a connected one is left alone.
		BluetoothSocket socket=mSocket;
		if(null!=socket&&!socket.isConnected()){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int exchangeData(List<Byte> send,long timeout){
		// Reuses the current callback; if none is set, the answer is dropped.
		return exchangeData(send,timeout,getCallBack());
	}

	/**
	 * The timeout applies in master-slave mode only, as for the audio jack.
	 */
	@Override
	public int exchangeData(List<Byte> send,long timeout,final CommunicationCallBack cb){
		synchronized (mLock) {
			// isConnected takes mLock again, which Java locks allow for the thread holding it.
			if(!isConnected()) return ERROR_BLUETOOTH_DEVICE_NOT_OPEN;
			// Duplex lets a new request go out while one is pending.
			if(CommunicationMode.MODE_MASTERSLAVE==mCommMode&&mExchanging)
				return ERROR_BLUETOOTH_EXCHANGE_NOT_COMPLETE;
			// This callback becomes the current one, so later frames and errors go to it.
			mCallBack=cb;
			// Cancels any timer left from an earlier exchange before the new one.
			endExchange();
			// Written under mLock: the answer's callbacks cannot overtake onSendOK.
			int ret=write(TYPE_DATA,send);
			if(ERROR_BLUETOOTH_SUCCESS!=ret) return ret;
			// Set only after a successful write, so a failed write leaves no exchange open.
			mExchanging=true;
			post(new Runnable() {
				@Override
				public void run() {
					cb.onSendOK();
				}
			}, cb);
			// Duplex, or a timeout of 0 or less, starts no timer; the exchange stays open until a
			// data or cancel frame.
			if(CommunicationMode.MODE_MASTERSLAVE!=mCommMode||timeout<=0)
				return ERROR_BLUETOOTH_SUCCESS;
			// a daemon timer a time, as a cancelled Timer cannot be used again
			mExchangeTimer=new Timer("BluetoothManager.Exchange.Timer",true);
			mExchangeTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (mLock) {
						// The answer may have ended the exchange just before this task got the
						// lock; the timeout is then not reported.
						if(!mExchanging)return;
						endExchange();
						post(new Runnable() {
							@Override
							public void run() {
								cb.onTimeout();
							}
						}, cb);
					}
				}
			}, timeout);
			return ERROR_BLUETOOTH_SUCCESS;
		}
	}

	/**
	 * The device's cancel reply comes to onError with ERROR_BLUETOOTH_CANCEL_SUCCESS.
	 */
	@Override
	public int cancelExchange(){
		synchronized (mLock) {
			if(!isConnected()) return ERROR_BLUETOOTH_DEVICE_NOT_OPEN;
			// Ending the exchange before the reply arrives keeps the timer from firing onTimeout
			// meanwhile; the result is write's code.
			endExchange();
			return write(TYPE_CANCEL,null);
		}
	}

	@Override
	public void closeDevice(){
		ConditionVariable shutdown=new ConditionVariable();
		synchronized (mLock) {
			// When not connected, or the write fails, the condition opens at once and the wait
			// below returns immediately.
			if(!isConnected()||ERROR_BLUETOOTH_SUCCESS!=write(TYPE_SHUTDOWN,null))
				shutdown.open();
			mShutdown=shutdown;
		}
		// Waits outside mLock because the read thread needs mLock in onFrame to open the
		// condition; at most FRAME_TIMEOUT ms.
		shutdown.block(FRAME_TIMEOUT);
		closeResource();
	}

	@Override
	public void closeResource(){
		ReadThread reader;
		BluetoothSocket socket;
		HandlerThread callBackThread;
		// Fields are detached under the lock, and closing and joining happen outside it: the read
		// thread may be waiting for mLock in onFrame, and joining it while holding the lock would
		// stall until the 5 s join limit.
		synchronized (mLock) {
			reader=mReadThread;
			socket=mSocket;
			callBackThread=mCallBackThread;
			mReadThread=null;
			mSocket=null;
			mOutput=null;
			mShutdown=null;
			endExchange();
			mCallBackThread=null;
			mCallBackHandler=null;
			// The flag keeps a second close from unregistering again, which would throw.
			if(mReceiverRegistered){
				mContext.unregisterReceiver(mReceiver);
				mReceiverRegistered=false;
			}
		}
		// Closing the socket ends the read thread's blocking stream reads.
		if(null!=socket){
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(null!=reader){
			// The interrupt also wakes a read thread that is sleeping between checks.
			reader.mRunning=false;
			reader.interrupt();
			join(reader);
		}
		if(null!=callBackThread){
			// callbacks already posted are still delivered
			callBackThread.quitSafely();
			join(callBackThread);
		}
	}

	private static void join(Thread thread){
		// closeResource can run on the callback thread (from the receiver), which must not join
		// itself; other threads are awaited for at most 5 s.
		if(thread==Thread.currentThread()) return;
		try {
			thread.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void downLoad(String firmwareFileName,DownloadCallback dlCB){
		mDownload.downLoad(this,firmwareFileName,dlCB,false);
	}

	@Override
	public void newDownload(String firmwareFileSource,DownloadCallback dlCB){
		mDownload.newDownload(this,firmwareFileSource,dlCB,false);
	}

	@Override
	public void cancelDownload(){
		mDownload.cancelDownload();
	}

	@Override
	public boolean calibrateCommParameter(String identifiers,CalibrateParamCallback cb){
		// Calibration does not apply to Bluetooth: always false, and nothing is called back.
		return false;
	}

	@Override
	public void stopCalibrate(){
	}
}
