/*
 * Runs remote key injection for a connected RP450c against StandInRkms, a local server opened with
 * a keystore read from the app's assets. setUp points the library at that server's port through a
 * system property before any test triggers RKI, and tearDown closes the server. The tests compare
 * the keys the server sent with the keys ReaderKeyInjection saw the reader take, then read the
 * reader's RKI error code.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.ReaderKeyInjection;
import standin.StandInRkms;

/** J23: an RP450c over Bluetooth takes its keys from the stand-in RKMS. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeyInjectionTest {
	@Rule
	public final ConnectedRp450c rp450c = new ConnectedRp450c();
	/**
	 * Records the keys injected into rp450c.reader and whether the injection completed.
	 */
	private ReaderKeyInjection injection;
	private StandInRkms rkms;

	@Before
	public void setUp() throws Exception {
		injection = new ReaderKeyInjection(rp450c.reader);
		rkms = new StandInRkms(RuntimeEnvironment.getApplication().getAssets().open("IngenicoClient.p12"), "KEYSTORE_PASSWORD_PLACEHOLDER");
		// Must be set before triggerRki runs. tearDown only closes the server and never clears the
		// property, so it stays set for later tests in the same JVM.
		System.setProperty("com.landicorp.rkmssrc.port", String.valueOf(rkms.port()));
	}

	@After
	public void tearDown() throws Exception {
		rkms.close();
	}

	@Test(timeout = 30000)
	public void injectsTheKeysTheServerHandsOut() throws Exception {
		ConfigurationManager configuration = rp450c.configuration;
		configuration.enableRkiMode(rp450c.app);
		rp450c.ok(Command.EnableRkiMode);
		assertTrue(rp450c.reader.landi.rkiMode);

		// The server hands out two keys, and injection.keys must equal exactly what the server
		// recorded as sent.
		rkms.keys = 2;
		configuration.triggerRki("group", rp450c.app);
		rp450c.ok(Command.TriggerRki);
		assertEquals(rkms.sent, injection.keys);
		assertTrue(injection.complete);

		// the link is the manager's again
		configuration.getRKIErrorCode(rp450c.app);
		assertEquals(0, rp450c.ok(Command.GetRKIErrorCode).get(Parameter.RKIErrorCode));
	}

	@Test(timeout = 30000)
	public void aRefusedInjectionIsAnErrorAndTheReaderKeepsItsCode() throws Exception {
		ConfigurationManager configuration = rp450c.configuration;
		// An empty group name is rejected with InvalidParameters.
		configuration.triggerRki("", rp450c.app);
		assertEquals(ErrorCode.InvalidParameters, rp450c.app.response().get(Parameter.ErrorCode));

		// An error from the server makes the trigger fail with UnknownError and leaves
		// injection.keys empty. The reader's RKI error code then reads 1, against the 0 seen after
		// a success.
		rkms.error = "13";
		configuration.triggerRki("group", rp450c.app);
		Map<Parameter, Object> response = rp450c.app.response();
		assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
		assertEquals(ErrorCode.UnknownError, response.get(Parameter.ErrorCode));
		assertTrue(injection.keys.isEmpty());

		configuration.getRKIErrorCode(rp450c.app);
		assertEquals(1, rp450c.ok(Command.GetRKIErrorCode).get(Parameter.RKIErrorCode));
	}
}
