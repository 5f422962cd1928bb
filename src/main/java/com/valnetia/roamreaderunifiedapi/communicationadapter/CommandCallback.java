/*
 * Receives the events of one RuaCommand executed by an adapter. BaseCommunicationManager also
 * calls onError itself when it has no adapter. Every method carries the Command, so one callback
 * can serve several commands.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Events of one command, called on the adapter's own thread: onCommandSent once its bytes are
 * out, onProgress for each progress the reader reports, then exactly one of onSuccess (status
 * 9000), onSuspended (status 63F2), onError (any other status, or the transport failed) and
 * onCommandTimeout (no answer within the command's timeout).
 */
public interface CommandCallback {
	/**
	 * Comes before any progress or result for the command.
	 */
	void onCommandSent(Command command, String message);

	void onProgress(Command command, ProgressMessage progress, String message);

	/**
	 * message is the reader's answer without its status word; empty when it sent none.
	 */
	void onSuccess(Command command, byte[] message);

	void onSuspended(Command command);

	/**
	 * message is the data the reader sent with its error status, or null.
	 */
	void onError(Command command, ErrorCode errorCode, String errorMessage, byte[] message);

	/**
	 * Ends the command just as the other three results do; nothing follows it.
	 */
	void onCommandTimeout(Command command, String message);
}
