/*
 * The class has two parts. The static search keeps one search at a time in static fields:
 * searchDevices registers a receiver for found and finished broadcasts and posts a timeout on the
 * main looper. Whichever comes first, the adapter's finish or the timeout, runs completeSearch,
 * which tears the search down and then informs the listener. The abstract part is the contract
 * each channel manager keeps, and getInstance maps a channel to its singleton.
 */
package com.landicorp.emv.comm.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the managers of one device channel (audio jack, Bluetooth, USB HID, USB TLV): open,
 * exchange, cancel and close, firmware download, calibration. Also the Bluetooth device search.
 */
public abstract class CommunicationManagerBase {
	public enum DeviceCommunicationChannel {
		AUDIOJACK, BLUETOOTH, USB_HID, USB_TLV
	}

	/**
	 * Duplex lets exchanges overlap and has no exchange timeout; master-slave runs one exchange
	 * at a time, each with its timeout.
	 */
	public enum CommunicationMode {
		MODE_DUPLEX, MODE_MASTERSLAVE
	}

	public interface DeviceSearchListener {
		void discoverOneDevice(DeviceInfo deviceInfo);

		void discoverComplete();
	}

	/**
	 * The manager singleton of the channel; null when the channel has none.
	 */
	public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel, Context context) {
		// A channel's own getInstance may return null, as BluetoothManager does for a null context
		// on first use.
		switch (channel) {
		case AUDIOJACK:
			return AudioJackManager.getInstance(context);
		case BLUETOOTH:
			return BluetoothManager.getInstance(context);
		case USB_HID:
			return UsbManager_HID.getInstance(context);
		case USB_TLV:
			return UsbManager_TLV.getInstance(context);
		default:
			// Not reached for the four declared channels; a null channel throws
			// NullPointerException at the switch.
			return null;
		}
	}

