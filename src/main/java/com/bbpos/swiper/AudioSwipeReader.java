/*
 * Runs one exchange with an audio-jack card reader: it plays a tone on the audio output to power
 * and command the reader, records the microphone, and decodes the reply. execute runs on the
 * worker thread. It raises the music volume, opens a 44.1 kHz recorder, builds and starts the tone
 * for the command and records the charge-up blocks. It then hands over to recordAndDecode, which
 * feeds 20 ms (or 100 ms) blocks through processSamples into SignalDecoder until a packet, a
 * timeout or an interrupt. The swipe command streams its tone from a PlaybackThread that shares
 * playbackTrack and the tone buffers with the reader, while the other commands play a one-shot
 * static track. Each return path ends in stopRecording, which stops playback, releases the
 * recorder, restores the volume and posts a ReaderStatus message to the handler.
 */
package com.bbpos.swiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Locale;

final class AudioSwipeReader implements Runnable {
    /**
     * Cleared by interrupt and stopRecording from any thread; recordBlocks and recordAndDecode
     * check it once per block, so an interrupt takes effect within one block.
     */
    private volatile boolean running;
    /**
     * When true, recordAndDecode neither switches the swipe loop to the stop tone after a packet
     * nor waits for playback to drain.
     */
    private boolean waitForTone;
    /**
     * Blocks recorded while the tone charges the reader; their samples still pass through the
     * decoder, but any packet they yield is dropped.
     */
    private int chargeUpBlocks;
    /**
     * Recording limit for commands without a computed limit, such as the swipe command; zero or
     * less waits until a signal arrives.
     */
    private int swipeTimeoutBlocks;
    private Handler handler;

    private Context context;
    private AudioManager audioManager;
    private int maxVolume;
    /**
     * Music stream level read at construction; stopRecording puts it back whenever the current
     * level differs.
     */
    private int originalVolume;
    private int sensitivity;
    private boolean autoGain;
    private FskEncoder.Command2 command;
    /**
     * Filled by SwiperPacketParser.fillFields on a card packet and handed out as the result
     * object, so the handler receives this same map.
     */
    private HashMap<String, String> cardData;
    private String formatIdAck;
    private String ksn;
    private String firmwareVersion;
    private double batteryVoltage;
    /**
     * Last status set by sendStatus or interrupt; processSamples reads it to recognise card
     * recording, and recordAndDecode reads it to notice an interrupt that came during decoding.
     */
    private ReaderStatus status;
    private SwiperController.DecodeResult decodeResult;
    private String decodeErrorText;
    /**
     * Set by processSamples the first time the decoder reports a signal; it switches
     * recordAndDecode from the plain block limit to ending once the decoder falls back to idle
     * without a packet.
     */
    private boolean cardDetected;

    private int formatId;
    private SignalDecoder.SilenceMode silenceMode = SignalDecoder.SilenceMode.SILENCE;
    private SignalDecoder.GainMode gainMode = SignalDecoder.GainMode.NORMAL;
    private SignalDecoder signalDecoder;
    /**
     * Tone buffers are built in execute for the current command only; the swipe and stop buffers
     * are read by PlaybackThread.
     */
    private byte[] swipeTone;
    private byte[] stopTone;
    private byte[] formatIdTone;
    private byte[] ksnTone;

    private AudioRecord recorder;
    /**
     * Set in the static block: 50 per second, or 10 on a few listed platform levels and devices.
     */
    private static final int blocksPerSecond;
    /**
     * Samples per block: 44100 / 50 = 882 (20 ms), or 4410 (100 ms) at 10 blocks per second.
     */
    private static final int bufferSamples;
    /**
     * 0.65 s in blocks, truncated: 50 × 0.65 = 32.5 gives 32, and 10 × 0.65 = 6.5 gives 6.
     */
    private static final int silenceBlocks;
    /**
     * 50 × 0.020 gives 1 block; at 10 blocks per second it truncates to 0.
     */
    private static final int timeoutBlocks;

    /**
     * Shared by both threads: playSignal or execute create it, PlaybackThread writes to it, and
     * stopPlayback releases it and sets it to null from either thread.
     */
    private AudioTrack playbackTrack;
    private PlaybackThread playbackRunnable;
    private Thread playbackThread;
    /**
     * Smallest streaming buffer for 44.1 kHz 8-bit stereo output; used both as the streaming
     * track's buffer and as the chunk size PlaybackThread writes.
     */
    private static int trackBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
    /**
     * Upper-cased with Locale.US so the text does not vary with the device locale.
     */
    private static final String deviceModel;

