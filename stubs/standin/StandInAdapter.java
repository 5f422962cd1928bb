// Stands in for the communication adapter an app hands to a MobyTap: a link straight onto the stand-in reader.
package standin;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

import java.util.Arrays;

/**
 * Hands each command to the StandInReader, on the reader's own thread, and reports its answer as
 * the reader protocol says: status 9000 onSuccess, 63F2 onSuspended, any other onError, no answer
 * onCommandTimeout; progress messages (C0xx) onProgress. cancelExecute is the reader's cancel. It
 * has no audio jack, firmware download or key injection.
 */
public class StandInAdapter implements CommunicationAdapterInterface {
	private final StandInReader reader;

	public StandInAdapter(StandInReader reader) {
		this.reader = reader;
	}

	@Override
	public void setContext(Context context) {
	}

	@Override
	public void open(DeviceConnectionInfo deviceConnectionInfo, ConnectionCallback connectionCallback) {
		reader.later(connectionCallback::onOpenSuccess);
	}

	@Override
	public void cancelOpen() {
	}

	@Override
	public void close(String message, ConnectionCallback connectionCallback) {
		reader.cancel();
		reader.later(() -> connectionCallback.onClose(message));
	}

	@Override
	public void execute(RuaCommand command, CommandCallback callback) {
		Command c = command.getCommand();
		reader.later(() -> {
			callback.onCommandSent(c, command.getHexCommand());
			byte[] answer = reader.answer(command.getBytes(), message -> {
				ProgressMessage progress = ProgressMessage.getEnum(StandInReader.hex(Arrays.copyOf(message, 2)));
				if (progress != null)
					callback.onProgress(c, progress, StandInReader.hex(Arrays.copyOfRange(message, 2, message.length)));
			});
			if (answer == null || answer.length < 2) {
				callback.onCommandTimeout(c, "No answer");
				return;
			}
			int status = (answer[answer.length - 2] & 0xFF) << 8 | answer[answer.length - 1] & 0xFF;
			byte[] body = Arrays.copyOf(answer, answer.length - 2);
			if (status == 0x9000)
				callback.onSuccess(c, body);
			else if (status == 0x63F2)
				callback.onSuspended(c);
			else
				callback.onError(c, ErrorCode.getEnum(status), String.format("Reader status %04X", status), body.length > 0 ? body : null);
		});
	}

	@Override
	public boolean cancelExecute() {
		return reader.cancel();
	}

	@Override
	public void startCalibration(CalibrationListener calibrationListener) {
		calibrationListener.onComplete(CalibrationResult.Ignored, null);
	}

	@Override
	public void stopCalibration() {
	}

	@Override
	public void updateFirmware(String filePath, int retryCount, CommandCallback commandCallback) {
		commandCallback.onError(Command.UpdateFirmware, ErrorCode.NOT_SUPPORTED_BY_READER, "No firmware download", null);
	}

	@Override
	public void cancelFirmwareUpdate() {
	}

	@Override
	public void triggerRki(String serviceName, CommandCallback commandCallback) {
		commandCallback.onError(Command.TriggerRki, ErrorCode.NOT_SUPPORTED_BY_READER, "No key injection", null);
	}
}
