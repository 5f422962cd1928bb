/*
 * Runs a remote key injection between a terminal reached through a CommunicationManagerBase and a
 * TLS server, acting as a relay that turns device replies into text requests and turns server
 * replies back into device commands. InjectionJob drives the sequence: handshake with the device,
 * open the socket, then three request/response rounds (PEDI once, PEDK repeated until the server
 * reports nothing remaining, PEDV once). In each round a build method fills sendBuffer, a
 * ReadThread collects the reply into recvData and signals responseSignal, and the matching
 * operation method reads tags from recvData and issues device commands. deviceRandom, recvData,
 * sendBuffer and remainLen are shared between these steps, so the methods only work in that order.
 */
package com.landicorp.rkmssrc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.StrictMode;
import android.util.Log;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Holds per-job state in instance fields, so one instance must not run two InjectionJob calls at
 * once.
 */
public class RKMSInjection {
	/**
	 * Reads one server response per thread: it accumulates bytes until the text ends with ']', the
	 * stream ends, or a read fails, and in every case opens responseSignal exactly once before
	 * exiting.
	 */
	class ReadThread extends Thread {
		@Override
		public void run() {
			// Reset here because closeSocket from an earlier job leaves mStop true, which would
			// otherwise end this loop before the first read.
			mStop = false;

			while (!mStop) {
				try {
					// At most 3072 bytes per read; longer responses arrive over several iterations
					// and are joined in recvData.
					byte[] readBuffer = new byte[3*1024];
					String strRecv;
					int readLen = 0;
					
					// Blocks until data arrives, the peer closes the stream (returns -1), or the
					// 60 second read timeout set in openSocket throws an IOException.
					readLen = inputStream.read(readBuffer, 0, readBuffer.length);
					strRecv = new String();
					Log.d("RKMS_Injection&Switch", "1.0.6.0613--ReadfromRKMS:read from stream success1:" + Integer.toString(readLen));
					if (readLen > 0) {					
						for(int i = 0; i < readLen; i++)
						{
							// Each byte becomes one char by sign extension, so a byte such as 0x41
							// becomes 'A' and bytes of 0x80 and above become chars above 0xFF00
							// rather than Latin-1 characters.
							strRecv += (char)readBuffer[i];
						}
						
						// Appended to the shared field rather than kept locally because
						// InjectionJob and getTagValue read the response from recvData after the
						// signal opens.
						recvData += strRecv;
						Log.d("RKMS_Injection&Switch", "1.0.6.0613--ReadfromRKMS:read from stream success2:" + strRecv);
						// a complete response ends with ']'
						if (recvData.charAt(recvData.length()-1) == ']')
						{
							// Waking the waiter and leaving the loop means one thread serves
							// exactly one response; InjectionJob starts a new ReadThread for each
							// round.
							responseSignal.open();
							break;
						}
					}
					else if (readLen < 0) {
						// the server closed the connection before a complete response
						responseSignal.open();
						break;
					}
				} catch (IOException e) {
					Log.d("RKMS_Injection&Switch", "1.0.6.0613--ReadfromRKMS:"+e.getMessage());
					e.printStackTrace();
					// Covers timeouts and the stream being closed by closeSocket; opening the
					// signal lets InjectionJob stop waiting early, after which its ']' check fails
					// and the job returns 70.
					responseSignal.open();
					break;
				}				
			}
		}
	}
	
	public RKMSInjection() {
	}

