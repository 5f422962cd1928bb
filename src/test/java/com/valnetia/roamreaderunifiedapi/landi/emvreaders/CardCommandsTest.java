/*
 * Runs card commands on an RP450c connected by the ConnectedRp450c rule, while the reader's
 * LandiCommands inserts, taps, swipes or removes cards built in the test. Each command is sent
 * first through the TransactionManager or ConfigurationManager, then the card action happens, and
 * the answer is read from the Harness with response() or ok(). Commands that wait on the reader
 * are followed by awaitWaiting, so a cancel or card action comes only once the reader is actually
 * waiting.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;
import java.util.Map;

import standin.LandiCommands;

/** J14 an EMV transaction, J15 a magnetic-stripe swipe, J16 the card in the slot and in the field, its power and APDU exchange. */
@RunWith(RobolectricTestRunner.class)
public class CardCommandsTest {
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	/**
	 * Builds the command map from alternating key and value arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its later value.
	 */
	private static Map<Parameter, Object> command(Command command, Object... data) {
		Map<Parameter, Object> map = new EnumMap<>(Parameter.class);
		map.put(Parameter.Command, command);
		for (int i = 0; i < data.length; i += 2)
			map.put((Parameter) data[i], data[i + 1]);
		return map;
	}

	@Test
	public void emvTransactionWithApplicationSelectionStopAndAContactlessTap() throws Exception {
		LandiCommands.Card card = new LandiCommands.Card();
		card.applications.add(new ApplicationIdentifier("A0000000031010", "01", "VISA"));
		card.applications.add(new ApplicationIdentifier("A0000000041010", "02", "MASTERCARD"));
		card.data.put(Parameter.PAN, "5413330089010608");
		TransactionManager transaction = rp450c.manager.getTransactionManager();

		// The card is inserted after the start, so the transaction is already waiting when the
		// card arrives.
		transaction.sendCommand(command(Command.EMVStartTransaction, Parameter.AmountAuthorizedNumeric, "000000001000"), rp450c.app);
		rp450c.reader.landi.insertCard(card);
		Map<Parameter, Object> response = rp450c.app.response();
		// With two applications on the card the app must choose, so the first answer is the list
		// rather than transaction data.
		assertEquals(ResponseType.LIST_OF_AIDS, response.get(Parameter.ResponseType));
		assertEquals(card.applications, response.get(Parameter.ListOfApplicationIdentifiers));

		// Choosing the second AID, the MASTERCARD one, shows that the choice is followed rather
		// than the first entry being taken.
		transaction.sendCommand(command(Command.EMVFinalApplicationSelection, Parameter.ApplicationIdentifier, "A0000000041010"), rp450c.app);
		response = rp450c.app.response();
		assertEquals(ResponseType.TRANSACTION_DATA, response.get(Parameter.ResponseType));
		assertEquals("A0000000041010", response.get(Parameter.ApplicationIdentifier));
		assertEquals("5413330089010608", response.get(Parameter.PAN));
		// from the follow-up: the KSN of this card read
		assertEquals("FFFF9876543210E00001", response.get(Parameter.KSN));
		transaction.sendCommand(command(Command.EMVContinueTransaction, Parameter.AuthorizationResponseCode, "3030"), rp450c.app);
		// ok also checks that this success answers EMVContinueTransaction.
		assertEquals(ResponseType.TRANSACTION_DATA, rp450c.ok(Command.EMVContinueTransaction).get(Parameter.ResponseType));
		transaction.sendCommand(command(Command.EMVResumeTransaction), rp450c.app);
		assertEquals(ResponseType.TRANSACTION_DATA, rp450c.ok(Command.EMVResumeTransaction).get(Parameter.ResponseType));

		transaction.sendCommand(command(Command.StopTransaction), rp450c.app);
		rp450c.ok(Command.StopTransaction);

		// The inserted card leaves the slot before the second transaction, so the card data comes
		// from the tap.
		rp450c.reader.landi.removeCard();
		transaction.sendCommand(command(Command.EMVStartTransaction, Parameter.AmountAuthorizedNumeric, "000000000500"), rp450c.app);
		rp450c.reader.landi.tap(card);
		response = rp450c.app.response();
		// The tap needs no application choice: the first AID is used, and the KSN ends in 00002,
		// one past the contact read.
		assertEquals(CardType.ContactlessEMV, response.get(Parameter.CardType));
		assertEquals("A0000000031010", response.get(Parameter.ApplicationIdentifier));
		assertEquals("FFFF9876543210E00002", response.get(Parameter.KSN));
	}