    /**
     * The ordinal of each value is sent as both message arguments in sendStatus, so inserting or
     * reordering values changes the numbers the handler receives.
     */
    enum ReaderStatus {
        IDLE,
        FAIL_TO_START,
        ERROR,
        INTERRUPTED,
        TIMEOUT,
        NO_DEVICES_DETECTED,
        NO_FIRMWARE_VERSION_DETECTED,
        NO_BATTERY_VOLTAGE_DETECTED,
        NO_KSN_DETECTED,
        NO_SWIPER_DETECTED,
        SET_FID_FAILED,
        RECORDING_INFO,
        RECORDING_KSN,
        RECORDING_CARD,
        CARD_SWIPE_DETECTED,
        SWIPER_OUTPUT_DETECTED,
        DECODE_SET_FID_ACK_SUCCESS,
        DECODE_FIRMWARE_VERSION_SUCCESS,
        DECODE_BATTERY_VOLTAGE_SUCCESS,
        DECODE_KSN_SUCCESS,
        DECODE_CARD_SUCCESS,
        DECODE_SET_FID_ACK_FAIL,
        DECODE_FIRMWARE_VERSION_FAIL,
        DECODE_BATTERY_VOLTAGE_FAIL,
        DECODE_KSN_FAIL,
        DECODE_CARD_FAIL
    }

    /**
     * Streams the swipe or stop buffer into playbackTrack on its own thread, one chunk at a time,
     * so a tone change from update takes effect within one chunk.
     */
    final class PlaybackThread implements Runnable {
        private volatile FskEncoder.ToneType tone;
        /**
         * How many times the current tone plays; -1 repeats until stop or a tone change.
         */
        private int repeatCount;
        private volatile boolean running = false;
        /**
         * Set by update so the writer flushes and abandons the rest of the current buffer; cleared
         * when the new tone is loaded.
         */
        private volatile boolean flushRequested = false;

        public PlaybackThread(FskEncoder.ToneType tone, int repeatCount) {
            this.tone = tone;
            this.repeatCount = repeatCount;
        }

        /**
         * Only clears the flag; the run loop notices it after the current chunk write and releases
         * the track itself.
         */
        public final void stop() {
            running = false;
        }

        public final void update(FskEncoder.ToneType tone, int repeatCount) {
            // Set first so that a chunk write already in progress is followed by a flush and a
            // break.
            flushRequested = true;
            // The count is set before the tone, so a thread that sees the new tone also sees its count.
            this.repeatCount = repeatCount;
            this.tone = tone;
        }

        @Override
        public final void run() {
            running = true;
            playbackTrack.play();
            byte[] buffer = null;
            int length = 0;
            FskEncoder.ToneType currentTone = null;
            int repeat = repeatCount;

            // -1 means endless; a positive count ends the loop after that many full or flushed
            // passes.
            while (running && (repeat == -1 || repeat > 0)) {
                // Runs on the first pass and after every update to a different tone: it picks the
                // buffer, restarts the count from repeatCount and clears the flush request.
                if (currentTone != tone) {
                    if (tone == FskEncoder.ToneType.SWIPE) {
                        buffer = swipeTone;
                    } else if (tone == FskEncoder.ToneType.STOP_FSK) {
                        buffer = stopTone;
                    }

                    currentTone = tone;
                    length = buffer.length;
                    repeat = repeatCount;
                    flushRequested = false;
                }

                // Writes in trackBufferSize pieces so the flags are checked between pieces.
                // Example: a length of 10000 with a chunk of 4096 writes 4096, then 4096, then at
                // i = 8192, since 8192 + 4096 ≥ 10000, the last 1808 bytes.
                for (int i = 0; i < length; i += trackBufferSize) {
                    int byteCount = (i + trackBufferSize >= length) ? (length - i) : trackBufferSize;
                    playbackTrack.write(buffer, i, byteCount);
                    // Flushing drops queued audio of the old tone so the new tone starts at once;
                    // the break ends this pass early.
                    if (flushRequested) {
                        playbackTrack.flush();
                        break;
                    } else if (!running) {
                        // Releases the track from this thread and returns without touching the
                        // repeat count.
                        stopPlayback();
                        return;
                    }
                }

                // Example: STOP_FSK with a count of 2 plays the stop buffer twice, then the loop
                // exits.
                if (repeat != -1) {
                    repeat--;
                }
            }

            // Releasing the track here sets playbackTrack to null, which is what ends the drain
            // wait in recordAndDecode.
            stopPlayback();
        }
    }

