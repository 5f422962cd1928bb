/*
 * Receives the one result of an audio jack calibration. With no adapter, BaseCommunicationManager
 * reports Failed with null parameters at once.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

public interface CalibrationListener {
	/**
	 * parameters is null unless the calibration succeeded; they can be handed to initialize.
	 */
	void onComplete(CalibrationResult result, CalibrationParameters parameters);
}