	@Test
	public void magneticCardSwipeAndItsCancel() throws Exception {
		LandiCommands.Card card = new LandiCommands.Card();
		card.data.put(Parameter.Track2Data, "5413330089010608=2512201");
		TransactionManager transaction = rp450c.manager.getTransactionManager();

		transaction.waitForMagneticCardSwipe(rp450c.app);
		rp450c.reader.landi.swipe(card);
		Map<Parameter, Object> response = rp450c.app.response();
		assertEquals(ResponseType.MAGNETIC_CARD_DATA, response.get(Parameter.ResponseType));
		assertEquals("5413330089010608=2512201", response.get(Parameter.Track2Data));
		assertEquals("FFFF9876543210E00001", response.get(Parameter.KSN));

		// A second wait, this time ended by the app rather than by a card.
		transaction.waitForMagneticCardSwipe(rp450c.app);
		// The stop is sent only once the reader is waiting, so it cancels a command the reader
		// holds rather than racing the command's sending.
		awaitWaiting();
		transaction.stopWaitingForMagneticCardSwipe();
		response = rp450c.app.response();
		assertEquals(Command.WaitForMagneticCardSwipe, response.get(Parameter.Command));
		// The cancel comes back as an error answer for WaitForMagneticCardSwipe, not as a success
		// of the stop.
		assertEquals(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand, response.get(Parameter.ErrorCode));
	}

	@Test
	public void waitsForTheCardPowersItExchangesApdusAndWaitsForItsRemoval() throws Exception {
		TransactionManager transaction = rp450c.manager.getTransactionManager();
		LandiCommands.Card card = new LandiCommands.Card();
		// This single page is what the card returns to the APDU exchange below.
		card.pages.add("6F1A840E315041592E5359532E4444463031");
		transaction.waitForInsertion(5, PaymentInterface.ICC, rp450c.app);
		awaitWaiting();
		rp450c.reader.landi.insertCard(card);
		rp450c.ok(Command.WaitForInsertion);
		rp450c.configuration.getCardInsertionStatus(SmartCardType.ICC, rp450c.app);
		assertEquals(true, rp450c.ok(Command.CardInsertionStatus).get(Parameter.CardInsertionStatus));
		// A second card is tapped while the first stays in the slot, so both status queries below
		// answer true.
		rp450c.reader.landi.tap(new LandiCommands.Card());
		rp450c.configuration.getCardPresenceInRFFieldStatus(rp450c.app);
		assertEquals(true, rp450c.ok(Command.CardPresenceInRFFieldStatus).get(Parameter.IsCardPresentInRFField));

		transaction.powerUpCard(PaymentInterface.ICC, rp450c.app);
		assertEquals(card.atr, rp450c.ok(Command.PowerUpCard).get(Parameter.ATR));
		// DataWithStatusWord makes the answer the page followed by the status word 9000.
		transaction.exchangeAPDU(APDUResponseType.DataWithStatusWord, PaymentInterface.ICC, 0, rp450c.app);
		assertEquals(card.pages.get(0) + "9000", rp450c.ok(Command.APDUExchange).get(Parameter.APDUResponse));
		transaction.powerDownCard(PaymentInterface.ICC, rp450c.app);
		rp450c.ok(Command.PowerDownCard);

		transaction.waitForCardRemoval(5, PaymentInterface.ICC, rp450c.app);
		awaitWaiting();
		rp450c.reader.landi.removeCard();
		rp450c.ok(Command.WaitForCardRemoval);
	}

	/**
	 * Polls every 10 milliseconds up to 500 times, about five seconds, and returns silently if the
	 * reader never waits, in which case the assertion after the next step fails.
	 */
	private void awaitWaiting() throws InterruptedException {
		for (int i = 0; i < 500 && !rp450c.reader.isWaiting(); i++)
			Thread.sleep(10);
	}
}
