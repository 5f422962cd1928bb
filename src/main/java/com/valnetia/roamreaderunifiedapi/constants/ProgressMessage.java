/*
 * Names the progress events of a running command and turns a code sent by the reader into its
 * event.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Progress reported while a command runs. Those the reader reports itself carry the code it sends
 * for them (C001...); the others are reported by the API.
 */
public enum ProgressMessage {
	CommandSent(null),
	WaitingforCardSwipe(null),
	ApplicationSelectionStarted("C001"),
	ApplicationSelectionCompleted("C002"),
	CardInserted("C003"),
	SwipeDetected("C004"),
	TapDetected("C005"),
	PleaseInsertCard("C006"),
	ReinsertCard("C007"),
	ICCErrorSwipeCard("C008"),
	SwipeErrorReswipeMagStripe("C009"),
	UnknownAID("C00A"),
	ContactlessTransactionRevertedToContact("C00B"),
	ContactlessInterfaceFailedTryContact("C00C"),
	PleaseRemoveCard("C00D");

	private final String code;

	ProgressMessage(String code) {
		this.code = code;
	}

	/**
	 * The progress for a code the reader sent, case ignored; null for any other code.
	 */
	public static ProgressMessage getEnum(String code) {
		// Skips constants without a code, so CommandSent and WaitingforCardSwipe are never
		// returned. "c00d" gives PleaseRemoveCard, while null or an unknown code gives null rather
		// than an exception.
		for (ProgressMessage message : values()) {
			if (message.code != null && message.code.equalsIgnoreCase(code)) {
				return message;
			}
		}
		return null;
	}
}
