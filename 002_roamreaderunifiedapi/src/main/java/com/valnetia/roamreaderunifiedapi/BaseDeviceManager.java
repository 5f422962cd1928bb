package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;

/**
 * Shared error reporting for device managers.
 */
public abstract class BaseDeviceManager implements DeviceManager {
	/**
	 * Error maps always hold Command, ResponseCode.Error and ErrorCode, which is the shape callers
	 * check for.
	 */
	protected EnumMap<Parameter, Object> createErrorResponseMap(Object cmd, ErrorCode errorCode) {
		EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);		
 		result.put(Parameter.Command, cmd);
 		result.put(Parameter.ResponseCode, ResponseCode.Error);
 		result.put(Parameter.ErrorCode, errorCode);
 		return result;
	}
	
	protected void notifyHandlerOfError(Object cmd, ErrorCode errorCode, DeviceResponseHandler handler) {
		// With no handler the error is only logged. errorCode must not be null there.
		if (null != handler) {
			EnumMap<Parameter, Object> result = createErrorResponseMap(cmd, errorCode);
			handler.onResponse(result);
		} else {
			LogUtils.write(BaseDeviceManager.class.getSimpleName(), "failed to notify handler of error:" + errorCode.toString() + " for cmd: " + cmd);
		}
	}

}
