package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInAdapter;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class MobyTapDeviceManagerTest {
	@Test
	public void connectsAndAnswersThroughTheAdapterTheAppHandsIn() throws Exception {
		Harness.forgetSingletons();
		Harness app = new Harness();
		StandInReader reader = new StandInReader();
		MobyTapDeviceManager manager = (MobyTapDeviceManager) MobyTapDeviceManager.getInstance();
		manager.initialize(RuntimeEnvironment.getApplication(), app, new StandInAdapter(reader));
		assertEquals("connected", app.next());

		manager.getDisplayControl().writeText(1, 1, DisplayTextCharset.ASCII, "Tap card", app);
		assertEquals(ResponseCode.Success, app.response().get(Parameter.ResponseCode));
		assertEquals("Tap card", reader.landi.display);

		manager.release();
		assertEquals("disconnected", app.next());
	}
}
