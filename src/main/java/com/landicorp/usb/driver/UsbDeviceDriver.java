/*
 * Drives one USB device picked from a fixed list of vendor and product id pairs. searchDevice
 * lists the matches, and openDeviceUSB selects one and registers attach/detach and permission
 * receivers, each on its own HandlerThread. It then either starts InitThread at once or asks the
 * user for permission so that permissionReceiver starts it. InitThread claims an interface, finds
 * the bulk endpoints and opens openCondition; the opening thread waits on it for up to 30 seconds
 * and then starts a ReadThread that feeds the ParserThread. A single ReentrantLock guards the
 * opened flag and serializes open, close, control, write and read calls, and closeDeviceUSB undoes
 * everything the open set up.
 */
package com.landicorp.usb.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;
import com.landicorp.usb.util.BytesUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * USB 设备驱动接口
 *
 */

public class UsbDeviceDriver {
    /**
     * Static and shared by the singleton: getInstance(Context) replaces it whenever a different
     * Context reference is passed, and every receiver registration and the UsbManager lookup go
     * through it.
     */
    private static Context appContext;
    private static UsbDeviceDriver instance;
    private UsbManager usbManager;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
   private UsbEndpoint inEndpoint;
    /**
     * Both sizes default to 64 until findEndpoints reads them from the claimed endpoints;
     * readUsbDevice splits each request into chunks no larger than inEndpointMaxPacketSize.
     */
    private int inEndpointMaxPacketSize = 64;
    private int outEndpointMaxPacketSize = 64;
    /**
     * Copied from the matched device during open; initInterfaceAndEndpoint checks this pair to
     * decide whether to stop at interface 0.
     */
    private int vendorId = 0;
    private int productId = 0;
    /**
     * The device chosen by the last open; permissionReceiver compares the granted device against
     * it, and attachReceiver compares the detached device against it.
     */
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection = null;
    /**
     * Created fresh for each open attempt. InitThread opens it when initialisation finishes, and
     * that releases the opening thread blocked on it.
     */
    private ConditionVariable openCondition = null;
    /**
     * Held for the whole of each open attempt (including the wait of up to 30 seconds) and for
     * every close, control, write and read call, so these never overlap.
     */
    private Lock lock = new ReentrantLock();
    private PendingIntent permissionIntent;
    private HandlerThread receiverThread = null;
    private Handler receiverHandler = null;
    private HandlerThread permissionThread = null;
    private Handler permissionHandler = null;
    /**
     * Written by InitThread and read by the opening thread once the wait on openCondition ends; it
     * alone decides whether the open succeeds.
     */
    private boolean interfaceReady = false;
    /**
     * True only between a successful open and closeDeviceUSB; every transfer method refuses to run
     * while it is false.
     */
    private boolean opened = false;
    private UsbCallback callback = null;
    private ReadThread readThread = null;
    private ParserThread parserThread = null;
    /**
     * Same vendor id as in the device match lists; a detach of any device with this vendor id is
     * reported, even if it is not the opened device.
     */
    private final int watchedVendorId = 9969;
    /**
     * Registered with receiverHandler, so onReceive runs on receiverThread. An attach event is
     * only logged; only a detach can reach the callback.
     */
    private final BroadcastReceiver attachReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("usbDeviceDriver", "receive attach or detach broadcast");
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d("usbDeviceDriver", "# ACTION_USB_DEVICE_ATTACHED #");
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // The detached device comes from the intent's EXTRA_DEVICE extra and is then
                // compared by vendor id and by equality with usbDevice.
                UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.w("usbDeviceDriver", "# Vendor ID #: " + detachedDevice.getVendorId());
                Log.w("usbDeviceDriver", "# Device ID #: " + detachedDevice.getDeviceId());
                // Detaching the opened device, or any device with this vendor id, reports -10
                // to the callback when one is set.
                if (watchedVendorId == detachedDevice.getVendorId() || detachedDevice.equals(usbDevice)) {
                    Log.w("usbDeviceDriver", "# ACTION_USB_DEVICE_DETACHED - Ingenico Device #");
                    if (callback != null)
                        callback.onError(-10);
                }
                else {
                    Log.w("usbDeviceDriver", "# ACTION_USB_DEVICE_DETACHED - Other Device #");
                }
            }
        }
    };
    /**
     * Runs on permissionThread and handles only the permission action built in openDeviceUSB.
     * InitThread starts only when the granted device equals usbDevice, the grant extra is true and
     * UsbManager confirms the permission. On a denial it returns without opening openCondition, so
     * the open waits the full 30 seconds and then returns -3.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("usbDeviceDriver", "receive UsbPermission broadcast,action=" + action.replaceAll("[\r\n]", ""));
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice grantedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A permission broadcast without a device extra is ignored, which also leaves
                    // the waiting open to time out.
                    if (grantedDevice == null) {
                        Log.d("usbDeviceDriver", "usbDevice == null, return");
                        return;
                    }
                    if (usbDevice.equals(grantedDevice)) {
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                                && usbManager != null && usbManager.hasPermission(usbDevice)) {
                            Log.d("usbDeviceDriver", "PERMISSION_GRANTED");
                            new InitThread().start();
                            return;
                        }
                        Log.d("usbDeviceDriver", "permission denied for device " + grantedDevice);
                        return;
                    }

                    Log.d("usbDeviceDriver", "mUsbDevice not equal  usbDevice, return");
                }
            }
        }
    };


    /**
     * Private, so instances come only from getInstance(Context), which keeps one shared driver.
     */
    private UsbDeviceDriver(Context context) {
        appContext = context;
    }


    /**
     * Lazily creates the single instance. Later calls keep that instance but swap in the new
     * Context when it is a different reference, e.g. after an Activity is recreated, so later
     * receiver registrations use the current Context.
     */
    public static UsbDeviceDriver getInstance(Context context) {
        Log.d("usbDeviceDriver", "getInstance(Context ctx) begin!Context="+context);
        Log.i("usbDeviceDriver", "usbDeviceDriver version=" + "1.1.5.0914");
        if (instance == null) {
            Log.d("usbDeviceDriver", "mUsbDeviceDriver == null, creat a new mUsbDeviceDriver!");
            instance = new UsbDeviceDriver(context);
        } else if (context != instance.getContext()) {
            Log.d("usbDeviceDriver", "context is not equal last, refresh it!");
            instance.setContext(context);
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once; it never creates the instance
     * itself.
     */
    public static UsbDeviceDriver getInstance() {
        Log.d("usbDeviceDriver", "getInstance() begin!");
        Log.i("usbDeviceDriver", "UsbDeviceDriver version=" + "1.1.5.0914");
        if (instance == null) {
            return null;
        }
        return instance;
    }

    private void setContext(Context context) {
        appContext = context;
    }


    /**
     * Performs interface setup off the opening thread. Its only outputs are interfaceReady and the
     * openCondition signal, and it opens the condition on both success and failure so the waiting
     * open returns at once instead of waiting out the timeout.
     */
    private class InitThread extends Thread {
        private InitThread() {
            super();
        }

        @Override
        public void run() {
            int ret = initInterfaceAndEndpoint(usbDevice);
            if (ret != 0) {
                Log.e("usbDeviceDriver", "initInterfaceAndEndpoint failed,ret=" + ret);
                interfaceReady = false;
            } else {
                interfaceReady = true;
            }
            openCondition.open();
        }
    }

    private Context getContext() {
        return appContext;
    }

    public static String getLibVersion() {
        return "1.1.5.0914";
    }

    /**
     * Sends len bytes of data through outEndpoint in one bulk transfer. It returns the byte count
     * or the negative bulkTransfer result, or -1 when not opened; writeUsbDevice calls it while
     * holding the lock.
     */
    private int bulkTransferWrite(byte[] data, int len, int timeOut) {
        Log.d("usbDeviceDriver", "bulkTransferWrite, data: " + BytesUtil.toHexString(data) + ", len: " + len + ", tiemout: " + timeOut);
        int ret = 0;

        if (!this.opened) {
            Log.e("usbDeviceDriver", "bulkTransferWrite device not open");
            return -1;
        }

        // With no bulk OUT endpoint found, outEndpoint stays null from the reset in open.
        ret = this.connection.bulkTransfer(this.outEndpoint, data, len, timeOut);

        if (ret < 0) {
            Log.e("usbDeviceDriver", "bulkTransferWrite fail: " + ret);
        } else {
            Log.d("usbDeviceDriver", "bulkTransferWrite write " + ret + " bytes data success!");
        }

        return ret;
    }

    /**
     * Reads up to len bytes into a 4096-byte scratch buffer and returns a copy trimmed to the
     * count received. It returns null when not opened or when the transfer fails, and an empty
     * array when zero bytes arrive; readUsbDevice treats those two cases differently.
     */
    private byte[] bulkTransferRead(int len, int timeOut) {
        byte[] readBuffer = new byte[4096];
        Log.d("usbDeviceDriver", "bulkTransferRead, len: " + len + ", timeout: " + timeOut);

        if (!opened) {
            Log.e("usbDeviceDriver", "bulkTransferRead device not open");
            return null;
        }

        int reslen = connection.bulkTransfer(this.inEndpoint, readBuffer, len, timeOut);
        if (reslen < 0) {
            Log.e("usbDeviceDriver", "bulkTransferRead bulkTransfer fail: " + reslen);
            return null;
        } else {
            Log.d("usbDeviceDriver", "bulkTransferRead read: " + reslen + " bytes data!");
            Log.d("usbDeviceDriver", "bulkTransferRead read data: " + BytesUtil.toHexString( Arrays.copyOf(readBuffer, reslen)));
        }
        // A copy of exactly reslen bytes, so callers get packet.length as the received count, e.g.
        // 64 requested and 20 received gives a 20-byte array.
        return Arrays.copyOf(readBuffer, reslen);
    }


    /**
     * Picks an interface, opens the device, claims the interface and finds its endpoints. The loop
     * assigns each interface in turn, so the last one is kept unless the 9969/22192 pair stops it
     * at interface 0; with two interfaces, any other pair ends on interface 1. It returns -1 for a
     * null device, -2 when there are no interfaces, -4 when openDevice fails, -3 when the claim
     * fails and 0 on success.
     */
    private int initInterfaceAndEndpoint(UsbDevice usbDevice) {
        if (usbDevice == null) {
            Log.d("usbDeviceDriver", "initInterfaceAndEndpoint--usbDevice==null");
            return -1;
        }
        Log.d("usbDeviceDriver", "InterfaceCount:" + usbDevice.getInterfaceCount());
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            Log.d("usbDeviceDriver", "interface:" + i + ",EndpointCount:" + Integer.valueOf(intf.getEndpointCount()) + ",Interface:" + intf.toString());
            usbInterface = intf;
            if ((this.vendorId == 9969) && (this.productId == 22192)) {
                if(i == 0) {
                    Log.d("usbDeviceDriver", "find rp cdc interface");
                    break;
                }
            }
        }

        // usbInterface was reset to null in open, so it stays null here only when the device
        // reports zero interfaces.
        if (this.usbInterface != null ) {
            UsbDeviceConnection conn = usbManager.openDevice(usbDevice);
            if (conn == null) {
                Log.d("usbDeviceDriver", "mUsbManager.openDevice failed");
                return -4;
            }
            // Claims with force set to true, which lets the platform detach a kernel driver bound
            // to that interface.
            if (conn.claimInterface(this.usbInterface, true)) {
                Log.d("usbDeviceDriver", "find interface");
                // The connection is stored only after a successful claim; the failed-claim branch
                // closes it so no opened connection is left unreferenced.
                this.connection = conn;
                findEndpoints(connection, usbInterface);
                return 0;
            } else {
                conn.close();
                return -3;
            }

        } else {
            Log.d("usbDeviceDriver", "not find interface");
            return -2;
        }

    }


    /**
     * Walks the claimed interface's endpoints and keeps the last IN and the last OUT one it sees,
     * along with their max packet sizes. If a direction has no endpoint, that field keeps the null
     * set in open and the packet size keeps its previous value.
     */
    private void findEndpoints(UsbDeviceConnection usbDeviceConnection, UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                this.inEndpoint = usbInterface.getEndpoint(i);
                this.inEndpointMaxPacketSize = this.inEndpoint.getMaxPacketSize();
                Log.d("usbDeviceDriver", "find inEndpoint=" + this.inEndpoint + "index=" + i);
                Log.d("usbDeviceDriver", "mInEndpointMaxPacketSize=" + this.inEndpointMaxPacketSize);
            } else if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                this.outEndpoint = usbInterface.getEndpoint(i);
                this.outEndpointMaxPacketSize = this.outEndpoint.getMaxPacketSize();
                Log.d("usbDeviceDriver", "find outEndpoint=" + this.outEndpoint + "index=" + i);
                Log.d("usbDeviceDriver", "mOutEndpointMaxPacketSize=" + this.outEndpointMaxPacketSize);
            }
        }


    }

    /**
     * Sends the fixed 7-byte buffer as the data stage of a control request (request type 33,
     * request 32, value 0, index 0) with a 3-second timeout. It goes through the public
     * controlTransfer, so it returns -1 unless the device is already opened.
     */
    private int setLineCoding() {
        int ret = 0;
        int request = 32;
        byte[] buffer = new byte[7];
        buffer[0] = -128;
        buffer[1] = 37;
        buffer[2] = 0;
        buffer[3] = 0;
        buffer[4] = 0;
        buffer[5] = 0;
        buffer[6] = 8;
        ret = controlTransfer(33, request, 0, 0, buffer, buffer.length, 3000);
        Log.d("usbDeviceDriver", "SetControlLineState ret=" + ret);
        return ret;
    }

    /**
     * Sends request 34 with request type 33, value 0 and index 0. The length is 0, so none of the
     * 100-byte buffer is sent. It returns the controlTransfer result, or -1 when not opened.
     */
    private int setControlLineState() {
        int ret = 0;
        int request = 34;
        byte[] buffer = new byte[100];
        ret = controlTransfer(33, request, 0, 0, buffer, 0, 3000);
        Log.d("usbDeviceDriver", "SetControlLineState ret=" + ret);
        return ret;
    }


    /**
     * A null argument is ignored, so once a callback is set it cannot be cleared through this
     * method; the callback receives -10 on detach.
     */
    public void setCallback(UsbCallback cb) {
        if (cb != null) {
            this.callback = cb;
        }

    }


    /**
     * Opens the device and then sends two control requests with 100 ms pauses:
     * setControlLineState, then setLineCoding. If either returns a negative value, it closes the
     * device and returns -10. An open failure returns the open's own code (-1 to -4). If the
     * device is already open, it returns 0 without resending the requests.
     */
    public int openDeviceUSB_cdcAcm() {
        lock.lock();
        if (opened) {
            Log.d("usbDeviceDriver", "usb device has opened");
            lock.unlock();
            return 0;
        }
        // The lock is released before openDeviceUSB, which takes it again itself, so another
        // thread can open the device between the check and the call.
        lock.unlock();

        int ret = openDeviceUSB();
        if (ret != 0) {
            Log.d("usbDeviceDriver", "openDeviceUSB failed,ret=" + ret);
            return ret;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        ret = setControlLineState();

        if (ret < 0) {
            Log.d("usbDeviceDriver", "cdcAcm_SetControlLineState failed,ret=" + ret);
            closeDeviceUSB();
            return -10;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ret = setLineCoding();

        if (ret < 0) {
            Log.d("usbDeviceDriver", "cdcAcm_SetLineCoding failed--2,ret=" + ret);
            closeDeviceUSB();
            return -10;
        }
        return 0;
    }


    /**
     * Lists the attached devices whose vendor and product id pair is in the match list, without
     * opening anything or taking the lock. The map key is the device id as a decimal string and
     * the value is the device name; that key is what openDeviceUSB(String) compares against. It
     * returns an empty map when nothing matches.
     */
    public Map<String, String> searchDevice() {
        if (usbManager == null) {

            usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        }


        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d("usbDeviceDriver", "device counts:" + deviceList.size());

        Map<String, String> map = new HashMap<>();

        for (UsbDevice device : deviceList.values()) {
            Log.d("usbDeviceDriver", "usb info:" + device.getDeviceId() + ";" + Integer.toHexString(device.getVendorId()) + ";" + Integer.toHexString(device.getProductId()) + ";" + device.getDeviceClass() + ";" + device.getDeviceSubclass() + ";" + device.getDeviceProtocol());

            if ((device.getVendorId() == 1317 && device.getProductId() == 42151) 
                 || (device.getVendorId() == 9969 && device.getProductId() == 22105)
                 || (device.getVendorId() == 9969 && device.getProductId() == 22096)
                 || (device.getVendorId() == 9969 && device.getProductId() == 22192))
                    {
                Log.i("usbDeviceDriver", "search correct device:" + device.getDeviceName() +
                        ", id:" + device.getDeviceId());
                map.put(Integer.toString(device.getDeviceId()), device.getDeviceName());
            }

        }

        return map;
    }


    /**
     * Opens the first matching device that getDeviceList yields; that map is a HashMap, so when
     * several match, which one is picked is not defined. It returns -4 when a receiver cannot be
     * registered, -1 when there is no UsbManager, -2 when no device matches, -3 when
     * initialisation fails or times out and 0 on success. Every return path releases the lock.
     */
    public int openDeviceUSB() {
        lock.lock();
        if (opened) {
            Log.d("usbDeviceDriver", "usb device has opened");
            lock.unlock();
            return 0;
        }
        // Clears all state from any earlier session and creates a new openCondition, so a signal
        // from a previous attempt cannot release this one.
        usbManager = null;
        usbInterface = null;
        outEndpoint = null;
        inEndpoint = null;
        usbDevice = null;
        connection = null;
        interfaceReady = false;
        opened = false;
        readThread = null;
        openCondition = new ConditionVariable();

        // Unregisters first in case an earlier session left the receiver registered.
        // IllegalArgumentException here only means it was not registered, which is the normal case
        // on a first open.
        try {
            appContext.unregisterReceiver(attachReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("usbDeviceDriver", "Receiver not registered--1--");
        } catch (Exception e) {
            Log.d("usbDeviceDriver", "--unknown Exception catched--1--");
        }

        // Registering with this thread's Handler makes attachReceiver run on its own looper
        // instead of the Context's main thread.
        receiverThread = new HandlerThread("landiUsbReceiver");
        receiverThread.start();
        receiverHandler = new Handler(receiverThread.getLooper());
        IntentFilter attachFilter = new IntentFilter();
        attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        try {
            appContext.registerReceiver(attachReceiver, attachFilter, null, receiverHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("usbDeviceDriver", "IllegalStateException--1-1-");
            receiverThread.quit();
            receiverThread = null;
            lock.unlock();
            return -4;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("usbDeviceDriver", "registerReceiver-unknow Exception catched--1--");
            receiverThread.quit();
            receiverThread = null;
            lock.unlock();
            return -4;
        }

        // From here on, every early return also unregisters attachReceiver and quits
        // receiverThread, so a failed open leaves no receiver behind.
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            try {
                appContext.unregisterReceiver(attachReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("usbDeviceDriver", "Receiver not registered--3--");
            } catch (Exception e) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--3--");
            }
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastThread=null--3--");
            }
            lock.unlock();
            return -1;
        }
        Log.d("usbDeviceDriver", "UsbManager:" + usbManager.toString());

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d("usbDeviceDriver", "device counts:" + deviceList.size());

        // The first matching pair wins and the loop stops. vendorId and productId are saved for
        // initInterfaceAndEndpoint.
        for (UsbDevice device : deviceList.values()) {
            Log.d("usbDeviceDriver", "usb info:" + device.getDeviceId() + ";" + Integer.toHexString(device.getVendorId()) + ";" + Integer.toHexString(device.getProductId()) + ";" + device.getDeviceClass() + ";" + device.getDeviceSubclass() + ";" + device.getDeviceProtocol());

            if ((device.getVendorId() == 1317 && device.getProductId() == 42151) 
                 || (device.getVendorId() == 9969 && device.getProductId() == 22105)
                 || (device.getVendorId() == 9969 && device.getProductId() == 22096)
                 || (device.getVendorId() == 9969 && device.getProductId() == 22192))
                     {
                this.vendorId = device.getVendorId();
                this.productId = device.getProductId();
                usbDevice = device;
                Log.d("usbDeviceDriver", "find correct device:" + usbDevice);
                break;
            }
        }

        if (usbDevice == null) {
            Log.d("usbDeviceDriver", "not find correct device");

            try {
                appContext.unregisterReceiver(attachReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("usbDeviceDriver", "Receiver not registered--4--");
            } catch (Exception e) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--4--");
            }
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastThread=null--4--");
            }

            lock.unlock();
            return -2;
        }
        try {
            appContext.unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("usbDeviceDriver", "Receiver not registered--2--");
        } catch (Exception e) {
            Log.d("usbDeviceDriver", "--unknown Exception catched--2--");
        }

        permissionThread = new HandlerThread("landiUsbPermissionReceiver");
        permissionThread.start();
        permissionHandler = new Handler(permissionThread.getLooper());
        // From Android 12 on, a PendingIntent must declare its mutability. It is mutable because
        // the system adds the device and grant extras to it before the broadcast reaches
        // permissionReceiver.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        // setPackage limits the permission broadcast to this application's own package.
        permissionIntent = PendingIntent.getBroadcast(appContext, 0,
                new Intent("com.android.example.USB_PERMISSION").setPackage(appContext.getPackageName()), pendingFlags);

        // All the usb devices ask for authorization can res back to this broadcast
        IntentFilter permissionFilter = new IntentFilter("com.android.example.USB_PERMISSION");

        try {
            appContext.registerReceiver(permissionReceiver, permissionFilter, null, permissionHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("usbDeviceDriver", "IllegalStateException--2-1-");
            permissionThread.quit();
            permissionThread = null;

            try {
                appContext.unregisterReceiver(attachReceiver);
            } catch (IllegalArgumentException e2) {
                Log.d("usbDeviceDriver", "Receiver not registered--5--");
            } catch (Exception e2) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--5--");
            }
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastThread=null--5--");
            }
            lock.unlock();
            return -4;
        } catch(Exception e){
            e.printStackTrace();
            Log.e("usbDeviceDriver", "registerReceiver-unknow Exception catched--2--");
            permissionThread.quit();
            permissionThread = null;

            try {
                appContext.unregisterReceiver(attachReceiver);
            } catch (IllegalArgumentException e2) {
                Log.d("usbDeviceDriver", "Receiver not registered--6--");
            } catch (Exception e2) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--6--");
            }
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastThread=null--6--");
            }
            lock.unlock();
            return -4;
        }

        // With permission already held, InitThread starts immediately. Otherwise the system shows
        // its dialog, and permissionReceiver starts InitThread only if the user grants the
        // request.
        if (usbManager.hasPermission(usbDevice)) {
            Log.d("usbDeviceDriver", "hasPermission");
            new InitThread().start();
        } else {
            Log.d("usbDeviceDriver", "not hasPermission");
            usbManager.requestPermission(usbDevice, permissionIntent);
        }

        openCondition.block(30000);  // block后面的参数是毫秒数
        // Closing the condition after the wait puts it back into the blocking state; a new
        // condition is created on the next open anyway.
        openCondition.close();

        // setParserThread must have been called before this point, because parserThread is passed
        // to the new ReadThread and then linked back to it through setReadThread.
        if (interfaceReady) {
            opened = true;
            readThread = new ReadThread(connection, inEndpoint, parserThread);
            parserThread.setReadThread(readThread);
            readThread.start();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            lock.unlock();
            Log.d("usbDeviceDriver", "open successful");
            return 0;
        } else {
            // On failure both receivers are unregistered and both handler threads are quit. The
            // connection that InitThread may have opened is not touched here.
            try {
                appContext.unregisterReceiver(attachReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("usbDeviceDriver", "Receiver not registered--3--");
            } catch (Exception e) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--3--");
            }
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastThread=null--3--");
            }

            try {
                appContext.unregisterReceiver(permissionReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("usbDeviceDriver", "Receiver not registered--4--");
            } catch (Exception e) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--4--");
            }
            if (permissionThread != null) {
                permissionThread.quit();
                permissionThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastUsbPermissionThread=null--4--");
            }
            Log.d("usbDeviceDriver", "open failed");
            lock.unlock();
            return -3;
        }
    }

    /**
     * Same sequence and return codes as openDeviceUSB(), but it accepts only a matching device
     * whose decimal device id equals identifier, e.g. the key "1003" from searchDevice selects the
     * device with id 1003. A null, empty or unknown identifier matches nothing and returns -2.
     */
    public int openDeviceUSB(String identifier) {
        Log.d("usbDeviceDriver", "openDeviceUSB  | identifier : " + identifier);
        lock.lock();
        if (opened) {
            Log.d("usbDeviceDriver", "usb device has opened");
            lock.unlock();
            return 0;
        }
        usbManager = null;
        usbInterface = null;
        outEndpoint = null;
        inEndpoint = null;
        usbDevice = null;
        connection = null;
        interfaceReady = false;
        opened = false;
        readThread = null;
        openCondition = new ConditionVariable();

        try {
            appContext.unregisterReceiver(attachReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("usbDeviceDriver", "Receiver not registered--1--");
        } catch (Exception e) {
            Log.d("usbDeviceDriver", "--unknown Exception catched--1--");
        }

        receiverThread = new HandlerThread("landiUsbReceiver");
        receiverThread.start();
        receiverHandler = new Handler(receiverThread.getLooper());
        IntentFilter attachFilter = new IntentFilter();
        attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        attachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        try {
            appContext.registerReceiver(attachReceiver, attachFilter, null, receiverHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("usbDeviceDriver", "IllegalStateException--1-1-");
            receiverThread.quit();
            receiverThread = null;
            lock.unlock();
            return -4;
        } catch(Exception e){
            e.printStackTrace();
            Log.e("usbDeviceDriver", "registerReceiver-unknow Exception catched--1--");
            receiverThread.quit();
            receiverThread = null;
            lock.unlock();
            return -4;
        }

        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            try {
                appContext.unregisterReceiver(attachReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("usbDeviceDriver", "Receiver not registered--3--");
            } catch (Exception e) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--3--");
            }
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastThread=null--3--");
            }
            lock.unlock();
            return -1;
        }
        Log.d("usbDeviceDriver", "UsbManager:" + usbManager.toString());

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d("usbDeviceDriver", "device counts:" + deviceList.size());

        for (UsbDevice device : deviceList.values()) {
            Log.d("usbDeviceDriver", "usb info:" + device.getDeviceId() + ";" + Integer.toHexString(device.getVendorId()) + ";" + Integer.toHexString(device.getProductId()) + ";" + device.getDeviceClass() + ";" + device.getDeviceSubclass() + ";" + device.getDeviceProtocol() + ";" + device.getDeviceName());

            if ((device.getVendorId() == 1317 && device.getProductId() == 42151) 
                 || (device.getVendorId() == 9969 && device.getProductId() == 22105)
                 || (device.getVendorId() == 9969 && device.getProductId() == 22096)
                 || (device.getVendorId() == 9969 && device.getProductId() == 22192)){
                // TextUtils.isEmpty covers both null and "", so either one skips every device.
                if (!TextUtils.isEmpty(identifier) && String.valueOf(device.getDeviceId()).equals(identifier)) {
                    this.vendorId = device.getVendorId();
                    this.productId = device.getProductId();
                    usbDevice = device;
                    Log.d("usbDeviceDriver", "find correct device:" + usbDevice);
                    break;
                }
            }
        }

        if (usbDevice == null) {
            Log.d("usbDeviceDriver", "not find correct device");

            try {
                appContext.unregisterReceiver(attachReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("usbDeviceDriver", "Receiver not registered--4--");
            } catch (Exception e) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--4--");
            }
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastThread=null--4--");
            }

            lock.unlock();
            return -2;
        }

        try {
            appContext.unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("usbDeviceDriver", "Receiver not registered--2--");
        } catch (Exception e) {
            Log.d("usbDeviceDriver", "--unknown Exception catched--2--");
        }

        permissionThread = new HandlerThread("landiUsbPermissionReceiver");
        permissionThread.start();
        permissionHandler = new Handler(permissionThread.getLooper());

        // Same mutability choice as the other open: from Android 12 on, the PendingIntent is
        // mutable so the system can add the permission extras.
        int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

        permissionIntent = PendingIntent.getBroadcast(appContext, 0,
                new Intent("com.android.example.USB_PERMISSION").setPackage(appContext.getPackageName()), pendingFlags);

        // All the usb devices ask for authorization can res back to this broadcast
        IntentFilter permissionFilter = new IntentFilter("com.android.example.USB_PERMISSION");

        try {
            appContext.registerReceiver(permissionReceiver, permissionFilter, null, permissionHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("usbDeviceDriver", "IllegalStateException--2-1-");
            permissionThread.quit();
            permissionThread = null;

            try {
                appContext.unregisterReceiver(attachReceiver);
            } catch (IllegalArgumentException e2) {
                Log.d("usbDeviceDriver", "Receiver not registered--5--");
            } catch (Exception e2) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--5--");
            }
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastThread=null--5--");
            }
            lock.unlock();
            return -4;
        } catch(Exception e){
            e.printStackTrace();
            Log.e("usbDeviceDriver", "registerReceiver-unknow Exception catched--2--");
            permissionThread.quit();
            permissionThread = null;

            try {
                appContext.unregisterReceiver(attachReceiver);
            } catch (IllegalArgumentException e2) {
                Log.d("usbDeviceDriver", "Receiver not registered--6--");
            } catch (Exception e2) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--6--");
            }
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastThread=null--6--");
            }
            lock.unlock();
            return -4;
        }

        // As in the other open, permission must be granted before InitThread runs, either already
        // held or through permissionReceiver.
        if (usbManager.hasPermission(usbDevice)) {
            Log.d("usbDeviceDriver", "hasPermission");
            new InitThread().start();
        } else {
            Log.d("usbDeviceDriver", "not hasPermission");
            usbManager.requestPermission(usbDevice, permissionIntent);
        }

        openCondition.block(30000);  // block后面的参数是毫秒数
        openCondition.close();

        // As in the other open, parserThread must already be set when the read thread is created.
        if (interfaceReady) {
            opened = true;
            readThread = new ReadThread(connection, inEndpoint, parserThread);
            parserThread.setReadThread(readThread);
            readThread.start();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            lock.unlock();
            Log.d("usbDeviceDriver", "open successful");
            return 0;
        } else {

            try {
                appContext.unregisterReceiver(attachReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("usbDeviceDriver", "Receiver not registered--3--");
            } catch (Exception e) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--3--");
            }
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastThread=null--3--");
            }

            try {
                appContext.unregisterReceiver(permissionReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("usbDeviceDriver", "Receiver not registered--4--");
            } catch (Exception e) {
                Log.d("usbDeviceDriver", "--unknown Exception catched--4--");
            }
            if (permissionThread != null) {
                permissionThread.quit();
                permissionThread = null;
            } else {
                Log.d("usbDeviceDriver", "broadcastUsbPermissionThread=null--4--");
            }
            Log.d("usbDeviceDriver", "open failed");
            lock.unlock();
            return -3;
        }
    }

    /**
     * Returns 0 whether or not a device was open. The read thread is cancelled first because it
     * was built on this connection and inEndpoint; then the interface is released, followed by a
     * 300 ms pause, and the connection closed, followed by a 500 ms pause. Both receivers are
     * removed and their threads quit. parserThread and callback are kept, so a later open reuses
     * them.
     */
    public int closeDeviceUSB() {
        lock.lock();
        if (!opened) {
            Log.d("usbDeviceDriver", "usb device not open");
            lock.unlock();
            return 0;
        }
        Log.d("usbDeviceDriver", "closeDeviceUSB begin");
        if (readThread != null) {
            readThread.cancel();
            readThread = null;
        }
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connection.close();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connection = null;
        }

        try {
            appContext.unregisterReceiver(attachReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("usbDeviceDriver", "Receiver not registered--3--");
        } catch (Exception e) {
            Log.d("usbDeviceDriver", "--unknown Exception catched--3--");
        }

        if (receiverThread != null) {
            receiverThread.quit();
            receiverThread = null;
        } else {
            Log.d("usbDeviceDriver", "broadcastThread=null--3--");
        }

        try {
            appContext.unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("usbDeviceDriver", "Receiver not registered--4--");
        } catch (Exception e) {
            Log.d("usbDeviceDriver", "--unknown Exception catched--4--");
        }

        if (permissionThread != null) {
            permissionThread.quit();
            permissionThread = null;
        } else {
            Log.d("usbDeviceDriver", "broadcastUsbPermissionThread=null--4--");
        }
        // Resets the same fields the open resets, so isOpen-style checks on opened and the next
        // open start from a blank state.
        usbManager = null;
        usbInterface = null;
        outEndpoint = null;
        inEndpoint = null;
        usbDevice = null;
        connection = null;
        interfaceReady = false;
        opened = false;
        readThread = null;
        Log.d("usbDeviceDriver", "closeDeviceUSB end");
        lock.unlock();
        return 0;
    }

    /**
     * Public pass-through to UsbDeviceConnection.controlTransfer under the lock. It returns the
     * transferred length, a negative value on failure, or -1 when not opened; setLineCoding and
     * setControlLineState both depend on it.
     */
    public int controlTransfer(int requestType, int request, int value, int index, byte[] data, int length, int timeOut) {
        int ret = 0;
        lock.lock();
        if (!opened) {
            Log.d("usbDeviceDriver", "usb device not open");
            lock.unlock();
            return -1;
        }
        Log.d("usbDeviceDriver", "controlTransfer, requestType: " + requestType + ", request: " + request + ", value: " + value + ", index: " + index + ", buffer: " + BytesUtil.toHexString(data) + ", length: " + length + ", timeout: " + timeOut);
        ret = connection.controlTransfer(requestType, request, value, index, data, length, timeOut);
        if (ret < 0) {
            Log.e("usbDeviceDriver", "controlTransfer failed: " + ret);
        }
        Log.e("usbDeviceDriver", "controlTransfer data bytes: " + ret + " success!");
        lock.unlock();
        return ret;
    }

    /**
     * Checks that the device is open (else -1) and that data holds at least len bytes (else -2),
     * then sends all len bytes in one bulk transfer with no chunking. It returns the count sent or
     * the negative transfer result.
     */
    public int writeUsbDevice(byte[] data, int len, int timeOut) {
        int ret = 0;

        lock.lock();

        if (!opened) {
            Log.d("usbDeviceDriver", "writeUsbDevice device not open");
            lock.unlock();
            return -1;
        }

        Log.d("usbDeviceDriver", "writeUsbDevice, data: " + BytesUtil.toHexString(data) + ", len: " + len + ", timeout: " + timeOut);
        if (data == null || data.length < len) {
            Log.e("usbDeviceDriver", "writeUsbDevice data is invalid!");
            lock.unlock();
            return -2;
        }

        ret = bulkTransferWrite(data, len, timeOut);
        Log.d("usbDeviceDriver", "writeUsbDevice ret: " + ret);
        lock.unlock();
        return ret;
    }


    /**
     * Fills data with up to len bytes. Each request is capped at inEndpointMaxPacketSize, e.g. len
     * 150 with a 64-byte maximum asks for 64, 64, then 22 when each read comes back full. A
     * shorter read is followed by a request for the remainder. It returns the total read, -1 when
     * not opened, -2 when the buffer is too small and -3 when the first transfer fails.
     */
    public int readUsbDevice(byte[] data, int len, int timeOut) {
        byte[] packet = null;
        int reqLen = 0, readLen = 0, totalLen = 0;

        lock.lock();

        if (!opened) {
            Log.d("usbDeviceDriver", "readUsbDevice usb device is not open");
            lock.unlock();
            return -1;
        }

        Log.d("usbDeviceDriver", "readUsbDevice, len: " + len + ", timeout: " + timeOut);
        if (data == null || data.length < len) {
            Log.e("usbDeviceDriver", "readUsbDevice data is invalid");
            lock.unlock();
            return -2;
        }

        while (len != 0) {
            reqLen = len > inEndpointMaxPacketSize ? inEndpointMaxPacketSize : len;
            packet = bulkTransferRead(reqLen, timeOut);
            if (packet == null) { // read fail
                // A failure after some bytes have arrived is reported as a short read of totalLen,
                // not as an error.
                if (totalLen > 0) {  // have read data
                    lock.unlock();
                    return totalLen;
                } else {
                    Log.e("usbDeviceDriver", "readUsbDevice failed!");
                    lock.unlock();
                    return -3;
                }
            }

            // An empty packet is retried once. If the retry is also empty, zero bytes are copied
            // and the loop simply asks again with the same remaining len.
            if (packet.length == 0) {
                Log.d("usbDeviceDriver", "readUsbDevice recv len=0, read again");
                packet = bulkTransferRead(reqLen, timeOut);
            }

            if (packet == null) {
                if (totalLen > 0) {
                    lock.unlock();
                    return totalLen;
                } else {
                    Log.d("usbDeviceDriver", "readUsbDevice read failed!");
                    lock.unlock();
                    return -3;
                }
            }

            System.arraycopy(packet, 0, data, totalLen, packet.length);
            readLen = packet.length;
            totalLen += readLen;
            len -= readLen;
            // Keeps the loop condition len != 0 from ever seeing a negative remainder.
            if (len < 0) {
                len = 0;
            }
        }

        Log.d("usbDeviceDriver", "readUsbDevice, len: " + totalLen + ", data: " + BytesUtil.toHexString(data));

        lock.unlock();
        return totalLen;
    }

    /**
     * Must be called before any open, since the open passes this parser to the new ReadThread and
     * calls setReadThread on it; the value survives closeDeviceUSB.
     */
    public void setParserThread(ParserThread parserThread) {
        Log.d("usbDeviceDriver", "setParserThread");
        this.parserThread = parserThread;
    }



}
