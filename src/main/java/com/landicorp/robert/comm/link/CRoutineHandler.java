/*
 * Binds to the Looper given, so messages the play and decode threads post run on that looper's
 * thread; it adds only the event codes and overrides no handling.
 */
package com.landicorp.robert.comm.link;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives the events of the play and decode threads (what = EVENT_...; arg1 = frame type for
 * the play events).
 */
public class CRoutineHandler extends Handler {
	/**
	 * Write complete is 0 and every failure code is negative.
	 */
	public static final int EVENT_PLAY_WRITE_FAIL = -1;
	public static final int EVENT_PLAY_WRITE_COMPLETE = 0;
	public static final int EVENT_RECORD_INIT_FAIL = -2;
	public static final int EVENT_PLAY_INIT_FAIL = -4;

	public CRoutineHandler(Looper looper) {
		super(looper);
	}
}
