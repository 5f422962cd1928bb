/*
 * Adds a packed byte form of the encrypted track to a response map, next to its hex text.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.Map;

/**
 * Track data of a card read.
 */
public abstract class BaseTrackData {

    /**
     * Adds the encrypted track of a response in packed form (its bytes) under
     * PackedEncryptedTrack. A response without an encrypted track is left as it is.
     */
    public static void addPackEncryptedTrackData(Map<Parameter, Object> data) {
        Object encryptedTrack = data.get(Parameter.EncryptedTrack);
        // Only a non-empty String qualifies, so "0A1B" becomes two bytes. Any existing
        // PackedEncryptedTrack entry is replaced, and the map must accept put.
        if (encryptedTrack instanceof String && !((String) encryptedTrack).isEmpty()) {
            data.put(Parameter.PackedEncryptedTrack, HexUtils.convertHexToByteArray((String) encryptedTrack));
        }
    }
}
