/*
 * Maps each error to its numeric status, formats that status as hex text and finds the error for a
 * status that the reader or the transport reports.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Errors under Parameter.ErrorCode. Each stands for a status: from 0x6000 on, the two-byte status
 * word the reader answers in place of 9000 (success) or 63F2 (suspended); below 0x100, the error
 * number of the audio-jack transport; 0x100, a connection that is gone.
 */
public enum ErrorCode {
	UnknownError(0x6F00),
	InvalidParameters(0x6A80),
	NOT_SUPPORTED_BY_READER(0x6D00),
	ReaderTimeout(0x6FF0),
	CommandCancelledUponReceiptOfACancelWaitCommand(0x6FF1),
	CommandCancelFailedUponReceiptOfACancelWaitCommand(0x6FF2),
	PIN_BY_PASS(0x6FF3),
	VasBadValue(0x6B02),
	VasBadLength(0x6B03),
	VasParameterNotSet(0x6B14),
	/**
	 * The cardholder cancelled an entry at the reader.
	 */
	CommandAborted(0xFFFF),
	CustomMenuSelectionAborted(0xFFF1),
	TipEntryAborted(0xFFF2),
	CollectZipCodeAborted(0xFFF3),
	CardReaderNotConnected(0x0100),
	MEDIA_SERVICE_TERMINATED_OR_RESTARTED(9),
	AUDIO_STREAM_INTERRUPTED(10),
	DEVICE_NOT_DETECTED(14),
	AUDIO_PLAYED_BY_ANOTHER_APPLICATION(15);

	private final int value;

	ErrorCode(int value) {
		this.value = value;
	}

	/**
	 * The status as four upper-case hex digits, as the reader sends it ("6A80").
	 */
	public String getValue() {
		// Always four zero-padded digits: AUDIO_STREAM_INTERRUPTED (10) gives "000A", and
		// CommandAborted gives "FFFF".
		return String.format("%04X", value);
	}

	public int getErrorCodeValue() {
		return value;
	}

	/**
	 * The error for a status; UnknownError for a status that has none.
	 */
	public static ErrorCode getEnum(int value) {
		// The values are distinct, so at most one constant matches. For example, 0x6A80 gives
		// InvalidParameters, and 0x9000 gives UnknownError.
		for (ErrorCode errorCode : values()) {
			if (errorCode.value == value) {
				return errorCode;
			}
		}
		return UnknownError;
	}
}
