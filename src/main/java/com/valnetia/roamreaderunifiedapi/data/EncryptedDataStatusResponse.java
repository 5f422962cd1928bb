/*
 * Carries the KSN and the encrypted track from the reader's encryption status answer.
 */
package com.valnetia.roamreaderunifiedapi.data;

/**
 * The reader's answer on the data it encrypted last: the KSN and, in the mode where the reader
 * encrypts whole tracks (Roam E2E), the encrypted track.
 */
public class EncryptedDataStatusResponse {
    private final String ksn;
    private final String encryptedTrack;

    public EncryptedDataStatusResponse(String ksn, String encryptedTrack) {
        this.ksn = ksn;
        this.encryptedTrack = encryptedTrack;
    }

    public String getKSN() {
        return ksn;
    }

    public String getEncryptedTrack() {
        return encryptedTrack;
    }

    public boolean isRoamE2E() {
        // A null and an empty track both count as not encrypting whole tracks, so only a non-empty
        // track gives true.
        return encryptedTrack != null && !encryptedTrack.isEmpty();
    }
}
