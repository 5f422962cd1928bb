/*
 * Adds the start and end of audio jack detection to the connect, disconnect and error events.
 */
package com.valnetia.roamreaderunifiedapi.callback;

/**
 * A status handler that is also told while a reader on the audio jack is being detected.
 */
public interface DeviceStatusHandlerWithAudioJackDetection extends DeviceStatusHandler {
	void onDetectionStarted();

	void onDetectionStopped();
}
