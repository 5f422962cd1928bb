/*
 * Sets up VAS merchants on a connected RP450c through TransactionManager and checks what the
 * reader's landi model stored. It then taps a Card that carries a pass and reads the pass back.
 * Successful calls are answered through rp450c.app.ok, which returns the response map. The second
 * startVas taps a Card without passes to cover the not-found path, and clearVasMerchants empties
 * the model's merchant list at the end.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import standin.LandiCommands;

/** J22: VAS merchants, and the pass of a phone tapped during VAS. */
@RunWith(RobolectricTestRunner.class)
public class VasTest {
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();

	@Test
	public void merchantsAreSetUpAndAPhoneTappedDuringVasGivesItsPass() throws Exception {
		TransactionManager transaction = rp450c.manager.getTransactionManager();
		LandiCommands landi = rp450c.reader.landi;
		transaction.getVasVersion(rp450c.app);
		assertEquals("VAS_1.0", rp450c.app.ok().get(Parameter.VasVersion));
		// Only this merchant is kept: the one with an empty identifier is refused, so the count
		// below is 1.
		transaction.addVasMerchant(VasMode.VasOnly, "pass.com.shop", "https://shop.test", "", rp450c.app);
		rp450c.app.ok();
		// a merchant without identifier: the reader answers 02, bad value
		transaction.addVasMerchant(VasMode.VasOnly, "", "", "", rp450c.app);
		assertEquals(ErrorCode.VasBadValue, rp450c.app.response().get(Parameter.ErrorCode));
		transaction.getVasMerchantCount(rp450c.app);
		assertEquals(1, rp450c.app.ok().get(Parameter.VasMerchantCount));
		transaction.enableVasModeForMerchant(VasMode.VasAndPayment, "pass.com.shop", rp450c.app);
		rp450c.app.ok();
		// enableVasModeForMerchant updates the first stored merchant's mode field, which reads 01
		// after VasAndPayment.
		assertEquals("01", landi.merchants.get(0)[0]);
		transaction.enableVasMode(VasMode.VasOrPayment, rp450c.app);
		rp450c.app.ok();
		// enableVasMode stores one mode setting, separate from the per-merchant field checked
		// above.
		assertEquals("02", landi.settings.get(Command.EnableVasMode));
		transaction.enableVasPlseState(true, rp450c.app);
		rp450c.app.ok();
		assertEquals("01", landi.settings.get(Command.EnableVasPlseState));

		LandiCommands.Card phone = new LandiCommands.Card();
		// The pass is keyed by the identifier of the merchant added earlier. A phone without a
		// matching key gives DataNotFound, as the second tap shows.
		phone.passes.put("pass.com.shop", "LOYALTY-42");
		transaction.startVas(10, false, false, false, rp450c.app);
		// startVas only arms the reader; the tap delivers the phone and the VAS answer follows it.
		landi.tap(phone);
		Map<Parameter, Object> vas = rp450c.app.ok();
		assertEquals(VasResponseCode.Success, vas.get(Parameter.VasResponseCodeInfo));
		assertEquals("LOYALTY-42", vas.get(Parameter.VasData));
		// Index 0 is the first merchant added. The data from the last tap is still readable after
		// the session.
		transaction.getVasDataForMerchant(0, rp450c.app);
		assertEquals("LOYALTY-42", rp450c.app.ok().get(Parameter.VasData));
		transaction.getVasExchangedMessageLog(rp450c.app);
		// The log holds one merchant identifier per line, each ending in a newline.
		assertEquals("pass.com.shop\n", rp450c.app.ok().get(Parameter.VasExchangedMessageLog));

		// a phone without a pass for the merchants
		transaction.startVas(10, false, false, false, rp450c.app);
		landi.tap(new LandiCommands.Card());
		assertEquals(VasResponseCode.DataNotFound, rp450c.app.ok().get(Parameter.VasResponseCodeInfo));
		transaction.getVasErrorMessage(rp450c.app);
		// The error message is read after the failed session and describes that session.
		assertEquals("No pass for the merchants", rp450c.app.ok().get(Parameter.LastVasErrorMessage));
		transaction.clearVasMerchants(rp450c.app);
		rp450c.app.ok();
		assertEquals(0, landi.merchants.size());
	}
}