    /**
     * Only fields are set up here; no recorder or track is opened until execute.
     */
    public AudioSwipeReader(Context context, Handler handler, FskEncoder.Command2 command, boolean waitForTone, double chargeUpSeconds, double timeoutSeconds, String commandData, SwiperSettings swiperSettings) {
        sensitivity = 0;
        signalDecoder = null;
        firmwareVersion = "";
        batteryVoltage = -1;
        formatIdAck = "";
        ksn = "";
        cardData = new HashMap<String, String>();
        cardDetected = false;
        this.context = context;
        this.handler = handler;
        this.command = command;
        this.waitForTone = waitForTone;
        // Seconds become whole blocks by truncation, using the rate fixed in the static block.
        this.chargeUpBlocks = (int) (chargeUpSeconds * blocksPerSecond);
        this.swipeTimeoutBlocks = (int) (timeoutSeconds * blocksPerSecond);
        int source = 0;
        // Text that reaches parseInt must be a decimal integer, or the constructor throws
        // NumberFormatException.
        if (commandData != "") {
            source = Integer.parseInt(commandData);
        }
        this.formatId = source;
        this.running = true;
        this.status = ReaderStatus.IDLE;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume offset shifts the target from the stream maximum. If the stream does not hold the
        // target level, execute fails with FAIL_TO_START.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + swiperSettings.getVolumeOffset();
        autoGain = swiperSettings.isAutoGain();
        gainMode = swiperSettings.getGainMode();
        int decoderFlags = swiperSettings.getDecoderFlags();
        sensitivity = decoderFlags;
        // The decoder is built once per reader at the same 44100 Hz rate that execute records at,
        // and carries the decoder flags from the settings.
        signalDecoder = new SignalDecoder(silenceMode, 2000, 44100, gainMode, null, decoderFlags);
    }

    /**
     * Returns true for zero blocks without reading. A failed read sets ERROR and a cleared running
     * flag sets INTERRUPTED, with the read checked first, so the caller chooses its message from
     * status. Packets found while charging are discarded.
     */
    private boolean recordBlocks(int numberOfBlocks) {
        if (numberOfBlocks == 0) {
            return true;
        }

        short[] shortBuffer = new short[bufferSamples];
        int readSize = 0;
        for (int i = 0; i < numberOfBlocks; i++) {
            readSize = recorder.read(shortBuffer, 0, bufferSamples);
            if (readSize <= 0) {
                status = ReaderStatus.ERROR;
                return false;
            }
            if (!running) {
                status = ReaderStatus.INTERRUPTED;
                return false;
            }

            processSamples(shortBuffer);
        }

        return true;
    }

