// Stands in for a reader plugged into the headset jack: hears the phone's AudioTrack and answers into its AudioRecord.
package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.F2FModem;
import com.landicorp.robert.comm.link.PackageTool;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The reader's audio side. It demodulates what the phone plays (the library's own F2F modem and
 * frames) and answers as the reader's link does: a parameter frame gets a parameter frame (the
 * settings it took), data frames their ACK and, once a message is whole, the StandInReader's
 * answer as data frames; cancel and shutdown get the same type back. It answers at the record
 * baud rate and frame length the phone's parameter frame gave, and delivers its audio in real time.
 * A cancel ends the command that waits (6FF1), or is answered 6FF2 when none waits. Progress
 * messages of a command go out as message frames.
 */
public class AudioJackPump implements ShadowAudioTrack.OnAudioDataWrittenListener,
		ShadowAudioRecord.AudioRecordSourceProvider, ShadowAudioRecord.AudioRecordSource {
	private final StandInReader reader;
	private final F2FModem demodulator = new F2FModem(44100, 3675, 1f);
	private PackageTool unpacker = new PackageTool();
	private final PackageTool packer = new PackageTool();
	private final ArrayDeque<short[]> output = new ArrayDeque<>();
	private int outputPosition = 0;
	private int sampleRate = 44100;
	private int baud = 3675;
	private int frameLength = 512;
	private short number = 0;

	public AudioJackPump(StandInReader reader) {
		this.reader = reader;
	}

	public AudioJackPump attach() {
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSourceProvider(this);
		return this;
	}

	public void detach() {
		ShadowAudioTrack.removeAudioDataListener(this);
		ShadowAudioRecord.clearSource();
		reader.cancel();
	}

	/**
	 * Forgets the AudioJackManager singleton: it keeps the context, and so the headset state, of
	 * the test that made it. For tests that reach the audio jack through getInstance.
	 */
	public static void forgetAudioJackManager() throws ReflectiveOperationException {
		Field instance = AudioJackManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Plugs the reader into the headset jack, or pulls it out. */
	public void plug(Context context, boolean in) {
		// the shadow keeps the flag that isWiredHeadsetOn reports
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", in ? 1 : 0).putExtra("microphone", 1).putExtra("name", "reader"));
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
		short[] samples = new short[pcm.length / 2];
		for (int i = 0; i < samples.length; ++i)
			samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
		for (byte[] frame : demodulator.decode(samples, samples.length)) {
			// outside this pump's lock: a command holds the reader's lock while it sends progress here
			if (heard(new CommPackage(frame)))
				reader.cancel(answer -> send(CommPackage.TYPE_DATA, answer));
		}
	}

	/** True for a cancel frame. */
	private synchronized boolean heard(CommPackage pack) {
		byte type = pack.getFrameType();
		if (CommPackage.TYPE_DATA == type) {
			int flag = unpacker.AddPack(pack);
			boolean good = 0 == flag || PackageTool.FRAME_NOT_OVER == flag || PackageTool.FRAME_REPEAT == flag;
			packer.ResetContext();
			packer.SetPackNum((short) (pack.getFrameNumber() + 1));
			packer.PackData(good ? CommPackage.TYPE_ACK : CommPackage.TYPE_NOACK, null);
			play(packer.GetPackByIndex(0));
			if (0 == flag) {
				reader.answerLater(unpacker.UnPackData(), message -> send(CommPackage.TYPE_MESSAGE, message),
						answer -> send(CommPackage.TYPE_DATA, answer));
			}
		} else if (0 != pack.check()) {
			return false;
		} else if (CommPackage.TYPE_PARAMETER == type) {
			// [0][play baud][record baud][voltage][ack][frame length], two bytes each but the ack
			byte[] p = pack.getFrameData();
			if (p.length < 10)
				return false;
			// a new link: the phone numbers its frames afresh
			unpacker = new PackageTool();
			baud = ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
			frameLength = ((p[8] & 0xFF) << 8) | (p[9] & 0xFF);
			send(type, Arrays.copyOf(p, 10));
		} else if (CommPackage.TYPE_CANCEL == type) {
			send(type, null);
			return true;
		} else if (CommPackage.TYPE_SHUTDOWN == type) {
			send(type, null);
		}
		return false;
	}

	/** Sends a message in frames, without waiting for the phone's ACKs in between. */
	private synchronized void send(byte type, byte[] data) {
		packer.ResetContext();
		packer.SetPackSize(frameLength);
		packer.SetPackNum(number);
		int count = packer.PackData(type, data);
		number = (short) (packer.GetPackNum() + 8);
		for (int i = 0; i < count; ++i)
			play(packer.GetPackByIndex(i));
	}

	private void play(CommPackage pack) {
		output.add(new F2FModem(sampleRate, baud, 1f).encode(pack.getPackData()));
	}

	@Override
	public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
		sampleRate = record.getSampleRate();
		return this;
	}

	@Override
	public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
		synchronized (this) {
			int n = 0;
			while (n < size && !output.isEmpty()) {
				short[] head = output.peek();
				int k = Math.min(size - n, head.length - outputPosition);
				System.arraycopy(head, outputPosition, buffer, offset + n, k);
				n += k;
				outputPosition += k;
				if (outputPosition == head.length) {
					output.poll();
					outputPosition = 0;
				}
			}
			Arrays.fill(buffer, offset + n, offset + size, (short) 0);
		}
		// a real jack delivers the samples as fast as they are recorded
		try {
			Thread.sleep(size * 1000L / sampleRate);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size;
	}
}