	/**
	 * Returns 0 on success or a nonzero status: 67 for an empty group name, 1 for a missing or
	 * disconnected manager, 66 when the socket can't be opened, 69/72/74 when sending a
	 * PEDI/PEDK/PEDV request fails, 70 when a response times out or lacks the closing ']', or the
	 * code passed up from a build or operation step. Every exit path calls manager.setCallBack(cb)
	 * when a manager exists.
	 */
	public byte InjectionJob(Context context, CommunicationManagerBase manager, String DevGroupName, CommunicationCallBack cb) {
		this.context = context;
		// Checked before the connection test, so an empty group name yields 67 even when the
		// manager is null or disconnected.
		if (DevGroupName == null || DevGroupName.length() == 0) {
			if (manager != null) {
				manager.setCallBack(cb);
			}
			return 67;
		}
		else {
			devGroupName = DevGroupName;
		}
		// Returns before anything is sent; no socket has been opened yet, so nothing needs closing
		// here.
		if (manager == null || !manager.isConnected()) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:bluetooth is close;mManager == null");
			if (manager != null) {
				manager.setCallBack(cb);
			}
			return 1;
		}
		// Every device command helper sends through transfer, so the manager must be set before
		// shakeHand runs.
		transfer.mManager = manager;
		// shakeHand also sets ip and port, which openSocket needs; its failure is returned
		// unchanged as 1.
		byte ret = shakeHand();
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:shake hand fail!");
			manager.setCallBack(cb);
			return ret;
		}
		else{
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:shake hand success!");
		}
		
		// Any failure from openSocket is reported as 66, not as openSocket's own return value.
		ret = openSocket();
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:InjectionJob:openSocket fail");
			manager.setCallBack(cb);
			return 66; 
		}
		
		// On failure the socket is closed but no return code is sent to the device, because the
		// failing step was a device exchange.
		ret = buildPedisRequest();
		if (ret != 0) {
			closeSocket();
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:get data from RP75X fail!");
			manager.setCallBack(cb);
			return ret;
		}
		else
		{
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDIS:get data from RP75X success!");
		}
		
		// Cleared before the reader starts so a ']' left from an earlier round cannot satisfy the
		// wait below.
		recvData = "";
		// The reader is started before the request is written so it is already blocked in read
		// when the response arrives.
		Thread thread = new Thread(new ReadThread());
		thread.start();
		
		ret = sendToRkms(sendBuffer, sendLength);
		if (ret != 0) {
			closeSocket();
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDIS send data to RKMS fail!");
			// Tells the device the round failed with status 1 before the job gives up.
			sendRetCode((byte) 1);
			manager.setCallBack(cb);
			return 69;
		}
		else {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEIDS send data to RKMS success!");
		}
		
		// Waits up to 120000 ms; block returns false on timeout, and the endsWith check also
		// rejects responses cut short by EOF or a read error, both of which open the signal
		// without a closing ']'.
		boolean data_ret = responseSignal.block(120000);
		if (!data_ret || !recvData.endsWith("]"))
		{
			// close is needed so the next round's block waits for its own reader instead of
			// returning at once on the still-open signal.
			responseSignal.close();
			closeSocket();
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS recv from RKMS:data error!");
			sendRetCode((byte) 1);
			manager.setCallBack(cb);
			return 70;
		}
		// Same reset on the success path, before the next round's reader can open the signal
		// again.
		responseSignal.close();
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:read data from RKMS success!recvlen:" + Integer.toString(recvData.length()));
		ret = pedis2Operation();
		if (ret != 0) {
			closeSocket();
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDIS2 operation fail!");
			manager.setCallBack(cb);
			return ret;
		}
		else
		{
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDIS2 operation success!");
		}

		// Cleared before the loop; pedks2Operation sets it from the server's KN value, and the
		// loop repeats the PEDK round until that value is 0.
		remainLen = 0;
		// A do-while so at least one PEDK round always runs; a failed round exits the whole job
		// without retrying.
		do 
		{
			ret = buildPedksRequest();
			if (ret != 0) {
				closeSocket();
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDKS:get data from RP75X fail!");
				manager.setCallBack(cb);
				return ret;
			}
			else
			{
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDKS:get data from RP75X success!");
			}
			
			recvData = "";
			thread = new Thread(new ReadThread());
			thread.start();
			
			ret = sendToRkms(sendBuffer, sendLength);
			if (ret != 0) {
				closeSocket();
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDKS send data to RKMS fail!");
				sendRetCode((byte) 1);
				manager.setCallBack(cb);
				return 72;
			}
			else {
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDKS send data to RKMS success!");
			}
			
			data_ret = responseSignal.block(120000);
			if (!data_ret || !recvData.endsWith("]"))
			{
				responseSignal.close();
				closeSocket();
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS recv from RKMS:data error!");
				sendRetCode((byte) 1);
				manager.setCallBack(cb);
				return 70;
			}
			responseSignal.close();
			
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:read data from RKMS success!recvlen:" + Integer.toString(recvData.length()));
			ret = pedks2Operation();
			if (ret != 0) {
				closeSocket();
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDKS2:operation fail!");
				manager.setCallBack(cb);
				return ret;
			}
			else
			{
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDKS2:operation success!");
			}
		} while(remainLen != 0);

		// Runs only after the last PEDK round, and rebuilds deviceRandom with a fresh device
		// random that pedvs2Operation later hashes.
		ret = buildPedvsRequest();
		if (ret != 0) {
			closeSocket();
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDVS:get data from RP75X fail!");
			manager.setCallBack(cb);
			return ret;
		}
		else
		{
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDV:get data from RP75X success!");
		}
		
		recvData = "";
		thread = new Thread(new ReadThread());
		thread.start();
		
		ret = sendToRkms(sendBuffer, sendLength);
		if (ret != 0) {
			closeSocket();
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDVS send data to RKMS fail!");
			sendRetCode((byte) 1);
			manager.setCallBack(cb);
			return 74;
		}
		else {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDVS send data to RKMS success!");
		}
		
		data_ret = responseSignal.block(120000);
		if (!data_ret || !recvData.endsWith("]"))
		{
			responseSignal.close();
			closeSocket();
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS recv from RKMS:data error!");
			sendRetCode((byte) 1);
			manager.setCallBack(cb);
			return 70;
		}
		responseSignal.close();
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:read data from RKMS success!recvlen:" + Integer.toString(recvData.length()));
		ret = pedvs2Operation();
		if (ret != 0) {
			closeSocket();
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDVS2:send data to RP75X fail!");
			manager.setCallBack(cb);
			return ret;
		}
		else
		{
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--InjectionJob:PEDVS2:send data to RP75X success!");
		}
			
		// Success path: close the socket and restore the manager callback before returning 0.
		closeSocket();
		manager.setCallBack(cb);
		return 0;
	}
	
	/**
	 * Returns the port chosen by the last shakeHand; 0 before any job has reached that step.
	 */
	public int GetPort() {
		return port;
	}
	
	/**
	 * Returns the address string chosen by the last shakeHand; empty before any job has reached
	 * that step.
	 */
	public String GetIP() {
		return ip;
	}
	

	
	/**
	 * Sends the two-byte command 0x99 0x30 with a 10000 ms timeout and requires reply byte 1 to be
	 * 0; returns 1 on any failure. Bytes after index 1 are read as characters and only the part
	 * after the first ';' is logged, while ip and port come from the system properties
	 * com.landicorp.rkmssrc.ip and com.landicorp.rkmssrc.port with built-in defaults.
	 */
	private byte shakeHand () {
		byte ret = 0;
		List<Byte> shakeRETBuffer = new ArrayList<Byte>();
		byte[] shakeCMD = new byte[2];
		String ipStr ="";
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--shake hand begin--");
		
		//shake hand
		shakeCMD[0]=(byte)0x99;
		shakeCMD[1]=(byte)0x30;
		// A nonzero return from SentRecvMSG is treated as a transport failure, and in that case
		// the reply list is not read.
		ret = transfer.SentRecvMSG(shakeCMD, shakeCMD.length, 10000, shakeRETBuffer);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_ShakeHandhand:shake cmd sent fail");
			return 1;
		}
	
		// The status is read from index 1; index 0 is not checked.
		if (shakeRETBuffer.get(1) != 0x00) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_ShakeHandhand:hand shake fail!");
			return 1;
		}
		
		// Example: reply bytes 00 00 'a' ';' '9' give ipStr "a;9", so start_pos is 1 and "9" is
		// logged as the port.
		for (int i = 2; i < shakeRETBuffer.size(); i++) {
			ipStr += (char)(byte)shakeRETBuffer.get(i);
		}
		
		// If there is no ';', start_pos is -1 and the substring below starts at 0, so the whole
		// payload is logged.
		int start_pos = ipStr.indexOf(";");
		// the address reported by the device is not used; the server is a setting
		ip = System.getProperty("com.landicorp.rkmssrc.ip", "203.0.113.71");
		// Integer.getInteger returns the default when the property is missing or not a valid
		// integer.
		port = Integer.getInteger("com.landicorp.rkmssrc.port", 6120);
		Log.d("RKMS_Injection&Switch", "1.0.6.0613IP=" + ip.replaceAll("[\r\n]", "") + "  Port=" + ipStr.substring(start_pos+1, ipStr.length()).replaceAll("[\r\n]", ""));
		
		return 0;
	}
	

	/**
	 * Sends 0x42 0x00 followed by SignLen bytes of SignData; only 2 + SignLen bytes of the larger
	 * buffer go out. Returns 1 on transport failure or when reply byte 1 is nonzero, else 0.
	 */
	private byte verifySign(byte[] SignData, int SignLen) {
		List<Byte> recvdata = new ArrayList<Byte>();
		byte ret = 0;
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIStartVerifySign begin--");
		
		byte[] sendbuffer = new byte[SignLen + 256];
		sendbuffer[0] = (byte) 0x42;
		sendbuffer[1] = (byte) 0x00;
		System.arraycopy(SignData, 0, sendbuffer, 2, SignLen);
			
		ret = transfer.SentRecvMSG(sendbuffer, 2 + SignLen, 10000, recvdata);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIStartVerifySign:sent command fail");
			return 1;
		}
			
		if (recvdata.get(1) != 0x00) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIStartVerifySign:verifysign fail!");
			return 1;
		}

		return 0;
	}
	

	/**
	 * Sends 0x42 0x0C and copies the reply payload, starting at reply index 2, to AlgInfo[0]; sets
	 * realLen[0] to the reply size minus 2 and returns the device status byte, or 1 on transport
	 * failure.
	 */
	private byte getAlgorithmInfo(byte[] AlgInfo
							      , int[] realLen) {
		byte ret = 0;
		List<Byte> recvdata = new ArrayList<Byte>();
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetAlgrithminfo begin--");
		
		byte[] sendbuffer = new byte[2];
		sendbuffer[0] = (byte) 0x42;
		sendbuffer[1] = (byte) 0x0C;
			
		ret = transfer.SentRecvMSG(sendbuffer, sendbuffer.length, 10000, recvdata);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetAlgrithminfo:sent command fail");
			return 1;
		}
			
		// realLen is written below even when this status is nonzero, but AlgInfo is filled only
		// when the status is 0.
		ret = recvdata.get(1);
		byte[] data = new byte[512];
		if (ret == 0x00) {				
			for (int i = 2; i < recvdata.size(); i++) {
				data[i] = recvdata.get(i);
			}
			
			// The loop above places payload byte n at data[2 + n], so copying from offset 2 lines
			// it up at AlgInfo[0].
			System.arraycopy(data, 2, AlgInfo, 0, recvdata.size());
		}
		
		realLen[0] = recvdata.size()-2;
		
		return ret;
	}
	

	/**
	 * Sends 0x42 0x03 plus CertType and copies the reply bytes from index 2 into Cert starting at
	 * 0; realLen[0] becomes the reply size minus 2 whatever the status.
	 */
	private byte getDeviceCert(byte CertType
							   , byte[] Cert, int[] realLen)
	{
		byte ret = 0;
		List<Byte> recvdata = new ArrayList<Byte>();
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetDeviceCert begin--");
		
		byte[] sendbuffer = new byte[3];
		sendbuffer[0] = (byte) 0x42;
		sendbuffer[1] = (byte) 0x03;
		sendbuffer[2] = CertType;
			
		ret = transfer.SentRecvMSG(sendbuffer, sendbuffer.length, 10000, recvdata);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetDeviceCert:devicecert fail");
			return 1;
		}
			
		ret = recvdata.get(1);
		if ( ret == 0x00) {
			for (int i = 2; i < recvdata.size(); i++) {
				Cert[i-2] = recvdata.get(i);
			}
		}
			
		realLen[0] = recvdata.size()-2;
		
		return ret;
	}
	

	/**
	 * Sends 0x42 0x0A plus retcode to report an outcome to the device; returns 1 if the transfer
	 * fails, otherwise the device's status byte at reply index 1.
	 */
	private byte sendRetCode(byte retcode) {
		List<Byte> recvdata = new ArrayList<Byte>();
		byte ret = 0;
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendRetCode begin--");
		
		byte[] sendbuffer = new byte[3];
		sendbuffer[0] = (byte) 0x42;
		sendbuffer[1] = (byte) 0x0A;
		sendbuffer[2] = retcode;
			
		ret = transfer.SentRecvMSG(sendbuffer, sendbuffer.length, 10000, recvdata);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendRetCode:sent return code fail");
			return 1;
		}
		else {
			ret = recvdata.get(1);
			if (ret == 0)
			{
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendRetCode:done");
			}
		}
				
		return ret;
	}
	

	/**
	 * Sends 0x42 0x04, CertType, CertDepth, then CertLen certificate bytes (4 + CertLen in total);
	 * returns 1 on transport failure, else reply byte 1.
	 */
	private byte sendRkmsCert(byte CertType, byte CertDepth
							  , byte[] Cert, int CertLen)
	{
		List<Byte> recvdata = new ArrayList<Byte>();

		byte ret = 0;
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendRKMSCert begin--");
		
		byte[] sendbuffer = new byte[CertLen + 256];
		sendbuffer[0] = (byte) 0x42;
		sendbuffer[1] = (byte) 0x04;
		sendbuffer[2] = CertType;
		sendbuffer[3] = CertDepth;
		System.arraycopy(Cert, 0, sendbuffer, 4, CertLen);
			
		ret = transfer.SentRecvMSG(sendbuffer, 4 + CertLen, 10000, recvdata);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendRKMSCert: sent RKMS cert fail!");
			return 1;
		}
			
		return recvdata.get(1);
	}
	

	/**
	 * Sends 0x42 0x01, MoreData, WhichCmd, then data_len bytes; pedks2Operation uses WhichCmd 0x03
	 * and pedvs2Operation uses 0x05, both with MoreData 0, so each hash input goes in one message.
	 */
	private byte hashData(byte MoreData, byte WhichCmd
						  , byte[] data, int data_len) {
		List<Byte> recvdata = new ArrayList<Byte>();
		byte ret = 0;
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIHashData begin--");
		
		byte[] sendbuffer = new byte[data_len + 256];
		sendbuffer[0] = (byte) 0x42;
		sendbuffer[1] = (byte) 0x01;
		sendbuffer[2] = MoreData;
		sendbuffer[3] = WhichCmd;
		System.arraycopy(data, 0, sendbuffer, 4, data_len);
			
		ret = transfer.SentRecvMSG(sendbuffer, 4 + data_len, 10000, recvdata);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIHashData: sent hash fail!");
			return 1;
		}
			
		return recvdata.get(1);
	}
	

	/**
	 * Sends 0x42 0x06 with the requested length and copies reply bytes from index 2 into
	 * RandomData whenever the transfer returns 0; the reply's byte at index 1 is not examined
	 * here, so the method returns 0 on any successful transfer.
	 */
	private byte getDeviceRandom(byte NeedLen, byte[] RandomData, int[] realLen) {
		byte ret = 0;
		List<Byte> recvdata = new ArrayList<Byte>();
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetDeviceRandom begin--");
		
		byte[] sendbuffer = new byte[3];
		sendbuffer[0] = 0x42;
		sendbuffer[1] = 0x06;
		sendbuffer[2] = NeedLen;
			
		ret = transfer.SentRecvMSG(sendbuffer, sendbuffer.length, 10000, recvdata);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetDeviceRandom:get device random fail!");
			return 1;
		}
			
		if (ret == 0) {
			for (int i = 2; i < recvdata.size(); i++) {
				RandomData[i-2] = recvdata.get(i);
			}
		}
		
		realLen[0] = recvdata.size() -2;
			
		return ret;
	}
	

	/**
	 * Sends 0x42 0x07 plus WhichCmd (0x02 for PEDK, 0x04 for PEDV) and returns the device status;
	 * the payload is copied only when that status is 0, though realRecv[0] is always set.
	 */
	private byte getSignData(byte WhichCmd, byte[] SignData, int[] realRecv)
	{
		byte ret = 0;
		List<Byte> recvdata = new ArrayList<Byte>();
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetSignData begin--");
		
		byte[] sendbuffer = new byte[3];
		sendbuffer[0] = 0x42;
		sendbuffer[1] = 0x07;
		sendbuffer[2] = WhichCmd;
			
		ret = transfer.SentRecvMSG(sendbuffer, sendbuffer.length, 10000, recvdata);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetSignData:get sign data fail");
			return 1;
		}
			
		ret = recvdata.get(1);
		if (ret == 0) {
			for (int i = 2; i < recvdata.size(); i++) {
				SignData[i-2] = recvdata.get(i);
			}
		}
			
		realRecv[0] = recvdata.size() -2;
			
		return ret;
		
	}
	

	/**
	 * Sends 0x42 0x08 followed by the bytes decoded from the server's AP tag.
	 */
	private byte sendEncTk(byte[] EncTK, int EncTK_len) {
		List<Byte> recvdata = new ArrayList<Byte>();
		byte ret = 0;
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendEncTK begin--");
		
		byte[] sendbuffer = new byte[EncTK_len+256];
		sendbuffer[0] = 0x42;
		sendbuffer[1] = 0x08;
		System.arraycopy(EncTK, 0, sendbuffer, 2, EncTK_len);
			
		ret = transfer.SentRecvMSG(sendbuffer, 2 + EncTK_len, 10000, recvdata);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendEncTK:sent command fail!");
			return 1;
		}
			
		return recvdata.get(1);
	}
	

	/**
	 * Sends 0x42 0x09 followed by the bytes decoded from the server's KB tag.
	 */
	private byte sendEncKey(byte[] EncKey, int EncKey_len) {
		List<Byte> recvdata = new ArrayList<Byte>();
		byte ret = 0;
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendEnckey begin--");

		byte[] sendbuffer = new byte[EncKey_len+256];
		sendbuffer[0] = 0x42;
		sendbuffer[1] = 0x09;
		System.arraycopy(EncKey, 0, sendbuffer, 2, EncKey_len);
			
		ret = transfer.SentRecvMSG(sendbuffer, 2 + EncKey_len, 10000, recvdata);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendEnckey:send enckey fail");
			return 1;
		}
			
		return recvdata.get(1);
	}
	

	/**
	 * Sends 0x42 0x0B followed by the bytes decoded from the server's RD tag; used in both the
	 * PEDI and PEDK rounds.
	 */
	private byte sendRkmsRandom(byte[] Random, int Random_len) {
		List<Byte> recvdata = new ArrayList<Byte>();
		byte ret = 0;
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendRKMSRandom begin--");
		
		byte[] sendbuffer = new byte[Random_len+256];
		sendbuffer[0] = 0x42;
		sendbuffer[1] = 0x0B;
		System.arraycopy(Random, 0, sendbuffer, 2, Random_len);
			
		ret = transfer.SentRecvMSG(sendbuffer, 2 + Random_len, 10000, recvdata);
		if (ret!=0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKISendRKMSRandom:sent RD-RKMS fail");
			return 1;
		}
			
		return recvdata.get(1);
	}
	

	/**
	 * Sends 0x42 0x0D; the payload from reply index 2 is hex-encoded into the KV tag of the PEDV
	 * request.
	 */
	private byte getKv(byte[] KV, int[] realRecv)
	{
		byte ret = 0;
		List<Byte> recvdata = new ArrayList<Byte>();
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetKV begin--");
		
		byte[] sendbuffer = new byte[2];
		sendbuffer[0] = 0x42;
		sendbuffer[1] = 0x0D;
			
		ret = transfer.SentRecvMSG(sendbuffer, sendbuffer.length, 10000, recvdata);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetKV:get kv fail");
			return 1;
		}
			
		ret = recvdata.get(1);
		if (ret == 0)
		{
			for (int i = 2; i < recvdata.size(); i++) {
				KV[i-2] = recvdata.get(i);
			}
		}
			
		realRecv[0] = recvdata.size() -2;
			
		return ret;
	}
	

	/**
	 * Sends 0x42 0x02; buildPedksRequest reads the first two payload bytes as a big-endian count.
	 */
	private byte getKeyNum(byte[] KN, int[] realRecv) {
		byte ret = 0;
		List<Byte> recvdata = new ArrayList<Byte>();
		
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetKeyNum begin--");
		
		byte[] sendbuffer = new byte[2];
		sendbuffer[0] = 0x42;
		sendbuffer[1] = 0x02;
			
		ret = transfer.SentRecvMSG(sendbuffer, sendbuffer.length, 10000, recvdata);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKIGetKeyNum:get key num fail");
			return 1;
		}
		
		ret = recvdata.get(1);
		if (ret == 0)
		{
			for (int i = 2; i < recvdata.size(); i++) {
				KN[i-2] = recvdata.get(i);
			}
		}
		
		realRecv[0] = recvdata.size() -2;
			
		return ret;
	}
	

	/**
	 * Sends 0x42 0x0F 0x00 as the last device step of a successful job and returns the device
	 * status, or 1 if the transfer fails.
	 */
	private byte completeInject() {
		List<Byte> recvdata = new ArrayList<Byte>();
		byte ret = 0;
		
		byte[] sendbuffer = new byte[3];
		sendbuffer[0] = 0x42;
		sendbuffer[1] = 0x0F;
		sendbuffer[2] = 0x00;
			
		ret = transfer.SentRecvMSG(sendbuffer, sendbuffer.length, 10000, recvdata);
		if(ret!=0)
		{
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--EA_RKICompleteInject:send CompleteInject command fail");
			return 1;
		}
			
		ret = recvdata.get(1);
		return ret;
	}
	

	/**
	 * Produces "[AOPEDI;VS2;DG<group>;" followed by RG/RF flags from the device's algorithm TLVs,
	 * then "CC<hex>;CD<hex>;CE1;]" in sendBuffer. Returns 0x81 for an unknown TLV tag, 0x82 when
	 * tag 0x03 is absent, 1 for a length that is too large, or a device helper's failure code.
	 */
	private byte buildPedisRequest() {
		byte[] recvData = new byte[2048];
		byte[] tmp = new byte[512];
		int[] realLen = new int[1];
		byte ret = 0;
		sendLength = 0;
		boolean haveCertReturnMethod = false;
		// sendLength is reset above so each request overwrites the previous one from index 0.
		sendBuffer[sendLength++] = '[';
		appendTlv("AO", "PEDI");
		appendTlv("VS", "2");
		
		// The local recvData buffer shadows the response field; it holds device replies only.
		ret = getAlgorithmInfo(recvData, realLen);//get data from TLVs
		if(ret!=0)
		{
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS:get Algrithm info fail!");
			return ret;
		}
		// The group name goes after AO and VS and before the TLV-derived flags, so the field order
		// on the wire is fixed by this call order.
		appendTlv("DG", devGroupName);
			
		int i = 0;
		// Each entry is tag byte, length byte, value; the condition requires that both header
		// bytes remain. Example: payload 02 01 31 03 01 30 (realLen 6) yields "RG1;" then "RF0;".
		while(i+1 < realLen[0])
		{
			byte tag = recvData[i];
			i++;
			byte len = recvData[i];
			
			i++;
			// Only rejects a length larger than the whole payload; the copy then takes len bytes
			// starting at i.
			if (len > realLen[0]) 
			{
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS:TLV length error!");
				return 1;
			}
			
			System.arraycopy(recvData, i, tmp, 0, len);
			i = i + len;
				
			switch (tag) 
			{
				// Tag 0x01 is accepted but adds nothing to the request.
				case 0x01:
					break;
				case 0x02:
					Log.d("", "");
					// 0x31 is the ASCII digit '1'; any other first value byte produces "0".
					if (tmp[0] == 0x31)
						appendTlv("RG", "1");
					else
						appendTlv("RG", "0");
				
					break;
				case 0x03:
					if (tmp[0] == 0x31)
						appendTlv("RF", "1");
					else
						appendTlv("RF", "0");
					// Tag 0x03 is required; its absence is reported after the loop as 0x82.
					haveCertReturnMethod = true;
					break;
				default:
					// Zeroing the tag marks it unknown for the check below, which stops at the
					// first unknown tag.
					tag = 0;
					break;
			}
				
			if (tag == 0) 
			{
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS:TLV Tag error");
				return (byte) 0x81;
			}
		}
			
		if (!haveCertReturnMethod)
		{
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS:do not have RKMS cert return method");
			return (byte) 0x82;
		}
			
		// Certificate type 0x31 is sent as CC and type 0x30 as CD; the same buffer is reused, so
		// each certificate is hex-encoded before the next call overwrites it.
		ret = getDeviceCert((byte) 0x31, recvData, realLen);
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS:EA_RKIGetDeviceCert!!!!!!!!!!");
		if(ret!=0)
		{
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS:EA_RKIGetDeviceCert encrypt cert error!");
			return ret;
		}
		appendTlv("CC", bytesToHex(recvData, realLen[0]));
			
		ret = getDeviceCert((byte) 0x30, recvData, realLen);
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS:EA_RKIGetDeviceCert!!!!!!!!!!2");
		if(ret!=0)
		{
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS:EA_RKIGetDeviceCert sign cert error!");
			return ret;
		}
		appendTlv("CD", bytesToHex(recvData, realLen[0]));
    	appendTlv("CE", "1");
		// The closing ']' is what ReadThread-style parsing on the server side and the length sent
		// by sendToRkms both rely on; sendLength now covers the whole request.
		sendBuffer[sendLength++] = ']';
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS:success!");
		
		return ret;
	}
	

	/**
	 * Checks the PEDI response in recvData: AO must be "PEDI" and AN must be "Y", then
	 * acknowledges with status 0 and forwards the CD certificate (type 0), CC certificate (type 1)
	 * and RD random to the device. Each missing tag is reported to the device and returned as its
	 * own code (0x47, 0x01, 0x30, 0x31, 0x32).
	 */
	private byte pedis2Operation() {
		byte ret = 0;
		String queryStr = "";
		byte[] bData = new byte[8192];
		int[] bDataLen = new int[1];
		
		queryStr = getTagValue("AO");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:can't get code id");
			ret = 0x47;
			sendRetCode(ret);
			return ret;
		}
		
		// A different AO value is passed to handleErrorCode, so a response whose AO is "ERRO" maps
		// its AM tag to a specific code.
		if (queryStr.compareTo("PEDI") != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:it's not PEDI");
			sendRetCode((byte)0x01);
			return handleErrorCode(queryStr);
		}
			
		queryStr = getTagValue("AN");
		if (queryStr.length() == 0) {
			ret = 0x01;
			sendRetCode(ret);
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:can not get answer code");
			return ret;
		}
			
		// "N" becomes 0x49 and any other non-"Y" value becomes 0x01; the chosen code is both sent
		// to the device and returned.
		if (queryStr.compareTo("Y") != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:answer code is wrong");
			if (queryStr.compareTo("N") == 0)
				ret = (byte) 0x49;
			else
				ret = 0x01;
				
			sendRetCode(ret);
			return ret;
		}
			
		// The acknowledgement comes before the certificates are read, so a later missing tag sends
		// a second return code.
		ret = sendRetCode((byte) 0x00);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:send retcode fail");
			return ret;
		}
			
		String signCert;
		signCert = getTagValue("CD");
		if (signCert.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:get RKMS(CD) sign cert fail");
			ret = 0x30;
			sendRetCode(ret);
			return ret;
		}
			
		// bData is reused for each decoded field, so each field must be sent before the next
		// decode overwrites it.
		hexToBytes(signCert, bData, bDataLen);
		ret = sendRkmsCert((byte) 0x00, (byte) 0x00, bData, bDataLen[0]);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:send RKMS(CD) sign cert fail");
			return ret;
		}
			
		String encCert;
		encCert = getTagValue("CC");
		if (encCert.length() == 0) {
			ret = 0x31;
			sendRetCode(ret);
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:can not get encrypt cert");
			return ret;
		}
			
		hexToBytes(encCert, bData, bDataLen);
		ret = sendRkmsCert((byte) 0x01, (byte) 0x00, bData, bDataLen[0]);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:sent RKMS cert fail");
			return ret;
		}
			
		String RD_RKMS;
		RD_RKMS = getTagValue("RD");
		if (RD_RKMS.length() == 0) {
			ret = 0x32;
			sendRetCode(ret);
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:get random data fail");
			return ret;
		}
			
		hexToBytes(RD_RKMS, bData, bDataLen);
		ret = sendRkmsRandom(bData, bDataLen[0]);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDIS2:send random data fail");
			return ret;
		}
			
		return 0;
	}
	

	/**
	 * Produces "[AOPEDK;FC1;CE1;KN<count>;RD<hex>;KA<hex>;]" and saves the 4-byte device random in
	 * deviceRandom for pedks2Operation.
	 */
	private byte buildPedksRequest() {
		byte[] recvData = new byte[2048];		
		int[] realLen = new int[1];
		byte ret = 0;
		sendLength = 0;
				
		sendBuffer[sendLength++] = '[';
		appendTlv("AO", "PEDK");
		appendTlv("FC", "1");
    	appendTlv("CE", "1");
    	        
		ret = getKeyNum(recvData, realLen);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS:get key num fail");
			return ret;
		}

		// Example: payload bytes 0x01 0x2C give 256 * 1 + (2 * 16 + 12) = 300, so "KN300;" is
		// appended; the nibble arithmetic yields the unsigned value of the second byte.
		int keyNum = recvData[0];
    	keyNum = 256 * keyNum + ((((recvData[1]>>4)&0x0F)*16) + (recvData[1]&0x0F));
		appendTlv("KN", Integer.toString(keyNum));

		ret = getDeviceRandom((byte)0x04, recvData, realLen);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS:get dev RD fail");
			return ret;
		}
		
		// Kept in fields because the response round needs the same random after recvData has been
		// reused.
		deviceRandomLen = realLen[0];
		System.arraycopy(recvData, 0, deviceRandom, 0, realLen[0]);
			
		appendTlv("RD", bytesToHex(recvData, realLen[0]));

		ret = getSignData((byte) 0x02, recvData, realLen);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS:get sign data fail");
			return ret;
		}
			
		appendTlv("KA", bytesToHex(recvData, realLen[0]));
		sendBuffer[sendLength++] = ']';
		
		return 0;
	}
	

	/**
	 * Checks the PEDK response, sets remainLen from KN, builds the hash input [KN as two
	 * bytes]['Y'][AP and KB bytes][device random][server RD][0x01], sends it with hashData,
	 * verifies the KA signature, then passes the AP and KB blocks to the device.
	 */
	private byte pedks2Operation() {
		byte ret = 0;
		String tr34Block = "";
		String keyBlock = "";
		String queryStr = "";
		String signedData = "";
		int[] realRecvLen = new int[1];
		byte[] recvData = new byte[8192];
		int i;
		byte[] sendbuf = new byte[8192];
		
		queryStr = getTagValue("AO");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:AO[cannot get code id]");
			ret = 0x47;
			sendRetCode(ret);
			return ret;
		}
		
		if (queryStr.compareTo("PEDK") != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:PEDK[code id error]");
			sendRetCode((byte)0x01);
			return handleErrorCode(queryStr);
		}
			
		queryStr = getTagValue("KN");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:PEDK[code id error]");
			ret = 0x33;
			sendRetCode(ret);
			return ret;
		}
		
		// KN must be a decimal integer string; remainLen takes this value even if a later check in
		// this method fails.
		int len = Integer.parseInt(queryStr);
		remainLen = len;
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2: RemainLen=" + Integer.toString(remainLen));
		// Values below 100 are sent as 0 then the value; larger ones as hundreds then remainder,
		// e.g. 250 becomes 2, 50.
		if (len> -1 && len < 100) {
			sendbuf[0] = (byte)(0);
			sendbuf[1] = (byte)(len&0xFF);
		} else {
			sendbuf[0] = (byte)(len / 100);
			sendbuf[1] = (byte)(len % 100);
		}
			
		queryStr = getTagValue("AN");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:AN[cannot get answer code]");
			ret = 0x38;
			sendRetCode(ret);
			return ret;
		}
			
		if (queryStr.compareTo("Y") != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:answer code is wrong");
			if (queryStr.compareTo("N") == 0)
				ret = (byte) 0x49;
			else
				ret = 0x01;
			
			sendRetCode(ret);
			return ret;
		}
			
		// The 'Y' byte is written only after AN has been checked to be "Y".
		sendbuf[2] = 'Y';
		ret = sendRetCode((byte) 0x00);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:sent return code fail");
			return ret;
		}
			
		tr34Block = getTagValue("AP");
		if (tr34Block.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:AP[cannot get tr34block]");
			ret = 0x34;
			sendRetCode(ret);
			return ret;
		}
			
		// AP and KB are joined as hex text first so they decode into one contiguous run of bytes.
		signedData += tr34Block;
		keyBlock = getTagValue("KB");
		if (keyBlock.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:KB[cannot get asn1kb]");
			ret = 0x35;
			sendRetCode(ret);
			return ret;
		}
			
		signedData += keyBlock;
		Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:KB=" + keyBlock);
			
		hexToBytes(signedData, recvData, realRecvLen);
		// Index 3 follows the two KN bytes and the 'Y' byte.
		i = 3;
		System.arraycopy(recvData, 0, sendbuf, i, realRecvLen[0]);
		i += realRecvLen[0];	
		// Uses the device random saved by buildPedksRequest in the same round.
		System.arraycopy(deviceRandom, 0, sendbuf, i, deviceRandomLen);
		i += deviceRandomLen;
			
		queryStr = getTagValue("RD");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:RD[cannot not get padding method]");
			ret = 0x32;
			sendRetCode(ret);
			return ret;
		}
			
		hexToBytes(queryStr, recvData, realRecvLen);
		ret = sendRkmsRandom(recvData, realRecvLen[0]);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:sent RKMS Random fail");
			return ret;
		}

		// Copied after sendRkmsRandom because recvData still holds the decoded RD bytes at this
		// point; the KA decode below overwrites them.
		System.arraycopy(recvData, 0, sendbuf, i, realRecvLen[0]);
		i += realRecvLen[0];	
			
		queryStr = getTagValue("CE");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:CE[cannot get padding method]");
			ret = 0x36;
			sendRetCode(ret);
			return ret;
		}
			
		// CE only has to be present; its value is not read, and a literal 1 is appended.
		sendbuf[i++] = (byte)1;
		
		// Example: AP and KB decoding to 300 bytes with 4-byte randoms on both sides gives i = 3 +
		// 300 + 4 + 4 + 1 = 312 bytes hashed.
		ret = hashData((byte) 0x00, (byte) 0x03, sendbuf, i);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:sent HASH fail");
			return ret;
		}		

		queryStr = getTagValue("KA");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:get sign data fail");
			ret = 0x37;
			sendRetCode(ret);
			return ret;
		}
			
		hexToBytes(queryStr, recvData, realRecvLen);
			
		ret = verifySign(recvData, realRecvLen[0]);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:KA[verifysign fail]");
			return ret;
		}
			
		// AP and KB are decoded again because recvData was overwritten by the RD and KA decodes.
		hexToBytes(tr34Block, recvData, realRecvLen);
		ret = sendEncTk(recvData, realRecvLen[0]);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:sent EncTK fail");
			return ret;
		}
		
		hexToBytes(keyBlock, recvData, realRecvLen);
		
		ret = sendEncKey(recvData, realRecvLen[0]);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDKS2:sent Enckey fail");
			return ret;
		}
			
		return 0;
	}
	

	/**
	 * Produces "[AOPEDV;CE1;RD<hex>;KV<hex>;KA<hex>;]" and overwrites deviceRandom with a fresh
	 * device random for pedvs2Operation.
	 */
	private byte buildPedvsRequest()
	{
		byte[] recvData = new byte[2048];		
		int[] realLen = new int[1];
		byte ret = 0;
		sendLength = 0;
		
		sendBuffer[sendLength++] = '[';
		appendTlv("AO", "PEDV");
		appendTlv("CE", "1");
		
		ret = getDeviceRandom((byte)0x04, recvData, realLen);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS:get dev RD fail");
			return ret;
		}
			
		deviceRandomLen = realLen[0];

		System.arraycopy(recvData, 0, deviceRandom, 0, realLen[0]);
			
		appendTlv("RD", bytesToHex(recvData, realLen[0]));
	
		ret = getKv(recvData, realLen);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS:get KV fail!");
			return ret;
		}
		
		appendTlv("KV", bytesToHex(recvData, realLen[0]));
			
		ret = getSignData((byte) 0x04, recvData, realLen);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS:get sign data fail");
			return ret;
		}
			
		appendTlv("KA", bytesToHex(recvData, realLen[0]));
		sendBuffer[sendLength++] = ']';
		
		return ret;
	}
	

	/**
	 * Checks the PEDV response (AO "PEDV", BB "Y"), acknowledges it, hashes ['Y'][device
	 * random][server RD][0x01] with hashData command 0x05, verifies the KA signature and finishes
	 * with completeInject.
	 */
	private byte pedvs2Operation() {
		byte ret = 0;
		String queryStr = "";
		int[] realLen = new int[1];
		byte[] recvData = new byte[2048];
		byte[] encStrData = new byte[1024];
	
		
		queryStr = getTagValue("AO");
		if (queryStr.length() == 0) {
			ret = 0x47;
			sendRetCode(ret);
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:cannot get code id");
			return ret;
		}
			
		if (queryStr.compareTo("PEDV") != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:cod id is not PEDV");
			sendRetCode((byte)0x01);
			return handleErrorCode(queryStr);
		}
			
		queryStr = getTagValue("BB");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:cannot get return code");
			ret = 0x39;
			sendRetCode(ret);
			return ret;
		}
			
		if (queryStr.compareTo("Y") != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:answer code is error!");
			if (queryStr.compareTo("N") == 0)
				ret = (byte) 0x49;
			else
				ret = 0x01;
			
			sendRetCode(ret);
			return ret;
		}
			
		// 0x59 is ASCII 'Y', the first byte of the hash input.
		encStrData[0] = 0x59;
			
		ret = sendRetCode((byte) 0x00);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:send return code fail");
			return ret;
		}
			
		// Example: a 4-byte device random and a 4-byte RD give a hash input of 1 + 4 + 4 + 1 = 10
		// bytes.
		System.arraycopy(deviceRandom, 0, encStrData, 1, deviceRandomLen);
		int i = 1 + deviceRandomLen;
					
		queryStr = getTagValue("RD");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:get RKMS RD fail");
			ret = 0x32;
			sendRetCode(ret);
			return ret;
		}
			
		hexToBytes(queryStr, recvData, realLen);
		
		System.arraycopy(recvData, 0, encStrData, i, realLen[0]);
		i += realLen[0];		
			
		queryStr = getTagValue("CE");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:CE[cannot get padding method]");
			ret = 0x36;
			sendRetCode(ret);
			return ret;
		}
			
		// As in pedks2Operation, CE must be present but a literal 0x01 is appended.
		encStrData[i++] = 0x01;
		
		ret = hashData((byte) 0x00, (byte) 0x05, encStrData, i);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:send RKIHashData fail");
			return ret;
		}
			
		queryStr = getTagValue("KA");
		if (queryStr.length() == 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:get sign data fail");
			ret = 0x37;
			sendRetCode(ret);
			return ret;
		}
			
		hexToBytes(queryStr, recvData, realLen);
			
		ret = verifySign(recvData, realLen[0]);
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:sent VerifySign fail");
			return ret;
		}
			
		ret = completeInject();
		if (ret != 0) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--PEDVS2:send CompleteInject command fail");
			return ret;
		}
			
		return 0;
	}
	
	
	
	/**
	 * Connects to ip:port over TLS and sets inputStream and outputStream; returns 0 on success or
	 * 1 on failure, closing a half-opened socket on I/O errors.
	 */
	@SuppressLint("NewApi")
	private byte openSocket() {
		SSLContext ssl_context = null;
		// penaltyLog only logs violations, so this policy does not block the network calls that
		// follow on the calling thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.detectDiskReads()
							.detectDiskWrites()
							.detectNetwork()
							.penaltyLog()
							.build();
		StrictMode.setThreadPolicy(policy);
		try {
			// ip must be a dotted IPv4 literal with at least four numeric parts; each part is
			// masked to one byte.
			String[] strArray = ip.split("\\.");
			byte[] ipBuf = new byte[4];
			for (int i = 0; i < 4; i++) {
				ipBuf[i] = (byte) (Integer.parseInt(strArray[i]) & 0xff);
			}
			// Building the address from raw bytes avoids a name lookup.
			InetAddress addr = InetAddress.getByAddress(ipBuf);

			try {
				ssl_context = createSslContext();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("RKMS_Injection&Switch", "1.0.6.0613--openSocket: createSSLContext error!");
				return 1;
			}
			socket = (SSLSocket)ssl_context.getSocketFactory().createSocket();
			
			// Only these two protocol versions are enabled for the handshake.
			socket.setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
			
			// Connect times out after 60000 ms.
			socket.connect(new InetSocketAddress(addr, port), 60000);
			
			Log.d("RKMS_Injection&Switch", "-- connect ip:" + ip + " port:" + port + "success!");
			// The 60000 ms read timeout is what makes a silent server end ReadThread with an
			// IOException well inside InjectionJob's 120 second wait.
			socket.setSoTimeout(60000);
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--openSocket:socket open success");
			
			outputStream = socket.getOutputStream();
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--openSocket:get outputstream success");
			inputStream = socket.getInputStream();
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--openSocket:get inputstream success");
		} catch (UnknownHostException e) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--openSocket:error!");
			e.printStackTrace();
			return 1;
		} catch (IOException e) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--openSocket IOException:"+e.getMessage());
			e.printStackTrace();
			// Clears the field so closeSocket and later jobs do not reuse a failed socket.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				socket = null;
			}
			return 1;
		}
		
		return 0;
	}



	/**
	 * Loads a PKCS12 keystore from the app's assets and uses it both for the client key managers
	 * and, through tmf.init(ks), as the source of trusted certificates. The password comes from
	 * the system property com.landicorp.rkmssrc.password, with a built-in default.
	 */
	private SSLContext createSslContext() throws Exception {
		// create SSLContext with keystore and truststore
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		// get the factories we need
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		// get keys and trusted certs
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// the keystore's password is a setting, by default the one the bundled keystore has
		char[] password = System.getProperty("com.landicorp.rkmssrc.password", "KEYSTORE_PASSWORD_PLACEHOLDER").toCharArray();
		// init keyStore
		InputStream inStream = context.getAssets().open("IngenicoClient.p12");
		if(inStream == null)
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--getP12Resource Error!!!--!!");
		// Any load, password or initialisation error propagates as an exception, which openSocket
		// turns into return value 1.
		ks.load(inStream, password);
		if (inStream != null) {
			inStream.close();
		}
		// init KeyManagerFactory
		kmf.init(ks, password);
		// init TrustManagerFactory
		tmf.init(ks);
		// get SSLContext
		sslcontext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sslcontext;
	}
	
	
	/**
	 * Writes Len bytes from SendData in chunks of at most 4096, flushing after each; e.g. 5000
	 * bytes go out as 4096 then 904. Returns 1 on the first IOException, leaving the rest unsent.
	 */
	private byte sendToRkms(byte[] SendData, int Len) {
		byte ret = 0;
		int SendLen;
	    int OffSet = 0;
	    
	    while (Len != 0)
	    {
	    	try {
				byte[] sendDataTmp = new byte[4096];
				SendLen = (Len > 4096 ? 4096 : Len);
				System.arraycopy(SendData, OffSet, sendDataTmp, 0, SendLen);
				String strSend = new String(sendDataTmp);
				
				outputStream.write(sendDataTmp, 0, SendLen);
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--Send2RKMS:write data to stream success:" + strSend);
				outputStream.flush();
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--Send2RKMS:flush stream success");
				
				OffSet += SendLen;
				Len -= SendLen;
			} catch (IOException e) {
				ret = 1;
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--Send2RKMS:an error occurs while writing to this stream");
				Log.d("RKMS_Injection&Switch", "1.0.6.0613--Send2RKMS:"+e.getMessage());
				e.printStackTrace();
				break;
			}
	    }
	    
		return ret;
	}
	
	/**
	 * Closes the streams and socket and nulls the fields; callers only invoke it after openSocket
	 * has succeeded. Closing the input stream makes a blocked ReadThread fail its read and exit.
	 */
	private void closeSocket() {
		try {
			// Set first so a reader that gets past its read still leaves its loop.
			mStop = true;
			inputStream.close();
			outputStream.close();
			socket.close();
			socket = null;
			inputStream = null;
			outputStream = null;
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--colseSocket:close socket success");
		} catch (IOException e) {
			Log.d("RKMS_Injection&Switch", "1.0.6.0613--colseSocket:close socket fail"+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Encodes Len bytes as uppercase hex, two characters per byte; e.g. bytes 0x3A 0x05 give
	 * "3A05", and Len 0 gives "".
	 */
	private String bytesToHex(byte[] srcData, int Len) {
		String DstStr = "";
		
		int i = 0;
		while(i < Len)
		{
			// The mask after the shift keeps only the high nibble, so negative bytes also give a
			// digit from 0 to F.
			switch ((srcData[i]>>4) & 0x0F)
			{
			case 0x00:
				DstStr += "0";
				break;
			case 0x01:
				DstStr += "1";
				break;
			case 0x02:
				DstStr += "2";
				break;
			case 0x03:
				DstStr += "3";
				break;
			case 0x04:
				DstStr += "4";
				break;
			case 0x05:
				DstStr += "5";
				break;
			case 0x06:
				DstStr += "6";
				break;
			case 0x07:
				DstStr += "7";
				break;
			case 0x08:
				DstStr += "8";
				break;
			case 0x09:
				DstStr += "9";
				break;
			case 0x0A:
				DstStr += "A";
				break;
			case 0x0B:
				DstStr += "B";
				break;
			case 0x0C:
				DstStr += "C";
				break;
			case 0x0D:
				DstStr += "D";
				break;
			case 0x0E:
				DstStr += "E";
				break;
			case 0x0F:
				DstStr += "F";
				break;
			}
			
			switch (srcData[i]&0x0F)
			{
			case 0x00:
				DstStr += "0";
				break;
			case 0x01:
				DstStr += "1";
				break;
			case 0x02:
				DstStr += "2";
				break;
			case 0x03:
				DstStr += "3";
				break;
			case 0x04:
				DstStr += "4";
				break;
			case 0x05:
				DstStr += "5";
				break;
			case 0x06:
				DstStr += "6";
				break;
			case 0x07:
				DstStr += "7";
				break;
			case 0x08:
				DstStr += "8";
				break;
			case 0x09:
				DstStr += "9";
				break;
			case 0x0A:
				DstStr += "A";
				break;
			case 0x0B:
				DstStr += "B";
				break;
			case 0x0C:
				DstStr += "C";
				break;
			case 0x0D:
				DstStr += "D";
				break;
			case 0x0E:
				DstStr += "E";
				break;
			case 0x0F:
				DstStr += "F";
				break;
			}
			
			i++;
		}
		
		return DstStr;
	}
	
	/**
	 * Decodes uppercase hex pairs into DstData and sets RecvLen[0] to the number of bytes written;
	 * e.g. "3A05" gives 0x3A 0x05 and length 2. Characters outside 0-9 and A-F match no case and
	 * leave that nibble unset.
	 */
	private void hexToBytes(String srcStr, byte[] DstData, int[] RecvLen) {
		int k = 0;
		
		for (int i = 0; i < srcStr.length(); i++) {
			switch (srcStr.charAt(i)) {
			case '0':
				DstData[k] = 0x00;
				break;
			case '1':
				DstData[k] = 0x10;
				break;
			case '2':
				DstData[k] = 0x20;
				break;
			case '3':
				DstData[k] = 0x30;
				break;
			case '4':
				DstData[k] = 0x40;
				break;
			case '5':
				DstData[k] = 0x50;
				break;
			case '6':
				DstData[k] = 0x60;
				break;
			case '7':
				DstData[k] = 0x70;
				break;
			case '8':
				DstData[k] = (byte) 0x80;
				break;
			case '9':
				DstData[k] = (byte) 0x90;
				break;
			case 'A':
				DstData[k] = (byte) 0xA0;
				break;
			case 'B':
				DstData[k] = (byte) 0xB0;
				break;
			case 'C':
				DstData[k] = (byte) 0xC0;
				break;
			case 'D':
				DstData[k] = (byte) 0xD0;
				break;
			case 'E':
				DstData[k] = (byte) 0xE0;
				break;
			case 'F':
				DstData[k] = (byte) 0xF0;
				break;
			}

			// The second character of each pair is read by advancing i here, so the loop's own
			// increment moves on to the next pair.
			i++;
			if (i == srcStr.length())
				break;
			
			switch (srcStr.charAt(i)) {
			case '0':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x00);
				break;
			case '1':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x01);
				break;
			case '2':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x02);
				break;
			case '3':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x03);
				break;
			case '4':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x04);
				break;
			case '5':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x05);
				break;
			case '6':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x06);
				break;
			case '7':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x07);
				break;
			case '8':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x08);
				break;
			case '9':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x09);
				break;
			case 'A':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x0A);
				break;
			case 'B':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x0B);
				break;
			case 'C':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x0C);
				break;
			case 'D':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x0D);
				break;
			case 'E':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x0E);
				break;
			case 'F':
				DstData[k] = (byte) (DstData[k] & 0xF0 | 0x0F);
				break;
			}

			k++;
		}

		// With an odd length such as "3A5", the trailing '5' writes 0x50 into DstData[1], but k
		// stays 1 and that byte is not counted.
		RecvLen[0] = k;
	}
	
	/**
	 * Returns the text between a tag and the next ';' in the response, or "" if the tag or the
	 * terminating ';' is missing. Example: in "[AOPEDI;ANY;]", "AO" is found at 1 and gives
	 * "PEDI", and ";AN" is found at 7 and gives "Y".
	 */
	private String getTagValue(String tag) {
		int start_pos;
		int end_pos = 0;

		// Only AO is matched without a leading ';' because it directly follows '[' at the start of
		// a response.
		if (tag.compareTo("AO") == 0) {
			start_pos = recvData.indexOf(tag);
		} else {
			start_pos = recvData.indexOf(";"+tag);
		}
		if (start_pos < 0) {
			return ("");
		}

		// Skips the 2-character tag, or for other tags the ';' plus the tag.
		if (tag.compareTo("AO") == 0) {
			start_pos += 2;
		}else{
			start_pos += 3;
		}
		int i;
		for (i = start_pos; i < recvData.length(); i++) {
			if (recvData.charAt(i) == ';') {
				end_pos = i;
				break;
			}
		}
		
		// no terminating ';' found
		if (i == recvData.length() ) {
			return "";
		}
		
		return recvData.substring(start_pos, end_pos);
	}
	
	/**
	 * Appends the two tag characters, the value and a ';' with no length field; e.g.
	 * appendTlv("VS", "2") adds "VS2;". Each char is cut to its low 8 bits.
	 */
	private void appendTlv(String tag, String sendData) {
		
		sendBuffer[sendLength++] = (byte)tag.charAt(0);
		sendBuffer[sendLength++] = (byte)tag.charAt(1);
		
		for (int j = 0; j < sendData.length(); j++) {
			sendBuffer[sendLength++] = (byte)sendData.charAt(j);			
		}
		
  	    sendBuffer[sendLength++] = ';';
	}
	
	/**
	 * Returns the AM-based code only when the server's AO is "ERRO"; any other unexpected AO gives
	 * 0x01.
	 */
	private byte handleErrorCode(String errorCode) {
		 byte ret = 0;
		
		if (errorCode.compareTo("ERRO") == 0) {
			String AM = getTagValue("AM");
			ret = errorCodeFromAm(AM);
		} else {
			ret = 0x01;
		}
		
		return ret;
	}
	
	/**
	 * Maps the server's two-digit AM string to codes 0x50 to 0x74 in ascending order, e.g. "13"
	 * gives 0x57 and "82" gives 0x74; an unlisted or empty AM gives 0x01.
	 */
	private byte errorCodeFromAm(String AM) {
		byte ret = 0;
		
		if (AM.compareTo("01") == 0)
			ret = 0x50;
		else if (AM.compareTo("02") == 0)
			ret = 0x51;
		else if (AM.compareTo("03") == 0)
			ret = 0X52;
		else if (AM.compareTo("04") == 0)
			ret = 0x53;
		else if (AM.compareTo("06") == 0)
			ret = 0X54;
		else if (AM.compareTo("08") == 0)
			ret = 0x55;
		else if (AM.compareTo("09") == 0)
			ret = 0X56;
		else if (AM.compareTo("13") == 0)
			ret = 0x57;
		else if (AM.compareTo("14") == 0)
			ret = 0X58;
		else if (AM.compareTo("19") == 0)
			ret = 0x59;
		else if (AM.compareTo("34") == 0)
			ret = 0X5A;
		else if (AM.compareTo("48") == 0)
			ret = 0x5B;
		else if (AM.compareTo("52") == 0)
			ret = 0X5C;
		else if (AM.compareTo("57") == 0)
			ret = 0x5D;
		else if (AM.compareTo("58") == 0)
			ret = 0X5E;
		else if (AM.compareTo("59") == 0)
			ret = 0x5F;
		else if (AM.compareTo("60") == 0)
			ret = 0X60;
		else if (AM.compareTo("61") == 0)
			ret = 0x61;
		else if (AM.compareTo("62") == 0)
			ret = 0X62;
		else if (AM.compareTo("63") == 0)
			ret = 0x63;
		else if (AM.compareTo("65") == 0)
			ret = 0X64;
		else if (AM.compareTo("66") == 0)
			ret = 0x65;
		else if (AM.compareTo("67") == 0)
			ret = 0X66;
		else if (AM.compareTo("68") == 0)
			ret = 0x67;
		else if (AM.compareTo("70") == 0)
			ret = 0X68;
		else if (AM.compareTo("71") == 0)
			ret = 0x69;
		else if (AM.compareTo("72") == 0)
			ret = 0X6A;
		else if (AM.compareTo("73") == 0)
			ret = 0x6B;
		else if (AM.compareTo("74") == 0)
			ret = 0X6C;
		else if (AM.compareTo("75") == 0)
			ret = 0x6D;
		else if (AM.compareTo("76") == 0)
			ret = 0X6E;
		else if (AM.compareTo("77") == 0)
			ret = 0x6F;
		else if (AM.compareTo("78") == 0)
			ret = 0X70;
		else if (AM.compareTo("79") == 0)
			ret = 0x71;
		else if (AM.compareTo("80") == 0)
			ret = 0X72;
		else if (AM.compareTo("81") == 0)
			ret = 0x73;
		else if (AM.compareTo("82") == 0)
			ret = 0X74;
		else
			ret = 0x01;
		
		return ret;
	}

	
	/**
	 * Opened by ReadThread when a response is complete or reading ends, and closed by InjectionJob
	 * after each wait so the next round starts with it closed.
	 */
	private ConditionVariable responseSignal = new ConditionVariable();
	/**
	 * Checked by ReadThread between reads; set by closeSocket and cleared when a ReadThread
	 * starts.
	 */
	public boolean mStop = false;
	private SSLSocket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	/**
	 * Holds one outgoing request of 0x2800 (10240) bytes; the build methods write it from index 0
	 * and sendLength counts the bytes filled.
	 */
	private byte[] sendBuffer = new byte[0x2800];
	private int sendLength = 0;
	/**
	 * Written by ReadThread and read by InjectionJob and getTagValue; it holds only the current
	 * round's response because InjectionJob clears it before each request.
	 */
	private String recvData = "";
	/**
	 * Filled by buildPedksRequest or buildPedvsRequest, with deviceRandomLen, and read by the
	 * matching operation method in the same round.
	 */
	private byte[] deviceRandom = new byte[10];
	private int deviceRandomLen = 0;
	private DataTransfer transfer = new DataTransfer();
	private String devGroupName = "";
	private String ip = "";
	private int port = 0;
	/**
	 * Set from KN in pedks2Operation; InjectionJob repeats the PEDK round while it is nonzero.
	 */
	private int remainLen = 0;
	private Context context;
	/**
	 * Returns the same version string that prefixes this class's log messages.
	 */
	public static String getLibVersion() {
		return "1.0.6.0613";
	}
}
