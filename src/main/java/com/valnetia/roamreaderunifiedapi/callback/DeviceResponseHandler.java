/*
 * Implemented by the app for each command. onProgress may come any number of times before the
 * single onResponse, and the response map's keys are Parameter values.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Receives the outcome of one command: progress while it runs, then one response map holding
 * Command, ResponseCode and, on error, ErrorCode.
 */
public interface DeviceResponseHandler {
	void onResponse(Map<Parameter, Object> data);

	void onProgress(ProgressMessage message, String additionalMessage);
}
