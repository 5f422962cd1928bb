/*
 * Wraps a UsbManagerAPI connection opened in HID mode behind the CommunicationManagerBase
 * interface, handing out one instance per class through getInstance. Opening goes through the
 * four-argument openDevice, which rejects any mode but duplex and then calls the three-argument
 * overload; that overload opens the USB device with this object as the UsbCallback and, on
 * success, sets the open and connected flags. exchangeData checks those flags and writes the data
 * through WriteDevice with a blocking call. Frames and error codes from the USB layer come back
 * through onReceive and onError and are passed to the stored CommunicationCallBack. mUsbManager
 * and mContext are static, so UsbManager_TLV shares them.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.download.download;
import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsbManager_HID extends CommunicationManagerBase implements UsbCallback
{
	/**
	 * 版本号。
	 */
	private static String libVersion = "1.1.10.1009";

	/**
	 * Static, so UsbManager_TLV.getLibVersion hides it rather than overriding it, and the class
	 * named in the call decides which string is returned.
	 */
	public static String getLibVersion()
	{
		return libVersion;
	}

	/**
	 * Created on demand by startDiscovery or an openDevice call. It is static, so one
	 * UsbManagerAPI serves both this class and UsbManager_TLV.
	 */
	protected static UsbManagerAPI mUsbManager;

	/**
	 * Kept apart from UsbManager_TLV's tlvInstance, so the two classes' getInstance methods return
	 * different objects.
	 */
	private static UsbManager_HID hidInstance; // 单例

	public static final int TIME_OUT = 3000; // 默认读写超时时间

	/**
	 * Static and assigned in every constructor, so the most recently built manager's Context is
	 * the one used when mUsbManager is first created.
	 */
	protected static Context mContext;

	public static final int MAX_SEND_LENGTH = 2048;

	// usb错误码
	public static final int FRAME_SUCCESS = 0x00;
	/**
	 * Negative codes reported by the USB layer through onError; onError forwards each one it
	 * handles with a fixed message.
	 */
	public static final int FRAME_STX_ERROR = -1; // 第一个字节STX不正确
	public static final int FRAME_VERSION_ERROR = -2;// 版本号不正确
	public static final int FRAME_LENGTH_ERROR = -3; // 长度错误
	public static final int FRAME_LRC_ERROR = -4; // LRC校验错误
	public static final int FRAME_ETX_ERROR = -5;// 帧尾错误
	public static final int FRAME_DATA_LENGTH_ERROR = -6;// 数据长度错误
	public static final int FRAME_USB_UNPLUG_ERROR = -10;
	public static final int FRAME_LOST_PACKAGE = -11;

	/**
	 * Positive, unlike the frame error codes, and sent through onError after a cancel command has
	 * been written.
	 */
	public static final int CANCEL_SUCCESS = 0x0C; //取消成功

	protected CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX; // 通信模式
	protected CommunicationCallBack mCallBack = null;
	/**
	 * Guards mOpenFlag. mbIsconnected is set and cleared at the same points as mOpenFlag: it
	 * becomes true on a successful open and false in closeDevice.
	 */
	protected Object mOpenFlagLock = new Object();
	protected boolean mOpenFlag = false;
	protected boolean mbIsconnected = false;
	private final download mDownload = new download();

	protected UsbManager_HID(Context context)
	{
		mContext = context;
	}

	/**
	 * Once an instance exists it is returned and the new context is ignored. A null context before
	 * the first creation returns null.
	 */
	public static synchronized UsbManager_HID getInstance(Context context)
	{
		Log.d("UsbManager_HID", "UsbManager_HID version=" + libVersion);
		if (hidInstance != null)
		{
			return hidInstance;
		}
		if (context != null)
		{
			hidInstance = new UsbManager_HID(context);
			return hidInstance;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns null until getInstance(Context) has created the instance.
	 */
	public static synchronized UsbManager_HID getInstance()
	{
		if (hidInstance != null)
		{
			return hidInstance;
		}
		else
		{
			return null;
		}
	}

	@Override
	public void setCallBack(CommunicationCallBack callBack)
	{
		mCallBack = callBack;
	}

	@Override
	public CommunicationCallBack getCallBack()
	{
		return mCallBack;
	}

	/**
	 * Called by the USB layer. With no callback set, only an unplug has an effect, and it closes
	 * the device. Codes that are not matched below, such as FRAME_DATA_LENGTH_ERROR, are only
	 * logged at entry.
	 */
	@Override
	public void onError(int code)
	{
		Log.d("UsbManager_HID", "onError! " + code);
		if (mCallBack == null)
		{
			Log.e("UsbManager_HID", "onError: fail, CallBack is null");
			if (code == FRAME_USB_UNPLUG_ERROR)
				closeDevice();
			return;
		}
		if (code == FRAME_STX_ERROR)
		{
			mCallBack.onError(code, "protocol stx error");
			Log.d("UsbManager_HID", "onError: code[" + code + "] protocol stx error");
		}
		else if (code == FRAME_VERSION_ERROR)
		{
			mCallBack.onError(code, "protocol version error");
			Log.d("UsbManager_HID", "onError: code[" + code + "] protocol version error");
		}
		else if (code == FRAME_LENGTH_ERROR)
		{
			mCallBack.onError(code, "protocol length error");
			Log.d("UsbManager_HID", "onError: code[" + code + "] protocol length error");
		}
		else if (code == FRAME_LRC_ERROR)
		{
			mCallBack.onError(code, "protocol lrc error");
			Log.d("UsbManager_HID", "onError: code[" + code + "] protocol lrc error");
		}
		else if (code == FRAME_ETX_ERROR)
		{
			mCallBack.onError(code, "protocol etx error");
			Log.d("UsbManager_HID", "onError: code[" + code + "] protocol etx error");
		}
		else if (code == FRAME_USB_UNPLUG_ERROR)
		{
			mCallBack.onError(code, "usb device unpluged");
			// The callback is notified first, while the open and connected flags still read true.
			closeDevice();
			Log.d("UsbManager_HID", "onError: code[" + code + "] usb device unpluged");
		}
		else if (code == FRAME_LOST_PACKAGE)
		{
			mCallBack.onError(code, "package lost");
			Log.d("UsbManager_HID", "onError: code[" + code + "] package lost");
		}
	}

	/**
	 * In HID mode the whole data array is passed on, and type and len are not used.
	 */
	@Override
	public void onReceive(byte type, int len, byte[] data)
	{
		Log.i("UsbManager_HID", "HID onReceive: suceess! type:[" + type + "]len:[" + len + "]data:[" + data + "]");
		if (mCallBack == null)
		{
			Log.e("UsbManager_HID", "HID onReceive: fail, CallBack is null");
			return;
		}

		mCallBack.onReceive(data);
		Log.i("UsbManager_HID", "HID onReceive recvData=" + data);
	}

	/**
	 * The context argument is not used; the static mContext supplies UsbManagerAPI.
	 */
	public synchronized Map<String, String> startDiscovery(Context context)
	{
		Log.d("UsbManager_HID", "USB startDiscovery...");

		if (mUsbManager == null)
			mUsbManager = UsbManagerAPI.getInstance(mContext);

		return mUsbManager.StartDiscovery();
	}

	/**
	 * Opens in duplex mode with a null callback, so exchangeData(list, timeout) returns -2 until
	 * setCallBack provides one.
	 */
	@Override
	public int openDevice(String identifiers)
	{
		return openDevice(identifiers, (CommParameter) null);
	}

	@Override
	public int openDevice(String identifiers, CommParameter communication_param)
	{
		return openDevice(identifiers, communication_param, null, CommunicationMode.MODE_DUPLEX);
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String setPinType, CommunicationCallBack callBack)
	{
		return 0;
	}

	@Override
	public synchronized int openDeviceWithSetpin(String identifiers, String setPinType, CommunicationCallBack callBack, CommunicationMode communicationMode)
	{
		return 0;
	}

	/**
	 * Blocking write with the fixed 3000 ms TIME_OUT. It is reached only from exchangeData after
	 * mCallBack has been set to a non-null callback, so onSendOK runs on the caller's thread
	 * before the method returns 0. A negative write result is returned unchanged.
	 */
	protected int WriteDevice(byte[] sendData)
	{
		int ret;
		// 同步阻塞方式写
		ret = mUsbManager.writeDevice_hid(sendData, TIME_OUT);
		if (ret < 0)
		{
			Log.e("UsbManager_HID", "HID exchangeData: fail, ret=" + ret);
			return ret;
		}
		else
		{
			Log.d("UsbManager_HID", "HID exchangeData: success");
			// 阻塞方式直接回调onSendOK
			mCallBack.onSendOK();
			return 0;
		}
	}

	/**
	 * Returns -1 if the device is not connected or not open, -2 if the mode is not duplex or
	 * callBack is null, and otherwise the result of WriteDevice. The timeout argument is only
	 * logged. The callback replaces the stored one, so later onReceive and onError calls go to it.
	 * A list such as [0x01, 0x02] becomes a 2-byte array; a null element throws
	 * NullPointerException on unboxing.
	 */
	@Override
	public synchronized int exchangeData(List<Byte> communication_data, long timeout, CommunicationCallBack callBack)
	{
		Log.d("UsbManager_HID", "exchangeData data:" + communication_data + ", timeout:" + timeout);
		if (mbIsconnected == false)
		{
			Log.e("UsbManager_HID", "usb device is not connected!");
			return -1;
		}
		synchronized (mOpenFlagLock)
		{
			if (mOpenFlag == false)
			{
				Log.e("UsbManager_HID", "exchangeData: fail, is not open");
				return -1;
			}
		}

		if (CommunicationMode.MODE_DUPLEX == mCommMode && callBack != null)
		{
			this.mCallBack = callBack;
			byte[] sendData = new byte[communication_data.size()];
			for (int i = 0; i < sendData.length; i++)
			{
				sendData[i] = communication_data.get(i);
			}
			return WriteDevice(sendData);
		}
		else
		{
			Log.e("UsbManager_HID", "exchangeData: fail, the communication mode is not duplex, or the CallBack parameter is null");
			return -2;
		}

	}

	@Override
	public synchronized int openDevice(String identifiers, CommunicationCallBack callBack)
	{
		return openDevice(identifiers, null, callBack, CommunicationMode.MODE_DUPLEX);
	}

	/**
	 * Reached from the four-argument openDevice while mOpenFlagLock is held. UsbManager_TLV
	 * overrides it, so that path picks the USB mode by the object's class. A non-zero result from
	 * the USB layer is returned without changing any state.
	 */
	@Override
	public int openDevice(String identifiers, CommunicationCallBack callBack, CommunicationMode communicationMode)
	{
		if (mUsbManager == null)
			mUsbManager = UsbManagerAPI.getInstance(mContext);
		int ret = mUsbManager.openDevice(identifiers, this, ParserThread.UsbMode.MODE_HID);

		if (ret == 0)
		{
			mOpenFlag = true;
			mCallBack = callBack;
			mCommMode = communicationMode;
			Log.d("UsbManager_HID", "HID OpenDevice: success");
			mbIsconnected = true;
			return 0;
		}
		Log.e("UsbManager_HID", "HID OpenDevice: fail, ret=" + ret);
		return ret;
	}

	/**
	 * Uses the stored callback, so it returns -2 if none has been set.
	 */
	@Override
	public synchronized int exchangeData(List<Byte> communication_data, long timeout)
	{
		return exchangeData(communication_data, timeout, mCallBack);
	}

	/**
	 * Sends frame type 22 with no payload. On success it reports CANCEL_SUCCESS through onError
	 * and returns the non-negative write result, which may be other than 0.
	 */
	@Override
	public synchronized int cancelExchange()
	{
		Log.d("UsbManager_HID", "cancelExchange()");
		if (mbIsconnected == false)
		{
			Log.e("UsbManager_HID", "cancelExchange: usb device is not connected!");
			return -1;
		}
		synchronized (mOpenFlagLock)
		{
			if (mOpenFlag == false)
			{
				Log.e("UsbManager_HID", "cancelExchange: fail, is not open");
				return -1;
			}
		}
		if (CommunicationMode.MODE_DUPLEX != mCommMode)
		{
			Log.e("UsbManager_HID", "cancelExchange: fail, the communication mode is not duplex");
			return -2;
		}

		// 同步阻塞方式发送取消指令
		int ret = mUsbManager.writeDevice((byte) 22, 0, null, TIME_OUT);
		if (ret < 0)
		{
			Log.e("UsbManager_HID", "cancelExchange: send fail, ret=" + ret);
			return ret;
		}
		else
		{
			Log.d("UsbManager_HID", "cancelExchange: success");
			if (mCallBack != null)
				mCallBack.onError(CANCEL_SUCCESS,"Cancel success.");
			return ret;
		}

	}

	/**
	 * Does nothing unless the device is open, so repeated calls and the unplug path close the USB
	 * layer at most once. The callback and the mode are kept.
	 */
	@Override
	public synchronized void closeDevice()
	{
		synchronized (mOpenFlagLock)
		{
			if (mOpenFlag)
			{
				mUsbManager.closeDevice();
				mOpenFlag = false;
				Log.d("UsbManager_HID", "closeDevice: success");
				mbIsconnected = false;
			}
		}

	}

	@Override
	public synchronized void closeResource()
	{
	}

	@Override
	public synchronized boolean calibrateCommParameter(String identifiers, CalibrateParamCallback callback)
	{
		return true;
	}

	@Override
	public synchronized void stopCalibrate()
	{
	}

	@Override
	public synchronized boolean isConnected()
	{
		return mbIsconnected;
	}

	/**
	 * Passes this manager to the download helper, which therefore uses this connection.
	 */
	@Override
	public void downLoad(String fileName, DownloadCallback downloadCallback)
	{
		mDownload.downLoad(this, fileName, downloadCallback, true);
	}

	@Override
	public void newDownload(String path, DownloadCallback dlCB)
	{
		mDownload.newDownload(this, path, dlCB, true);
	}

	@Override
	public void cancelDownload()
	{
		mDownload.cancelDownload();
	}

	@Override
	public void breakOpenProcess()
	{
	}

	/**
	 * Same flag handling as the identifier overload, but calls the UsbManagerAPI open that takes
	 * no identifier.
	 */
	protected int openDevice(CommunicationCallBack callBack, CommunicationMode communicationMode)
	{
		if (mUsbManager == null)
			mUsbManager = UsbManagerAPI.getInstance(mContext);
		int ret = mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_HID);

		if (ret == 0)
		{
			mOpenFlag = true;
			mCallBack = callBack;
			mCommMode = communicationMode;
			Log.d("UsbManager_HID", "HID OpenDevice: success");
			mbIsconnected = true;
			return 0;
		}
		Log.e("UsbManager_HID", "HID OpenDevice: fail, ret=" + ret);
		return ret;
	}

	/**
	 * communication_param is not used. A non-duplex mode returns -5. The lock is held for the
	 * whole open, so closeDevice and the flag checks in exchangeData and cancelExchange wait for
	 * it to finish.
	 */
	@Override
	public int openDevice(String identifiers, CommParameter communication_param, CommunicationCallBack callBack, CommunicationMode communicationMode)
	{
		synchronized (mOpenFlagLock)
		{
			Log.d("UsbManager_HID", "OpenDevice");
			if (communicationMode != CommunicationMode.MODE_DUPLEX)
			{
				Log.e("UsbManager_HID", "OpenDevice: fail, the communication mode is not duplex");
				return -5;
			}
			return openDevice(identifiers, callBack, communicationMode);
		}
	}

	@Override
	public ArrayList<DeviceInfo> getBondedDevices()
	{
		return null;
	}

	/**
	 * Returns 1 for duplex and 0 for any other mode.
	 */
	@Override
	public int getCommunicationMode()
	{
		if (mCommMode == CommunicationMode.MODE_DUPLEX)
		{
			return 1;
		}
		Log.e("UsbManager_HID", "getCommunicationMode: the communication mode is not duplex");
		return 0;
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel()
	{
		return DeviceCommunicationChannel.USB_HID;
	}
}
