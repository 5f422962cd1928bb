package com.landicorp.robert.comm.link;

/**
 * Joins received frames into messages.
 */
public interface IToolUnPack {
	/**
	 * 0 when the frame completes a message, -10 when the message goes on, -11 when the frame
	 * repeats the data frame accepted last; a frame fault (CommPackage.FRAME_..._ERROR) otherwise.
	 */
	int AddPack(CommPackage pack);

	/**
	 * The data of the message completed last.
	 */
	byte[] UnPackData();
}
