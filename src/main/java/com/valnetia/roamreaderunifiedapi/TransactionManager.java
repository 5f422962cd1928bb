/*
 * Card transaction commands for a reader. Most of them report through the DeviceResponseHandler
 * given to them. sendCommand carries whole transaction steps in a Parameter map, while each other
 * method covers one card or VAS operation. stopWaitingForMagneticCardSwipe and cancelLastCommand
 * take no handler, so they report nothing of their own.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.ScreenIndex;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;

import java.util.Map;

/**
 * Card transactions and card-level commands of a device.
 */
public interface TransactionManager {
	/**
	 * Runs the transaction step named by input's Parameter.Command with the data of input
	 * (amount, currency code, transaction type, date...).
	 */
	void sendCommand(Map<Parameter, Object> input, DeviceResponseHandler deviceResponseHandler);

	void stopWaitingForMagneticCardSwipe();

	void cancelLastCommand();

	void waitForMagneticCardSwipe(DeviceResponseHandler deviceResponseHandler);

	void waitForCardRemoval(Integer cardRemovalTimeout, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Like the overload above, and also names the card interface to watch.
	 */
	void waitForCardRemoval(Integer cardRemovalTimeout, PaymentInterface paymentInterface, DeviceResponseHandler deviceResponseHandler);

	void waitForInsertion(Integer insertionTimeout, PaymentInterface paymentInterface, DeviceResponseHandler deviceResponseHandler);

	void powerUpCard(PaymentInterface paymentInterface, DeviceResponseHandler deviceResponseHandler);

	void powerDownCard(PaymentInterface paymentInterface, DeviceResponseHandler deviceResponseHandler);

	/**
	 * page is a boxed Integer, next to the response type and the card interface.
	 */
	void exchangeAPDU(APDUResponseType type, PaymentInterface paymentInterface, Integer page, DeviceResponseHandler deviceResponseHandler);

	void displayPredefinedScreen(ScreenIndex screenIndex, LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler);

	void getVasVersion(DeviceResponseHandler deviceResponseHandler);

	void getVasMerchantCount(DeviceResponseHandler deviceResponseHandler);

	void clearVasMerchants(DeviceResponseHandler deviceResponseHandler);

	void getVasErrorMessage(DeviceResponseHandler deviceResponseHandler);

	void getVasExchangedMessageLog(DeviceResponseHandler deviceResponseHandler);

	void enableVasMode(VasMode vasMode, DeviceResponseHandler deviceResponseHandler);

	void enableVasPlseState(Boolean enablePlseNotification, DeviceResponseHandler deviceResponseHandler);

	void getVasDataForMerchant(Integer merchantIndex, DeviceResponseHandler deviceResponseHandler);

	void enableVasModeForMerchant(VasMode vasMode, String merchantIdentifier, DeviceResponseHandler deviceResponseHandler);

	/**
	 * The merchant URL and the category filter are passed alongside the merchant identifier.
	 */
	void addVasMerchant(VasMode vasMode, String merchantIdentifier, String merchantUrl, String categoryFilter, DeviceResponseHandler deviceResponseHandler);

	/**
	 * Each flag names an event, a swipe, a chip insertion or a key press, that may interrupt VAS
	 * in dual mode.
	 */
	void startVas(Integer timeout, Boolean canMagneticSwipeEventThatInteruptVASInDualMode, Boolean canChipCardInsertedEventThatInteruptVASInDualMode,
			Boolean canKeyPressEventThatInteruptVASInDualMode, DeviceResponseHandler deviceResponseHandler);
}