//============================================Search===================================================
	private static DeviceSearchListener sSearchListener = null;
	/**
	 * The context the receiver was registered on; stopSearchDevices unregisters it there.
	 */
	private static Context sSearchContext = null;
	private static BroadcastReceiver sSearchReceiver = null;
	/**
	 * Addresses reported in this search; ACTION_FOUND can repeat for a device, and only its first
	 * report reaches the listener. Cleared when the search stops.
	 */
	private static final Set<String> sFound = new HashSet<String>();
	/**
	 * On the main looper, so the timeout runs on the main thread, as do broadcasts to a receiver
	 * registered without a handler.
	 */
	private static final Handler sSearchHandler = new Handler(Looper.getMainLooper());
	/**
	 * One shared runnable, so removeCallbacks cancels exactly the pending timeout.
	 */
	private static final Runnable sSearchTimeout = new Runnable() {
		@Override
		public void run() {
			completeSearch();
		}
	};

	/**
	 * Searches Bluetooth devices by the classic discovery for timeout ms: each device found once
	 * goes to discoverOneDevice, the end to discoverComplete, both on the main thread. A search
	 * still running is stopped first. No caller asks for a Bluetooth LE scan (lowEnergy).
	 *
	 * @return 0 when the search started; -1 without an enabled adapter or with classic false; -2
	 * when the adapter refused to start
	 */
	@SuppressLint("MissingPermission")
	public static synchronized int searchDevices(DeviceSearchListener listener, boolean lowEnergy, boolean classic,
			long timeout, Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// classic false returns -1 before anything else, so a search for LE devices alone does
		// nothing.
		if (null == adapter || !adapter.isEnabled() || !classic)
			return -1;
		// An earlier search ends without its discoverComplete, and its found addresses are
		// cleared.
		stopSearchDevices();
		sSearchListener = listener;
		sSearchContext = context.getApplicationContext();
		sSearchReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Anything else is ACTION_DISCOVERY_FINISHED, the only other action in the filter.
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
					found(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
				else
					completeSearch();
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		sSearchContext.registerReceiver(sSearchReceiver, filter);
		// When the adapter refuses, the receiver is unregistered again and no timeout is posted.
		if (!adapter.startDiscovery()) {
			stopSearchDevices();
			return -2;
		}
		// Ends the search even while the adapter's discovery is still running; a timeout of 0 or
		// less runs it on the next main-loop pass.
		sSearchHandler.postDelayed(sSearchTimeout, timeout);
		return 0;
	}

	/**
	 * Stops the search without calling discoverComplete.
	 */
	@SuppressLint("MissingPermission")
	public static synchronized void stopSearchDevices() {
		// With no search running, only the fields are cleared.
		sSearchHandler.removeCallbacks(sSearchTimeout);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (null != sSearchReceiver) {
			sSearchContext.unregisterReceiver(sSearchReceiver);
			sSearchReceiver = null;
			// Discovery is cancelled only while this class has a receiver registered, so a
			// discovery started elsewhere is left alone when no search runs.
			if (null != adapter)
				adapter.cancelDiscovery();
		}
		sSearchListener = null;
		sFound.clear();
	}

	@SuppressLint("MissingPermission")
	private static void found(BluetoothDevice device) {
		DeviceSearchListener listener;
		synchronized (CommunicationManagerBase.class) {
			listener = sSearchListener;
			// A null listener means the search has stopped, so late broadcasts are dropped; add
			// returning false marks a duplicate address.
			if (null == listener || null == device || !sFound.add(device.getAddress()))
				return;
		}
		listener.discoverOneDevice(new DeviceInfo(device.getName(), device.getAddress()));
	}

	/**
	 * The listener is taken before stopSearchDevices clears it and is called outside the lock, so
	 * discoverComplete may start a new search. Either the finish broadcast or the timeout runs
	 * this; stopping removes the timeout and the receiver, so only one call reaches the listener.
	 */
	private static void completeSearch() {
		DeviceSearchListener listener;
		synchronized (CommunicationManagerBase.class) {
			listener = sSearchListener;
			stopSearchDevices();
		}
		if (null != listener)
			listener.discoverComplete();
	}

//============================================Channel==================================================
	public abstract void setCallBack(CommunicationCallBack cb);

	public abstract CommunicationCallBack getCallBack();

	/**
	 * 1 for duplex, 0 for master-slave.
	 */
	public abstract int getCommunicationMode();

	public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();

	/**
	 * The bonded devices of the channel; null when it has none.
	 */
	public abstract ArrayList<DeviceInfo> getBondedDevices();

	public abstract boolean isConnected();

	/**
	 * Master-slave, no callback.
	 */
	public abstract int openDevice(String identifiers);

	/**
	 * BluetoothManager opens this in master-slave mode with no callback.
	 */
	public abstract int openDevice(String identifiers, CommParameter param);

	/**
	 * Duplex.
	 */
	public abstract int openDevice(String identifiers, CommunicationCallBack cb);

	/**
	 * BluetoothManager passes this to the four-argument form with null settings.
	 */
	public abstract int openDevice(String identifiers, CommunicationCallBack cb, CommunicationMode commMode);

	/**
	 * @return 0 when the device answered the open
	 */
	public abstract int openDevice(String identifiers, CommParameter param, CommunicationCallBack cb,
			CommunicationMode commMode);

	/**
	 * BluetoothManager opens this in duplex mode.
	 */
	public abstract int openDeviceWithSetpin(String identifiers, String secretPIN, CommunicationCallBack cb);

	public abstract int openDeviceWithSetpin(String identifiers, String secretPIN, CommunicationCallBack cb,
			CommunicationMode commMode);

	/**
	 * Ends an open still in progress.
	 */
	public abstract void breakOpenProcess();

	/**
	 * Sends the request; the answer comes to the callback set last.
	 */
	public abstract int exchangeData(List<Byte> send, long timeout);

	/**
	 * Sends the request; the answer comes to cb.
	 *
	 * @return 0 when the request went out
	 */
	public abstract int exchangeData(List<Byte> send, long timeout, CommunicationCallBack cb);

	public abstract int cancelExchange();

	/**
	 * Tells the device that the channel closes, then frees it.
	 */
	public abstract void closeDevice();

	/**
	 * Frees the channel without telling the device.
	 */
	public abstract void closeResource();

	public abstract void downLoad(String firmwareFileName, DownloadCallback dlCB);

	public abstract void newDownload(String firmwareFileSource, DownloadCallback dlCB);

	public abstract void cancelDownload();

	/**
	 * Searches the link settings that work; the result comes to cb.onComplete.
	 */
	public abstract boolean calibrateCommParameter(String identifiers, CalibrateParamCallback cb);

	public abstract void stopCalibrate();
}
