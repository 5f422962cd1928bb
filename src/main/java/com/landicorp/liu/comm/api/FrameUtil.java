/*
 * Packs outgoing messages into byte frames and unpacks incoming ones, using four framings: a
 * legacy single-frame scheme and a multi-frame scheme chosen by commProtocol, a Bluetooth stream
 * framing, and an 11-bit-per-byte serial bit coding. Every frame is STX 0x02, a type byte, a
 * two-byte number, a two-byte length, the data, an XOR LRC over type, number, length and data, and
 * an end byte. All state is static and shared by every caller. init sets the maximum frame size,
 * both frame numbers, the protocol and the ten reserved bytes. PackFrame and PackBluetoothFrame
 * advance the send number, while UnPackFrame checks and commits both numbers and holds ETB
 * sub-frames in frameQueue until an ETX frame completes the message. init, and resetRecvDataFlag
 * when a connection opens, need to run before any packing or unpacking.
 */
package com.landicorp.liu.comm.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * @Description: 协议打包、解包
 */
public class FrameUtil {

	/**
	 * Log tag passed to BluetoothLog by the methods below.
	 */
	public static final String DEBUG_TAG = "FRAMEUTIL";

	/**
	 * Result codes: zero is success, negative values are errors and positive values report a state
	 * that is not an error. FRAME_IGNORE_ERROR shares the value -11 with BIT_INVALID_DATA.
	 */
	public static final int SUCCESS = 0;
	/**
	 * Step added to the send number. PackFrame adds it in the multi-frame protocol before packing,
	 * and PackBluetoothFrame adds it after packing. The setter masks the sum to 16 bits, so 0xFFFC
	 * + 8 = 0x10004 is stored as 0x0004.
	 */
	public static final short FRAME_NUMBER_INCRESE_FACTOR = 8;
	public static final int FRAME_STX_ERROR = -1;
	public static final int FRAME_LENGTH_ERROR = -2;
	public static final int FRAME_TYPE_ERROR = -3;
	public static final int FRAME_LRC_ERROR = -4;
	public static final int FRAME_ETX_ERROR = -5;
	public static final int FRAME_IGNORE_ERROR = -11;

	public static final int FRAME_NUMBER_ERROR = -12;
	public static final int FRAME_PROTOCOL_ERROR = -13;
	public static final int FRAME_DATA_ERROR = -14;
	/**
	 * Returned by UnPackFrame for a sub-frame ending in ETB that was accepted and queued.
	 */
	public static final int FRAME_NOT_OVER = 1;

	/**
	 * Returned by UnPackFrame for a frame whose number marks it as a resend the caller may answer.
	 * No frame numbers are updated in this case.
	 */
	public static final int FRAME_REPEAT = 11;
	public static final int FRAME_SUB = 12;

	// BIT数据错误
	public static final int BIT_LENGTH_ERROR = -6;
	public static final int BIT_INVAILEDCHAR_ERROR = -7;
	public static final int BIT_STX_ERROR = -8;
	public static final int BIT_LRC_ERROR = -9;
	public static final int BIT_ETX_ERROR = -10;
	public static final int BIT_INVALID_DATA = -11;

	/**
	 * Multi-frame PackFrame splits data into pieces of this many bytes. It has to be positive when
	 * data are present, because each piece must consume bytes.
	 */
	private static int maxFrameSize = 0;// 最大帧的长度
	/**
	 * Held in 0..0xFFFF by the mask in setSendFrameNumber.
	 */
	private static int sendFrameNumber = 0;// 发送的帧序号
	/**
	 * Number the next Data frame must carry in the multi-frame protocol. The value is held in
	 * 0..0xFFFF.
	 */
	private static int recvFrameNumber = 0;// 接收的帧序号
	/**
	 * A value of 0 selects the legacy framing and 1 selects the multi-frame framing. With any
	 * other value, PackFrame returns null and UnPackFrame returns FRAME_PROTOCOL_ERROR.
	 */
	private static byte commProtocol = 0;// 通信协议 0: 传统协议 1: 新协议

	/**
	 * init fills this with ten 0x05 bytes. The same list instance is attached to every frame that
	 * PackFrame builds.
	 */
	private static final List<Byte> frameExtension = new ArrayList<Byte>();// 保留字段
	/**
	 * Holds correct ETB sub-frames received in the multi-frame protocol until an ETX frame joins
	 * them. It is cleared after a complete message is accepted, and also by legacy PackFrame for
	 * types other than ACK and NAK.
	 */
	private static Queue<CommFrame> frameQueue = new LinkedList<CommFrame>();// 新协议需要的帧队列
	/**
	 * While this is true, UnPackFrame accepts a Data frame whatever its number and then clears the
	 * flag.
	 */
	private static boolean recvDataFlag = true;// 是否是第一次接受Data指令，接收首帧数据
	/**
	 * Records the number of the first Data frame accepted after a reset.
	 */
	private static int resetFrameNumber = 0;// 重置首帧序号

	/**
	 * 初始化协议。
	 *
	 * @param maxFrameSize
	 *            最大帧长度
	 * @param sendFrameNumber
	 *            发送序号
	 * @param recvFrameNumber
	 *            接收序号
	 * @param commProtocol
	 *            所用协议（新、老）
	 */
	public static void init(int maxFrameSize, short sendFrameNumber,
		short recvFrameNumber, byte commProtocol) {
		// The short arguments pass through masking setters, so a short of -1 is stored as 0xFFFF.
		setMaxFrameSize(maxFrameSize);
		setSendFrameNumber(sendFrameNumber);
		setRecvFrameNumber(recvFrameNumber);
		setCommProtocol(commProtocol);
		//通信协议保留字符设置
		frameExtension.clear();
		for (int i = 0; i < 10; i++) {
			frameExtension.add((byte) 0x05);
		}
	}

	/**
	 * 设置所需协议
	 *
	 * @param commProtocol
	 */
	public static void setCommProtocol(byte commProtocol) {
		FrameUtil.commProtocol = commProtocol;
	}

	/**
	 * 获取所需协议
	 *
	 * @return
	 */
	public static byte getCommProtocol() {
		return FrameUtil.commProtocol;
	}

	/**
	 * 设置最大帧长度
	 *
	 * @param maxFrameSize
	 */
	public static void setMaxFrameSize(int maxFrameSize) {
		FrameUtil.maxFrameSize = maxFrameSize;
	}

	/**
	 * 获取最大帧长度
	 *
	 * @return
	 */
	public static int getMaxFrameSize() {
		return FrameUtil.maxFrameSize;
	}

	/**
	 * 获取发送帧序号
	 *
	 * @return
	 */
	public static int getSendFrameNumber() {
		return FrameUtil.sendFrameNumber;
	}

	/**
	 * 设置发送帧序号
	 *
	 * @param sendFrameNumber
	 */
	public static void setSendFrameNumber(short sendFrameNumber) {
		// The mask turns a negative short into its unsigned value, so (short) 0x8000, which is
		// -32768, is stored as 0x8000.
		FrameUtil.sendFrameNumber = sendFrameNumber & 0x0ffff;
	}

	/**
	 * 获取接收帧序号
	 *
	 * @return
	 */
	public static int getRecvFrameNumber() {
		return FrameUtil.recvFrameNumber;
	}

	/**
	 * 设置接收序号
	 *
	 * @param recvFrameNumber
	 */
	private static void setRecvFrameNumber(short recvFrameNumber) {
		// This setter is private, so only init and UnPackFrame change the receive number.
		FrameUtil.recvFrameNumber = recvFrameNumber & 0x0ffff;
	}

	/**
	 * 开启连接时，重置首帧序号
	 */
	public static void resetRecvDataFlag() {
		// After this call, the next Data frame is accepted under any number, and that number
		// becomes the new expected sequence.
		recvDataFlag = true;
		resetFrameNumber = 0;
	}

	public static boolean getRecvDataFlag() {
		return FrameUtil.recvDataFlag;
	}

