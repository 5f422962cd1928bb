/*
 * Wraps a transport's own calibration result in a type the rest of the API can pass along without
 * knowing its shape; the wrapper never changes once built.
 */
package com.valnetia.roamreaderunifiedapi.data;

/**
 * The outcome of an audio-jack calibration, kept by the app and handed back to initialize. It
 * holds the transport's own parameter object, which only the transport reads.
 */
public class CalibrationParameters {
    private final Object parameters;

    public CalibrationParameters(Object parameters) {
        this.parameters = parameters;
    }

    public Object getParameters() {
        return parameters;
    }
}
