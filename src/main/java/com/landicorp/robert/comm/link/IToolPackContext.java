/*
 * Settings PackData reads: the largest frame data length and the running frame number it continues
 * from.
 */
package com.landicorp.robert.comm.link;

public interface IToolPackContext {
	void ResetContext();

	/**
	 * Largest data length of one frame.
	 */
	void SetPackSize(int size);

	/**
	 * Number of the next frame packed.
	 */
	void SetPackNum(short num);

	short GetPackNum();
}
