/*
 * Extends the HID manager and keeps its open, close and exchange flow, but opens the device in TLV
 * mode and writes outgoing data as type-17 frames. Received frames are split by type: 17 goes to
 * onReceive, 18 goes to onProgress, and any other type is dropped. It has its own singleton and
 * version string, yet shares the static mUsbManager and mContext with UsbManager_HID. The
 * inherited four-argument openDevice calls the three-argument overload, and exchangeData calls
 * WriteDevice, so the overrides here take effect through the inherited entry points.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;

public class UsbManager_TLV extends UsbManager_HID implements UsbCallback
{
	/**
	 * 版本号。
	 */
	private static String tlvLibVersion = "1.1.8.1009";

	public static String getLibVersion()
	{
		return tlvLibVersion;
	}

	/**
	 * Separate from hidInstance. Building it runs the base constructor, which also sets the shared
	 * mContext.
	 */
	private static UsbManager_TLV tlvInstance; // 单例

	protected UsbManager_TLV(Context context)
	{
		super(context);
		mContext = context;
	}

	/**
	 * Behaves as the base getInstance, but for this class.
	 */
	public static synchronized UsbManager_TLV getInstance(Context context)
	{
		Log.d("UsbManager_TLV", "UsbManager_TLV version=" + tlvLibVersion);
		if (tlvInstance != null)
		{
			return tlvInstance;
		}
		if (context != null)
		{
			tlvInstance = new UsbManager_TLV(context);
			return tlvInstance;
		}
		else
		{
			return null;
		}
	}

	public static synchronized UsbManager_TLV getInstance()
	{
		if (tlvInstance != null)
		{
			return tlvInstance;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Copies only the first len bytes of data. For example, len 3 with a 64-byte buffer yields a
	 * 3-byte array. A len larger than data.length throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public void onReceive(byte type, int len, byte[] data)
	{
		Log.d("UsbManager_TLV", "TLV onReceive: suceess! type:[" + type + "]len:[" + len + "]data:[" + data + "]");
		if (mCallBack == null)
		{
			Log.e("UsbManager_TLV", "TLV onReceive: fail, CallBack is null");
			return;
		}
		if (type == 17)
		{
			byte[] recvData = new byte[len];

			for (int i = 0; i < len; i++)
			{
				recvData[i] = data[i];
			}

			mCallBack.onReceive(recvData);
			Log.d("UsbManager_TLV", "TLV onReceive recvData=" + recvData);
		}
		else if (type == 18)
		{
			//更新进度
			byte[] recvData = new byte[len];

			for (int i = 0; i < len; i++)
			{
				recvData[i] = data[i];
			}

			mCallBack.onProgress(recvData);
			Log.d("UsbManager_TLV", "TLV onProgress recvData=" + recvData);
		}
	}

	/**
	 * Same state handling as the base overload, but opens in MODE_TLV.
	 */
	@Override
	public int openDevice(String identifiers, CommunicationCallBack callBack, CommunicationMode communicationMode)
	{
		if (mUsbManager == null)
			mUsbManager = UsbManagerAPI.getInstance(mContext);
		int ret = mUsbManager.openDevice(identifiers, this, ParserThread.UsbMode.MODE_TLV);

		if (ret == 0)
		{
			mOpenFlag = true;
			this.mCallBack = callBack;
			mCommMode = communicationMode;
			Log.d("UsbManager_TLV", "TLV OpenDevice: success");
			mbIsconnected = true;
			return 0;
		}
		Log.e("UsbManager_TLV", "TLV OpenDevice: fail, ret=" + ret);
		return ret;
	}

	/**
	 * Wraps the payload in a type-17 frame whose length field is the array length; a 5-byte
	 * payload is sent with length 5. Returns -1 before any open has created mUsbManager.
	 */
	@Override
	protected int WriteDevice(byte[] sendData)
	{
		if (null == mUsbManager)
		{
			Log.e("UsbManager_TLV", "please open first!");
			return -1;
		}
		int ret = mUsbManager.writeDevice((byte) 17, sendData.length, sendData, TIME_OUT);
		if (ret < 0)
		{
			Log.e("UsbManager_TLV", "TLV exchangeData: fail, ret=" + ret);
			return ret;
		}
		else
		{
			Log.d("UsbManager_TLV", "TLV exchangeData: success");
			// 阻塞方式直接回调onSendOK
			mCallBack.onSendOK();
			return 0;
		}
	}

	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel()
	{
		return DeviceCommunicationChannel.USB_TLV;
	}

}
