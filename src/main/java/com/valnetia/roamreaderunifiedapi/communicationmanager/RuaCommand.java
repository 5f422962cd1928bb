/*
 * Bundles a reader command with its hex bytes and its answer timeout. The fields are final, so one
 * instance can be sent again unchanged.
 */
package com.valnetia.roamreaderunifiedapi.communicationmanager;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

/**
 * One command for the reader: what it is, its bytes as hex text and how many seconds its answer
 * may take.
 */
public class RuaCommand {
	private final Command command;
	private final String hexCommand;
	private final int timeoutSeconds;

	public RuaCommand(Command command, String hexCommand, int timeoutSeconds) {
		this.command = command;
		this.hexCommand = hexCommand;
		this.timeoutSeconds = timeoutSeconds;
	}

	public Command getCommand() {
		return command;
	}

	public String getHexCommand() {
		return hexCommand;
	}

	public byte[] getBytes() {
		// Converts the hex text on every call rather than storing bytes, so hexCommand stays the
		// only source of the command's bytes.
		return HexUtils.convertHexToByteArray(hexCommand);
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/**
	 * Sends this command through the manager's adapter; its events reach callback.
	 */
	public void execute(BaseCommunicationManager communicationManager, CommandCallback callback) {
		// Hands itself to the manager, which does the sending and delivers the events; this class
		// keeps no state about the exchange.
		communicationManager.execute(this, callback);
	}
}
