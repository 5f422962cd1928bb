/*
 * Turns the reader API's commands into exchanges over a vendor transport, and turns the
 * transport's answers back into command callbacks. open picks and opens the transport. execute
 * queues commands, and sendNext sends them one at a time, each with its own timer. receive,
 * progress, timeout and transportError end or report the command held in current, then send the
 * next one. Every public entry point except the cancels posts to one single-threaded executor, and
 * the transport's callbacks are posted there too, so queue, current and manager are changed only
 * on that thread. open must succeed before commands, firmware updates or key injection can reach
 * the reader.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import android.content.Context;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.emv.comm.api.UsbManager_HID;
import com.landicorp.rkmssrc.RKMSInjection;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Carries the commands of a Landi reader over the transport of its device, as
 * CommunicationManagerBase.getInstance hands it out: the audio jack, Bluetooth (the device's
 * address) or USB (TLV framing, which carries progress), opened in duplex mode. One command is
 * out at a time; later ones wait their turn. The reader answers data and a two-byte status: 9000
 * is onSuccess, 63F2 onSuspended, any other onError with ErrorCode.getEnum(status); a progress
 * message (C0xx and its data) is onProgress. Transport events are handled on the adapter's own
 * thread, which also runs the opens and closes.
 */
public class LandiCommunicationAdapter implements CommunicationAdapterInterface {
	private static final String TAG = "LandiCommunicationAdapter";
	private static final int STATUS_SUCCESS = 0x9000;
	private static final int STATUS_SUSPENDED = 0x63F2;
	/**
	 * The error number with which a transport reports that its cancel went out (the same for
	 * Bluetooth and USB HID). The cancelled command ends with the reader's answer instead.
	 */
	private static final int CANCEL_SUCCESS = AudioJackManager.ERROR_AUDIOJACK_CANCEL_SUCCESS;

	/**
	 * The last error number a transport gave: the result of a failed open, of a refused exchange
	 * or cancel, the code of a transport error or of a failed firmware download; 0 before any.
	 * Reader statuses are not kept: they reach the command as its ErrorCode.
	 */
	public static volatile int lastErrorCode = 0;

	/**
	 * One worker thread runs every posted task and every timeout timer, in the order they are due.
	 */
	private final ScheduledThreadPoolExecutor executor;
	/**
	 * Commands waiting behind current, in arrival order.
	 */
	private final Deque<Pending> queue = new ArrayDeque<Pending>();
	private final CommunicationCallBack transportCallBack = new TransportCallBack();
	private volatile Context context;
	/**
	 * The info of the last open made with a device. An open with null reuses it, and with neither
	 * the open fails.
	 */
	private DeviceConnectionInfo lastConnectionInfo;
	private ConnectionCallback connectionCallback;
	/**
	 * The connection type of the last successful open. It is used in error messages and to map
	 * audio-jack error codes.
	 */
	private CommunicationType type;
	/**
	 * The opened transport. It is null when closed and while an open runs; commands sent while it
	 * is null end with CardReaderNotConnected.
	 */
	private volatile CommunicationManagerBase manager;
	/**
	 * The transport while openDevice blocks the executor thread, so that cancelOpen on another
	 * thread can break it.
	 */
	private volatile CommunicationManagerBase opening;
	private volatile boolean openCancelled;
	/**
	 * The command sent and not yet ended. Only while it is null does sendNext send another.
	 */
	private volatile Pending current;
	/**
	 * Set while a cancel asked by cancelExecute waits for the reader's answer. finish or a refused
	 * cancel clears it.
	 */
	private volatile boolean cancelling;
	/**
	 * Set after a timed-out command is cancelled. The reader's late answers are dropped until one
	 * of the cancel statuses arrives.
	 */
	private volatile boolean dropping;
	/**
	 * firmwareUpdateCancelled stops further download retries. updatingFirmware tells
	 * cancelFirmwareUpdate whether a download is running.
	 */
	private volatile boolean firmwareUpdateCancelled;
	private volatile boolean updatingFirmware;