	/**
	 * 协议打包
	 *
	 * @param audiodata
	 * @return
	 */
	public static List<CommFrame> PackFrame(CommData audiodata) {
		// Returns a list of frames ready to send, or null when the type and data do not match or
		// the protocol or type is unknown.
		byte LRC = 0;
		List<CommFrame> commFrames = new ArrayList<CommFrame>();
		// The legacy framing always yields one frame. Its number is fixed at 0x5A5A, and it uses
		// no splitting or running numbers.
		if (FrameUtil.getCommProtocol() == 0) {// 传统协议
            BluetoothLog.w("FrameUtil","old protocol");
			short remainderLen = 0;// 待发送字节长度
			// Type values are 68 for Data, 83 for Shutdown, 67 for Cancel, 65 for Command/ACK, 78
			// for NAK and 80 for Parameter. A type outside these is still packed, with length 0,
			// but any data it carries are attached and XORed into the LRC.
			byte commFrameType = audiodata.getType();// 帧类型
			int frameNumber = 0x5A5A;// 帧序号永远为0x5A5A
			if (commFrameType == 68) {// Data
				if (audiodata.getData() != null)
					remainderLen = (short) audiodata.getData().size();
                BluetoothLog.w(DEBUG_TAG,"PackFrame Data Lenght=" + remainderLen);
			} else if (commFrameType == 83) {// Shutdown(XON/XOFF关闭)
				remainderLen = 0;
                BluetoothLog.w(DEBUG_TAG,"PackFrame ShutDown");
				if (audiodata.getData() != null) {
                    BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
			} else if (commFrameType == 67) {// Cancel(取消)
				remainderLen = 0;
                BluetoothLog.w(DEBUG_TAG, "PackFrame Cancel");
				if (audiodata.getData() != null) {
                    BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
			} else if (commFrameType == 65 || commFrameType == 78) {// Command(
																	// 命令) NAK(
																	// 错误命令)
				remainderLen = 0;
                BluetoothLog.w(DEBUG_TAG,"PackFrame Command");
				if (audiodata.getData() != null) {
                    BluetoothLog.e(DEBUG_TAG, "Data and type not match");
					return null;
				}
			} else if (commFrameType == 80) {// Paramater
				if (audiodata.getData() != null) {
					remainderLen = (short) audiodata.getData().size();
				}
                BluetoothLog.w(DEBUG_TAG,"PackFrame Paramater Length=" + remainderLen);
			}

			// 非ACK/NAK指令，发送前清空帧队列
			if (commFrameType != 65 && commFrameType != 78) {
                BluetoothLog.e("LRC", "Clear Frame Queue");
				frameQueue.clear();
			}

			CommFrame commFrame = new CommFrame();
			commFrame.setSTX((byte) 2);// STX 0x02
			commFrame.setFrameType(commFrameType);
			commFrame.setFrameNumber(frameNumber);
			commFrame.setFrameLength(remainderLen);

			// 计算LRC: ^type ^sNum hi ^sNum lo ^length hi ^length lo
			LRC = (byte) 0x0;
			LRC ^= commFrameType;
			LRC ^= (byte) (frameNumber >> 8 & 0x000000ff);
			LRC ^= (byte) (frameNumber & 0x000000ff);
			LRC ^= (byte) (remainderLen >> 8 & 0x00ff);
			LRC ^= (byte) (remainderLen & 0x00ff);
			// LRC ^data
			commFrame.setFrameData(audiodata.getData());
			if (audiodata.getData() != null) {
				for (int i = 0; i < audiodata.getData().size(); i++) {
					LRC ^= audiodata.getData().get(i);
				}
			}

			commFrame.setFrameLRC(LRC);
			commFrame.setETX((byte) 3);// ETX 0x03
			commFrame.setFrameExtension(frameExtension);
			commFrames.add(commFrame);
		} else if (FrameUtil.getCommProtocol() == 1) {
            BluetoothLog.w("FrameUtil","new protocol");
			byte commFrameType = audiodata.getType();// 帧类型
			short remainderLen = 0;// 待发送字节长度
			List<Byte> commFrameData = null;
			int offset = 0;// 起始位移
			short firstFrameNum = 0;
			// 计算首帧序号，并更新发送帧序号
			firstFrameNum = (short) (getSendFrameNumber() + FRAME_NUMBER_INCRESE_FACTOR);
			setSendFrameNumber(firstFrameNum);
			BluetoothLog.e("LRC", "firstFrameNum = " + firstFrameNum);

			if (commFrameType == 68) {// Data
				if (audiodata.getData() != null)
					remainderLen = (short) (audiodata.getData().size());
                BluetoothLog.w(DEBUG_TAG,"PackFrame DATA Length=" + remainderLen);
			} else if (commFrameType == 83) {// Shutdown
				remainderLen = 0;
				BluetoothLog.w("LRC", "++ sendFrameNum(S) = " + getSendFrameNumber());
                BluetoothLog.w(DEBUG_TAG, "PackFrame ShutDown");
			} else if (commFrameType == 67) {// Cancel
				remainderLen = 0;
				BluetoothLog.w("LRC", "++ sendFrameNum(C) = " + getSendFrameNumber());
                BluetoothLog.w(DEBUG_TAG, "PackFrame Cancel");
			} else if (commFrameType == 65 || commFrameType == 78) {// Command/
																	// NAK
				BluetoothLog.e("LRC", "=============ACK/NAK=============");
				remainderLen = 0;
				// ACK and NAK frames carry the current receive number instead of the new send
				// number.
				firstFrameNum = (short) getRecvFrameNumber();
                BluetoothLog.w(DEBUG_TAG, "PackFrame Command");
			} else if (commFrameType == 80) {// Paramater
				if (audiodata.getData() != null)
					remainderLen = (short) (audiodata.getData().size());
                BluetoothLog.w(DEBUG_TAG,"PackFrame Paramater Lenght=" + remainderLen);
			} else {
				return null;
			}

			byte temp_crc = 0;
			int currentFrameNum = firstFrameNum;
            BluetoothLog.w(DEBUG_TAG,"before pack data remainderLen:" + remainderLen);
			// leftLen counts the bytes still to split, while remainderLen keeps the total for the
			// overall LRC.
			int leftLen = remainderLen;// 尚未拆包的字节长度
			// The loop body runs at least once, so a type with no data still produces one frame
			// with length 0.
			do {
				// 若待发送字节长度大于0，则把待发里的数据拆包
				if (leftLen > 0) {
					// Example: with maxFrameSize 100 and 250 data bytes, the pieces are 100, 100
					// and 50 bytes at offsets 0, 100 and 200. They are numbered first, first+1 and
					// first+2.
					if (leftLen - getMaxFrameSize() >= 0) {
						// subList gives views of the caller's list, so the frames share its
						// storage instead of holding copies.
						commFrameData = audiodata.getData().subList(offset, offset + getMaxFrameSize());
						offset += commFrameData.size();// 更新起始位移
					} else {
						commFrameData = audiodata.getData().subList(offset, offset + leftLen);
						offset += commFrameData.size();// 更新起始位移
					}
					// 计算待发送的字节长度
					leftLen -= commFrameData.size();
				} else {
					commFrameData = null;
				}
                BluetoothLog.w(DEBUG_TAG,"remainder data length:" + leftLen);
				// 打包成帧对象
				CommFrame commFrame = new CommFrame();
				commFrame.setSTX((byte) 2);// STX 0x02
				commFrame.setFrameType(commFrameType);// Type
				commFrame.setFrameNumber(currentFrameNum);// 帧序号
				// Frame numbers rise by one for each sub-frame, starting at firstFrameNum.
				currentFrameNum++;
				// 计算当前帧的数据长度
				if (commFrameData != null)
					commFrame.setFrameLength((short) commFrameData.size());
				else
					commFrame.setFrameLength((short) 0);
				// 设置DATA
				commFrame.setFrameData(commFrameData);
				// 设置ETB，为小数据帧
				commFrame.setETX((byte) 0x17);
				// 10个0x05作为保留字
				commFrame.setFrameExtension(frameExtension);

				// The per-frame LRC covers only this frame's type, number, own length and data.
				// XOR with 0 leaves the value unchanged.
				temp_crc = 0x0;
				BluetoothLog.w("LRC","======SUB LRC=====");
				temp_crc ^= (byte) 0;
				temp_crc ^= commFrame.getFrameType();
				BluetoothLog.w("LRC","LRC ^ Type:" + commFrameType + " LRC =" + temp_crc);
				// 计算帧号的LRC
				temp_crc ^= (byte) (commFrame.getFrameNumber() >> 8 & 0x000000ff);
				BluetoothLog.w("LRC","LRC ^ Num:" + (byte)(commFrame.getFrameNumber() >> 8 & 0x000000ff) + " LRC =" + temp_crc);
				temp_crc ^= (byte) (commFrame.getFrameNumber() & 0x000000ff);
				BluetoothLog.w("LRC","LRC ^ Num:" + (byte) (commFrame.getFrameNumber() & 0x000000ff) + " LRC =" + temp_crc);
				// 计算帧长度LRC
				temp_crc ^= (byte) (commFrame.getFrameLength() >> 8 & 0x00ff);
				BluetoothLog.w("LRC","LRC ^ Type:" + (byte) (commFrame.getFrameLength() >> 8 & 0x00ff) + " LRC =" + temp_crc);
				temp_crc ^= (byte) (commFrame.getFrameLength() & 0x00ff);
				BluetoothLog.w("LRC","LRC ^ Type:" + (byte) (commFrame.getFrameLength() & 0x00ff) + " LRC =" + temp_crc);

				// 计算帧数据的LRC
				if (commFrame.getFrameData() != null) {
                    BluetoothLog.w(DEBUG_TAG, "commFrame:byteSize = [" + commFrame.getFrameData().size() + "]");
					for (int j = 0; j < commFrame.getFrameData().size(); j++) {
						temp_crc ^= commFrame.getFrameData().get(j);
					}
				}
				BluetoothLog.w("LRC","LRC = " + temp_crc);
				commFrame.setFrameLRC(temp_crc);

                BluetoothLog.e(DEBUG_TAG, "send framNumber:" + getSendFrameNumber() + " except receive framNumber:"
						+ (byte) (getSendFrameNumber() + 1));
				commFrames.add(commFrame);
			} while (leftLen > 0);

			// 将最后一帧的ETB改为ETX
			commFrames.get(commFrames.size() - 1).setETX((byte) 0x03);

			// The overall LRC uses the type, the first frame number, the total length and all the
			// data. It replaces the last frame's own LRC. For a message that fits in one frame,
			// the two values are equal, because the number and the length are the same.
			byte crc = 0x0;
			//计算总的LRC
			BluetoothLog.w("LRC","======LRC=====");
			crc ^= commFrameType;
			BluetoothLog.w("LRC","LRC ^ " + commFrameType + " LRC =" + crc);

			crc ^= (byte) (firstFrameNum >> 8 & 0x000000ff);
			BluetoothLog.w("LRC","LRC ^ framNumber:" + (byte) (firstFrameNum >> 8 & 0x000000ff) + " LRC =" + crc);

			crc ^= (byte) (firstFrameNum & 0x000000ff);
			BluetoothLog.w("LRC","LRC ^ framNumber:" + (byte) (firstFrameNum & 0x000000ff) + " LRC =" + crc);

			crc ^= (byte) (remainderLen >> 8 & 0x00ff);
			BluetoothLog.w("LRC","LRC ^ len:" + (byte) (remainderLen >> 8 & 0x00ff) + " LRC =" + crc);

			crc ^= (byte) (remainderLen & 0x00ff);
			BluetoothLog.w("LRC","LRC ^len:" + (byte) (remainderLen & 0x00ff) + " LRC =" + crc);

			// When remainderLen is 0, the data are not read, so null data are allowed here.
			for (int i = 0; i < remainderLen; i++) {
				crc ^= audiodata.getData().get(i);
			}
			BluetoothLog.w("LRC","LRC = " + crc);

			// 存储最后一帧的frameLRC，为总的LRC
			commFrames.get(commFrames.size() - 1).setFrameLRC(crc);
		} else {
			return null;
		}

		return commFrames;
	}

	/**
	 * 协议解包
	 *
	 * @param packlist
	 *            接收到的数据
	 * @param frameAudioData
	 *            解包后的数据
	 * @return 0 SUCCESS: 解包成功; 1 FRAME_NOT_OVER: 分包未结束; 11 FRAME_REPEAT: 重发帧;
	 *         -1 FRAME_STX_ERROR: 包头非法; -2 FRAME_LENGTH_ERROR: 长度错误;
	 *         -3 FRAME_TYPE_ERROR: 帧类型错误; -4 FRAME_LRC_ERROR: LRC校验错误;
	 *         -5 FRAME_ETX_ERROR: 帧尾非法; -11 FRAME_IGNORE_ERROR: 忽略该包错误;
	 *         -12 FRAME_NUMBER_ERROR: 帧序号错误; -13 FRAME_PROTOCOL_ERROR: 协议错误
	 */
	public static int UnPackFrame(List<Byte> packlist, CommData frameAudioData) {

		// In the legacy branch, packlist must hold exactly one frame of 8 + length bytes: STX,
		// type, two number bytes, two length bytes, the data, the LRC and ETX.
		if (FrameUtil.getCommProtocol() == 0) { // 传统协议

			int pos = 0;
			byte commFrameSTX;
			byte commFrameType;// 帧类型
			int length;
			byte crc = 0;
			byte frameByte;

			if (packlist.size() < 2) {
				return FRAME_LENGTH_ERROR;
			}

			commFrameSTX = packlist.get(pos++);
			if (0x02 != commFrameSTX) {
				return FRAME_STX_ERROR;
			}

			commFrameType = packlist.get(pos++);
			// Type 0x4D is accepted here, although PackFrame never builds it. Most later checks
			// answer a bad 0x4D frame with FRAME_IGNORE_ERROR instead of a specific error.
			if (0x41 == commFrameType || 0x44 == commFrameType
					|| 0x50 == commFrameType || 0x43 == commFrameType
					|| 0x53 == commFrameType || 0x4D == commFrameType
					|| 0x4E == commFrameType) {
			} else {
				return FRAME_TYPE_ERROR;
			}

			crc = 0;
			crc ^= commFrameType;

			// This check comes after the type check, so a short 0x4D frame can be ignored instead
			// of being reported as an error.
			if (packlist.size() < 8) { // 数据总长度至少为8
				if (commFrameType != 0x4D)
					return FRAME_LENGTH_ERROR;
				else
					return FRAME_IGNORE_ERROR;
			}

			// The legacy branch does not check the frame number, and only folds it into the LRC.
			frameByte = packlist.get(pos++);
			crc ^= frameByte; // crc = frame number 0x5A
			frameByte = packlist.get(pos++);
			crc ^= frameByte; // crc = frame number 0x5A
			frameByte = packlist.get(pos++);
			crc ^= frameByte; // crc = length hi
			// frameByte is signed, so a high byte of 0x80 or more gives a negative length, which
			// then fails the size comparison below.
			length = (frameByte << 8);
			frameByte = packlist.get(pos++);
			crc ^= frameByte; // crc = length lo
			length |= (frameByte & 0x00ff);
            BluetoothLog.w(DEBUG_TAG,"length" + length);

			// Data, Parameter and Message frames must declare length size - 8. For example, a
			// 10-byte list must declare 2. Command, Cancel, Shutdown and NAK frames must declare
			// 0.
			if (0x41 != commFrameType && 0x43 != commFrameType
					&& 0x53 != commFrameType && 0x4E != commFrameType) {
				if (length == packlist.size() - 8)
					;
				else {
					if (commFrameType == 0x4D) {
                        BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
						return FRAME_IGNORE_ERROR;
					}
                    BluetoothLog.w(DEBUG_TAG, "PACKLIST SIZE=" + packlist.size() + "Length=" + length);
					return FRAME_LENGTH_ERROR;
				}
			} else {
				if (length != 0) {
					if (commFrameType == 0x4D) {
                        BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
						return FRAME_IGNORE_ERROR;
					}
					return FRAME_LENGTH_ERROR;
				}
			}

			List<Byte> data = new ArrayList<Byte>();
			// Data bytes sit at positions 6 through length + 5 and are added to the LRC as they
			// are copied.
			while (pos < length + 6) {
				frameByte = packlist.get(pos++);
				crc ^= frameByte;
				data.add(frameByte);
			}

			// crc check
			frameByte = packlist.get(pos++);
			if (crc != frameByte) {
				if (commFrameType == 0x4D) {
                    BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}
				return FRAME_LRC_ERROR;
			}

			frameByte = packlist.get(pos++);
			if (0x03 != frameByte) {
				if (commFrameType == 0x4D) {
                    BluetoothLog.e(DEBUG_TAG, "type is MESSAGE,ignore the error");
					return FRAME_IGNORE_ERROR;
				}
				return FRAME_ETX_ERROR;
			}

			// The decoded type goes into frameAudioData. Data and Parameter frames, and Message
			// frames, also pass their data, while the other types set the data to null.
			if (commFrameType == 0x44) {// Data
                BluetoothLog.w(DEBUG_TAG, "Receive Data");
				frameAudioData.setType(commFrameType);
				frameAudioData.setData(data);
			} else if (commFrameType == 0x43) {
                BluetoothLog.w(DEBUG_TAG, "Receive Cancel");
				frameAudioData.setType(commFrameType);
				frameAudioData.setData(null);
			} else if (commFrameType == 0x53) {
                BluetoothLog.w(DEBUG_TAG, "Receive ShutDown");
				frameAudioData.setType(commFrameType);
				frameAudioData.setData(null);
			} else if (commFrameType == 0x41 || commFrameType == 0x4E) {
                BluetoothLog.w(DEBUG_TAG, "Receive Command or NAK");
				frameAudioData.setType(commFrameType);
				frameAudioData.setData(null);
			} else if (commFrameType == 0x50) {
                BluetoothLog.w(DEBUG_TAG, "Receive Paramater");
				frameAudioData.setType(commFrameType);
				frameAudioData.setData(data);
			} else if (commFrameType == 0x4D) {
                BluetoothLog.w(DEBUG_TAG, "Receive Message");
				frameAudioData.setType(commFrameType);
				frameAudioData.setData(data);
			}else{
				frameAudioData.setType(commFrameType);
				frameAudioData.setData(data);
			}

			return SUCCESS;

		} else if (FrameUtil.getCommProtocol() == 1) {
			// The multi-frame branch uses the same byte layout, but also checks frame numbers and
			// accepts ETB sub-frames.
			int pos = 0;// 序号
			boolean isRightFrame = false;// 判断帧是否正确
			boolean needFeedBack = false;// 是否需要回调
			int frameNumberUpdate = 0;
			// Number changes are held in these temporaries. They are committed only after length,
			// end byte and LRC pass. In frameNumberUpdate, bit 1 selects the send number and bit 2
			// selects the receive number.
			short lastSendFrameNumber = 0;// 临时保存的sendFrameNum（最后成功接收的序号）
			short lastRecvFrameNumber = 0;// 临时保存的recvFrameNum

			int frameNumber = 0;
			byte commFrameSTX;
			short length = 0;
			byte crc = 0x0;
			int hi;
			int lo;
			byte frameByte;
			CommFrame commFrame = new CommFrame();

			if (packlist.size() < 2) {
                BluetoothLog.e("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
				return FRAME_LENGTH_ERROR;
			}

			commFrameSTX = packlist.get(pos++);
			if (0x02 != commFrameSTX) {
                BluetoothLog.e("WAV2CMD", "Unpack FRAME_STX_ERROR");
				return FRAME_STX_ERROR;
			}
			commFrame.setSTX((byte) 0x02);

			byte commFrameType = packlist.get(pos++);// 帧类型
			if (0x41 == commFrameType || 0x44 == commFrameType
					|| 0x50 == commFrameType || 0x43 == commFrameType
					|| 0x53 == commFrameType || 0x4D == commFrameType
					|| 0x4E == commFrameType) {
			} else {
                BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
				return FRAME_TYPE_ERROR;
			}
			commFrame.setFrameType(commFrameType);

			if (packlist.size() < 8) {
				if (commFrameType != 0x4D) {
                    BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
					return FRAME_LENGTH_ERROR;
				} else {
                    BluetoothLog.e("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
					return FRAME_IGNORE_ERROR;
				}
			}

			// 检验帧序号
			frameByte = packlist.get(pos++);
			// The mask and the OR give an unsigned number from 0 to 0xFFFF.
			hi = (frameByte << 8) & 0xFF00;// 高位
			frameByte = packlist.get(pos++);
			lo = frameByte & 0x00FF;// 低位
			frameNumber = hi | lo;
            BluetoothLog.e(DEBUG_TAG, "current FrameNumber:" + frameNumber + " expect FrameNumber:" + getRecvFrameNumber());

			// 根据帧序号判断是否正确
			if (0x41 == commFrameType) {
				// 收到的帧序号比 发送帧序号 刚好大一位
				if (((short) (frameNumber - getSendFrameNumber()) == 1)) {
					isRightFrame = true;
					needFeedBack = true;// 回调
					frameNumberUpdate = 1;// 更新sendFrameNumber
					lastSendFrameNumber = (short) frameNumber;
				}
				// 保存的发送帧序号等于收到的帧号，为重发的应答帧
				else if (((short) (getSendFrameNumber() - frameNumber) == 0)) {
					isRightFrame = false;
					needFeedBack = true;
					BluetoothLog.e(DEBUG_TAG, "接收重发应答帧...接收到的 frame = " + frameNumber + " 保存的sendframe = "
							+ getSendFrameNumber());
				}
				// 帧序号不一致
				else {
					isRightFrame = false;
					BluetoothLog.e(DEBUG_TAG, "接收错误应答帧...接收到的 frame = " + frameNumber + " 保存的sendframe = "
							+ getSendFrameNumber());
				}

			} else if (0x44 == commFrameType) {
				// 第一次接受Data，可能初始值不为0，直接更新recvFrameNumber
				if (recvDataFlag) {
					isRightFrame = true;
					needFeedBack = true;// 回调
					frameNumberUpdate = 2;// 更新recvFrameNumber
					// The next expected number is this frame's number plus one. A frame numbered
					// 0xFFFF therefore leads to an expected 0x0000 once masked.
					lastRecvFrameNumber = (short) (frameNumber + 1);
				} else if ((short) (frameNumber - getRecvFrameNumber()) == 0) {
					isRightFrame = true;// 收到帧序号等于保存帧序号，收到正确frame
					needFeedBack = true;// 回调
					frameNumberUpdate = 2;// 更新recvFrameNumber
					lastRecvFrameNumber = (short) (frameNumber + 1);
				}
				// 收到帧序号刚好小1位，是上次传输的帧
				else if ((short) (getRecvFrameNumber() - frameNumber) == 1) {
					isRightFrame = false;
					needFeedBack = true;// 回调
					BluetoothLog.e(DEBUG_TAG, "接收DATA重发帧...接收到的 frame = " + frameNumber + " 保存的recvframe = "
							+ getRecvFrameNumber());
				} else {
					isRightFrame = false;
					needFeedBack = false;// 不回调
					BluetoothLog.e(DEBUG_TAG, "接收DATA帧错误...接收到的 frame = " + frameNumber + " 保存的recvframe = "
							+ getRecvFrameNumber());
				}

			} else if (0x50 == commFrameType) {// Paramater
				// A Parameter frame is accepted under any number. The send number then moves up by
				// one from its stored value, not to the received number.
				isRightFrame = true;
				needFeedBack = true;
				frameNumberUpdate = 1;// 更新sendFrameNumber
				lastSendFrameNumber = (short) (getSendFrameNumber() + 1);
			} else {
				// Cancel, Shutdown, NAK and Message frames are accepted under any number and
				// change no numbers.
				isRightFrame = true;
				BluetoothLog.e(DEBUG_TAG, "接收其他类型不判断...接收frame = " + frameNumber + " 保存recvframe = "
						+ getRecvFrameNumber() + " 保存sendframe = " + getSendFrameNumber());
			}

			commFrame.setFrameNumber(frameNumber);

			//获取数据长度
			pos = 4;
			// The high byte is signed, so 0x80 or more gives a negative length that cannot match
			// size - 8 and is rejected.
			length = (short) (packlist.get(pos++) << 8);
			length |= (short) (packlist.get(pos++) & 0x00ff);
            BluetoothLog.w(DEBUG_TAG,"length" + length);
			//判断长度是否合法
			if (0x41 != commFrameType && 0x43 != commFrameType
					&& 0x53 != commFrameType && 0x4E != commFrameType) {
				if (length == packlist.size() - 8)
					;
				else {
                    BluetoothLog.w(DEBUG_TAG, "PACKLIST SIZE=" + packlist.size() + "Length=" + length);
					if (commFrameType != 0x4D)
						return FRAME_LENGTH_ERROR;
					else
						return FRAME_IGNORE_ERROR;
				}
			} else {
				if (length != 0) {
					if (commFrameType != 0x4D)
						return FRAME_LENGTH_ERROR;
					else
						return FRAME_IGNORE_ERROR;
				}
			}
			commFrame.setFrameLength(length);

			//除去首末字节和CRC校验和，获取中间数据区
			pos = 6;
			List<Byte> data = new ArrayList<Byte>();
			// Data bytes are gathered without the LRC here. Which LRC they are checked against
			// depends on the end byte.
			while (pos < length + 6) {
				frameByte = packlist.get(pos++);
				data.add(frameByte);
			}
			commFrame.setFrameData(data);

			// crc check
			crc = packlist.get(pos++);//获取总LRC
			commFrame.setFrameLRC(crc);

			//判断通信帧结束标志
			frameByte = packlist.get(pos++);
			// A sub-frame ends in ETB 0x17 and the last frame of a message ends in ETX 0x03. Any
			// other end byte is rejected.
			if ((0x17 != frameByte) && (0x03 != frameByte)) {
				if (commFrameType != 0x4D) {
					return FRAME_ETX_ERROR;
				} else {
					return FRAME_IGNORE_ERROR;
				}
			}
			commFrame.setETX(frameByte);

			//计算数据区LRC
			BluetoothLog.w("LRC","^^^^^^^recv data^^^^^^");
			// An ETB frame is checked against its own LRC, computed the same way as the per-frame
			// LRC in PackFrame.
			if (0x17 == frameByte) { // ETB \x17
                BluetoothLog.w(DEBUG_TAG, "Recv Frame ETB");
				List<Byte> frameData = commFrame.getFrameData();
				int index = 0;
				byte calcLRC = 0;
				//计算LRC
				calcLRC ^= 0;
				calcLRC ^= (commFrame.getFrameType());
				calcLRC ^= (byte) (commFrame.getFrameNumber() >> 8 & 0x000000ff);
				calcLRC ^= (byte) (commFrame.getFrameNumber() & 0x000000ff);
				calcLRC ^= (byte) (commFrame.getFrameLength() >> 8 & 0x00ff);
				calcLRC ^= (byte) (commFrame.getFrameLength() & 0x00ff);

				for (index = 0; index < frameData.size(); index++) {
					calcLRC ^= frameData.get(index);
				}

				byte compareLRC = commFrame.getFrameLRC();

				if (calcLRC != compareLRC) {
                    BluetoothLog.e("LRC", "ETB LRC WRONG " + commFrame.getFrameType() + " LRC=" + calcLRC + ":" + compareLRC);
					return FRAME_LRC_ERROR;
				} else {
                    BluetoothLog.w("LRC", "ETB LRC OK" + commFrame.getFrameType() + " LRC=" + calcLRC);
				}

				// The frame-over flag is set before the number outcome is known, so the caller
				// sees false even when an error code is returned.
				frameAudioData.setFrameOver(false);

				// A correct sub-frame is queued, exposed in frameAudioData and its pending numbers
				// are committed. A wrong one returns FRAME_REPEAT when feedback applies and
				// FRAME_NUMBER_ERROR otherwise, and leaves the queue unchanged.
				if (isRightFrame) {
					BluetoothLog.e("LRC", "ETB Add queue");
					frameQueue.offer(commFrame);
					frameAudioData.setType(commFrame.getFrameType());
					frameAudioData.setData(commFrame.getFrameData());
					frameAudioData.setFrameNum(commFrame.getFrameNumber());
					BluetoothLog.e(DEBUG_TAG, "ETB 正确");

					if ((frameNumberUpdate & 1) == 1) {
						setSendFrameNumber(lastSendFrameNumber);
						BluetoothLog.e(DEBUG_TAG, "发送帧号更新 = " + getSendFrameNumber());
					}
					if ((frameNumberUpdate & 2) == 2) {
						setRecvFrameNumber(lastRecvFrameNumber);
						BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = " + getRecvFrameNumber());
					}
					// The number of the first Data frame after a reset is saved, and the flag is
					// cleared so later Data frames have to follow the sequence.
					if (0x44 == commFrameType) {//首帧序号保存
						if (recvDataFlag) {
							recvDataFlag = false;
							resetFrameNumber = (short) frameNumber;
							BluetoothLog.e(DEBUG_TAG, "重置首帧  = " + resetFrameNumber);
						}
					}
					return FRAME_NOT_OVER;
				} else {
					if (needFeedBack) {
						return FRAME_REPEAT;
					} else {
						BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
						return FRAME_NUMBER_ERROR;
					}
				}

			} else {
                BluetoothLog.w(DEBUG_TAG, "Recv Frame ETX");
				frameAudioData.setFrameOver(true);

				// Queued frames of another type are skipped. The first remaining frame supplies
				// the number for the LRC, and if none remain, this frame's own number is used.
				// This mirrors PackFrame: frames 0x0018 and 0x0019 with 100 and 50 bytes give an
				// LRC over the type, 0x00, 0x18, 0x00, 0x96 and the 150 data bytes.
				if (isRightFrame) {
					List<Byte> protocolData = new ArrayList<Byte>();
					int index = 0;
					byte calcLRC = 0;
					boolean firstFrame = true;

					BluetoothLog.e("LRC", "ETB num = " + frameQueue.size());
					//取出队列中的帧
					for (CommFrame frame : frameQueue) {
						if (frame.getFrameData() != null) {
							if (frame.getFrameType() != commFrame.getFrameType()) {
								BluetoothLog.e("LRC", "发现不同TYPE ： " + commFrame.getFrameType() + " frameType = " + frame.getFrameType());
								continue;
							}
							protocolData.addAll(frame.getFrameData());
						}
						if (firstFrame) {
							firstFrame = false;
							//计算LRC
							calcLRC ^= 0;
							calcLRC ^= frame.getFrameType();
							calcLRC ^= (byte) (frame.getFrameNumber() >> 8 & 0x000000ff);
							calcLRC ^= (byte) (frame.getFrameNumber() & 0x000000ff);
						}
					}
					if (commFrame.getFrameData() != null) //最后一帧
						protocolData.addAll(commFrame.getFrameData());
					if (firstFrame) {
						firstFrame = false;
						//计算LRC
						calcLRC ^= 0;
						calcLRC ^= commFrame.getFrameType();
						calcLRC ^= (byte) (commFrame.getFrameNumber() >> 8 & 0x000000ff);
						calcLRC ^= (byte) (commFrame.getFrameNumber() & 0x000000ff);
					}
					int dataLength = 0;

					dataLength = protocolData.size();

					// The length in the LRC comes from the joined data, not from any single
					// frame's length field.
					calcLRC ^= (byte) (dataLength >> 8 & 0x00ff);
					calcLRC ^= (byte) (dataLength & 0x00ff);
					BluetoothLog.e(DEBUG_TAG, "All Frame Size" + protocolData.size());

					for (index = 0; index < protocolData.size(); index++)
						calcLRC ^= protocolData.get(index);

                    BluetoothLog.w(DEBUG_TAG, "clacLRC:" + calcLRC + " compareLRC:" + crc);

					// On an LRC error the queue is not cleared, so its sub-frames stay for a later
					// ETX frame.
					if (calcLRC != crc) {
						BluetoothLog.e("LRC", "ETX LRC WRONG " + commFrame.getFrameType());
						if (commFrameType != 0x4D)
							return FRAME_LRC_ERROR;
						else {
							return FRAME_IGNORE_ERROR;
						}
					}

					BluetoothLog.e("LRC", "Clear Frame Queue");
					BluetoothLog.e(DEBUG_TAG, "ETX 正确");

					// Clearing only after a correct message lets the next message start from an
					// empty queue.
					frameQueue.clear();// 清空临时队列进行下次接收

					frameAudioData.setType(commFrame.getFrameType());
					frameAudioData.setData(protocolData);

					if ((frameNumberUpdate & 1) == 1) {
						setSendFrameNumber(lastSendFrameNumber);
						BluetoothLog.e(DEBUG_TAG, "发送帧号更新 = " + getSendFrameNumber());
					}
					if ((frameNumberUpdate & 2) == 2) {
						setRecvFrameNumber(lastRecvFrameNumber);
						BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = " + getRecvFrameNumber());
					}
					if (0x44 == commFrameType) {//首帧序号保存
						if (recvDataFlag) {
							recvDataFlag = false;
							resetFrameNumber = (short) frameNumber;
							BluetoothLog.e(DEBUG_TAG, "重置首帧  = " + resetFrameNumber);
						}
					}

					BluetoothLog.w("LRC", "ETX LRC OK " + commFrame.getFrameType() + " LRC = " + calcLRC);
					return SUCCESS;

				} else {
                    BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
					// 帧序号不对时，按本帧单独校验LRC
					byte calcLRC = 0;
					calcLRC ^= (byte) 0;
					calcLRC ^= commFrame.getFrameType();
					calcLRC ^= (byte) (commFrame.getFrameNumber() >> 8 & 0x000000ff);
					calcLRC ^= (byte) (commFrame.getFrameNumber() & 0x000000ff);
					calcLRC ^= (byte) (commFrame.getFrameLength() >> 8 & 0x00ff);
					calcLRC ^= (byte) (commFrame.getFrameLength() & 0x00ff);

					if (commFrame.getFrameData() != null) {
						for (int index = 0; index < commFrame.getFrameData().size(); index++) {
							calcLRC ^= commFrame.getFrameData().get(index);
						}
					}
					// A good LRC returns FRAME_REPEAT when feedback applies and SUCCESS otherwise.
					// In both cases the queue is emptied and frameAudioData receives only this
					// frame's data and number.
					if (calcLRC == crc) {
						int result;
						if (needFeedBack) {
							result = FRAME_REPEAT;
						} else {
							BluetoothLog.e(DEBUG_TAG, "ETX 帧号错误，仍然SUCCESS");
							if ((frameNumberUpdate & 1) == 1) {
								setSendFrameNumber(lastSendFrameNumber);
								BluetoothLog.e(DEBUG_TAG, "发送帧号更新 = " + getSendFrameNumber());
							}
							if ((frameNumberUpdate & 2) == 2) {
								setRecvFrameNumber(lastRecvFrameNumber);
								BluetoothLog.e(DEBUG_TAG, "接收帧号更新 = " + getRecvFrameNumber());
							}
							if (0x44 == commFrameType) {//首帧序号保存
								if (recvDataFlag) {
									recvDataFlag = false;
									resetFrameNumber = (short) frameNumber;
									BluetoothLog.e(DEBUG_TAG, "重置首帧  = " + resetFrameNumber);
								}
							}
							result = SUCCESS;
						}
						BluetoothLog.w("LRC", " - ETX LRC OK " + commFrame.getFrameType() + " LRC = " + calcLRC);

						BluetoothLog.e("LRC", "Clear Frame Queue");
						frameQueue.clear();// 清空临时队列进行下次接收

						frameAudioData.setType(commFrame.getFrameType());
						frameAudioData.setData(commFrame.getFrameData());
						frameAudioData.setFrameNum(commFrame.getFrameNumber());

						return result;

					} else {
						BluetoothLog.e("LRC", " - ETX LRC FAIL " + commFrame.getFrameType());
						if (commFrameType != 0x4D)
							return FRAME_LRC_ERROR;
						else {
							return FRAME_IGNORE_ERROR;
						}
					}
				}
			}// ETX

		} else
			return FRAME_PROTOCOL_ERROR;
	}


	/////////////////////////////////////////////BluetoothPack///////////////////////////////////////////

	private enum ParseState {
		// 通信帧解析步骤
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO,
		/**
		 * The states follow the byte order of a frame. The parser takes one byte per state, except
		 * FRAMEDATA, which repeats once for each data byte.
		 */
		FRAMEDATA, FRAMELRC, FRAMEETX
	};

	/**
	 * 蓝牙协议打包
	 * @param commdata
	 * @return
	 */
	public static CommFrame PackBluetoothFrame(CommData commdata){
		// Builds one frame numbered with the current send number and then advances that number by
		// 8. An unknown type returns null without changing the number.
		short remainderLen = 0;
		byte commFrameType = commdata.getType();

        BluetoothLog.w(DEBUG_TAG,"PackBluetoothFrame--commFrameType=" + commFrameType);

		if(commFrameType == 0x44){//Data
			if(commdata.getData() != null)
				remainderLen = (short)(commdata.getData().size());

            BluetoothLog.w(DEBUG_TAG,"PackFrame DATA Length=" + remainderLen);
		}else if(commFrameType == 0x53){//Shutdown
			remainderLen = 0;
            BluetoothLog.w(DEBUG_TAG,"PackFrame ShutDown");
		}else if(commFrameType == 0x43){//Cancel
			remainderLen = 0;
            BluetoothLog.w(DEBUG_TAG,"PackFrame Cancel");
		}else if(commFrameType == 0x41){//Command
			remainderLen = 0;
            BluetoothLog.w(DEBUG_TAG,"PackFrame Command");
		}else if(commFrameType == 0x4E){
			remainderLen = 0;
            BluetoothLog.w(DEBUG_TAG,"PackFrame NAK");
		}else if(commFrameType == 0x50){//Paramater
			if(commdata.getData() != null)
				remainderLen = (short)(commdata.getData().size());

            BluetoothLog.w(DEBUG_TAG,"PackFrame Paramater Lenght=" + remainderLen);
		}else{
			return null;
		}

		// crcTmp is an int, so negative data bytes sign-extend into its high bits. The (byte) cast
		// on storing keeps only the low eight bits, which is the same value as a byte-wise XOR.
		int crcTmp = 0;
		crcTmp ^= commFrameType;
		// Shift binds tighter than &, so this takes the high byte of the number. The line after it
		// takes the low byte.
		crcTmp ^= getSendFrameNumber() >> 8 & 0x000000ff;
		crcTmp ^= getSendFrameNumber() & 0x000000ff;
		crcTmp ^= remainderLen >> 8 & 0x00ff;
		crcTmp ^= remainderLen & 0x00ff;
		// Data are read only when remainderLen is positive, which keeps null data from being
		// touched.
		for (int i = 0; i < remainderLen; i++) {
			crcTmp ^= commdata.getData().get(i);
		}

		CommFrame commFrame = new CommFrame();
		commFrame.setSTX((byte) 0x02);
		commFrame.setFrameType(commFrameType);
		commFrame.setFrameNumber(getSendFrameNumber());
		if (commdata.getData() != null)
			commFrame.setFrameLength((short) commdata.getData().size());
		else
			commFrame.setFrameLength((short) 0);
		commFrame.setFrameData(commdata.getData());
		commFrame.setFrameLRC((byte)crcTmp);
		commFrame.setETX((byte) 0x03);
		// Bluetooth frames carry no reserved bytes.
		commFrame.setFrameExtension(null);

		//更新通信帧序号
		int sendFrameNumber_this = getSendFrameNumber();
        BluetoothLog.w(DEBUG_TAG,"sendFrameNumber_this=" + ((short) sendFrameNumber_this&0x0FFFF));
		int sendFrameNumber_next = sendFrameNumber_this + FRAME_NUMBER_INCRESE_FACTOR;
        BluetoothLog.w(DEBUG_TAG,"sendFrameNumber_next=" + ((short) sendFrameNumber_next&0x0FFFF));
		// The next number wraps at 16 bits. For example, 0xFFF8 + 8 = 0x10000 masks to 0 and is
		// stored as 0.
		if(((short) sendFrameNumber_next & 0x00FFFF) == 0)
			setSendFrameNumber((short)0);
		else
			setSendFrameNumber((short)sendFrameNumber_next);

		return commFrame;

	}

	//读缓冲区
	public static int bluetoothReadMsg(InputStream input, byte[] receiveMsg,
			int onceReadLen, int timeout) {
		// Reads one frame into receiveMsg. The first read takes the six header bytes once they
		// have all arrived, and its bytes 4 and 5 give the data length. Later reads fetch the
		// remaining frameLength+2 bytes until they have arrived or the timeout passes, so no byte
		// of a following frame is taken. The result counts header and later bytes; 0 means no
		// header or a length that does not fit receiveMsg.
		int ReceiveDataOffset = 0;
		long ReceiveStartTick = System.currentTimeMillis();
		// buf takes its size from the onceReadLen argument, but only its first six bytes are
		// filled by the header read.
		byte[] buf = new byte[onceReadLen];
		boolean onceReadFlag = true;
		int available = 0;
		int framHeadReadLen = 0;
		boolean moreFrameFlag = false;

        BluetoothLog.w(DEBUG_TAG,"bluetoothReadMsg read...");

		try {
			// After the header, onceReadLen is replaced by frameLength + 2, so the loop ends once
			// data, LRC and ETX are in. A length of 3 gives a limit of 5, and 6 + 5 = 11 bytes in
			// total, which is 3 + 8.
			while ((System.currentTimeMillis() - ReceiveStartTick < timeout)
					&& ReceiveDataOffset < onceReadLen) {

				available = input.available();
				// The loop polls in 10 ms steps until at least six bytes are available for the
				// header, or until any bytes are available for the body.
				if (available == 0 || (onceReadFlag == true && available < 6)) {
					Thread.sleep(10);
					continue;
				}

				if(onceReadFlag == true && available != 0){
					framHeadReadLen = input.read(buf, 0, 6);
					if (framHeadReadLen < 6)
					{
                        BluetoothLog.w(DEBUG_TAG, "head length is less than 6");
						return 0;
					}
					// The cast to short makes a high byte of 0x80 or more produce a negative
					// length, which the next check rejects.
					int frameLength = (short) (buf[4] << 8)
							| (buf[5] & 0x000000ff);
					BluetoothLog.w(DEBUG_TAG,"framHeadBuf--recv len=" + framHeadReadLen + ",frameLength=" + frameLength );
					// The whole frame of frameLength + 8 bytes must fit in receiveMsg, which is
					// checked before anything is copied.
					if (frameLength < 0 || frameLength + 8 > receiveMsg.length) {
						BluetoothLog.w(DEBUG_TAG, "frame length is out of range");
						return 0;
					}
					System.arraycopy(buf, 0, receiveMsg, ReceiveDataOffset, 6);
					//frameLength不包括STX，TYPE，NUM，LEN
					int frameLengthLen = frameLength + 2;//加上LRC+ETX是解析包头后期望收到的长度
					if (framHeadReadLen >= 8) {
						int frameLengthLen_temp = frameLength + 8;//加上STX，TYPE，NUM，LEN是此通信帧的整个长度
						// Not reached while the first read takes the header alone.
						if (framHeadReadLen >= frameLengthLen_temp) {
                            BluetoothLog.w(DEBUG_TAG,"all frame in one read");
							System.arraycopy(buf, 0, receiveMsg,
									ReceiveDataOffset, frameLengthLen_temp);
							return framHeadReadLen;
						} else {
                            BluetoothLog.w(DEBUG_TAG,"the readed data len less than frameLength+8,continue read...");
							moreFrameFlag = true;
							System.arraycopy(buf, 0, receiveMsg,
									ReceiveDataOffset, framHeadReadLen);
						}
					}
					onceReadLen = frameLengthLen;
				}

				// After the header has been taken, the count of available bytes is refreshed. The
				// flag is cleared so the header branch never runs again.
				if(onceReadFlag == true && available != 0){
					available = input.available();
					onceReadFlag = false;
				}

				if (available == 0) {
					Thread.sleep(10);//等待读
				} else {
					byte[] tempBuf;
					// The read is capped at the bytes still owed to this frame, so bytes of a
					// following frame stay in the stream.
					if (available < 0
							|| ReceiveDataOffset + available > onceReadLen) {
						tempBuf = new byte[onceReadLen - ReceiveDataOffset];
					} else {
						tempBuf = new byte[available];
					}
					int readLen = input.read(tempBuf);
                    BluetoothLog.w(DEBUG_TAG,"input.read() success,len=" + readLen );
					if (readLen != 0) {
						// Body bytes are placed right after the header, at index 6 +
						// ReceiveDataOffset when the header read took six bytes.
						if(moreFrameFlag == true)
							System.arraycopy(tempBuf, 0, receiveMsg,
									ReceiveDataOffset+framHeadReadLen, readLen);
						else
							System.arraycopy(tempBuf, 0, receiveMsg,
									ReceiveDataOffset+6, readLen);
						ReceiveDataOffset += readLen;
					}
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
			// ReceiveDataOffset becomes -1 only when no body byte had been read. The returned sum
			// still adds framHeadReadLen.
			if (ReceiveDataOffset == 0)
				ReceiveDataOffset = -1;
		} catch (InterruptedException e) {
			// An interruption ends the read, and whatever has been received so far is returned.
			e.printStackTrace();
		}

        BluetoothLog.w(DEBUG_TAG,"receive length:" + ReceiveDataOffset + framHeadReadLen);

		// The result counts header and body bytes. For example, a frame of length 3 that arrives
		// in full returns 6 + 5 = 11.
		return (ReceiveDataOffset + framHeadReadLen);
	}

	/**
	 * 协议解析
	 * @param inStream
	 * @param timeout
	 * @return
	 */
	public static CommData UnPackBluetoothFrame(InputStream inStream,long timeout) throws FrameParseException, TimeoutException, IOException {

		// The parse state, the frame under construction and the running LRC live outside the read
		// loop. A frame split across two reads therefore continues from where the first read
		// stopped.
		List<Byte> frameDataList = new ArrayList<Byte>();
		ParseState frameParseState = ParseState.STX;
		CommFrame comFrame = new CommFrame();
		byte calcLRC = 0;										// 计算LRC
		byte compareLRC;
		int frameDataLength = 0;
		int frameNumber = 0;
		byte[] rcvDataBuf = null;

		long timeStart = System.currentTimeMillis();
		long timeCost;
		do{
			// The timeout is checked before each read. Each read is also given the whole timeout,
			// so one call can run longer than timeout in total.
			timeCost = System.currentTimeMillis() - timeStart;
			if(timeCost > timeout)
				break;

			// 接收数据
			rcvDataBuf = new byte[65536+6+1];
			int rcvLen = bluetoothReadMsg(inStream, rcvDataBuf, 65536+6+1, (int)timeout);

			// 数据处理
			int offset = 0;
            BluetoothLog.w(DEBUG_TAG,"receive data");
			// Only rcvLen bytes from the start of the buffer are parsed. A result of 0 or less
			// skips parsing and goes on to the next read.
			while( rcvLen > 0 ){
				switch( frameParseState ){
					case STX:
                        BluetoothLog.w(DEBUG_TAG, "STX");
						// Each format error throws FrameParseException with the matching FRAME_
						// error code set as its type.
						if( !(rcvDataBuf[offset] == 0x02)){
							FrameParseException e = new FrameParseException("STX is wrong!");
							e.setErrorType(FRAME_STX_ERROR);
							throw e;
						}
						comFrame.setSTX(rcvDataBuf[offset]);
						frameParseState = ParseState.FRAMETYPE;
						break;
					case FRAMETYPE:
						BluetoothLog.w(DEBUG_TAG,"FRAMETYPE");
						if( rcvDataBuf[offset] == 0x50 || rcvDataBuf[offset] == 0x53 || rcvDataBuf[offset] == 0x41
								|| rcvDataBuf[offset] == 0x4E
								|| rcvDataBuf[offset] == 0x4D || rcvDataBuf[offset] == 0x44
								|| rcvDataBuf[offset] == 0x43){
							BluetoothLog.w(DEBUG_TAG,"FRAMETYPE=" + rcvDataBuf[offset]);
							calcLRC ^= rcvDataBuf[offset];
							comFrame.setFrameType(rcvDataBuf[offset]);
							frameParseState = ParseState.FRAMENUMBER_HI;
						}else{
							FrameParseException e = new FrameParseException("FrameType is wrong!");
							e.setErrorType(FRAME_TYPE_ERROR);
							throw e;
						}
						break;
					case FRAMENUMBER_HI:
                        BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_HI");
						// Both number bytes enter the LRC. The high byte is masked before
						// shifting, so the number is unsigned.
						calcLRC ^= rcvDataBuf[offset];
						// Frame numbers run from 0 to 0xFFFF, as the send numbers do.
						frameNumber = (rcvDataBuf[offset] & 0x000000ff)<<8;
						frameParseState = ParseState.FRAMENUMBER_LO;
						break;
					case FRAMENUMBER_LO:
                        BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_LO");
						frameNumber |= (rcvDataBuf[offset] & 0x000000ff);
						if( frameNumber >= 0  ){
                            BluetoothLog.w(DEBUG_TAG, "RcvFrameNumber=" + frameNumber);
							calcLRC ^= rcvDataBuf[offset];
							comFrame.setFrameNumber(frameNumber);
							frameParseState = ParseState.FRAMELENGTH_HI;
						}else{
							FrameParseException e = new FrameParseException("FrameNumber is wrong!");
							e.setErrorType(FRAME_NUMBER_ERROR);
							throw e;
						}
						break;
					case FRAMELENGTH_HI:
                        BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_HI");
						calcLRC ^= rcvDataBuf[offset];
						// The high byte is not masked, so 0x80 or more gives a negative length.
						// The range check then rejects it, as it rejects anything above 2048: 0x08
						// 0x00 passes and 0x08 0x01 fails.
						frameDataLength = rcvDataBuf[offset]<<8;
						frameParseState = ParseState.FRAMELENGTH_LO;
						break;
					case FRAMELENGTH_LO:
                        BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_LO");
						frameDataLength |= (rcvDataBuf[offset] & 0x000000ff);
						if( frameDataLength >= 0 && frameDataLength <= 2048 ){
                            BluetoothLog.w(DEBUG_TAG, "frameLength=" + frameDataLength);
							calcLRC ^= rcvDataBuf[offset];
							comFrame.setFrameLength((short)frameDataLength);
							frameParseState = ParseState.FRAMEDATA;
						}else{
							FrameParseException e = new FrameParseException("FrameLength is wrong!");
							e.setErrorType(FRAME_LENGTH_ERROR);
							throw e;
						}
						break;
					case FRAMEDATA:
						// Each data byte is XORed into the LRC and stored until the declared
						// length is reached. With length 0 nothing is stored, and the state moves
						// to FRAMELRC on the same byte.
						if( frameDataList.size() < frameDataLength){
							calcLRC ^= rcvDataBuf[offset];
							frameDataList.add(rcvDataBuf[offset]);
						}
						if( frameDataList.size() == frameDataLength){
                            BluetoothLog.w(DEBUG_TAG, "FRAMEDATA");
							comFrame.setFrameData(frameDataList);
							frameParseState = ParseState.FRAMELRC;
						}
						break;
					case FRAMELRC:
                        BluetoothLog.w(DEBUG_TAG, "FRAMELRC");
						compareLRC = rcvDataBuf[offset];
                        BluetoothLog.e(DEBUG_TAG,"offset:" + offset);
						// The LRC byte itself is not XORed in. It is compared with the XOR of
						// type, number, length and data.
						if( calcLRC == compareLRC){
							comFrame.setFrameLRC(compareLRC);
							frameParseState = ParseState.FRAMEETX;
						}else{
							FrameParseException e = new FrameParseException("FrameLRC is wrong!" + " calcLRC:" + calcLRC + " compareLRC:" + compareLRC);
							e.setErrorType(FRAME_LRC_ERROR);
							throw e;
						}
						break;
					case FRAMEETX:
                        BluetoothLog.w(DEBUG_TAG, "FRAMEETX");
						if( rcvDataBuf[offset] == 0x03 ){ //FRAME ETX=0x03
							comFrame.setETX(rcvDataBuf[offset]);
							// The result is returned as soon as ETX is seen. Any later bytes from
							// the same read are dropped.
							CommData commData = new CommData(comFrame.getFrameType(),comFrame.getFrameData());
							commData.setFrameNum(comFrame.getFrameNumber());
							return commData;

						}else{
							FrameParseException e = new FrameParseException("ETX is wrong!");
							e.setErrorType(FRAME_ETX_ERROR);
							throw e;
						}
				}// end switch

				// When the last data byte moves the state to FRAMELRC, that data byte is still
				// consumed. Only the zero-length case keeps the offset in place.
				if( frameParseState == ParseState.FRAMELRC){
					if( frameDataLength != 0){//帧长为0时，当前字节即为LRC，不后移
						offset++;
						rcvLen--;
					}
				}else{
					offset++;
					rcvLen--;
				}
			}// end while
		}while( timeCost <= timeout );

        BluetoothLog.w(DEBUG_TAG, "Timeout");
		// This is reached only when the timeout passes before a full frame with ETX has been
		// parsed.
		throw new TimeoutException("Unpack frame timeout");
	}

	///////////////////////////////////////////////// BIT ////////////////////////////////////////////////////

	/**
	 * FRAME转BIT，每个字节占11位：起始位0、8位数据（低位在前）、偶校验位、结束位1
	 *
	 * @param frameData
	 * @return
	 */
	public static BitSet Frame2Bit(List<Byte> frameData) {
		// Byte k occupies bits 11k to 11k+10. For example, 0x03 becomes 0,1,1,0,0,0,0,0,0,0,1:
		// start bit, data bits 0 to 7 with the low bit first, parity 0 for two ones, and stop bit
		// 1.
		BitSet bitset = new BitSet();
		byte frameByte;
		int bitIndex = 0;

		for (int index = 0; index < frameData.size(); index++) {
			int onBit = 0;
			frameByte = frameData.get(index);
			bitset.set(bitIndex, false);// 起始位
			for (int i = 0; i < 8; i++) {
				bitIndex++;
				// Only bits 0 to 7 are tested, so sign extension of a negative byte does not
				// affect the result.
				if (((1 << i) & frameByte) != 0) {
					bitset.set(bitIndex, true);
					onBit++;
				} else {
					bitset.set(bitIndex, false);
				}
			}
			bitIndex++;
			// The parity bit makes the number of ones in data plus parity even.
			if (onBit % 2 == 0)// 偶校验
				bitset.set(bitIndex, false);
			else
				bitset.set(bitIndex, true);
			bitset.set(++bitIndex, true);// 结束位
			bitIndex++;
		}
		return bitset;
	}

	/**
	 * BIT转FRAME
	 * 每11BIT组成一个BYTE：第1BIT为起始位0，第2~9BIT为数据，
	 * 第10BIT是奇偶校验位，第11BIT为结束位1
	 * @param bits
	 * @param bitsLength
	 * @param frameData
	 * @return
	 */
	public static int Bit2Frame(int[] bits, int bitsLength,
			List<Byte> frameData) {

		int onBit = 0;
		byte frameByte = 0;
		int progress = 0;
		int bitError = 0;
		final int FRAME_BYTE_SIZE = 11;
		final int BIT_STX = 0, BIT_PARITY = 9, BIT_ETX = 10;// 索引从0开始
		int[] tempBit = new int[FRAME_BYTE_SIZE];

		// The bit count is cut down to a multiple of 11, so 25 bits decode as two bytes. Fewer
		// than 11 bits give BIT_LENGTH_ERROR.
		bitsLength = bitsLength % FRAME_BYTE_SIZE == 0 ? bitsLength
				: bitsLength - bitsLength % FRAME_BYTE_SIZE;
		if (bitsLength == 0 || bitsLength % FRAME_BYTE_SIZE != 0)
			return BIT_LENGTH_ERROR;

		while (progress < bitsLength) {
			onBit = 0;
			frameByte = 0;
			bitError = 0;
			// Copies bits progress through progress + 10 into tempBit. The array therefore has to
			// hold at least bitsLength entries.
			System.arraycopy(bits, progress, tempBit, 0, FRAME_BYTE_SIZE);

			// Checks run in bit order: start bit, then the eight data bits counted for parity,
			// then parity, then stop bit. A data entry other than 1 counts as 0, but the start bit
			// fails for any nonzero value.
			for (int index = 0; index < tempBit.length; index++) {
				if (index == BIT_STX && tempBit[index] != 0) {
					bitError = BIT_STX_ERROR;
					break;
				}

				else if (index == BIT_PARITY) {
					if ((onBit % 2 == 0 && tempBit[index] != 0)
							|| (onBit % 2 == 1 && tempBit[index] != 1))// 偶校验
					{
						bitError = BIT_LRC_ERROR;
						break;
					}
				} else if (index == BIT_ETX && tempBit[index] != 1) {
					bitError = BIT_ETX_ERROR;
					break;
				} else {
					if (tempBit[index] == 1) {
						onBit++;// 求和
						// Bit positions 1 to 8 map to byte bits 0 to 7. The compound assignment
						// narrows 1 << 7 to the byte value 0x80.
						frameByte |= (1 << (index - 1));// 打包数据到一个字节

					}
				}
			}

			// Decoding stops at the first bad group. Bytes decoded before it stay in frameData.
			if (bitError != 0)
				break;

			frameData.add(frameByte);
			progress += FRAME_BYTE_SIZE;
		}

		if (bitError != 0) {
            BluetoothLog.e(DEBUG_TAG, "BIT2FRAME FAILED:" + bitError + " " + progress);
			// progress is the first bit of the failing group, so a failure in any of the first
			// five groups, which start at 0, 11, 22, 33 and 44, is reported as BIT_INVALID_DATA.
			if (progress < 50)
				bitError = BIT_INVALID_DATA; //接收开始阶段的异常数据忽略
		}

		return bitError;

	}

	public static int Bit2Frame(String frameBits, List<Byte> frameData) {
		BitSet bitset = new BitSet();
		byte frameByte = 0;
		int offset = 0;

		// Extra trailing bits that do not fill a whole group of 11 are dropped, as in the int[]
		// version.
		if (frameBits.length() % 11 != 0) {
			frameBits = frameBits.substring(0, frameBits.length()
					- frameBits.length() % 11);
		}

		if (frameBits.length() == 0
				|| frameBits.length() % 11 != 0) {
			return BIT_LENGTH_ERROR;
		}

		// Every character is checked before decoding starts. Any character other than '0' or '1'
		// returns BIT_INVAILEDCHAR_ERROR, and frameData is left unchanged.
		for (int index = 0; index < frameBits.length(); index++) {
			if (frameBits.charAt(index) == '1')
				bitset.set(index, true);
			else if (frameBits.charAt(index) == '0') {
				bitset.set(index, false);
			} else {
				return BIT_INVAILEDCHAR_ERROR;
			}
		}

		int onBit = 0;
		int BIT_STX = 0;// 起始位
		int BIT_PARITY = 9;// Parity校验
		int BIT_ETX = 10;// 结束位

		while (offset < frameBits.length()) {
			onBit = 0;
			frameByte = 0;
			// BitSet.get(from, to) returns a new set indexed from 0, so the fixed positions 0, 9
			// and 10 apply to each group. Its length() ends at the last set bit, so the loop runs
			// over all 11 positions.
			BitSet tempBitSet = bitset.get(offset, offset + 11);// 获取一帧数据
			// The checks are the same as in the int[] version, but each error returns at once,
			// with no special handling for early groups. Bytes already added to frameData remain
			// there.
			for (int index = 0; index < 11; index++) {
				if (index == BIT_STX && tempBitSet.get(index) == true) {
					return BIT_STX_ERROR;
				}

				else if (index == BIT_PARITY) {
					if ((onBit % 2 == 0 && tempBitSet.get(index) == true)
							|| (onBit % 2 == 1 && tempBitSet.get(index) == false))// 偶校验
					{
						return BIT_LRC_ERROR;
					}
				} else if (index == BIT_ETX && tempBitSet.get(index) == false) {
					return BIT_ETX_ERROR;
				} else {
					if (tempBitSet.get(index) == true) {
						onBit++;// 求和
						frameByte |= (1 << (index - 1));// 打包数据到一个字节

					}
				}
			}
			frameData.add(frameByte);
			// Only the copy for this group is cleared. The full bit set still holds every bit.
			tempBitSet.clear();
			offset += 11;
		}

		return SUCCESS;

	}
}
