/*
 * Runs a firmware download to a reader over Bluetooth, cancels it after the first progress report,
 * and checks that a new download then runs from the first frame to the end. setUp builds a
 * one-sub-file package with uns and writes it to a temporary file. Both downloads use that file's
 * path. ReaderDownload is wired to the reader so the bytes the reader assembled can be compared
 * with the package. The callback turns every progress, completion and error into a string on one
 * queue, which the test reads with poll or take.
 */
package com.landicorp.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.uns.unsUtilTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BluetoothPump;
import standin.ReaderDownload;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	/**
	 * Events arrive on the download's own threads; the blocking queue hands them to the test
	 * thread.
	 */
	private final DownloadCallback callback = new DownloadCallback() {
		public void onDownloadProgress(int current, int total) {
			events.add(current + "/" + total);
		}

		public void onDownloadComplete() {
			events.add("complete");
		}

		public void onDownloadError(int code) {
			events.add("error " + code);
		}
	};
	private Context context;
	private StandInReader reader;
	private ReaderDownload loader;
	private byte[] uns;
	private String path;
	private BluetoothPump pump;
	private BluetoothManager bluetooth;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		reader = new StandInReader();
		loader = new ReaderDownload(reader);
		uns = uns(14000);
		File file = folder.newFile("firmware.uns");
		Files.write(file.toPath(), uns);
		path = file.getPath();
	}

	/** A package of one sub file, CTRL and data, size bytes in all. */
	public static byte[] uns(int size) {
		// Starts from a package with one "CTRL" sub file whose data begins at offset 160, as
		// unsUtilTest.uns lays it out, and extends it with zeros to 160 + size bytes: 14160 bytes
		// for size 14000.
		byte[] p = Arrays.copyOf(unsUtilTest.uns("CTRL"), 160 + size);
		// Overwrites the sub file's length in its directory entry (bytes 132 to 135, little
		// endian) so the entry covers all size bytes instead of 32.
		ByteBuffer.wrap(p, 132, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(size);
		// Starts at 164 so the header text "CTRL" at 160 to 163 stays intact; every later byte is
		// derived from its offset, so a misplaced frame changes the assembled file.
		for (int i = 164; i < p.length; i++)
			p[i] = (byte) (i * 7);
		// The CRC is computed last, after every byte it covers has been written.
		return unsUtilTest.sign(p);
	}

	@After
	public void tearDown() {
		// Only the test that opened a link sets pump; the manager is closed before the pump is
		// detached.
		if (null != pump) {
			bluetooth.closeResource();
			pump.detach();
		}
	}

	/** The next count events, in a set: each comes on a thread of its own. */
	private Set<String> take(int count) throws InterruptedException {
		// Duplicates collapse in the set, and a poll that times out adds null, so a missing or
		// repeated event makes the set differ from the expected one.
		Set<String> got = new HashSet<>();
		for (int i = 0; i < count; i++)
			got.add(events.poll(10, TimeUnit.SECONDS));
		return got;
	}

	@Test
	public void cancelSuspendsAndNewDownloadStartsOver() throws Exception {
		pump = new BluetoothPump(reader).attach();
		bluetooth = new BluetoothManager(context) {
		};
		// The cast fixes which openDevice overload takes the null callback; 0 means the link is
		// open.
		assertEquals(0, bluetooth.openDevice(reader.bluetoothAddress, (CommunicationCallBack) null));
		// downLoad blocks until the transfer ends, so it runs on its own thread while the test
		// cancels it.
		Thread first = new Thread(() -> bluetooth.downLoad(path, callback));
		first.start();
		// Waiting for "1/4" ensures the first of four frames went out before the cancel.
		assertEquals("1/4", events.poll(10, TimeUnit.SECONDS));
		bluetooth.cancelDownload();
		assertEquals(Collections.singleton("error " + download.DOWNLOAD_ERROR_SUSPEND_OK), take(1));
		first.join();
		// Cancelling a download leaves the Bluetooth link open for the next one.
		assertTrue(bluetooth.isConnected());

		// The events are read only after this call, so take collects all five whether or not the
		// call blocks.
		bluetooth.newDownload(path, callback);
		// from the first frame again, although the reader held it
		assertEquals(new HashSet<>(Arrays.asList("1/4", "2/4", "3/4", "4/4", "complete")), take(5));
		// The file the reader assembled must equal the package byte for byte, so the restart
		// neither lost nor repeated data.
		assertArrayEquals(uns, loader.file);
	}
}
