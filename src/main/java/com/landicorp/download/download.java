/*
 * Drives a firmware or file download to a terminal over a `CommunicationManagerBase` link and
 * reports the result through a `DownloadCallback`. A public `downLoad` call validates the link,
 * starts a private looper thread, and probes the device with a single 0x80 byte. A 0x80 0x01 reply
 * leads to `downloadUnsFile`; with no reply it falls back to `downloadByPath` and `downloadBytes`,
 * which use `sendSegment` for each file. All exchanges share one pattern: fill `sendBuffer`, call
 * `exchangeData` with this object as listener, then block on `sendOkCondition` and
 * `dataReadCondition`, which the handler thread opens from `onSendOK`, `onReceive` and `onError`.
 * Every result, error or success, reaches the callback on a newly started thread, and the caller's
 * thread stays blocked until the whole download ends.
 */
package com.landicorp.download;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements `CommunicationCallBack` so that it can pass itself to `exchangeData`. One instance
 * keeps all its protocol state in fields, so only one download may run on it at a time.
 */
public class download implements CommunicationCallBack {


	/**
	 * Negative codes passed to `onDownloadError`. Suspension results (-14, -15) also arrive
	 * through `onDownloadError`, so a callback must not treat every call there as a failure.
	 */
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;		//file type,or file is not UNS file
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;	//UNS file contains a sub file of unsupported type
	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;			//HANDSHARK failed,have receive error data
	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;			//filePath wrong, file not found
	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;		//file operate failed(read etc)
	public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;				//communication channel not open
	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;
	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;
	public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;
	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;
	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;
	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;
	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;
	public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;		//download Suspend Ok
	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;	//download Suspend error
	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;			//clear device buffer failed
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX=-17;
	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE=-18;

	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;
	/**
	 * File type ids, set from the text in a file's first 16 bytes. `sendSegment` turns each one
	 * into the second byte of its 'P' request: C, U, P, D, G, H, O, Q, I, and N for `NEWLAND`.
	 */
	public static final int CTRL=0;
	public static final int USER=1;
	public static final int PARA=2;
	public static final int UNS=3;
	public static final int FONT=4;
	public static final int USCFG=5;
	public static final int DBCFG=6;
	public static final int PROMPT = 7;
	public static final int BTFW = 8;
	public static final int GM = 9;
	public static final int NEWLAND = 50;


	/**
	 * When false, both `downLoad` overloads skip the 0x80 probe and go straight to the path-based
	 * download.
	 */
	private boolean abroadVersion = true;

	/**
	 * A frame is 4096 bytes. Frame counts, frame numbers on the wire, resume points and progress
	 * all count in frames. Packets of `smallFrameSize` carry the frame in four pieces.
	 */
	private final int frameSize = 4096;
	private final int smallFrameSize = 1024;
	private final int landiFormat=0;
	private final int newlandFormat=1;
	/**
	 * Chosen from the path extension in `downloadByPath` and `downloadWithHardcfg`. With
	 * `newlandFormat`, `downloadBytes` skips the header text check and sends the file as type
	 * `NEWLAND`.
	 */
	private int fileFormat=landiFormat;
	/**
	 * `callback` gets download results. `savedCallBack` holds the manager's listener read at the
	 * start of the duplex `downLoad` and handed back to the manager on every exit path of that
	 * method.
	 */
	private DownloadCallback callback=null;
	private CommunicationCallBack savedCallBack=null;
	private List<Byte> sendBuffer=new ArrayList<Byte>();
	/**
	 * Holds the latest reply from the device; only the first 512 bytes of any reply are kept.
	 * Every exchange zeroes it first so that bytes from an earlier reply cannot pass a check on
	 * indexes 0..4.
	 */
	private byte[] receiveBuffer=new byte[512];
	/**
	 * Both are created fresh in each `downLoad` and opened by the handler thread. Each wait calls
	 * `block` with a timeout and then `close`, because a `ConditionVariable` stays open and the
	 * next `block` would return at once with stale success.
	 */
	private ConditionVariable dataReadCondition=null;
	private ConditionVariable sendOkCondition=null;
	private ReceiveThread receiveThread=null;
	private Handler handler =null;
	/**
	 * Set from `onError` on the handler thread. It is cleared only at the start of `downLoad`, so
	 * after one error every later check in the same run fails.
	 */
	private int errorCode=0;
	private int receivedLength = 0;
	/**
	 * Set only while `newDownload` runs. It makes `downloadUnsFile` send the '0' 'C' request first
	 * and require a 0x30 0x05 reply.
	 */
	private boolean clearBuffer=false;
	/**
	 * Set by `cancelDownload` from another thread. Only the packet loop of `downloadUnsFile` reads
	 * it, before each packet, and clears it after the suspend request.
	 */
	private boolean suspended=false;
	private int progressFrame=0;
	private int progressTotal=0;
	/**
	 * Trailer sent after the last frame. `downloadUnsFile` waits for a 0x60 0x05 reply to it;
	 * `downloadBytes` waits only for the send to finish.
	 */
	private byte[] endCommand={0x60,0x55,0x55,0x55,0x55};
	/**
	 * Tells `sendSegment` whether to report progress across all sub files of a UNS image
	 * (`frameOffset` and `allFrameTotal`) or for the single file being sent.
	 */
	private boolean unsFile=false;
	/**
	 * `allFrameTotal` is the sum of the frame counts of every file in the download. `frameOffset`
	 * is the count of frames in sub files already sent, added to each progress value.
	 */
	private int allFrameTotal =0;
	private int frameOffset =0;
	/**
	 * Timeout for each data packet. `downLoad` sets it to 25000 ms for an audio jack channel and
	 * 3000 ms otherwise. Control commands always use 3000 ms.
	 */
	private int sendTimeout=3000;

	/**
	 * A looper thread whose handler turns manager callbacks into buffer updates and condition
	 * signals. Running them on their own looper lets them arrive while the calling thread is
	 * blocked in `ConditionVariable.block`.
	 */
	private class ReceiveThread extends Thread{
		private final ConditionVariable ready = new ConditionVariable();

		// returns once the handler takes the manager's callbacks: the first can come at once
		@Override
		public synchronized void start() {
			super.start();
			ready.block();
		}

