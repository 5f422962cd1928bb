/*
 * Abstract base for a reader's keypad commands, all of which answer asynchronously through a
 * DeviceResponseHandler. Its only state is pinType, which an implementation records with
 * setPinType before or during a PIN prompt and reads back with getPinType when the answer arrives.
 * The class itself never sets pinType, so it is null until the first setPinType.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

/**
 * The keypad of a reader. It remembers the kind of PIN block the last prompt asked for, which
 * decides how the answer is read.
 */
public abstract class KeyPadControl {

	public enum PIN_TYPE {
		TDES_BLOCK_PIN,
		MASTER_SESSION_PIN
	}

	public enum PinByPassOption {
		/**
		 * The only option defined; getValue gives 0x00 for it.
		 */
		PinByPassOptionDefault(0x00);

		private final int value;

		PinByPassOption(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Null until setPinType is first called.
	 */
	private PIN_TYPE pinType;

	public PIN_TYPE getPinType() {
		return pinType;
	}

	public void setPinType(PIN_TYPE pinType) {
		this.pinType = pinType;
	}

	public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageID, String pinBlockFormat, String keyLocator, String cardLast4Digits, String macData,
			Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, DeviceResponseHandler responseHandler);

	/**
	 * The same prompt as the overload above, with a bypass option added.
	 */
	public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageID, String pinBlockFormat, String keyLocator, String cardLast4Digits, String macData,
			Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, PinByPassOption pinByPassOption, DeviceResponseHandler responseHandler);

	/**
	 * Unlike the TDES block prompts, it takes no MAC data and has no overload with a bypass
	 * option.
	 */
	public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageID, String pinBlockFormat, String keyLocator, String cardLast4Digits,
			Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, DeviceResponseHandler responseHandler);

	/**
	 * Unlike the other TDES prompts, it takes no last four digits of the card.
	 */
	public abstract void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageID, String pinBlockFormat, String keyLocator, String macData,
			Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, PinByPassOption pinByPassOption, DeviceResponseHandler responseHandler);

	public abstract void collectKeyedCardData(DeviceResponseHandler responseHandler);

	/**
	 * collectKeyedCardData and its OnGuard variant each come with and without a KeyedData
	 * argument.
	 */
	public abstract void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler responseHandler);

	public abstract void collectKeyedCardDataOnGuard(DeviceResponseHandler responseHandler);

	public abstract void collectKeyedCardDataOnGuard(KeyedData keyedData, DeviceResponseHandler responseHandler);

	public abstract void collectZipCode(DeviceResponseHandler responseHandler);

	public abstract void collectTipAmount(DeviceResponseHandler responseHandler);

	public abstract void captureKeyPress(Integer keyEntryTimeout, DeviceResponseHandler responseHandler);
}
