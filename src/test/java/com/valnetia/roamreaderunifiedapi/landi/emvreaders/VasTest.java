package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.BluetoothPump;
import standin.LandiCommands;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class VasTest {
	private final Harness app = new Harness();
	private final StandInReader reader = new StandInReader();
	private BluetoothPump pump;
	private DeviceManager manager;

	@After
	public void tearDown() throws Exception {
		app.release(manager);
		pump.detach();
	}

	private Map<Parameter, Object> success() throws InterruptedException {
		Map<Parameter, Object> response = app.response();
		assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
		return response;
	}

	@Test
	public void merchantsAreSetUpAndAPhoneTappedDuringVasGivesItsPass() throws Exception {
		Harness.forgetSingletons();
		Context context = RuntimeEnvironment.getApplication();
		pump = new BluetoothPump(reader).attach();
		manager = RP450cDeviceManager.getInstance();
		manager.getConfigurationManager().activateDevice(new Device(DeviceType.RP450c, CommunicationType.Bluetooth,
				reader.bluetoothName, reader.bluetoothAddress));
		manager.initialize(context, app);
		assertEquals("connected", app.next());
		TransactionManager transaction = manager.getTransactionManager();

		transaction.getVasVersion(app);
		assertEquals("VAS_1.0", success().get(Parameter.VasVersion));
		transaction.addVasMerchant(VasMode.VasOnly, "pass.com.shop", "https://shop.test", "", app);
		success();
		// a merchant without identifier: the reader answers 02, bad value
		transaction.addVasMerchant(VasMode.VasOnly, "", "", "", app);
		assertEquals(ErrorCode.VasBadValue, app.response().get(Parameter.ErrorCode));
		transaction.getVasMerchantCount(app);
		assertEquals(1, success().get(Parameter.VasMerchantCount));
		transaction.enableVasModeForMerchant(VasMode.VasAndPayment, "pass.com.shop", app);
		success();
		assertEquals("01", reader.landi.merchants.get(0)[0]);
		transaction.enableVasMode(VasMode.VasOrPayment, app);
		success();
		assertEquals("02", reader.landi.settings.get(Command.EnableVasMode));
		transaction.enableVasPlseState(true, app);
		success();
		assertEquals("01", reader.landi.settings.get(Command.EnableVasPlseState));

		LandiCommands.Card phone = new LandiCommands.Card();
		phone.passes.put("pass.com.shop", "LOYALTY-42");
		transaction.startVas(10, false, false, false, app);
		reader.landi.tap(phone);
		Map<Parameter, Object> vas = success();
		assertEquals(VasResponseCode.Success, vas.get(Parameter.VasResponseCodeInfo));
		assertEquals("LOYALTY-42", vas.get(Parameter.VasData));
		transaction.getVasExchangedMessageLog(app);
		assertEquals("pass.com.shop\n", success().get(Parameter.VasExchangedMessageLog));

		// a phone without a pass for the merchants
		transaction.startVas(10, false, false, false, app);
		reader.landi.tap(new LandiCommands.Card());
		assertEquals(VasResponseCode.DataNotFound, success().get(Parameter.VasResponseCodeInfo));
		transaction.getVasErrorMessage(app);
		assertEquals("No pass for the merchants", success().get(Parameter.LastVasErrorMessage));
		transaction.clearVasMerchants(app);
		success();
		assertEquals(0, reader.landi.merchants.size());
	}
}
