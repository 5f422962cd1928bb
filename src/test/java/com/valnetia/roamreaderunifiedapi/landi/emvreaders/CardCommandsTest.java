package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.SmartCardType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LandiCommands;

/** J16: the card in the slot and in the field, its power and APDU exchange. */
@RunWith(RobolectricTestRunner.class)
public class CardCommandsTest {
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	@Test
	public void waitsForTheCardPowersItExchangesApdusAndWaitsForItsRemoval() throws Exception {
		TransactionManager transaction = rp450c.manager.getTransactionManager();
		LandiCommands.Card card = new LandiCommands.Card();
		card.pages.add("6F1A840E315041592E5359532E4444463031");
		transaction.waitForInsertion(5, PaymentInterface.ICC, rp450c.app);
		awaitWaiting();
		rp450c.reader.landi.insertCard(card);
		rp450c.ok(Command.WaitForInsertion);
		rp450c.configuration.getCardInsertionStatus(SmartCardType.ICC, rp450c.app);
		assertEquals(true, rp450c.ok(Command.CardInsertionStatus).get(Parameter.CardInsertionStatus));
		rp450c.reader.landi.tap(new LandiCommands.Card());
		rp450c.configuration.getCardPresenceInRFFieldStatus(rp450c.app);
		assertEquals(true, rp450c.ok(Command.CardPresenceInRFFieldStatus).get(Parameter.IsCardPresentInRFField));

		transaction.powerUpCard(PaymentInterface.ICC, rp450c.app);
		assertEquals(card.atr, rp450c.ok(Command.PowerUpCard).get(Parameter.ATR));
		transaction.exchangeAPDU(APDUResponseType.DataWithStatusWord, PaymentInterface.ICC, 0, rp450c.app);
		assertEquals(card.pages.get(0) + "9000", rp450c.ok(Command.APDUExchange).get(Parameter.APDUResponse));
		transaction.powerDownCard(PaymentInterface.ICC, rp450c.app);
		rp450c.ok(Command.PowerDownCard);

		transaction.waitForCardRemoval(5, PaymentInterface.ICC, rp450c.app);
		awaitWaiting();
		rp450c.reader.landi.removeCard();
		rp450c.ok(Command.WaitForCardRemoval);
	}

	private void awaitWaiting() throws InterruptedException {
		for (int i = 0; i < 500 && !rp450c.reader.isWaiting(); i++)
			Thread.sleep(10);
	}
}