	public LandiCommunicationAdapter() {
		executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread adapterThread = new Thread(runnable, TAG);
				adapterThread.setDaemon(true);
				return adapterThread;
			}
		});
		// With a 10 s keep-alive and core timeout allowed, the daemon thread ends when idle and is
		// made again by the next task, so an unused adapter holds no thread.
		executor.setKeepAliveTime(10, TimeUnit.SECONDS);
		executor.allowCoreThreadTimeOut(true);
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void open(final DeviceConnectionInfo deviceConnectionInfo, final ConnectionCallback connectionCallback) {
		post(new Runnable() {
			@Override
			public void run() {
				// A null info reopens the device of the last open.
				openNow(deviceConnectionInfo != null ? deviceConnectionInfo : lastConnectionInfo, connectionCallback);
			}
		});
	}

	private void openNow(DeviceConnectionInfo info, ConnectionCallback callback) {
		DeviceCommunicationChannel channel = null;
		// Only the audio jack, Bluetooth and USB map to a channel. Any other type, or no info at
		// all, leaves channel null and the open fails with OPEN_DEVICE_FAILED.
		if (info != null) {
			lastConnectionInfo = info;
			switch (info.getDevice().getConnectionType()) {
			case AudioJack:
				channel = DeviceCommunicationChannel.AUDIOJACK;
				break;
			case Bluetooth:
				channel = DeviceCommunicationChannel.BLUETOOTH;
				break;
			case USB:
				channel = DeviceCommunicationChannel.USB_TLV;
				break;
			default:
				break;
			}
		}
		CommunicationManagerBase transport = channel != null ? CommunicationManagerBase.getInstance(channel, context) : null;
		if (transport == null) {
			LogUtils.writeError(TAG, "no transport for " + (info != null ? info.getDevice() : null));
			callback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
			return;
		}
		// an open device is opened again: a command still out times out
		CommunicationManagerBase previous = manager;
		manager = null;
		// Only a previous transport that differs from the new one is freed; the same instance is
		// simply opened again.
		if (previous != null && previous != transport) {
			previous.closeResource();
		}
		// Calibration parameters from startCalibration travel inside CalibrationParameters. With
		// none, the transport opens with a null parameter.
		CalibrationParameters calibration = info.getCalibrationParameters();
		CommParameter parameter = calibration != null ? (CommParameter) calibration.getParameters() : null;
		openCancelled = false;
		opening = transport;
		// openDevice blocks this thread until it ends, and 0 means opened.
		int result = transport.openDevice(info.getDevice().getIdentifier(), parameter, transportCallBack, CommunicationMode.MODE_DUPLEX);
		opening = null;
		// A cancel wins over the result: a device that opened anyway is freed again, and the
		// caller hears OPEN_DEVICE_CANCELLED rather than success.
		if (openCancelled) {
			if (result == 0) {
				transport.closeResource();
			}
			callback.onOpenError(DeviceStatus.OPEN_DEVICE_CANCELLED);
		} else if (result != 0) {
			LogUtils.writeError(TAG, "open failed: " + result);
			lastErrorCode = result;
			callback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
		} else {
			manager = transport;
			type = info.getDevice().getConnectionType();
			// The open's callback is kept so it can hear onClose when the link drops or ends after
			// a firmware update.
			connectionCallback = callback;
			callback.onOpenSuccess();
		}
	}

	@Override
	public void cancelOpen() {
		// This runs on the caller's thread, since the executor is busy inside openDevice. With no
		// open in progress it does nothing.
		CommunicationManagerBase transport = opening;
		if (transport != null) {
			openCancelled = true;
			transport.breakOpenProcess();
		}
	}

	@Override
	public void close(final String message, final ConnectionCallback connectionCallback) {
		post(new Runnable() {
			@Override
			public void run() {
				// manager is read before shut clears it, so the device that was open is the one
				// closed. The commands end before onClose.
				CommunicationManagerBase transport = manager;
				shut("Device closed");
				if (transport != null) {
					transport.closeDevice();
				}
				connectionCallback.onClose(message);
			}
		});
	}

	/**
	 * Forgets the open transport; the command out and those waiting end with
	 * CardReaderNotConnected.
	 */
	private void shut(String message) {
		manager = null;
		dropping = false;
		connectionCallback = null;
		// The command out comes first, then the waiting ones in order. The queue is emptied before
		// any callback runs.
		List<Pending> ended = new ArrayList<Pending>();
		Pending pending = current;
		if (pending != null) {
			// finish stops the timer and frees current.
			finish(pending);
			ended.add(pending);
		}
		ended.addAll(queue);
		queue.clear();
		for (Pending p : ended) {
			p.callback.onError(p.command.getCommand(), ErrorCode.CardReaderNotConnected, message, null);
		}
	}

	@Override
	public void execute(final RuaCommand command, final CommandCallback commandCallback) {
		post(new Runnable() {
			@Override
			public void run() {
				queue.add(new Pending(command, commandCallback));
				// Sent at once if nothing is out; otherwise it waits until the command out ends.
				sendNext();
			}
		});
	}

	private void sendNext() {
		// The loop keeps commands that end at once (no transport, or refused) from stalling the
		// queue. It stops as soon as one command is out.
		while (current == null && !queue.isEmpty()) {
			final Pending pending = queue.poll();
			final Command command = pending.command.getCommand();
			CommunicationManagerBase transport = manager;
			if (transport == null) {
				pending.callback.onError(command, ErrorCode.CardReaderNotConnected, "Device not open", null);
				continue;
			}
			byte[] bytes = pending.command.getBytes();
			// exchangeData takes a list of boxed bytes.
			List<Byte> send = new ArrayList<Byte>(bytes.length);
			for (byte b : bytes) {
				send.add(b);
			}
			// For example, 30 seconds gives the transport 30000 ms and sets a 30 s timer on the
			// executor.
			final int seconds = pending.command.getTimeoutSeconds();
			// current is set before the exchange, so the transport's events, posted to this
			// thread, find the command.
			current = pending;
			int result = transport.exchangeData(send, seconds * 1000L, transportCallBack);
			if (result != 0) {
				lastErrorCode = result;
				finish(pending);
				pending.callback.onError(command, ErrorCode.CardReaderNotConnected, type + " channel refused the command (" + result + ")", null);
				continue;
			}
			// as in the transports, a timeout of zero or less sets no timer
			if (seconds > 0) {
				pending.timer = executor.schedule(new Runnable() {
					@Override
					public void run() {
						// The timer may fire after its command has ended; only a command that is
						// still out times out.
						if (current == pending) {
							timeout(pending, "No answer within " + seconds + " s");
						}
					}
				}, seconds, TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * The command ends on the phone, and on the reader too before the next goes: the exchange is
	 * cancelled, and what the reader answers up to its answer to the cancel (6FF1 or 6FF2) is dropped.
	 */
	private void timeout(Pending pending, String message) {
		// The command ends first, then the cancel goes out and sendNext runs at once. While
		// dropping is set, answers are dropped even when a next command is already out.
		finish(pending);
		pending.callback.onCommandTimeout(pending.command.getCommand(), message);
		CommunicationManagerBase transport = manager;
		// A refused cancel leaves dropping false, so the next answer goes to the next command.
		dropping = transport != null && transport.cancelExchange() == 0;
		sendNext();
	}

	private void finish(Pending pending) {
		if (pending.timer != null) {
			pending.timer.cancel(false);
		}
		if (current == pending) {
			current = null;
			cancelling = false;
		}
	}

	private void receive(byte[] data) {
		int length = data.length;
		// The status is the last two bytes, and an answer of fewer than two bytes takes
		// UnknownError's value. For example, 01 02 90 00 gives status 9000 and body 01 02.
		int status = length < 2 ? ErrorCode.UnknownError.getErrorCodeValue() : HexUtils.byteArrayToInt(Arrays.copyOfRange(data, length - 2, length));
		Pending pending = current;
		if (dropping || pending == null) {
			LogUtils.write(TAG, "answer without a command: " + ByteUtils.byteArray2HexString(data));
			// Dropping ends at the reader's answer to the cancel, whether cancelled or cancel
			// failed. An answer with no command out is only logged.
			dropping &= status != ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand.getErrorCodeValue()
					&& status != ErrorCode.CommandCancelFailedUponReceiptOfACancelWaitCommand.getErrorCodeValue();
			return;
		}
		byte[] body = Arrays.copyOf(data, Math.max(0, length - 2));
		// This holds only when cancelExecute asked for a cancel. A command the reader did cancel
		// falls through and ends with onError.
		if (cancelling && status == ErrorCode.CommandCancelFailedUponReceiptOfACancelWaitCommand.getErrorCodeValue()) {
			// the reader's answer to the cancel: nothing was waiting, so the command goes on
			cancelling = false;
			pending.callback.onError(Command.CancelWait, ErrorCode.CommandCancelFailedUponReceiptOfACancelWaitCommand, "No command was waiting", null);
			return;
		}
		finish(pending);
		Command command = pending.command.getCommand();
		if (status == STATUS_SUCCESS) {
			pending.callback.onSuccess(command, body);
		} else if (status == STATUS_SUSPENDED) {
			pending.callback.onSuspended(command);
		} else {
			// Any other status, including the reader's confirmation of a cancel, is mapped by
			// ErrorCode.getEnum. An empty body is passed as null.
			pending.callback.onError(command, ErrorCode.getEnum(status), String.format("Reader status %04X", status), body.length > 0 ? body : null);
		}
		sendNext();
	}

	private void progress(byte[] data) {
		Pending pending = current;
		// Progress arriving with no command out, or shorter than two bytes, is ignored.
		if (pending == null || data.length < 2) {
			return;
		}
		// The first two bytes, in hex, name the message. The rest goes to onProgress as a hex
		// string.
		ProgressMessage progress = ProgressMessage.getEnum(ByteUtils.byteArray2HexString(Arrays.copyOf(data, 2)));
		if (progress == null) {
			LogUtils.write(TAG, "unknown progress: " + ByteUtils.byteArray2HexString(data));
			return;
		}
		pending.callback.onProgress(pending.command.getCommand(), progress, ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 2, data.length)));
	}

	/**
	 * A transport error ends the command out. When the transport lost its device, the transport
	 * is freed: the command out ends with CardReaderNotConnected (its owner closes), or, with no
	 * command out, the open's callback hears onClose.
	 */
	private void transportError(int code, String description) {
		if (code == CANCEL_SUCCESS) {
			return;
		}
		lastErrorCode = code;
		String message = type + " channel: " + description + " (" + code + ")";
		CommunicationManagerBase transport = manager;
		Pending pending = current;
		// the USB transport tells of the unplug before it closes
		if (transport != null && (!transport.isConnected() || code == UsbManager_HID.FRAME_USB_UNPLUG_ERROR)) {
			// callback is read before shut clears connectionCallback. With a command out, only its
			// owner is told, through CardReaderNotConnected.
			ConnectionCallback callback = pending == null ? connectionCallback : null;
			shut(message);
			// The transport is freed only after the commands have ended.
			transport.closeResource();
			if (callback != null) {
				callback.onClose(message);
			}
		} else if (pending != null) {
			finish(pending);
			// below 0x100 ErrorCode names the audio jack's error numbers
			ErrorCode errorCode = type == CommunicationType.AudioJack ? ErrorCode.getEnum(code) : ErrorCode.UnknownError;
			pending.callback.onError(pending.command.getCommand(), errorCode, message, null);
			sendNext();
		}
	}

	@Override
	public boolean cancelExecute() {
		// This runs on the caller's thread. It returns false when nothing is out, no device is
		// open, or the transport refuses the cancel (its code lands in lastErrorCode).
		CommunicationManagerBase transport = manager;
		if (current == null || transport == null) {
			return false;
		}
		// cancelling is set before cancelExchange, so a cancel-failed answer handled afterwards is
		// known as the answer to this cancel, and the command goes on.
		cancelling = true;
		int result = transport.cancelExchange();
		if (result != 0) {
			lastErrorCode = result;
			cancelling = false;
			return false;
		}
		return true;
	}

	@Override
	public void startCalibration(final CalibrationListener calibrationListener) {
		post(new Runnable() {
			@Override
			public void run() {
				// Calibration always uses the audio-jack transport, whatever device is open.
				CommunicationManagerBase audioJack = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, context);
				// started is false when there is no audio-jack transport or it refuses to
				// calibrate; the listener then hears Failed at once.
				boolean started = audioJack != null && audioJack.calibrateCommParameter("", new CalibrateParamCallback() {
					@Override
					public void onProgress(double progress) {
					}

					@Override
					public void onInformation(String information) {
						LogUtils.write(TAG, "calibration: " + information);
					}

					@Override
					public void onComplete(final int result, final CommParameter param) {
						// The result is posted to the adapter's thread. 0 hands back parameters
						// that a later open passes to openDevice; any other value is Failed with
						// no parameters.
						post(new Runnable() {
							@Override
							public void run() {
								if (result == 0) {
									calibrationListener.onComplete(CalibrationResult.Succeeded, new CalibrationParameters(param));
								} else {
									calibrationListener.onComplete(CalibrationResult.Failed, null);
								}
							}
						});
					}
				});
				if (!started) {
					calibrationListener.onComplete(CalibrationResult.Failed, null);
				}
			}
		});
	}

	@Override
	public void stopCalibration() {
		post(new Runnable() {
			@Override
			public void run() {
				CommunicationManagerBase audioJack = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, context);
				if (audioJack != null) {
					audioJack.stopCalibrate();
				}
			}
		});
	}

	@Override
	public void updateFirmware(final String filePath, final int retryCount, final CommandCallback commandCallback) {
		post(new Runnable() {
			@Override
			public void run() {
				CommunicationManagerBase transport = manager;
				// An update needs an open device; without one it ends at once with
				// CardReaderNotConnected.
				if (transport == null) {
					commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, "Device not open", null);
					return;
				}
				// Both flags are reset for each update, so a cancel from before does not stop this
				// one.
				firmwareUpdateCancelled = false;
				updatingFirmware = true;
				download(transport, filePath, retryCount, commandCallback);
			}
		});
	}

	/**
	 * A failed download starts again while retries are left, unless it was cancelled. downLoad holds
	 * the adapter's thread until it ends, so progress is handed on from download's own threads. A
	 * whole download closes the link: the open's callback then hears onClose.
	 */
	private void download(final CommunicationManagerBase transport, final String filePath, final int retries, final CommandCallback commandCallback) {
		// Each retry calls download again with one retry fewer, so a retryCount of 2 allows up to
		// three downloads.
		transport.downLoad(filePath, new DownloadCallback() {
			@Override
			public void onDownloadProgress(int current, int total) {
				// This runs on download's own thread, not the adapter's. The progress is
				// "current/total", with no ProgressMessage.
				commandCallback.onProgress(Command.UpdateFirmware, null, current + "/" + total);
			}

			@Override
			public void onDownloadComplete() {
				post(new Runnable() {
					@Override
					public void run() {
						updatingFirmware = false;
						commandCallback.onSuccess(Command.UpdateFirmware, new byte[0]);
						ConnectionCallback callback = connectionCallback;
						// Only when this transport is still the open one and its link is gone are
						// the commands ended and the open's callback told onClose.
						if (transport == manager && !transport.isConnected()) {
							String message = "Link closed after the firmware update";
							shut(message);
							if (callback != null) {
								callback.onClose(message);
							}
						}
					}
				});
			}

			@Override
			public void onDownloadError(final int code) {
				post(new Runnable() {
					@Override
					public void run() {
						lastErrorCode = code;
						// A cancel stops further retries. The last download error code goes into
						// both lastErrorCode and the message.
						if (retries > 0 && !firmwareUpdateCancelled) {
							download(transport, filePath, retries - 1, commandCallback);
						} else {
							updatingFirmware = false;
							commandCallback.onError(Command.UpdateFirmware, ErrorCode.UnknownError, "Firmware download error " + code, null);
						}
					}
				});
			}
		});
	}

	@Override
	public void cancelFirmwareUpdate() {
		// The flag is set even with no download running, so a retry already posted ends instead of
		// starting.
		firmwareUpdateCancelled = true;
		CommunicationManagerBase transport = manager;
		// download keeps a cancel until it suspends: one with no update running would end the next
		if (transport != null && updatingFirmware) {
			transport.cancelDownload();
		}
	}

	/**
	 * Remote key injection: RKMSInjection.InjectionJob over the open transport, on the adapter's
	 * thread (later commands wait), which hands the transport back to this adapter's callback.
	 * Its return code 0 is onSuccess; any other is onError with the code in the message,
	 * InvalidParameters for a missing service name (67), else UnknownError.
	 */
	@Override
	public void triggerRki(final String serviceName, final CommandCallback commandCallback) {
		post(new Runnable() {
			@Override
			public void run() {
				CommunicationManagerBase transport = manager;
				if (transport == null) {
					commandCallback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, "Device not open", null);
					return;
				}
				// InjectionJob blocks the adapter's thread, and context must have been set by
				// setContext. The & 0xFF keeps the low byte, so -1 becomes 255 and ends with
				// UnknownError.
				int result = new RKMSInjection().InjectionJob(context.getApplicationContext(), transport, serviceName, transportCallBack) & 0xFF;
				if (result == 0) {
					commandCallback.onSuccess(Command.TriggerRki, new byte[0]);
				} else {
					commandCallback.onError(Command.TriggerRki, result == 67 ? ErrorCode.InvalidParameters : ErrorCode.UnknownError, "Remote key injection error " + result, null);
				}
			}
		});
	}

	private void post(Runnable runnable) {
		executor.execute(runnable);
	}

	/**
	 * A command with its callback. timer is the executor's timeout task, and it stays null when
	 * the timeout is zero or less.
	 */
	private static class Pending {
		final RuaCommand command;
		final CommandCallback callback;
		ScheduledFuture<?> timer;
		/**
		 * sent makes onCommandSent fire once per command, even if the transport reports onSendOK
		 * again.
		 */
		boolean sent;

		Pending(RuaCommand command, CommandCallback callback) {
			this.command = command;
			this.callback = callback;
		}
	}

	/**
	 * The transport's events, taken over to the adapter's thread.
	 */
	private class TransportCallBack implements CommunicationCallBack {
		@Override
		public void onSendOK() {
			// Each event is posted, so it is handled in order with the adapter's own tasks and
			// sees current and the queue as those tasks leave them.
			post(new Runnable() {
				@Override
				public void run() {
					Pending pending = current;
					if (pending != null && !pending.sent) {
						pending.sent = true;
						pending.callback.onCommandSent(pending.command.getCommand(), pending.command.getHexCommand());
					}
				}
			});
		}

		@Override
		public void onProgress(final byte[] data) {
			post(new Runnable() {
				@Override
				public void run() {
					progress(data);
				}
			});
		}

		@Override
		public void onReceive(final byte[] data) {
			post(new Runnable() {
				@Override
				public void run() {
					receive(data);
				}
			});
		}

		@Override
		public void onTimeout() {
			post(new Runnable() {
				@Override
				public void run() {
					// A transport timeout ends the command out just as the adapter's timer does,
					// including the cancel of the exchange.
					Pending pending = current;
					if (pending != null) {
						timeout(pending, type + " channel timed out");
					}
				}
			});
		}

		@Override
		public void onError(final int code, final String description) {
			post(new Runnable() {
				@Override
				public void run() {
					transportError(code, description);
				}
			});
		}
	}
}
