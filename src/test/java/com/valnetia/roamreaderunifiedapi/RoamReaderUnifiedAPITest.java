/*
 * Tests the RoamReaderUnifiedAPI entry points. They cover which device types are supported and
 * which manager each gets, the API version and its debug log, detection that moves from one device
 * type to the next, and comparing a .uns package's file versions with a reader's. setUp forgets
 * the singleton managers so no test inherits another's. tearDown releases any manager a test kept
 * and turns debug logging off again, since both would outlive the test. Harness receives the
 * manager's callbacks and hands them over through next.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.uns.unsUtilTest;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.Harness;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP450cDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G2XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP100xDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP170cDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import standin.StandInSwiper;

@RunWith(RobolectricTestRunner.class)
public class RoamReaderUnifiedAPITest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Harness app = new Harness();
	private Context context;
	private DeviceManager manager;

	@Before
	public void setUp() throws Exception {
		Harness.forgetSingletons();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		if (manager != null)
			app.release(manager);
		RoamReaderUnifiedAPI.enableDebugLogging(false);
	}

	@Test
	public void supportedDevicesApiVersionAndDebugLogging() {
		// Every DeviceType except MOBYTAP is supported; comparing sets ignores the order.
		assertEquals(EnumSet.complementOf(EnumSet.of(DeviceType.MOBYTAP)), EnumSet.copyOf(RoamReaderUnifiedAPI.getSupportedDevices()));
		assertEquals("1.6.0", RoamReaderUnifiedAPI.getApiVersion());

		RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G4x);
		// With logging off, getDeviceManager writes nothing under this tag; once logging is on,
		// its first entry is the API version.
		assertTrue(ShadowLog.getLogsForTag("RoamReaderUnifiedAPI").isEmpty());
		RoamReaderUnifiedAPI.enableDebugLogging(true);
		RoamReaderUnifiedAPI.getDeviceManager(DeviceType.G4x);
		assertEquals("API version::1.6.0", ShadowLog.getLogsForTag("RoamReaderUnifiedAPI").get(0).msg);
	}

	@Test
	public void eachSupportedTypeGivesItsManager() {
		Map<DeviceType, Class<?>> managers = Map.of(DeviceType.G2x, G2XDeviceManager.class, DeviceType.G4x, G4XDeviceManager.class,
				DeviceType.RP100x, RP100xDeviceManager.class, DeviceType.RP170c, RP170cDeviceManager.class,
				DeviceType.RP350x, RP350XDeviceManager.class, DeviceType.RP450c, RP450cDeviceManager.class,
				DeviceType.RP750x, RP750XDeviceManager.class);
		for (DeviceType type : RoamReaderUnifiedAPI.getSupportedDevices()) {
			DeviceManager typeManager = RoamReaderUnifiedAPI.getDeviceManager(type);
			// assertSame on the class checks for the exact manager class, not a subclass; the type
			// name labels any failure.
			assertSame(type.name(), managers.get(type), typeManager.getClass());
			assertEquals(type, typeManager.getType());
		}
		// MOBYTAP is unsupported and gets null instead of a manager.
		assertNull(RoamReaderUnifiedAPI.getDeviceManager(DeviceType.MOBYTAP));
	}

	/** A swiper in the jack: the RP350x finds no Landi reader there, the G4x's swiper answers. */
	@Test
	public void detectionMovesPastATypeThatDoesNotAnswer() throws Exception {
		StandInSwiper swiper = new StandInSwiper(7, "4761739001010010", "SMITH/JOHN", "2512", "FFFF9876543210E00001", "00", "1.2.3");
		swiper.attach();
		// The types are tried in list order: DeviceType.RP350x first, then DeviceType.G4x.
		manager = RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.RP350x, DeviceType.G4x));
		manager.initialize(context, app);
		swiper.plug();
		// after a Landi reader, the next type is tried 2.5 s later; the swiper's check takes seconds
		assertEquals("connected", app.next(15));
		assertEquals(DeviceType.G4x, manager.getType());
		// the next event is the answer: no second onConnected
		manager.getConfigurationManager().retrieveKSN(app);
		// A Map as the very next event shows that detection raised onConnected only once.
		assertTrue(app.next() instanceof Map);
	}

	@Test
	public void unsPackageIsComparedWithTheReadersVersions() throws Exception {
		ReaderVersionInfo onReader = new ReaderVersionInfo.Builder("RP450c").controlFileVersion("CTRL_1.0.0")
				.userFileVersions(List.of("USER_EMV_1.0.0")).parameterFileVersions(List.of("PARAM_1.0.0")).build();

		String same = uns("CTRL_1.0.0", "USER_EMV_1.0.0");
		List<FileVersionInfo> files = RoamReaderUnifiedAPI.getUnsFileVersionInfo(same);
		assertEquals(Arrays.asList(FileVersionInfo.newInstance("CTRL_1.0.0"), FileVersionInfo.newInstance("USER_EMV_1.0.0")), files);
		// Matching versions need no update; a newer user file version needs one, and so does a
		// package whose only file the reader lacks.
		assertFalse(RoamReaderUnifiedAPI.isUpdateRequired(same, onReader));
		assertTrue(RoamReaderUnifiedAPI.isUpdateRequired(uns("CTRL_1.0.0", "USER_EMV_1.0.1"), onReader));
		assertTrue(RoamReaderUnifiedAPI.isUpdateRequired(uns("USER_APP_1.0"), onReader));

		File notUns = folder.newFile();
		// An empty file is not a package and gives an empty list rather than an error.
		assertTrue(RoamReaderUnifiedAPI.getUnsFileVersionInfo(notUns.getPath()).isEmpty());
	}

	private String uns(String... files) throws Exception {
		// Writes the package to a temporary file and returns its path, since the API takes paths.
		File file = folder.newFile();
		Files.write(file.toPath(), unsUtilTest.uns(files));
		return file.getPath();
	}
}