		@Override
		public void run() {
			// The handler must be created after `Looper.prepare` on this thread, so that its
			// messages run here and not on the thread that called `start`.
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// `what` 1 comes from `onSendOK` and wakes the step waiting for the send to
					// finish.
					case 1:
						BluetoothLog.w("download","NotifyEventHandler--send ok");
						sendOkCondition.open();
						
						break;
					// `what` 2 comes from `onReceive`. The loop copies at most 512 bytes; bytes
					// past that are dropped. Bytes of `receiveBuffer` past the new data keep their
					// old values, which are the zeros set before the request.
					case 2:
						BluetoothLog.w("download","NotifyEventHandler--received data, len=:"+ msg.arg1);
						byte[] data = (byte[]) msg.obj;
						for (int i = 0; i < data.length && i < receiveBuffer.length; ++i) {
							receiveBuffer[i] = data[i];
						}
						// This is the full reply length from `msg.arg1`, not the copied count. A
						// 600-byte reply sets it to 600 while only 512 bytes are stored.
						receivedLength=msg.arg1;
						
						dataReadCondition.open();
						break;
					// `what` 3 comes from `onError`. It opens both conditions so that whichever
					// step is waiting wakes at once and, through the `errorCode` test, fails
					// instead of running out its timeout.
					case 3:
						BluetoothLog.w("download","NotifyEventHandler--error happen,errorCode="+ msg.arg1);
						errorCode=msg.arg1;
						sendOkCondition.open();
						dataReadCondition.open();
						break;
					default:
						break;
					}
				};
			};
			// `handler` is assigned before `ready` opens, so by the time `start` returns,
			// `onSendOK` and `onReceive` find a non-null handler and no early reply is lost.
			ready.open();
			Looper.loop();
		}
	}
	/**
	 * method: download() <br>
	 * description: 构造 <br>
	 */
	public download()
	{
		
	}

	public static String getLibVersion() {
		return "V1.0.3.0725";
	}

	/**
	 * XORs the bytes from `begin` up to `begin+len`, stopping at the end of the array. For
	 * example, 0x01, 0x02, 0x03 give 0x00; an empty range gives 0.
	 */
	private static byte xorChecksum(byte[] data, int begin, int len)
	{
		 int i;
		 byte bResult=0;

		 i = begin+len;
		 for (int j = begin; j < data.length&&j<i; j++) {
		        bResult = (byte) (bResult^data[j]);
		 }

		 return bResult;
	}

	/**
	 * The protocol chosen after a 0x80 0x01 reply. It reads the whole file, checks for a LANDI-UNS
	 * header and can clear the device buffer. It then performs the 0x70 handshake, queries the
	 * maximum length over USB, sends 0x06 'B', and streams frames with resume and suspend support
	 * before sending the end command. Every failure reports one error code and returns; success
	 * reports completion and closes the manager's resource.
	 */
	private void downloadUnsFile(CommunicationManagerBase mManager, String filePath, DownloadCallback dlCB,boolean usb){
		int fileLen = 0;
		byte[] fileByte = null;

		// `callback` is read by the error and progress threads, so it is stored before any of them
		// can start.
		callback=dlCB;
		receivedLength=0;
		for (int i = 0; i < receiveBuffer.length; ++i) {
			receiveBuffer[i] = 0;
		}

		BluetoothLog.w("download", Util.getMethodLine() + "filePath=" + filePath);

		FileInputStream is=null;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine() + "downLoad FileNotFoundException--1");
			sendBuffer.clear();
			receivedLength=0;
			// Errors are delivered on a new thread, so the callback never runs on the caller's
			// thread and may start a new call without re-entering this one. The same pattern
			// recurs for every error below.
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
				}
			}.start();
			return;
		}

		try {
			// The buffer is sized from `available()`, and the `readLen` check further on rejects
			// any file for which one `read` does not return exactly that many bytes.
			fileLen= is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine() + "downLoad IOException--1");
			sendBuffer.clear();
			receivedLength=0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start();
			return;
		}

		fileByte=new byte[fileLen];
		int readLen=0;
		try {
			readLen = is.read(fileByte);
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("download", Util.getMethodLine()+"is.read failed--IOException--");
			sendBuffer.clear();
			receivedLength=0;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start();
			return;
		}

		if(readLen!=fileLen){
			BluetoothLog.e("download", Util.getMethodLine()+"file size!=readLen,size="+fileLen+",readLen="+readLen);
			sendBuffer.clear();
			receivedLength=0;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start();
			return;
		}

		// The type text sits in the first 16 bytes, so shorter files are rejected before those
		// bytes are copied.
		if(fileLen<0x10){
			BluetoothLog.e("download", Util.getMethodLine()+"fileLen<16, no surport this file");
			sendBuffer.clear();
			receivedLength=0;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			}.start();
			return;
		}

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("download", Util.getMethodLine()+"is.close() failed--IOException--11--");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
				}
			}.start();
			return;
		}

		// The file is accepted only if its first 16 bytes, decoded as UTF-8, contain "LANDI-UNS".
		// If decoding throws, the exception is logged and the download goes on without the check.
		byte[] fileTypeByte=new byte[0x10];
		for (int i = 0; i < 0x10; i++) {
			fileTypeByte[i] = fileByte[i];
		}

		String fileTypeString = null;
		try {
			fileTypeString = new String(fileTypeByte,"UTF-8");
			BluetoothLog.w("download", Util.getMethodLine()+"fileTypeString="+fileTypeString);
			if (fileTypeString.contains("LANDI-UNS")) {
				BluetoothLog.w("download", Util.getMethodLine()+"file is UNS file");
			}else{
				BluetoothLog.e("download", Util.getMethodLine()+"no surport type");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
					}
				}.start();
				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			BluetoothLog.e("download", Util.getMethodLine()+"UnsupportedEncodingException");
		}

		// Buffer clear for `newDownload`: it sends '0' 'C' and needs the reply to begin 0x30 0x05.
		// Each failure also resets `clearBuffer` before reporting
		// `DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED`.
		if (clearBuffer) {
			BluetoothLog.w("download", Util.getMethodLine()+"clear device buffer");
			sendBuffer.clear();
			sendBuffer.add((byte) '0');
			sendBuffer.add((byte) 'C');
			receivedLength=0;
			for (int i = 0; i < receiveBuffer.length; ++i) {
				receiveBuffer[i] = 0;
			}
			final int result = mManager.exchangeData(sendBuffer, 3000,
					this);

			// Over USB the return value of `exchangeData` decides whether the send worked. On
			// other links the code waits up to 3000 ms for `onSendOK` and checks `errorCode`. This
			// split recurs for every command below.
			if (!usb) {
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
				boolean bSendOk = sendOkCondition.block(3000);
				sendOkCondition.close();
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
						
				if((!bSendOk)||(errorCode!=0)){
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
					sendBuffer.clear();
					receivedLength=0;
					clearBuffer=false;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}.start();
					return;
				}
			}
			else {
				if(result!=0){
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
					sendBuffer.clear();
					receivedLength=0;
					clearBuffer=false;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}.start();
					return;
				}
			}
					

			BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
			// After the send, it waits up to 10 s for any reply. A timeout and an error reported
			// through `onError` end the same way.
			boolean bDataRead = dataReadCondition.block(10000);
			dataReadCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
			
			if((!bDataRead)||(errorCode!=0)){
				BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
				sendBuffer.clear();
				receivedLength=0;
				clearBuffer=false;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
					}
				}.start();
				return;
			}

			if ((receiveBuffer[0] == 0x30) && (receiveBuffer[1] == 0x05)) {
				BluetoothLog.w("download", Util.getMethodLine()+"clear device buf successful");
			} else {
				BluetoothLog.e("download", Util.getMethodLine()+"clear device buf failed");
				sendBuffer.clear();
				receivedLength=0;
				clearBuffer=false;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
					}
				}.start();
				return;
			}
		}
	
		// The CRC covers the whole file and is sent high byte first. The device sends its stored
		// CRC back in the handshake reply; a match allows the download to resume.
		CRC16 crc = new CRC16();
		short calcCrc=crc.getCrc(fileByte);
		byte calcCrcLow = (byte) (calcCrc&0xff);
		byte calcCrcHi = (byte) ((calcCrc >>8)&0xff);

		BluetoothLog.w("download", Util.getMethodLine() + "cac_uns_CRC16_hi=" + (calcCrcHi&0xff)
		+ ",cac_uns_CRC16_low=" + (calcCrcLow&0xff) + ",cac_uns_CRC16=" +(calcCrc&0xffff));
		// Frames are rounded up. For example, a 10000-byte file gives (10000+4095)/4096 = 3
		// frames, and 4096 bytes give exactly 1.
		int totalFrame=(fileLen+frameSize-1)/frameSize;

		//for hand shake

		byte[] data = new byte[20];
		// Handshake of 7 bytes: 0x70, CRC high, CRC low, then the file length as 4 bytes, high
		// byte first. For example, 10000 = 0x2710 gives 00 00 27 10. The array holds 20 bytes, but
		// only the first 7 are sent.
		data[0] = 0x70;
		data[1] = calcCrcHi;
		data[2] = calcCrcLow;
		data[3] = (byte) ((fileLen >> 24)&0xff);
		data[4] = (byte) ((fileLen >> 16)&0xff);
		data[5] = (byte) ((fileLen >> 8)&0xff);
		data[6] = (byte) ((fileLen)&0xff);
		BluetoothLog.w("download",Util.getMethodLine()+"size="+fileLen+",data[3]="+ (data[3]&0xff)+",data[4]="+(data[4]&0xff)+",data[5]="+ (data[5]&0xff)+",data[6]="+(data[6]&0xff));

		sendBuffer.clear();

		for (int i = 0; i < 7; i++) {
			sendBuffer.add(Byte.valueOf(data[i]));
		}
		
		// The receive state is cleared before the exchange, not after, so a reply that arrives
		// quickly is never wiped.
		receivedLength=0;
		for (int i = 0; i < receiveBuffer.length; ++i) {
			receiveBuffer[i] = 0;
		}

		final int result = mManager.exchangeData(sendBuffer, 3000,
				this);

		if (!usb) {
			BluetoothLog.w("download", Util.getMethodLine() + "mSendOkCondition block");
			boolean bSendOk = sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine() + "mSendOkCondition close");

			if ((!bSendOk) || (errorCode != 0)) {
				BluetoothLog.w("download", Util.getMethodLine() + "onSendOk not called,failed");
				sendBuffer.clear();
				receivedLength = 0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return;
			}
		} else if (result != 0) {
			BluetoothLog.w("download", Util.getMethodLine() + "onSendOk failed");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return;
		}

		BluetoothLog.w("download", Util.getMethodLine() + "mDataReadCondition block");
		boolean bDataRead = dataReadCondition.block(10000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine() + "mDataReadCondition close");

		if ((!bDataRead) || (errorCode != 0)) {
			BluetoothLog.e("download", Util.getMethodLine() + "read data timeout");
			sendBuffer.clear();
			receivedLength = 0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return;
		}


		// The reply must echo 0x70. Bytes 1-2 then hold the device's CRC and bytes 3-4 hold a
		// frame number.
		if (receiveBuffer[0] != 0x70) {
			BluetoothLog.w("download", Util.getMethodLine() + "hand shake failed,tmprcv!=0x70");
			sendBuffer.clear();
			receivedLength = 0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return;
		}

		byte rcv_CRC16_hi = receiveBuffer[1];
		byte rcv_CRC16_low = receiveBuffer[2];
		// A big-endian frame number from bytes 3-4. For example, 0x00 0x05 gives 5. The value
		// 0xffff is read as 0, which means start from the first frame.
		int rcvFrameno=((receiveBuffer[3]*256)&0xff00)+(receiveBuffer[4]&0xff);
		if(rcvFrameno==0xffff){
			rcvFrameno=0;
		}
		BluetoothLog.w("download", Util.getMethodLine() + " rcv_CRC16_hi = " + rcv_CRC16_hi
									+ ",rcv_CRC16_low=" + rcv_CRC16_low + ",rcvFrameno=" + rcvFrameno);
		// When the device's CRC equals the file's, frames below `rcvFrameno` are read but not sent
		// and not reported, so the transfer picks up where it stopped. On a CRC mismatch every
		// frame is sent.
		boolean bCrcOk = false;
		if (calcCrcHi == rcv_CRC16_hi && calcCrcLow == rcv_CRC16_low) {
			bCrcOk = true;
			BluetoothLog.w("download", Util.getMethodLine() + " receive crc==send crc");
		} else {
			bCrcOk = false;
			BluetoothLog.w("download", Util.getMethodLine() + " receive crc!=send crc");
		}

		// packet data size: a whole frame over USB, a quarter frame otherwise
		int packetSize = usb ? frameSize : smallFrameSize;

		// USB only: sends 06 46 10 04 and needs a reply that starts 06 46 05. Failures here are
		// reported with the buffer-clear error code.
		if(usb){
			BluetoothLog.w("download", Util.getMethodLine() + "get usb max length");
			sendBuffer.clear();
			sendBuffer.add((byte)0x06);
			sendBuffer.add((byte)0x46);
			sendBuffer.add((byte)0x10);
			sendBuffer.add((byte)0x04);

			receivedLength=0;
			for (int i = 0; i < receiveBuffer.length; ++i) {
				receiveBuffer[i] = 0;
			}

			final int result1 = mManager.exchangeData(sendBuffer, 3000,
					this);

			if (!usb) {
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
				boolean bSendOk = sendOkCondition.block(3000);
				sendOkCondition.close();
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
						
				if((!bSendOk)||(errorCode!=0)){
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
					sendBuffer.clear();
					receivedLength=0;
					clearBuffer=false;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}.start();
					return;
				}
			}
			else {
				if(result1!=0){
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
					sendBuffer.clear();
					receivedLength=0;
					clearBuffer=false;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
						}
					}.start();
					return;
				}
			}
					

			BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
			boolean bDataRead1 = dataReadCondition.block(10000);
			dataReadCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
			
			if((!bDataRead1)||(errorCode!=0)){
				BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
				sendBuffer.clear();
				receivedLength=0;
				clearBuffer=false;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
					}
				}.start();
				return;
			}

			if ((receiveBuffer[0] == 0x06) && (receiveBuffer[1] == 0x46)&& (receiveBuffer[2] == 0x05)) {
				BluetoothLog.w("download", Util.getMethodLine()+"get usb max length successful");
			} else {
				BluetoothLog.e("download", Util.getMethodLine()+"get usb max length failed");
				sendBuffer.clear();
				receivedLength=0;
				clearBuffer=false;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
					}
				}.start();
				return;
			}
		}
	
		// The last setup step sends 0x06 'B' and requires the same two bytes back before any frame
		// is sent.
		sendBuffer.clear();
		sendBuffer.add((byte) 0x06);
		sendBuffer.add((byte) 'B');
		
		receivedLength=0;
		for (int i = 0; i < receiveBuffer.length; ++i) {
			receiveBuffer[i] = 0;
		}

		final int result2= mManager.exchangeData(sendBuffer, 3000,
				this);

		if (!usb) {
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
			boolean bSendOk = sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
					
			if((!bSendOk)||(errorCode!=0)){
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return;
			}
		}
		else {
			if(result2!=0){
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return;
			}
		}
				

		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
		boolean bDataRead2 = dataReadCondition.block(10000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
		
		if((!bDataRead2)||(errorCode!=0)){
			BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return;
		}

		if ((receiveBuffer[0] == 0x06) && (receiveBuffer[1] == 'B')) {
			try {
				// A fixed 100 ms pause after the 'B' reply, before the first data packet. An
				// interrupt during it ends the download with `DOWNLOAD_ERROR_UNKNOWN_ERROR`.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				BluetoothLog.w("download", Util.getMethodLine()+"downLoad IOException");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}.start();
				return;
			}
		} else {
			BluetoothLog.w("download", Util.getMethodLine()
										+ "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return;
		}

		int pos = 0;
		int totalSent = 0;
		// `sendData` holds the 4-byte header, up to `packetSize` data bytes and the USB checksum,
		// so it is `packetSize` + 5. `temp` stages the data bytes of one packet.
		byte[] sendData = new byte[packetSize + 5];
		byte[] temp = new byte[packetSize];
		int sendLen=0;
		int sendLeft = fileLen;
		int i;
		for(i=0;i<totalFrame;i++)
		{
			BluetoothLog.w("download", Util.getMethodLine()+"totalFrame=" + totalFrame+",rcvFrameno=" + rcvFrameno+",i=" + i);

			int h=0;
			// Splits each 4096-byte frame into packets. Over USB `packetSize` is 4096, so the loop
			// runs once with h = 0. Otherwise it runs for h = 0, 1024, 2048 and 3072.
			while (h < frameSize) {
				// Suspension is checked before every packet, including packets of skipped frames.
				// `sendSuspend`'s result is reported as SUSPEND_OK or SUSPEND_FAILED, `suspended`
				// is reset, and the method returns without sending the end command.
				if (suspended) {
					if(sendSuspend(mManager)==0){
						BluetoothLog.w("download", Util.getMethodLine()+" downLoadSuspend ok");
						new Thread() {
							public void run() {
								if (null == callback) {
									return;
								}
								callback.onDownloadError(DOWNLOAD_ERROR_SUSPEND_OK);
							}
						}.start();
					}else{
						BluetoothLog.e("download", Util.getMethodLine()+"downLoadSuspend failed");
						new Thread() {
							public void run() {
								if (null == callback) {
									return;
								}
								callback.onDownloadError(DOWNLOAD_ERROR_SUSPEND_FAILED);
							}
						}.start();
					}
					sendBuffer.clear();
					receivedLength=0;
					suspended=false;
					return;
				}

				// The last piece of the file may be short. For example, with 5000 bytes over
				// Bluetooth, frame 1's first packet carries 5000 - 4096 = 904 bytes.
				if (sendLeft > packetSize) {
					sendLen = packetSize;
				} else {
					sendLen = sendLeft;
				}
				
				BluetoothLog.w("download", Util.getMethodLine()+"h="+0+",sendLen=" + totalSent+",sendLeft=" + sendLeft);
				pos = 0;
				// `sendLeft` and `totalSent` advance even when this frame is skipped for resume,
				// so the file offset always stays in step with the frame index.
				for (int j = 0; j < sendLen; j++) {
					temp[pos] = fileByte[j + totalSent];
					pos += 1;
				}
				// packet size: 4 header bytes, the data and, over USB, a checksum byte
				int realSize = usb ? sendLen + 5 : sendLen + 4;
				
				sendLeft = sendLeft - sendLen;
				totalSent += sendLen;
				// The rule that decides whether to send: send when the CRC did not match or the
				// frame is at or past the device's `rcvFrameno`.
				if ((!bCrcOk) || (i >= rcvFrameno)) {
					pos = 0;

					// 0x80 flags the last packet of a frame
					int lastPacketFlag = 0x80;
					// 0x80 marks the last packet of a frame: the h = 3072 packet, or any packet
					// shorter than `packetSize`. Over USB h = 0 equals 4096 - 4096, so every USB
					// packet carries 0x80.
					if ((h != (frameSize - packetSize)) && (sendLen >= packetSize)) {
						lastPacketFlag = 0;
					}

					// The frame number is sent big-endian in two bytes. Frame 300 becomes 0x01
					// 0x2C.
					sendData[pos] = (byte)(i/0x100);
					pos += 1;
					sendData[pos] = (byte)(i%0x100);
					pos += 1;

					// The USB header adds the packet length minus 1 to the flag. A full packet has
					// `realSize` 4101, and 4100 = 0x1004, so bytes 2-3 are 0x90 0x04. Other links
					// send the bare flag and 0.
					if (usb) {
						sendData[pos] = (byte)(lastPacketFlag + (realSize-1)/0x100);
						pos += 1;
						sendData[pos] = (byte)((realSize-1)%0x100);
						pos += 1;
					} 
					else {
						sendData[pos] = (byte) lastPacketFlag;
						pos += 1;
						sendData[pos] = 0;
						pos += 1;
					}
				
					BluetoothLog.w("download",Util.getMethodLine()+"sendData[2]="+sendData[2]+",sendData[3]="+sendData[3]+",realsize="+realSize);
					for (int j = 0; j < sendLen; j++) {
						sendData[pos] = temp[j];
						pos += 1;
					}
									
					// The USB packet ends with the XOR of its header and data bytes, written at
					// `pos` so that `realSize` includes it.
					if(usb){
						sendData[pos] = xorChecksum(sendData, 0, pos);
					}
					sendBuffer.clear();
					// Only `realSize` bytes go into `sendBuffer`, not the whole reused `sendData`
					// array, whose tail may hold data from an earlier, longer packet.
					for(int j=0;j<realSize;j++){
						sendBuffer.add(Byte.valueOf(sendData[j]));
					}
					final int resultFrame = mManager.exchangeData(sendBuffer, sendTimeout,
							this);

					if (!usb) {
						BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
						boolean bSendOk = sendOkCondition.block(sendTimeout);
						sendOkCondition.close();
						BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
								
						if((!bSendOk)||(errorCode!=0)){
							BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
							sendBuffer.clear();
							receivedLength=0;
							new Thread() {
								public void run() {
									if (null == callback) {
										return;
									}
									callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}.start();
							return;
						}
					}
					else {
						if(resultFrame!=0){
							BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
							sendBuffer.clear();
							receivedLength=0;
							new Thread() {
								public void run() {
									if (null == callback) {
										return;
									}
									callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}.start();
							return;
						}
					}
									
									
					// Over USB each packet must be acknowledged with 0x06 0x05 within 10 s. Other
					// links go on after `onSendOK` without waiting for a reply.
					if(usb){
						BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");
						boolean bDownLoadCondition=dataReadCondition.block(10000);
						dataReadCondition.close();
						BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition close");
									
						if((!bDownLoadCondition)||(errorCode!=0)){
							BluetoothLog.e("download", Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
							sendBuffer.clear();
							receivedLength=0;
							new Thread() {
								public void run() {
									if (null == callback) {
										return;
									}
									callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}.start();
							return;
						}

						if ((receiveBuffer[0] != 0x06) || (receiveBuffer[1] != 0x05)) {
							BluetoothLog.w("download", Util.getMethodLine()
														+ "download failed,downloadRcvData[0](0x" + Integer.toHexString(receiveBuffer[0])
														+ ")!=0x06||downloadRcvData[1](0x" + Integer.toHexString(receiveBuffer[1]) + ")!=0x05");
							sendBuffer.clear();
							receivedLength=0;
							new Thread() {
								public void run() {
									if (null == callback) {
										return;
									}
									callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}.start();
							return;
						}
					}

					// A 30 ms pause after each sent packet; skipped packets do not pause.
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.w("download", Util.getMethodLine()+"downLoad IOException");
						sendBuffer.clear();
						receivedLength=0;
						new Thread() {
							public void run() {
								if (null == callback) {
									return;
								}
								callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
							}
						}.start();
						return;
					}
				}
				h += packetSize;
			}

			// Progress is reported once per sent frame as (i+1, totalFrame), on its own thread.
			// With 3 frames and a resume from frame 1, the reports are 2/3 and 3/3.
			if ((!bCrcOk) || (i >= rcvFrameno)) {
				progressFrame = i;
				progressTotal = totalFrame;
				final int frame = progressFrame + 1, total = progressTotal;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadProgress(frame, total);
					}
				}.start();
			}
		}
		
		// All frames were handled. The end command gets a 60005 ms reply wait, much longer than
		// other steps. A 0x60 0x05 reply means success; then `closeResource` is called on the
		// manager.
		if(i==totalFrame){
			sendBuffer.clear();
			for(int j=0;j<endCommand.length;j++){
				sendBuffer.add(Byte.valueOf(endCommand[j]));
			}
			
			receivedLength=0;
			for (int j = 0; j < receiveBuffer.length; ++j) {
				receiveBuffer[j] = 0;
			}

			int timeout=60000;
			BluetoothLog.w("download",Util.getMethodLine()+"size="+fileLen+",timeout="+timeout);
			final int result4 = mManager.exchangeData(sendBuffer, 3000,
					this);

			if (!usb) {
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
				boolean bSendOk = sendOkCondition.block(3000);
				sendOkCondition.close();
				BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
						
				if((!bSendOk)||(errorCode!=0)){
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
					sendBuffer.clear();
					receivedLength=0;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}.start();
					return;
				}
			}
			else {
				if(result4!=0){
					BluetoothLog.w("download", Util.getMethodLine()+"onSendOk failed");
					sendBuffer.clear();
					receivedLength=0;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
						}
					}.start();
					return;
				}
			}
					

			BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");
			boolean bDownLoadCondition=dataReadCondition.block(timeout+5);
			dataReadCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition close");
					
			if((!bDownLoadCondition)||(errorCode!=0)){
				BluetoothLog.e("download", Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}.start();
				return;
			}

			if ((receiveBuffer[0] == 0x60) && (receiveBuffer[1] == 0x05)) {
				BluetoothLog.w("download", Util.getMethodLine()+"Download successful");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadComplete();
					}
				}.start();
				mManager.closeResource();
				return;
			} else {
				BluetoothLog.w("download", Util.getMethodLine()+"download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}.start();
				return;
			}
		}else{
			BluetoothLog.w("download", Util.getMethodLine()+"Download failed--"+i+" files downloaded");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
				}
			}.start();
			return;
		}
	}
								
	/**
	 * Entry for the protocol used when the device does not answer the 0x80 probe. It reads the
	 * file, maps the read status codes to errors and hands the bytes to `downloadBytes`.
	 */
	private void downloadByPath(CommunicationManagerBase mManager, String filePath, DownloadCallback dlCB)
	{
		BluetoothLog.w("download", Util.getMethodLine()+"filePath="+filePath);
		fileFormat = landiFormat;
		callback=dlCB;
		// The extension test is case-sensitive for the two spellings given. A path ending "Nlp"
		// stays `landiFormat`.
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")){
			BluetoothLog.w("download", Util.getMethodLine()+"newLand download--"+landiFormat);
			fileFormat = newlandFormat;
		}
		byte[] readFileBytes = readFileBytes(filePath);
		int len = readFileBytes.length;
		// `readFileBytes` signals failure with a one-byte array: 1 means not found and 2 means
		// read failure. Any one-byte result returns here; a byte other than 1 or 2 returns without
		// calling the callback.
		if(len==1){
			BluetoothLog.w("download", Util.getMethodLine()+"downLoad FileNotFoundException");
			switch(readFileBytes[0]){
				case 1:
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
						}
					}.start();
					break;
				case 2:
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
						}
					}.start();
					break;
			}
			return;
		}
		
		if(len<0x10){
			BluetoothLog.e("download", Util.getMethodLine()+"fileLen<16, no surport this file");
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			}.start();
			return;
		}
		
		downloadBytes(mManager, readFileBytes, dlCB);
	}
	
	/**
	 * Classifies the bytes, then sends them. A UNS image is CRC-checked, its sub files are
	 * validated and each is sent with `sendSegment`. Any other type is sent as one segment. The
	 * end command follows only if every file went through.
	 */
	private void downloadBytes(CommunicationManagerBase mManager, byte[] readFileBytes, DownloadCallback dlCB)
	{		
		int len = readFileBytes.length;
		receivedLength=0;
		for (int i = 0; i < receiveBuffer.length; ++i) {
			receiveBuffer[i] = 0;
		}
		byte[] fileTypeByte=new byte[0x10];
		int fileType=-1;
		// The type is the first text in this order that the 16-byte header contains. For example,
		// a header with both "USER" and "PAR" is USER, and any header containing "PAR" but none of
		// the earlier texts is PARA.
		if(fileFormat ==landiFormat){
			for (int i = 0; i < 0x10; i++) {
				fileTypeByte[i] = readFileBytes[i];
			}
			String fileTypeString = null;
			try {
				fileTypeString = new String(fileTypeByte,"UTF-8");
				BluetoothLog.w("download", Util.getMethodLine()+"fileTypeString="+fileTypeString);
				if (fileTypeString.contains("CTRL")) {
					BluetoothLog.w("download", Util.getMethodLine()+"file is CTRL file");
					fileType=CTRL;
				}else if(fileTypeString.contains("USER")){
					BluetoothLog.w("download", Util.getMethodLine()+"file is USER file");
					fileType=USER;
				}else if(fileTypeString.contains("PAR")){
					BluetoothLog.w("download", Util.getMethodLine()+"file is PARA file");
					fileType=PARA;
				}else if(fileTypeString.contains("LANDI-UNS")){
					BluetoothLog.w("download", Util.getMethodLine()+"file is UNS file");
					fileType=UNS;
				}else if(fileTypeString.contains("FONT")){
					BluetoothLog.w("download", Util.getMethodLine()+"file is FONT file");
					fileType=FONT;
				}else if(fileTypeString.contains("USCFG")){
					BluetoothLog.w("download", Util.getMethodLine()+"file is USCFG file");
					fileType=USCFG;
				}else if(fileTypeString.contains("DBCFG")){
					BluetoothLog.w("download", Util.getMethodLine()+"file is DBCFG file");
					fileType=DBCFG;
				}else if(fileTypeString.contains("PMPT")){
					BluetoothLog.w("download", Util.getMethodLine()+"file is PROMPT file");
					fileType=PROMPT;
				}else if(fileTypeString.contains("BTFW")){
					BluetoothLog.w("download", Util.getMethodLine()+"file is BTFW file");
					fileType=BTFW;
				}
				else if(fileTypeString.contains("GM")){
					BluetoothLog.w("download", Util.getMethodLine()+"file is GM file");
					fileType=GM;
				}
				else{
					BluetoothLog.e("download", Util.getMethodLine()+"no surport type");
					sendBuffer.clear();
					receivedLength=0;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
						}
					}.start();
					return;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BluetoothLog.e("download", Util.getMethodLine()+"download:UnsupportedEncodingException");
			}
		}else if(fileFormat == newlandFormat){
			fileType = NEWLAND;
		}
		
		int maxFileNum=1;
		int downloadedNum=0;
		if(fileType==UNS){
			unsFile=true;

			// UNS header layout: bytes 16-17 hold the stored CRC (low, high), 18-19 the sub file
			// count (little-endian), and from byte 128 there is one 32-byte entry per sub file.
			byte fileCrcLow = readFileBytes[16];
			byte fileCrcHi = readFileBytes[17];
			int fileNum=0;
			// Little-endian count: bytes 18 = 0x03 and 19 = 0x00 give 3 sub files.
			fileNum=((readFileBytes[19]*256)&0xff00)+(readFileBytes[18]&0xff);
			BluetoothLog.w("download", Util.getMethodLine()+"rawFileData[16]="+readFileBytes[16]+",rawFileData[17]="+readFileBytes[17]+",rawFileData[18]="+readFileBytes[18]+",rawFileData[19]="+readFileBytes[19]);
			BluetoothLog.w("download", Util.getMethodLine()+"((int)rawFileData[18])&0xff="+(readFileBytes[18]&0xff));
			BluetoothLog.w("download", Util.getMethodLine()+"fileNum="+fileNum);
			BluetoothLog.w("download", Util.getMethodLine()+"uns_CRC16_hi="+fileCrcHi+",uns_CRC16_low="+fileCrcLow);

			// The stored CRC covers everything from byte 18 to the end of the image, the count
			// included. `filterHardcfgFiles` computes it over the same range.
			byte[] subFileByte=new byte[len-18];
			for (int i = 18; i < len; i++) {
				subFileByte[i-18]=readFileBytes[i];
			}
			
			CRC16 crc = new CRC16();
			short calcCrc=crc.getCrc(subFileByte);
			byte calcCrcLow = (byte) (calcCrc&0xff);
			byte calcCrcHi = (byte) ((calcCrc >>8)&0xff);
			BluetoothLog.w("download",
					Util.getMethodLine()+ "cac_uns_CRC16_hi=" +
					(calcCrcHi&0xff) + ",cac_uns_CRC16_low=" + (calcCrcLow&0xff) + ",cac_uns_CRC16=" +(calcCrc&0xffff));
			
			if((calcCrcLow!=fileCrcLow)||(calcCrcHi!=fileCrcHi)){
				BluetoothLog.e("download", Util.getMethodLine()+"uns CRC wrong");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
					}
				}.start();
				return ;
			}
			
			maxFileNum=fileNum;
			allFrameTotal =0;
			frameOffset =0;
			// The first pass only validates. Each entry must fit in the image, each sub file must
			// lie inside it with at least 16 bytes and a known type, and its frames are added to
			// `allFrameTotal` before anything is sent.
			for (int k = 0; k < fileNum; k++) {
				// Entry k fills bytes 128+32k to 135+32k, so its last length byte, 135+32k, must
				// lie inside the image. For k = 2 that is byte 199.
				if (135+32*k >= len) {
					BluetoothLog.e("download", Util.getMethodLine()+"k="+k+",sub file header out of range");
					sendBuffer.clear();
					receivedLength=0;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
						}
					}.start();
					return ;
				}
				// Offset in entry bytes 0-3 and length in bytes 4-7, both little-endian. For
				// example, offset bytes 00 02 00 00 give 512.
				int  fileOffSet=((readFileBytes[131+32*k]*256*256*256)&0xffffffff)+((readFileBytes[130+32*k]*256*256		)&0xff0000)+((readFileBytes[129+32*k]*256)&0x00ff00)+(readFileBytes[128+32*k]&0x0000ff);
				int fileLen=((readFileBytes[135+32*k]*256*256*256)&0xffffffff)+((readFileBytes[134+32*k]*256*256		)&0xff0000)+((readFileBytes[133+32*k]*256)&0x00ff00)+(readFileBytes[132+32*k]&0x0000ff);

				BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",fileOffSet="+fileOffSet+",fileLen="+fileLen);
				// The sum is computed as a long so that a large offset plus length cannot wrap to
				// a negative value and pass the bound.
				if ((fileOffSet < 0) || (fileLen < 0x10) || ((long) fileOffSet + fileLen > len)) {
					BluetoothLog.e("download", Util.getMethodLine()+"k="+k+",sub file out of range");
					sendBuffer.clear();
					receivedLength=0;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
						}
					}.start();
					return ;
				}
				fileTypeByte=new byte[0x10];
				for (int i = 0; i < 0x10; i++) {
					fileTypeByte[i] = readFileBytes[i+fileOffSet];
				}
				String fileTypeString = null;
				try {
					fileTypeString = new String(fileTypeByte,"UTF-8");
					BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",fileTypeString="+fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is CTRL file");
					}else if(fileTypeString.contains("USER")){
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is USER file");
					}else if(fileTypeString.contains("PAR")){
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is PARA file");
						// PARA sub files are counted, and later sent, as at most 8192 bytes. This
						// keeps the two passes' frame totals equal.
						if(fileLen>8192){
							BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",PARA file--fileLen="+fileLen+",set it to 8192");
							fileLen=8192;
						}else{
							BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",PARA file--fileLen="+fileLen);
						}
					}else if(fileTypeString.contains("FONT")){
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is FONT file");
					}else if(fileTypeString.contains("USCFG")){
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is USCFG file");
					}else if(fileTypeString.contains("DBCFG")){
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is DBCFG file");
					}else if(fileTypeString.contains("PMPT")){
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is PROMPT file");
					}else if(fileTypeString.contains("BTFW")){
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is BTFW file");
					}else if(fileTypeString.contains("GM")){
						BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",file is GM file");
					}else{
						BluetoothLog.e("download", Util.getMethodLine()+"k="+k+",no surport type--0");
						sendBuffer.clear();
						receivedLength=0;
						new Thread() {
							public void run() {
								if (null == callback) {
									return;
								}
								callback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
							}
						}.start();
						return ;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("download", Util.getMethodLine()+"i="+0+",UnsupportedEncodingException--11");
				}
	
				// Example: sub files of 5000 and 3000 bytes give 2 + 1 frames, so `allFrameTotal`
				// is 3.
				int singleFileTotalFrame=(fileLen+frameSize-1)/frameSize;
				allFrameTotal += singleFileTotalFrame;
				BluetoothLog.w("download", Util.getMethodLine()+"k="+k+",fileLen="+fileLen+",singleFileTotalFrame="+singleFileTotalFrame);
			}
			BluetoothLog.w("download", Util.getMethodLine()+"AllFileTotalFrame="+ allFrameTotal);

			// Before the sub files, the device gets 0x70 and the image CRC. This step waits only
			// for the send, not for a reply.
			sendBuffer.clear();
			sendBuffer.add((byte) 0x70);
			sendBuffer.add(calcCrcHi);
			sendBuffer.add(calcCrcLow);
			
			mManager.exchangeData(sendBuffer, 3000,
					this);
					
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
			boolean bSendOk = sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
					
			if((!bSendOk)||(errorCode!=0)){
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return;
			}
					
			BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");

			int i=0;
			// The second pass sends each sub file in order and stops at the first `sendSegment`
			// failure, which has already reported its own error. The offset and length are decoded
			// again from the same entry bytes.
			for(i=0;i<fileNum;i++){
				int  fileOffSet=((readFileBytes[131+32*i]*256*256*256)&0xffffffff)+((readFileBytes[130+32*i]*256*256		)&0xff0000)+((readFileBytes[129+32*i]*256)&0x00ff00)+(readFileBytes[128+32*i]&0x0000ff);
				int fileLen=((readFileBytes[135+32*i]*256*256*256)&0xffffffff)+((readFileBytes[134+32*i]*256*256		)&0xff0000)+((readFileBytes[133+32*i]*256)&0x00ff00)+(readFileBytes[132+32*i]&0x0000ff);

				BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",fileOffSet="+fileOffSet+",fileLen="+fileLen);
				byte[] subFileBytes=new byte[fileLen];
				for (int k = fileOffSet; k < (fileOffSet+fileLen); k++) {
					subFileBytes[k-fileOffSet]=readFileBytes[k];
				}

				fileTypeByte=new byte[0x10];
				for (int q = 0; q < 0x10; q++) {
					fileTypeByte[q] = subFileBytes[q];
				}
				fileType=-1;

				try {
					String fileTypeString = new String(fileTypeByte,"UTF-8");
					BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",fileTypeString="+fileTypeString);
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",file is CTRL file");
						fileType=CTRL;
					}else if(fileTypeString.contains("USER")){
						BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",file is USER file");
						fileType=USER;
					}else if(fileTypeString.contains("PAR")){
						BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",file is PARA file");
						fileType=PARA;
							
						if(fileLen>8192){
							BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",PARA file--fileLen="+fileLen+",set it to 8192");
							fileLen=8192;
						}else{
							BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",PARA file--fileLen="+fileLen);
						}
					}else if(fileTypeString.contains("FONT")){
						BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",file is FONT file");
						fileType=FONT;
					}else if(fileTypeString.contains("USCFG")){
						BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",file is USCFG file");
						fileType=USCFG;
					}else if(fileTypeString.contains("DBCFG")){
						BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",file is DBCFG file");
						fileType=DBCFG;
					}else if(fileTypeString.contains("PMPT")){
						BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",file is PROMPT file");
						fileType=PROMPT;
					}else if(fileTypeString.contains("BTFW")){
						BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",file is BTFW file");
						fileType=BTFW;
					}else if(fileTypeString.contains("GM")){
						BluetoothLog.w("download", Util.getMethodLine()+"i="+i+",file is GM file");
						fileType=GM;
					}
					else{
						BluetoothLog.e("download", Util.getMethodLine()+"i="+i+",no surport type--0");
						sendBuffer.clear();
						receivedLength=0;
						new Thread() {
							public void run() {
								if (null == callback) {
									return;
								}
								callback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
							}
						}.start();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("download", Util.getMethodLine()+"i="+i+",UnsupportedEncodingException--11");
				}

				// PARA data is cut to the capped length before sending, so `sendSegment`'s CRC and
				// frame count cover only those bytes.
				if(fileType==PARA){

					byte[] paraData=new byte[fileLen];

					for (int k = 0; k < fileLen; k++) {
						paraData[k]=subFileBytes[k];
					}

					if(sendSegment(mManager, paraData, fileType, fileLen)!=0){
						break;
					}

				}else{
					if(sendSegment(mManager, subFileBytes, fileType, fileLen)!=0){
						break;
					}
				}
				// It moves past this file's frames so the next file's progress continues the
				// total. In the 5000/3000 example, the second file's only frame is reported as
				// 0+1+2 = 3 of 3.
				frameOffset += (fileLen+frameSize-1)/frameSize;
			}
			// If the loop broke early, `downloadedNum` stays below `maxFileNum` and no end command
			// is sent.
			downloadedNum=i;
		}else{
			BluetoothLog.w("download", Util.getMethodLine()+"not uns file");

			// A single file: CRC over all its bytes, then 0x70 with that CRC, waiting only for the
			// send. After that it goes through `sendSegment` as one segment.
			CRC16 crc = new CRC16();
			short data_CRC16=crc.getCrc(readFileBytes);
			byte data_CRC16_low = (byte) (data_CRC16&0xff);
			byte data_CRC16_hi = (byte) ((data_CRC16 >>8)&0xff);
			BluetoothLog.w("download",
					Util.getMethodLine()+ "0x70+crc-- data_CRC16 = " + (data_CRC16&0xffff) + ",data_CRC16_hi=" + (data_CRC16_hi&0xff) + ",data_CRC16_low=" + (data_CRC16_low&0xff));
			
			sendBuffer.clear();
			sendBuffer.add((byte) 0x70);
			sendBuffer.add(Byte.valueOf(data_CRC16_hi));
			sendBuffer.add(Byte.valueOf(data_CRC16_low));
			

			mManager.exchangeData(sendBuffer, 3000,
					this);

						
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
						
			boolean bSendOk = sendOkCondition.block(3000);
			sendOkCondition.close();

			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
					
			if((!bSendOk)||(errorCode!=0)){
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed-");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}.start();
				return;
			}


			BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");

			maxFileNum=1;
			frameOffset =0;
			unsFile=false;

			// PARA files over 8192 bytes are sent truncated to 8192. The CRC sent just above still
			// covers the full file.
			if(fileType == PARA){
				if(len>8192){
					BluetoothLog.w("download", Util.getMethodLine()+"PARA file--size="+len+",set it to 8192");
					len=8192;
				}else{
					BluetoothLog.w("download", Util.getMethodLine()+"PARA file--fileLen="+len);
				}
				allFrameTotal =(len+frameSize-1)/frameSize;

				BluetoothLog.w("download", Util.getMethodLine()+"AllFileTotalFrame="+ allFrameTotal);
								
				byte[] para=new byte[len];

				for(int i=0;i<len;i++){
					para[i]=readFileBytes[i];
				}

				
				if(sendSegment(mManager, para, fileType, len)==0){
					downloadedNum=1;
				}
			}
			else
			{
				allFrameTotal =(len+frameSize-1)/frameSize;
				BluetoothLog.w("download", Util.getMethodLine()+"AllFileTotalFrame="+ allFrameTotal);
								
				
				if(sendSegment(mManager, readFileBytes, fileType, len)==0){
					downloadedNum=1;
				}
			}
		}
		
		BluetoothLog.w("download", Util.getMethodLine()+"fileNum="+maxFileNum+",i="+downloadedNum);
		// The end command is sent only when every file succeeded, and only the send is awaited.
		// Success reports completion and closes the manager's resource.
		if(downloadedNum==maxFileNum){
			sendBuffer.clear();
			for(int i=0;i<endCommand.length;i++){
				sendBuffer.add(Byte.valueOf(endCommand[i]));
			}
			
			mManager.exchangeData(sendBuffer, 3000,
					this);
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
			boolean bSendOk = sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
					
			if(bSendOk&&(errorCode==0)){
				BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");
						
				BluetoothLog.w("download", Util.getMethodLine()+"Download successful");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadComplete();
					}
				}.start();
				mManager.closeResource();
				return;
			}else{
				BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
				sendBuffer.clear();
				receivedLength=0;
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
					}
				}.start();
				return;
			}
		}else{
			// A partial download ends here without a callback, because the failing `sendSegment`
			// already reported the error.
			BluetoothLog.w("download", Util.getMethodLine()+"Download failed--"+downloadedNum+" files downloaded");
			sendBuffer.clear();
			receivedLength=0;
			return;
		}
	}
	
	/**
	 * Like `downloadByPath`, but keeps only the sub files that match `hardcfg` through
	 * `filterHardcfgFiles`, then sends the rebuilt image with `downloadBytes`.
	 */
	private void downloadWithHardcfg(CommunicationManagerBase mManager, String filePath, DownloadCallback dlCB, String hardcfg)
	{
		byte[] readFileBytes =null;
		int fileLen = 0;

		BluetoothLog.w("download", Util.getMethodLine()+"filePath="+filePath);
		fileFormat = landiFormat;
		callback=dlCB;
		if (filePath.endsWith("NLP") || filePath.endsWith("nlp")){
			BluetoothLog.w("download", Util.getMethodLine()+"newLand download--"+landiFormat);
			fileFormat = newlandFormat;
		}
		readFileBytes = readFileBytes(filePath);
		fileLen=readFileBytes.length;
		
		int len = readFileBytes.length;
		if(len==1){
			BluetoothLog.w("download", Util.getMethodLine()+"downLoad FileNotFoundException");
			switch(readFileBytes[0]){
				case 1:
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_FILEPATH_WRONG);
						}
					}.start();
					break;
				case 2:
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadError(DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
						}
					}.start();
					break;
			}
			return;
		}
		
		if(fileLen<0x10){
			BluetoothLog.e("download", Util.getMethodLine()+"fileLen<16, no surport this file");
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			}.start();
			return;
		}
		
		// The filter also returns {1} when no sub file matches or the config text is not
		// recognized, which is reported as `DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE`.
		readFileBytes =filterHardcfgFiles(readFileBytes, hardcfg);
		if(readFileBytes.length==1){
			switch(readFileBytes[0]){
			case 1:
				BluetoothLog.e("download", Util.getMethodLine()+"NOT_FIND_MATCH_FILE");
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						callback.onDownloadError(DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE);
					}
				}.start();
				return;
			}
		}
		
		downloadBytes(mManager, readFileBytes, dlCB);
	}
	
	/**
	 * Sends one file of `fileLen` bytes. The steps are a 'P'+type request expecting 'P' back with
	 * CRC and resume frame, a 0x06 header with CRC and length expecting 0x06, and then 1024-byte
	 * packets. It returns 0 when every frame is handled and -1 after reporting an error.
	 */
	private int sendSegment(CommunicationManagerBase mManager, byte[] fileByte,int fileType,int fileLen){

		BluetoothLog.w("download", Util.getMethodLine()+"begin,type="+fileType);
		receivedLength=0;
		for (int i = 0; i < receiveBuffer.length; ++i) {
			receiveBuffer[i] = 0;
		}

		sendBuffer.clear();
		// Two-byte request: 'P' then the type letter. For example, CTRL sends "PC" and FONT sends
		// "PD".
		sendBuffer.add((byte) 'P');
		if(fileType==CTRL){
			sendBuffer.add((byte) 'C');
		}else if(fileType==USER){
			sendBuffer.add((byte) 'U');
		}else if(fileType==PARA){
			sendBuffer.add((byte) 'P');
		}else if(fileType==FONT){
			sendBuffer.add((byte) 'D');
		}else if(fileType==USCFG){
			sendBuffer.add((byte) 'G');
		}
		else if(fileType==DBCFG){
			sendBuffer.add((byte) 'H');
		}
		else if(fileType==PROMPT){
			sendBuffer.add((byte) 'O');
		}
		else if(fileType==BTFW){
			sendBuffer.add((byte) 'Q');
		}
		else if(fileType==GM){
			sendBuffer.add((byte) 'I');
		}
		else if(fileType==NEWLAND)
		{
			sendBuffer.add((byte)'N');
		}
		else{
			BluetoothLog.e("download", Util.getMethodLine()+"no surport type");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
				}
			}.start();
			return -1;
		}
		
		// Unlike `downloadUnsFile`, every step here waits for `onSendOK` whatever the link type.
		// The reply waits test only the timeout, not `errorCode`.
		mManager.exchangeData(sendBuffer, 3000,
				this);
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
		boolean bSendOk = sendOkCondition.block(3000);
		sendOkCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
						
		if(!bSendOk||(errorCode!=0)){
			BluetoothLog.e("download", Util.getMethodLine()+"onSendOk not called, failed");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}
						

		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
		boolean bDataRead = dataReadCondition.block(10000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
						
		if(!bDataRead){
			BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}

		// The reply must begin 0x50. Bytes 1-2 are the device's CRC and bytes 3-4 the big-endian
		// frame to resume from, with 0xffff read as 0.
		if(receiveBuffer[0] != 0x50){
			BluetoothLog.w("download", Util.getMethodLine()+"hand shake failed,tmprcv!=0x50");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}

		byte rcv_CRC16_hi;
		byte rcv_CRC16_low;
		int rcvFrameno=0;

		rcv_CRC16_hi = receiveBuffer[1];
		rcv_CRC16_low = receiveBuffer[2];

		rcvFrameno=((receiveBuffer[3]*256)&0xff00)+(receiveBuffer[4]&0xff);
		if(rcvFrameno==0xffff){
			rcvFrameno=0;
		}
		BluetoothLog.w("download", Util.getMethodLine()+" rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low=" + rcv_CRC16_low+",rcvFrameno="+rcvFrameno);
		sendBuffer.clear();
		// Header of 7 bytes: 0x06, CRC high, CRC low and the length as 4 bytes, high byte first,
		// with the same layout as the 0x70 handshake in `downloadUnsFile`.
		byte[] data = new byte[20];
		data[0] = 0x06;
		CRC16 crc = new CRC16();
		short data_CRC16=crc.getCrc(fileByte);
		byte data_CRC16_low = (byte) (data_CRC16&0xff);
		byte data_CRC16_hi = (byte) ((data_CRC16 >>8)&0xff);
		BluetoothLog.w("download", Util.getMethodLine()+"data_CRC16 = " + (data_CRC16&0xffff) + ",data_CRC16_hi=" + (data_CRC16_hi&0xff) + ",data_CRC16_low=" + (data_CRC16_low&0xff));
		boolean bCrcOk = false;
		if (data_CRC16_hi == rcv_CRC16_hi && data_CRC16_low == rcv_CRC16_low) {
			bCrcOk = true;
		} else {
			bCrcOk = false;
		}

		data[1] = data_CRC16_hi;
		data[2] = data_CRC16_low;
		int totalFrame = (fileLen + frameSize - 1) / frameSize;
		BluetoothLog.w("download", Util.getMethodLine()+" size = " + fileLen+",totalframe="+totalFrame+",rcvFrameno="+rcvFrameno);
		data[3] = (byte) ((fileLen >> 24)&0xff);
		data[4] = (byte) ((fileLen >> 16)&0xff);
		data[5] = (byte) ((fileLen >> 8)&0xff);
		data[6] = (byte) ((fileLen)&0xff);
			
		for(int i=0;i<7;i++){
			sendBuffer.add(Byte.valueOf(data[i]));
		}
	

		mManager.exchangeData(sendBuffer,3000,
				this);
				
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
		bSendOk = sendOkCondition.block(3000);
		sendOkCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
						
		if(!bSendOk||(errorCode!=0)){
			BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called,failed"); 			
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}
			

		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
		bDataRead = dataReadCondition.block(10000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
						
		if(!bDataRead){
			BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}

		if(receiveBuffer[0] != 0x06){
			BluetoothLog.w("download", Util.getMethodLine()+"hand shake failed,tmprcv!=0x06"); 			
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			return -1;
		}

		// A 100 ms pause after the header is accepted, before the first packet.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine()+"downLoad IOException");
			sendBuffer.clear();
			receivedLength=0;
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
				}
			}.start();
			return -1;
		}
					
		int sendLeft = fileLen;
		int h=0;
		int sendLen=0;

		int pos = 0;
		int totalSent = 0;

		// Packets here have a 4-byte header and no checksum, so the buffer is 1024 + 4.
		byte[] sendData = new byte[smallFrameSize + 4];
		byte[] temp = new byte[smallFrameSize];
				
		int i;
		for (i = 0; i < totalFrame; i++) {
			BluetoothLog.w("download"
					, Util.getMethodLine()+"totalFrame=" + totalFrame + ",rcvFrameno=" + rcvFrameno
					+ ",i="+i);
						
			// Four 1024-byte packets per frame, for h = 0, 1024, 2048 and 3072.
			for (h= 0; h < frameSize; h += smallFrameSize) {
				if (sendLeft > smallFrameSize) {
					sendLen = smallFrameSize;
				} else {
					sendLen = sendLeft;
				}
				BluetoothLog.w("download", Util.getMethodLine() + " h=" + 0 + ",sendLen=" + totalSent+",sendLeft=" + sendLeft);
				pos = 0;
				for (int j = 0; j < sendLen; j++) {
					temp[pos] = fileByte[j + totalSent];
					pos += 1;
				}
				sendLeft = sendLeft - sendLen;
				totalSent += sendLen;
				if ((!bCrcOk) || (i >= rcvFrameno)) {
					// Empty packets are never sent. For a 2048-byte file, the h = 2048 and h =
					// 3072 passes have `sendLen` 0 and send nothing.
					if (sendLen > 0) {
						pos = 0;
						sendData[pos] = (byte)(i/0x100);
						pos += 1;
						sendData[pos] = (byte)(i%0x100);
						pos += 1;
						int lastPacketFlag = 1;
						// The flag is 1 on the last packet of a frame or of the file. In the
						// 2048-byte case, the h = 1024 packet leaves `sendLeft` 0 and gets flag 1.
						if ((h != frameSize - smallFrameSize)&& (sendLen >= smallFrameSize) && (sendLeft >= 1)) {
							lastPacketFlag = 0;
						}

						sendData[pos] = (byte) lastPacketFlag;
						pos += 1;
						sendData[pos] = 0;
						pos += 1;
						for (int j = 0; j < sendLen; j++) {
							sendData[pos] = temp[j];
							pos += 1;
						}
								
						sendBuffer.clear();
						for(int j=0;j<pos;j++){
							sendBuffer.add(Byte.valueOf(sendData[j]));
						}
						mManager.exchangeData(sendBuffer, sendTimeout,
								this);
						BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
						bSendOk = sendOkCondition.block(sendTimeout);
						sendOkCondition.close();
						BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");

						if(!bSendOk||(errorCode!=0)){
							BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called,failed");
							sendBuffer.clear();
							receivedLength=0;
							new Thread() {
								public void run() {
									if (null == callback) {
										return;
									}
									callback.onDownloadError(DOWNLOAD_ERROR_UNKNOWN_ERROR);
								}
							}.start();
							return -1;
						}
						BluetoothLog.w("download", Util.getMethodLine()+"mDownLoadCondition block");
					}
				}
			}
						
			// For a UNS image, progress is global: frame i of this file is reported as
			// i+1+`frameOffset` out of `allFrameTotal`. Otherwise it is i+1 out of this file's
			// `totalFrame`.
			if ((!bCrcOk) || (i >= rcvFrameno)) {
				if (unsFile) {
					progressFrame = i;
					progressTotal = frameOffset;
					final int frame = progressFrame + 1 + progressTotal, total = allFrameTotal;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadProgress(frame, total);
						}
					}.start();
				}else{
					progressFrame = i;
					progressTotal = totalFrame;
					final int frame = progressFrame + 1, total = progressTotal;
					new Thread() {
						public void run() {
							if (null == callback) {
								return;
							}
							callback.onDownloadProgress(frame, total);
						}
					}.start();
				}
			}
		}
						
		if(i == totalFrame){
			return 0;
		}else{
			return -1;
		}
	}
				
	/**
	 * Sends FF FF FF FF 'S' and returns 0 only when the reply begins 0x06 0x53. It returns -1 on
	 * send failure, timeout or any other reply, and reports nothing itself.
	 */
	private int sendSuspend(CommunicationManagerBase mManager){
		BluetoothLog.w("download", Util.getMethodLine()+"download suspend");
		byte[] data = new byte[20];
		data[0]=(byte) 0xff;
		data[1]=(byte) 0xff;
		data[2]=(byte) 0xff;
		data[3]=(byte) 0xff;
		data[4]='S';
					
		sendBuffer.clear();
		for(int i=0;i<5;i++){
			sendBuffer.add(Byte.valueOf(data[i]));
		}
		receivedLength=0;
		for (int i = 0; i < receiveBuffer.length; ++i) {
			receiveBuffer[i] = 0;
		}

		mManager.exchangeData(sendBuffer,3000,
				this);

		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition block");
		boolean bSendOk = sendOkCondition.block(3000);
		sendOkCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mSendOkCondition close");
						
		if(!bSendOk||(errorCode!=0)){
			BluetoothLog.w("download", Util.getMethodLine()+"onSendOk not called, failed");
			sendBuffer.clear();
			receivedLength=0;
			return -1;
		}
					
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
		boolean bDataRead = dataReadCondition.block(10000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
						
		if(!bDataRead||(errorCode!=0)){
			BluetoothLog.e("download", Util.getMethodLine()+"read data timeout");
			sendBuffer.clear();
			receivedLength=0;
			return -1;
		}

		if ((receiveBuffer[0] == 0x06) && (receiveBuffer[1] == 0x53)) {
			return 0;
		} else {
			BluetoothLog.e("download", Util.getMethodLine()+"downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
			return -1;
		}				
	}
	
	/**
	 * Reads the whole file into memory, sized from `available()`. It returns {1} when the file is
	 * not found and {2} for any read or close failure, so callers treat a one-byte result as a
	 * status code.
	 */
	private byte[] readFileBytes(String filePath) {
		BluetoothLog.w("download", Util.getMethodLine()+"filePath="+filePath);
		int fileLen = 0;
		byte[] fileByte = null;

		FileInputStream is=null;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine()+"downLoad FileNotFoundException--1");
			return new byte[]{1};
		}

		try {
			fileLen= is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("download", Util.getMethodLine()+"downLoad IOException--1");
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return new byte[]{2};
		}

		fileByte=new byte[fileLen];
		int readLen=0;
		try {
			readLen = is.read(fileByte);
		} catch (IOException e1) {
			e1.printStackTrace();
			BluetoothLog.e("download", Util.getMethodLine()+"is.read failed--IOException--");
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return new byte[]{2};
		}

		if(readLen!=fileLen){
			BluetoothLog.e("download", Util.getMethodLine()+" file size!=readLen,size="+fileLen+",readLen="+readLen);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return new byte[]{2};
		}

		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("download", Util.getMethodLine()+" is.close() failed--IOException--");
			return new byte[]{2};
		}
		
		return fileByte;
	}
	
	/**
	 * Builds a new UNS image holding only the sub files whose name field matches the config. It
	 * copies the first 128 header bytes, packs the matching 32-byte entries from byte 128, appends
	 * their data, rebases addresses and writes a fresh count and CRC. It returns {1} for an
	 * unknown config or no match.
	 */
	private byte[] filterHardcfgFiles(byte[] readFileBytes, String cfg)
	{
		BluetoothLog.w("download", Util.getMethodLine()+"config="+cfg);
		
		String strcfg = null;
		int subCfgLen=0;
		int len = readFileBytes.length;

		// Sub file count, little-endian from bytes 18-19, as in `downloadBytes`.
		int fileNum=(readFileBytes[18]&0xff)+(((readFileBytes[19]&0xff))<<8);
		BluetoothLog.w("download", Util.getMethodLine()+"readLen="+len+",fileNum2="+fileNum);

		byte[] newFileData=new byte[len];

		byte[] subFileData=new byte[len];

		int pos = 0;
		int posData=0;
		int subFileNum=0;

		// Bytes 0-127 are copied as they are; bytes 16-19 are overwritten at the end with the new
		// CRC and count.
		for (int k = 0; k < 128; k++) {
			newFileData[k]=readFileBytes[k];
			pos += 1;
		}

		// "H1S1" or "H2S2" anywhere in the config selects that 4-character name. "H3S3" takes a
		// 3-character name from index 5 of the config.
		if(cfg.contains("H1S1")){
			strcfg="H1S1";
			subCfgLen=4;
		}else if(cfg.contains("H2S2")){
			strcfg="H2S2";
			subCfgLen=4;
		}else if (cfg.contains("H3S3")) {
			subCfgLen=3;
			if (cfg.length() < 7) {
				BluetoothLog.w("download", Util.getMethodLine()+"the parameter config is illegal--config.length()<7");
				return new byte[]{1};
			}
			// Example: "H3S3_AB" gives "AB", which becomes "AB " after padding. A config shorter
			// than 7 characters is rejected first.
			strcfg=cfg.substring(5);
			if (strcfg.length() < 3) {
				strcfg += " ";
			}
		} else {
			BluetoothLog.w("download", Util.getMethodLine()+"the parameter config is illegal");
			return new byte[]{1};
		}
		
		BluetoothLog.w("download", Util.getMethodLine()+"strcfg="+strcfg);
		
		byte[] subCfgByte=new byte[subCfgLen];
		for (int j = 0; j < fileNum; j++) {
			int  subFileHead=32*j+128;		//addr and len of single sub file
			BluetoothLog.w("download", Util.getMethodLine()+"subFileHead="+subFileHead);
			int addr=((((readFileBytes[subFileHead+3]&0xff)*256*256*256)&0xffffffff)+(((readFileBytes[subFileHead+2]&0xff)*256*256		)&0xff0000)+(((readFileBytes[subFileHead+1]&0xff)*256)&0x00ff00)+(readFileBytes[subFileHead]&0xff));
			BluetoothLog.w("download", Util.getMethodLine()+"addr="+addr);
			int subFileLen=((((readFileBytes[subFileHead+7]&0xff)*256*256*256)&0xffffffff)+(((readFileBytes[subFileHead+6]&0xff)*256*256		)&0xff0000)+(((readFileBytes[subFileHead+5]&0xff)*256)&0x00ff00)+(readFileBytes[subFileHead+4]&0xff));
			BluetoothLog.w("download", Util.getMethodLine()+"singleFileLen="+subFileLen);

			//get cfg name from single subfile
			if ((cfg.compareTo("H1S1") == 0) || (cfg.compareTo("H2S2") == 0)) {
				// Where the name sits depends on the config. For an exact "H1S1" or "H2S2" config
				// it is 4 bytes starting 5 bytes into the sub file; otherwise it is 3 bytes
				// starting 48 bytes in.
				for (int k = 0; k < subCfgLen; k++) {
					subCfgByte[k] = readFileBytes[addr + k + 5];
				}
			} else {
				for (int k = 0; k < subCfgLen; k++) {
					subCfgByte[k] = readFileBytes[addr + k + 48];
				}
			}

			String strFileName;
			try {
				strFileName = new String(subCfgByte,"UTF-8");

				BluetoothLog.w("download", Util.getMethodLine()+"strFileName="+strFileName+".");
				
				// The whole decoded name must be equal, not merely contained.
				if(strFileName.compareTo(strcfg)==0){
					// copy the sub file header, then overwrite its address with the new data offset
					for(int k=0;k<32;k++){
						newFileData[pos+k]=readFileBytes[subFileHead+k];
					}

					// The copied entry's address is replaced with the sub file's offset within the
					// packed data, little-endian. `pos` then skips the remaining 28 bytes of the
					// entry, which keep the original length and other fields.
					for(int k=0;k<4;k++){
						newFileData[pos] = (byte) ((posData >> (k*8))&0xff);
						pos += 1;
					}

					pos = pos + 28;
					for(int k=0;k<subFileLen;k++){
						subFileData[posData]=readFileBytes[addr+k];
						posData += 1;
					}

					subFileNum +=1;
				}
			} catch (UnsupportedEncodingException e) {
				BluetoothLog.w("download", Util.getMethodLine()+"get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}

		// If nothing matched, it returns the {1} marker.
		if(subFileNum<1){
			BluetoothLog.w("download", Util.getMethodLine()+"not find bin files");
			return new byte[]{1};
		}else{
			newFileData[18] = (byte) ((subFileNum)&0xff);
			newFileData[19] = (byte) ((subFileNum >> 8)&0xff);
			BluetoothLog.w("download", Util.getMethodLine()+"subFileNum="+subFileNum+",newFileData[18]="+newFileData[18]+",newFileData[19]="+newFileData[19]);
			for(int k=0;k<posData;k++){
				newFileData[pos] = subFileData[k];
				pos +=1;
			}
			BluetoothLog.w("download", Util.getMethodLine()+"subFilesLen="+posData);
			// The packed data starts after 128 + 32 × count bytes, so each relative address is
			// shifted by that much. Example: two matches of 100 and 200 bytes; data begins at 192,
			// and addresses 0 and 100 become 192 and 292.
			for(int k1=0;k1<subFileNum;k1++){
				int subFileHead=32*k1+128;		//addr and len of single sub file
				int addr=(((((newFileData[subFileHead+3]&0xff)*256*256*256)&0xffffffff)+(((newFileData[subFileHead+2]&0xff)*256*256		)&0xff0000)+(((newFileData[subFileHead+1]&0xff)*256)&0x00ff00)+(newFileData[subFileHead]&0xff)));
				
				int subFileLen=((((newFileData[subFileHead+7]&0xff)*256*256*256)&0xffffffff)+(((newFileData[subFileHead+6]&0xff)*256*256		)&0xff0000)+(((newFileData[subFileHead+5]&0xff)*256)&0x00ff00)+(newFileData[subFileHead+4]&0xff));

				addr +=(32*subFileNum)+128;

				BluetoothLog.w("download", Util.getMethodLine()+"addr="+addr+",subfileLen="+subFileLen);
				
				newFileData[subFileHead+3] = (byte) ((addr >> 24)&0xff);
				newFileData[subFileHead+2] = (byte) ((addr >> 16)&0xff);
				newFileData[subFileHead+1] = (byte) ((addr >> 8)&0xff);
				newFileData[subFileHead] = (byte) (addr&0xff);
			}
			
			// The CRC covers byte 18 to the end of the new image and is stored low byte at 16 and
			// high byte at 17, the layout `downloadBytes` checks.
			byte[] subFileByte=new byte[pos-18];
			for(int k1=0;k1<pos-18;k1++){
				subFileByte[k1]=newFileData[18+k1];
			}

			CRC16 crc = new CRC16();
			short calcCrc=crc.getCrc(subFileByte);
			byte calcCrcLow = (byte) (calcCrc&0xff);
			byte calcCrcHi = (byte) ((calcCrc >>8)&0xff);

			newFileData[16]=calcCrcLow;
			newFileData[17]=calcCrcHi;

			byte[] trimmedFileData=new byte[pos];
			for (int j = 0; j < pos; j++) {
				trimmedFileData[j] = newFileData[j];
			}
			
			return trimmedFileData;
		}
	}
	
	/**
	 * method: stopReceiveThread() <br>
	 * description: 关闭监听线程 <br>
	 */
	private void stopReceiveThread() {
		// It quits the looper and drops the handler. After this, `onSendOK`, `onReceive` and
		// `onError` find `handler` null and discard late events.
		if (null != handler) {
			handler.removeMessages(0);
			handler.getLooper().quit();
			handler = null;
			receiveThread = null;
		}
	}
	
	/**
	 * Only requests a stop. The running `downloadUnsFile` sees it before its next packet and
	 * reports the outcome through `onDownloadError`.
	 */
	public void cancelDownload(){
		BluetoothLog.w("download", Util.getMethodLine()+"set bDownloadSuspend = true");
		suspended=true;
	}
	
	/**
	 * Same as `downLoad` but with the device buffer clear. `downLoad` blocks until the whole
	 * download ends, so the flag covers exactly that one run.
	 */
	public void newDownload(CommunicationManagerBase mManager, String filePath, DownloadCallback dlCB, boolean usb){
		BluetoothLog.w("download", Util.getMethodLine()+"set bDownloadClear = true");
		clearBuffer=true;
		downLoad(mManager, filePath, dlCB, usb);
		clearBuffer=false;
	}
	/**
	 * Blocking entry point. It checks the link is open and in duplex mode, picks the packet
	 * timeout, resets `errorCode` and the conditions, and starts the handler thread. It then
	 * probes with 0x80: the reply 0x80 0x01 selects `downloadUnsFile`, no reply selects
	 * `downloadByPath`. Every exit stops the thread and gives the saved listener back to the
	 * manager.
	 */
	public void downLoad(CommunicationManagerBase mManager, String filePath, DownloadCallback dlCB, boolean usb){
		BluetoothLog.w("download", Util.getMethodLine()+"downLoad(mManager, path, dlCB) begin");
		callback=dlCB;
		savedCallBack=mManager.getCallBack();

		if (!mManager.isConnected()) {
			BluetoothLog.e("download", Util.getMethodLine() + "device is not open");
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
				}
			}.start();
			mManager.setCallBack(savedCallBack);
			return;
		}

		// 1 is the duplex communication mode
		if(mManager.getCommunicationMode()!=1){
			BluetoothLog.e("download", Util.getMethodLine() + "Communication Mode is not MODE_DUPLEX");
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
				}
			}.start();
			mManager.setCallBack(savedCallBack);
			return;
		}

		// An audio jack link gets 25000 ms per data packet instead of 3000.
		if(mManager.getDeviceCommunicationChannel()== CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK){
			sendTimeout=25000;
			BluetoothLog.w("download", Util.getMethodLine() + "sendTimeout="+sendTimeout);
		}else{
			sendTimeout=3000;
			BluetoothLog.w("download", Util.getMethodLine() + "sendTimeout="+sendTimeout);
		}

		// Fresh conditions and a cleared `errorCode` are set before the thread starts, so nothing
		// from an earlier run carries over.
		errorCode=0;
		dataReadCondition = new ConditionVariable();
		sendOkCondition = new ConditionVariable();
		BluetoothLog.e("download", Util.getMethodLine() + "creat receiveDataThread");
		receiveThread = new ReceiveThread();
		// Blocks until the handler exists, so the probe's reply cannot arrive before there is a
		// handler to take it.
		receiveThread.start();

		if(!abroadVersion){
			BluetoothLog.w("download", Util.getMethodLine()+"bAbroadVersion=false,old protocal");
			downloadByPath(mManager,filePath,dlCB);
			stopReceiveThread();
			mManager.setCallBack(savedCallBack);
			return;
		}
		
		sendBuffer.clear();
		sendBuffer.add((byte) 0x80);
		for (int i = 0; i < receiveBuffer.length; ++i) {
			receiveBuffer[i] = 0;
		}
		receivedLength=0;

		int result = mManager.exchangeData(sendBuffer, 3000,
				this);

		if (!usb) {
			BluetoothLog.w("download", Util.getMethodLine() + "mSendOkCondition block");
			boolean bSendOk = sendOkCondition.block(3000);
			sendOkCondition.close();
			BluetoothLog.w("download", Util.getMethodLine() + "mSendOkCondition close");

			if (!bSendOk || (errorCode != 0)) {
				BluetoothLog.w("download", Util.getMethodLine() + "onSendOk not called,failed...");
				stopReceiveThread();
				new Thread() {
					public void run() {
						if (null == callback) {
							return;
						}
						// The manager's Bluetooth-disconnected code is mapped to
						// `DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED`; every other send failure is
						// reported as a handshake failure.
						if (errorCode==BluetoothManager.ERROR_BLUETOOTH_DISCONNECTED){
							callback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
						}else{
							callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
						}
					}
				}.start();
				mManager.setCallBack(savedCallBack);
				return;
			}
		} else if (result != 0) {
			BluetoothLog.w("download", Util.getMethodLine() + "onSendOk failed...");
			stopReceiveThread();
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					if (errorCode == BluetoothManager.ERROR_BLUETOOTH_DISCONNECTED) {
						callback.onDownloadError(DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
					} else {
						callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
					}
				}
			}.start();
			mManager.setCallBack(savedCallBack);
			return;
		}
		
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition block");
		// The probe's reply wait is 3000 ms. A timeout, or an error, is not reported: it selects
		// the path-based download instead.
		boolean bDataRead = dataReadCondition.block(3000);
		dataReadCondition.close();
		BluetoothLog.w("download", Util.getMethodLine()+"mDataReadCondition close");
					
		if((!bDataRead)||(errorCode!=0)){
			BluetoothLog.e("download", Util.getMethodLine()+"old protocal");
			downloadByPath(mManager,filePath,dlCB);
			stopReceiveThread();
			mManager.setCallBack(savedCallBack);
			return;
		}

		// At least 2 bytes must arrive, and they must be exactly 0x80 0x01, before the UNS
		// protocol is used.
		if(receivedLength<2){
			BluetoothLog.e("download", Util.getMethodLine()+"downloadRcvLen<2");
			stopReceiveThread();
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			mManager.setCallBack(savedCallBack);
			return;
		}
		
		if ((receiveBuffer[0] != (byte) 0x80) || (receiveBuffer[1] != 0x01)) {
			BluetoothLog.e("download", Util.getMethodLine()+"(tmprcv1!=0x80)||(tmprcv2!=0x01)");
			stopReceiveThread();
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_HANDSHARK_FAILED);
				}
			}.start();
			mManager.setCallBack(savedCallBack);
			return;
		}

		downloadUnsFile(mManager, filePath, dlCB, usb);
		stopReceiveThread();
		mManager.setCallBack(savedCallBack);
	}
	
	/**
	 * Config-filtered download. It makes the same link checks and thread setup, but only runs
	 * `downloadWithHardcfg` when `abroadVersion` is false; otherwise it logs and stops the thread
	 * without calling the callback. This overload does not save or give back the manager's
	 * listener.
	 */
	public void downLoad(CommunicationManagerBase mManager, String filePath, DownloadCallback dlCB,String hardcfg){
		BluetoothLog.w("download", Util.getMethodLine()+"downLoad(mManager, path, dlCB, hardcfg) begin");
		BluetoothLog.w("download", Util.getMethodLine()+"filePath="+filePath+",hardcfg="+hardcfg);
		callback=dlCB;

		if (!mManager.isConnected()) {
			BluetoothLog.e("download", Util.getMethodLine() + "device is not open");
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
				}
			}.start();
			return;
		}

		// 1 is the duplex communication mode
		if(mManager.getCommunicationMode()!=1){
			BluetoothLog.e("download", Util.getMethodLine() + "Communication Mode is not MODE_DUPLEX");
			new Thread() {
				public void run() {
					if (null == callback) {
						return;
					}
					callback.onDownloadError(DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
				}
			}.start();
			return;
		}

		if(mManager.getDeviceCommunicationChannel()== CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK){
			sendTimeout=25000;
			BluetoothLog.w("download", Util.getMethodLine() + "sendTimeout="+sendTimeout);
		}else{
			sendTimeout=3000;
			BluetoothLog.w("download", Util.getMethodLine() + "sendTimeout="+sendTimeout);
		}

		errorCode=0;
		dataReadCondition = new ConditionVariable();
		sendOkCondition = new ConditionVariable();
		BluetoothLog.e("download", Util.getMethodLine() + "creat receiveDataThread");
		(receiveThread = new ReceiveThread()).start();

		if(!abroadVersion){
			BluetoothLog.w("download", Util.getMethodLine()+"bAbroadVersion=false,old protocal");
			downloadWithHardcfg(mManager, filePath, dlCB, hardcfg);
			stopReceiveThread();
			return;
		}
		
		BluetoothLog.w("download", Util.getMethodLine()+"no support");
		stopReceiveThread();
	}

	/**
	 * Called when a send finishes. It posts `what` 1 so the handler thread opens
	 * `sendOkCondition`.
	 */
	@Override
	public void onSendOK() {
		BluetoothLog.w("download", "onSendOK");
		if (handler != null) {
			Message msg = handler.obtainMessage(1,
					-1, -1, null);
			msg.sendToTarget();
		}
	}

	/**
	 * Copies the received bytes so the handler thread works on its own array, independent of the
	 * caller's, then posts `what` 2 with the length in `arg1`.
	 */
	@Override
	public void onReceive(byte[] data) {
		BluetoothLog.w("download", "onReceive-data="+ Util.byte2string(data,true));
		final int dataLen = data.length;
		final byte[] dataCopy = new byte[dataLen];
		for (int i = 0; i < dataCopy.length; ++i) {
			dataCopy[i] = data[i];
		}

		if (handler != null) {
			Message msg = handler.obtainMessage(2,
					dataLen, -1, dataCopy);
			msg.sendToTarget();
		}
	}

	/**
	 * Only logs. A manager timeout does not wake any wait; the `block` timeouts in each step
	 * decide when to give up.
	 */
	@Override
	public void onTimeout() {
		BluetoothLog.w("download", "onTimeout");
	}
	
	/**
	 * Posts `what` 3 with the code in `arg1`. The handler stores it in `errorCode` and wakes both
	 * waits.
	 */
	@Override
	public void onError(int errorCode, String errorMessage) {
		BluetoothLog.w("download", "onError-code=" + errorCode + ",msg=" + errorMessage);
		if (null != this.handler) {
			Message msg = handler.obtainMessage(3,
					errorCode, -1, null);

			msg.sendToTarget();
		}
	}

	@Override
	public void onProgress(byte[] progress) {
		
	}
}