    /**
     * Sets the block limit and announces recording, then reads until a packet, timeout, signal
     * loss, failed read or interrupt. It then decodes the packet and reports the outcome, and each
     * return goes through stopRecording.
     */
    private void recordAndDecode() {
        short[] shortBuffer = new short[bufferSamples];
        int recordBlocks = 0;
        int readSize = 0;
        byte[] packet = null;
        int maxRecordBlocks = swipeTimeoutBlocks;
        boolean decodePacketFailed = false;

        if (command == FskEncoder.Command2.SET_FORMAT_ID) {
            // Tone bytes divided by 88200 (44100 samples, two channels, one byte each) give the
            // tone's length in seconds. Example: an 88200-byte tone, a transmit time T and a
            // timeoutBlocks of 1 give (1 + T + 1) × 50 blocks.
            maxRecordBlocks = (int) ((formatIdTone.length / 88200.0 + SwiperPacketParser.FormatId.FORMAT_ID_SET_FID.getTransmitSeconds() + timeoutBlocks) * blocksPerSecond); // formatIdTone length + formatIdAck length + timeout
        } else if (command == FskEncoder.Command2.GET_KSN || command == FskEncoder.Command2.IS_SWIPER_HERE || command == FskEncoder.Command2.GET_FIRMWARE_VERSION || command == FskEncoder.Command2.GET_BATTERY_VOLTAGE) {
            maxRecordBlocks = (int) ((ksnTone.length / 88200.0 + SwiperPacketParser.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getTransmitSeconds() + timeoutBlocks) * blocksPerSecond); // ksnTone length + ksnAck length + timeout
        }

        // These sendStatus calls also set status, which processSamples compares with
        // RECORDING_CARD.
        if (command == FskEncoder.Command2.SET_FORMAT_ID || command == FskEncoder.Command2.GET_FIRMWARE_VERSION || command == FskEncoder.Command2.GET_BATTERY_VOLTAGE) {
            sendStatus(ReaderStatus.RECORDING_INFO, "");
        } else if (command == FskEncoder.Command2.GET_KSN) {
            sendStatus(ReaderStatus.RECORDING_KSN, "");
        } else if (command == FskEncoder.Command2.ENABLE_SWIPE) {
            sendStatus(ReaderStatus.RECORDING_CARD, "");
        }

        // Reset so that a signal heard during charge-up does not count as a reply.
        cardDetected = false;
        while (true) {
            if (!running) {
                stopRecording(ReaderStatus.INTERRUPTED, "Interrupted.");
                return;
            }

            readSize = recorder.read(shortBuffer, 0, bufferSamples);
            if (readSize <= 0) {
                stopRecording(ReaderStatus.ERROR, "Record failed.");
                return;
            }

            recordBlocks++;

            packet = processSamples(shortBuffer);
            // Two ways to end without a packet: a signal was seen but the decoder went back to
            // idle with nothing, or no signal came within a positive limit. Either one reports the
            // command's own not-detected status, or TIMEOUT for the swipe command.
            if ((cardDetected && packet.length == 0 && signalDecoder.getReadState() == BitStreamDecoder.ReadState.IDLE) || (!cardDetected && maxRecordBlocks > 0 && recordBlocks >= maxRecordBlocks)) {
                if (command == FskEncoder.Command2.SET_FORMAT_ID) {
                    stopRecording(ReaderStatus.SET_FID_FAILED, "");
                } else if (command == FskEncoder.Command2.GET_FIRMWARE_VERSION) {
                    stopRecording(ReaderStatus.NO_FIRMWARE_VERSION_DETECTED, "");
                } else if (command == FskEncoder.Command2.GET_BATTERY_VOLTAGE) {
                    stopRecording(ReaderStatus.NO_BATTERY_VOLTAGE_DETECTED, "");
                } else if (command == FskEncoder.Command2.IS_SWIPER_HERE) {
                    stopRecording(ReaderStatus.NO_SWIPER_DETECTED, "");
                } else if (command == FskEncoder.Command2.GET_KSN) {
                    stopRecording(ReaderStatus.NO_KSN_DETECTED, "");
                } else {
                    stopRecording(ReaderStatus.TIMEOUT, "Timeout.");
                }

                return;
            }

            // A non-empty packet leaves the loop; an empty one keeps reading.
            if (packet.length > 0) {
                break;
            }
        }

        if (command == FskEncoder.Command2.ENABLE_SWIPE) {
            // On this one model the swipe event is sent here, after the packet, because
            // processSamples skips it for that model.
            if (Build.MODEL.contains("Nexus 9")) {
                sendStatus(ReaderStatus.CARD_SWIPE_DETECTED, "");
            }
            if (!waitForTone) {
                // Switches the running swipe loop to the stop tone, played twice, through
                // PlaybackThread.update.
                playTone(FskEncoder.ToneType.STOP_FSK, 2);
            }
        } else {
            // Non-swipe commands use a static track; stopping it here ends the output before
            // decoding.
            stopToneThread();
        }

        byte[] decodedData = SwiperPacketParser.decodePacket(packet);
        // Defaults that the branches below override.
        ReaderStatus resultStatus = ReaderStatus.DECODE_CARD_FAIL;
        this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        decodeErrorText = "";
        // A null or one-byte result is a failed decode; its payload text and mapped result are
        // kept for the report.
        if (decodedData == null || decodedData.length <= 1) {
            resultStatus = ReaderStatus.DECODE_CARD_FAIL;
            decodePacketFailed = true;
            this.decodeResult = SwiperPacketParser.toDecodeResult(decodedData);
            decodeErrorText = SwiperPacketParser.getPayloadString(decodedData);
            boolean emptyPacket = false;
            // For non-swipe commands an empty result reports DECODE_CARD_FAIL, while a one-byte
            // tap, swipe or unsupported-card flag is reported as a communication error.
            if (command != FskEncoder.Command2.ENABLE_SWIPE) {
                if (decodedData == null || decodedData.length == 0) {
                    emptyPacket = true;
                } else if (SwiperPacketParser.isTapFail(decodedData) || SwiperPacketParser.isCardNotSupported(decodedData) || SwiperPacketParser.isSwipeFail(decodedData)) {
                    this.decodeResult = SwiperController.DecodeResult.DECODE_COMM_ERROR;
                }
            }

            if (emptyPacket) {
                resultStatus = ReaderStatus.DECODE_CARD_FAIL;
            } else if (command == FskEncoder.Command2.GET_FIRMWARE_VERSION) {
                resultStatus = ReaderStatus.DECODE_FIRMWARE_VERSION_FAIL;
            } else if (command == FskEncoder.Command2.GET_BATTERY_VOLTAGE) {
                resultStatus = ReaderStatus.DECODE_BATTERY_VOLTAGE_FAIL;
            } else if (command == FskEncoder.Command2.SET_FORMAT_ID) {
                resultStatus = ReaderStatus.DECODE_SET_FID_ACK_FAIL;
            } else if (command == FskEncoder.Command2.GET_KSN || command == FskEncoder.Command2.IS_SWIPER_HERE) {
                resultStatus = ReaderStatus.DECODE_KSN_FAIL;
            } else if (command == FskEncoder.Command2.ENABLE_SWIPE) {
                resultStatus = ReaderStatus.DECODE_CARD_FAIL;
            }
        }

        // The swipe command treats a tap failure or an unsupported card as a failure even when the
        // packet decoded.
        if (!decodePacketFailed && command == FskEncoder.Command2.ENABLE_SWIPE && (SwiperPacketParser.isTapFail(decodedData) || SwiperPacketParser.isCardNotSupported(decodedData))) {
            resultStatus = ReaderStatus.DECODE_CARD_FAIL;
            decodePacketFailed = true;
            this.decodeResult = SwiperPacketParser.toDecodeResult(decodedData);
            decodeErrorText = SwiperPacketParser.getPayloadString(decodedData);
        } else if (!decodePacketFailed) {
            this.decodeResult = SwiperController.DecodeResult.DECODE_SUCCESS;
            if (command == FskEncoder.Command2.GET_FIRMWARE_VERSION) {
                resultStatus = ReaderStatus.DECODE_FIRMWARE_VERSION_SUCCESS;
                String[] versionParts = SwiperPacketParser.getFirmwareVersion(decodedData);
                // A non-empty array is read as at least three parts; for example {"1", "2", "3"}
                // gives "1.2.3".
                if (versionParts.length == 0) {
                    resultStatus = ReaderStatus.DECODE_FIRMWARE_VERSION_FAIL;
                    this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                } else {
                    firmwareVersion = versionParts[0] + "." + versionParts[1] + "." + versionParts[2];
                }
            } else if (command == FskEncoder.Command2.GET_BATTERY_VOLTAGE) {
                resultStatus = ReaderStatus.DECODE_BATTERY_VOLTAGE_SUCCESS;
                batteryVoltage = SwiperPacketParser.getBatteryVoltage(decodedData);
                // -1 is the same value the constructor starts with, so a failed read leaves the
                // getter's value unchanged.
                if (batteryVoltage == -1) {
                    resultStatus = ReaderStatus.DECODE_BATTERY_VOLTAGE_FAIL;
                    this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                }
            } else if (command == FskEncoder.Command2.SET_FORMAT_ID) {
                resultStatus = ReaderStatus.DECODE_SET_FID_ACK_SUCCESS;

                String text = SwiperPacketParser.emptyString();
                if (text == "") {
                    resultStatus = ReaderStatus.DECODE_SET_FID_ACK_FAIL;
                    this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                } else {
                    formatIdAck = text;
                    resultStatus = ReaderStatus.DECODE_SET_FID_ACK_SUCCESS;
                }
            } else if (command == FskEncoder.Command2.GET_KSN || command == FskEncoder.Command2.IS_SWIPER_HERE) {
                // The KSN read here becomes the result object for a KSN success.
                ksn = SwiperPacketParser.getKsn(decodedData);
                if (ksn != "") {
                    resultStatus = ReaderStatus.DECODE_KSN_SUCCESS;
                } else {
                    resultStatus = ReaderStatus.DECODE_KSN_FAIL;
                    this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                }
            } else if (!SwiperPacketParser.isKsnFormat(decodedData)) {
                SwiperPacketParser.fillFields(decodedData, cardData);
                if (SwiperPacketParser.isValid(decodedData)) {
                    resultStatus = ReaderStatus.DECODE_CARD_SUCCESS;
                    this.decodeResult = SwiperController.DecodeResult.DECODE_SUCCESS;
                } else {
                    resultStatus = ReaderStatus.DECODE_CARD_FAIL;
                    this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                }
            } else {
                ksn = SwiperPacketParser.getKsn(decodedData);
                if (ksn != "") {
                    resultStatus = ReaderStatus.DECODE_KSN_SUCCESS;
                } else {
                    resultStatus = ReaderStatus.DECODE_KSN_FAIL;
                    this.decodeResult = SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
                }
            }
        }

        // interrupt may have run while decoding; the result is dropped and INTERRUPTED is reported
        // instead.
        if (status == ReaderStatus.INTERRUPTED) {
            stopRecording(status, "Interrupted.");
            return;
        }

        // The presence check reports only whether the reader answered; the KSN itself is not
        // passed on.
        if (command == FskEncoder.Command2.IS_SWIPER_HERE) {
            if (resultStatus == ReaderStatus.DECODE_KSN_SUCCESS) {
                stopRecording(ReaderStatus.SWIPER_OUTPUT_DETECTED, "");
            } else {
                stopRecording(ReaderStatus.NO_SWIPER_DETECTED, "");
            }
            return;
        } else if (command == FskEncoder.Command2.ENABLE_SWIPE) {
            // These three swipe failures are reported at once with the error map, without waiting
            // for the stop tone.
            if (this.decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL || this.decodeResult == SwiperController.DecodeResult.DECODE_TAP_FAIL || this.decodeResult == SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("decodeResultString", decodeErrorText);
                map.put("decoderResult", this.decodeResult);
                stopRecording(resultStatus, map);
                return;
            }
        }

        // Firmware, battery and format-ID successes carry no object because their values are read
        // through the getters; failures carry a map with the error text and result.
        Object returnObj = null;
        if (resultStatus == ReaderStatus.DECODE_FIRMWARE_VERSION_SUCCESS || resultStatus == ReaderStatus.DECODE_BATTERY_VOLTAGE_SUCCESS || resultStatus == ReaderStatus.DECODE_SET_FID_ACK_SUCCESS) {
            returnObj = null;
        } else if (resultStatus == ReaderStatus.DECODE_KSN_SUCCESS) {
            returnObj = ksn;
        } else if (resultStatus == ReaderStatus.DECODE_CARD_SUCCESS) {
            returnObj = cardData;
        } else {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("decodeResultString", decodeErrorText);
            map.put("decoderResult", this.decodeResult);
            returnObj = map;
        }

        // let the stop tone finish playing before reporting the result
        if (command == FskEncoder.Command2.ENABLE_SWIPE && !waitForTone) {
            try {
                int position = 0;
                int lastPosition = 0;
                // Polls every 100 ms until the head stops moving or PlaybackThread releases the
                // track and nulls the field; any exception, including an interrupted sleep, just
                // ends the wait.
                while (playbackTrack != null && (position = playbackTrack.getPlaybackHeadPosition()) != lastPosition) {
                    lastPosition = position;
                    Thread.sleep(100);
                }
            } catch (Exception e) {

            }
        }

        stopRecording(resultStatus, returnObj);
    }

    /**
     * Feeds samples one at a time and returns as soon as the decoder completes a packet, so the
     * rest of that block is not decoded. Returns an empty array rather than null so callers can
     * test the length.
     */
    private byte[] processSamples(short[] shortBuffer) {
        for (short sample : shortBuffer) {
            if (signalDecoder.processSample(sample)) {
                return signalDecoder.getPacket();
            }

            if (!cardDetected && signalDecoder.isSignalDetected()) {
                // Sends the swipe event once per recording, because cardDetected is set right
                // after, and only while the status is RECORDING_CARD.
                if (status == ReaderStatus.RECORDING_CARD && !Build.MODEL.contains("Nexus 9")) {
                    sendStatus(ReaderStatus.CARD_SWIPE_DETECTED, "");
                }
                cardDetected = true;
            }
        }

        return new byte[0];
    }

    /**
     * Clears the flag, joins the playback thread, releases the recorder and restores the volume
     * before posting the status, so the handler sees the message after audio has stopped.
     */
    private void stopRecording(ReaderStatus status, Object returnObject) {
        running = false;
        stopToneThread();
        if (recorder != null) {
            // stop is skipped on an uninitialized recorder, but release always runs.
            if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
                recorder.stop();
            }
            recorder.release();
            recorder = null;
        }

        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != originalVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_VIBRATE);
        }


        sendStatus(status, returnObject);
    }

    private void sendStatus(ReaderStatus status, Object returnObject) {
        this.status = status;
        // Message code 2, with the status ordinal in both arguments and the result as obj; the
        // handler receives it on its own thread.
        Message msg = handler.obtainMessage(2, status.ordinal(), this.status.ordinal(), returnObject);
        handler.sendMessage(msg);
    }

    /**
     * Plays a whole tone from a static track sized to the buffer and written before play. Returns
     * false for a null buffer, a track that failed to initialize, or one that is not playing after
     * play.
     */
    private boolean playSignal(byte[] buf) {
        if (buf == null) {
            return false;
        }

        // Any earlier track is stopped and released first, so a single output track is kept in the
        // field.
        if (playbackTrack != null) {
            if (playbackTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                playbackTrack.stop();
            }
            playbackTrack.release();
            playbackTrack = null;
        }

        // One listed device model gets the voice-call stream; the others use the music stream
        // whose volume execute raised.
        int stream = (deviceModel.equalsIgnoreCase("SM-T530NU") ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
        playbackTrack = new AudioTrack(stream, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, buf.length, AudioTrack.MODE_STATIC);
        playbackTrack.write(buf, 0, buf.length);
        playbackTrack.setStereoVolume(1.0f, 1.0f);

        if (playbackTrack == null) {
            return false;
        } else if (playbackTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            playbackTrack.release();
            playbackTrack = null;
            return false;
        }
        playbackTrack.play();
        if (playbackTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * Called from both threads; stop runs only on an initialized track, then the track is released
     * and the field cleared.
     */
    private void stopPlayback() {
        if (playbackTrack != null) {
            if (playbackTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                playbackTrack.stop();
            }
            playbackTrack.release();
            playbackTrack = null;
        }
    }

    /**
     * Needs the streaming track that execute creates for the swipe command. The first call starts
     * the playback thread; later calls only switch the tone on the existing runnable.
     */
    private boolean playTone(FskEncoder.ToneType tone, int repeat) {
        if (playbackTrack == null) {
            return false;
        } else if (playbackTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return false;
        }

        if (playbackRunnable == null) {
            playbackRunnable = new PlaybackThread(tone, repeat);
        } else {
            playbackRunnable.update(tone, repeat);
        }

        if (playbackThread == null) {
            playbackThread = new Thread(playbackRunnable);
            playbackThread.start();
        }

        return true;
    }

    /**
     * Clears the thread's flag and joins it, so the thread has stopped writing before stopPlayback
     * runs. An InterruptedException from join is ignored and the fields are still cleared.
     */
    private void stopToneThread() {
        if (playbackRunnable != null) {
            playbackRunnable.stop();
        }

        if (playbackThread != null) {
            try {
                playbackThread.join();
            } catch (InterruptedException e) {
            }

            playbackRunnable = null;
            playbackThread = null;
        }

        stopPlayback();
    }

    /**
     * Called from another thread; the worker notices the cleared flag at its next block.
     */
    final void interrupt() {
        running = false;
        status = ReaderStatus.INTERRUPTED;
    }

    @Override
    public final void run() {
        execute();
    }

    public final void execute() {
        // The urgent-audio priority applies to whichever thread calls execute.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        boolean ok = true;

        // If the level does not take, the call is repeated with the volume panel shown and the run
        // fails with FAIL_TO_START.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_VIBRATE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != maxVolume) {
                ok = false;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_SHOW_UI); // show the volume panel when the level was not applied
            }
        }

        if (!ok) {
            stopRecording(ReaderStatus.FAIL_TO_START, "Volume warning not accepted");
            return;
        }

        int channelInConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        // The recorder always uses the microphone, and the formatId field
        // only reaches createFormatIdTone.
        int audioSource = MediaRecorder.AudioSource.MIC;
        int sampleRate = 44100;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // 220500 bytes hold 2.5 s of 16-bit mono audio at 44100 Hz (44100 × 2 bytes × 2.5).
        int bufferSize = 220500;

        // A recorder left from an earlier run is stopped and released before a new one is made.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }

        recorder = new AudioRecord(audioSource, sampleRate, channelInConfig, audioFormat, bufferSize);

        if (recorder == null) {
            ok = false;
        } else if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            recorder = null;
            ok = false;
        }

        if (!ok) {
            stopRecording(ReaderStatus.FAIL_TO_START, "Failed to create audio recorder");
            return;
        }

        if (command == FskEncoder.Command2.SET_FORMAT_ID) {
            // This is chargeUpSeconds rounded down to whole blocks. For example, 0.53 s at 50 blocks
            // per second gives 26 blocks, which is 0.52 s.
            formatIdTone = FskEncoder.createFormatIdTone(this.formatId, (double) chargeUpBlocks / blocksPerSecond);
        } else if (command == FskEncoder.Command2.GET_KSN || command == FskEncoder.Command2.IS_SWIPER_HERE || command == FskEncoder.Command2.GET_FIRMWARE_VERSION || command == FskEncoder.Command2.GET_BATTERY_VOLTAGE) {
            // Charge-up and the 0.65 s of silence are given in whole blocks, so the tone lines up
            // with the blocks recorded before decoding.
            ksnTone = FskEncoder.createKsnTone((double) chargeUpBlocks / blocksPerSecond, (double) silenceBlocks / blocksPerSecond, autoGain);
        } else {
            // Any other command also gets these tones, but the command check below ends the run
            // before anything plays.
            swipeTone = FskEncoder.createSwipeTone(autoGain);
            stopTone = FskEncoder.createStopTone();
        }

        if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            ok = false;
        } else {
            recorder.startRecording();
        }

        if (!ok) {
            stopRecording(ReaderStatus.FAIL_TO_START, "Failed to start audio recorder");
            return;
        }

        int numberOfPrerecordBlocks = 0;

        if (command == FskEncoder.Command2.GET_KSN || command == FskEncoder.Command2.IS_SWIPER_HERE || command == FskEncoder.Command2.GET_FIRMWARE_VERSION || command == FskEncoder.Command2.GET_BATTERY_VOLTAGE) {
            if (!playSignal(ksnTone)) {
                stopRecording(ReaderStatus.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            // The charge-up tone and the silence after it are consumed by recordBlocks before
            // decoding starts.
            numberOfPrerecordBlocks = chargeUpBlocks + silenceBlocks;
        } else if (command == FskEncoder.Command2.SET_FORMAT_ID) {
            if (!playSignal(formatIdTone)) {
                stopRecording(ReaderStatus.FAIL_TO_START, "Failed to start audio player");
                return;
            }
            numberOfPrerecordBlocks = chargeUpBlocks;
        } else if (command == FskEncoder.Command2.ENABLE_SWIPE) {
            stopPlayback();

            int stream = (deviceModel.equalsIgnoreCase("SM-T530NU") ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            // A streaming track needs only the minimum buffer, since PlaybackThread writes the
            // tones in chunks of that size.
            playbackTrack = new AudioTrack(stream, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, trackBufferSize, AudioTrack.MODE_STREAM);
            playbackTrack.setStereoVolume(1.0f, 1.0f);

            if (playbackTrack == null) {
                ok = false;
            } else if (playbackTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                playbackTrack.release();
                playbackTrack = null;
                ok = false;
            }

            if (!ok) {
                stopRecording(ReaderStatus.FAIL_TO_START, "Failed to create audio player");
                return;
            }

            // -1 repeats the swipe tone until a packet arrives or playback is stopped.
            if (!playTone(FskEncoder.ToneType.SWIPE, -1)) {
                stopRecording(ReaderStatus.FAIL_TO_START, "Failed to start audio track");
                return;
            }

            numberOfPrerecordBlocks = chargeUpBlocks;
        } else {
            stopRecording(ReaderStatus.FAIL_TO_START, "Unknown command");
            return;
        }

        // A failed pre-record reports INTERRUPTED or the ERROR status that recordBlocks set.
        if (!recordBlocks(numberOfPrerecordBlocks)) {
            if (status == ReaderStatus.INTERRUPTED) {
                stopRecording(status, "Interrupted");
            } else {
                stopRecording(status, "Record failed");
            }

            return;
        }

        recordAndDecode();
    }

    /**
     * Empty until a firmware reply decodes.
     */
    final String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * -1 until a battery reply decodes.
     */
    final double getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * Empty unless a format-ID acknowledgement was stored.
     */
    final String getFormatIdAck() {
        return formatIdAck;
    }

    static {
        // The default is 50 blocks per second; the listed platform level, model and manufacturer
        // get 10, which means 100 ms blocks.
        int blocks = 50;

        if ((Build.VERSION.SDK_INT == 7
                || Build.MODEL.equalsIgnoreCase("XT702")
                || Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson"))) {
            blocks = 10;
        }
        blocksPerSecond = blocks;
        bufferSamples = 44100 / blocksPerSecond;
        silenceBlocks = (int) (blocksPerSecond * 0.65);
        timeoutBlocks = (int) (blocksPerSecond * 0.020);
        deviceModel = Build.MODEL.toUpperCase(Locale.US);
    }
}
