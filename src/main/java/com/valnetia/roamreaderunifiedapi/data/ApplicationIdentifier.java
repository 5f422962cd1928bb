/*
 * Holds one EMV application and gives it value equality, so identifiers can be compared or kept in
 * sets and maps.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.Objects;

/**
 * An EMV application: its AID (hex), priority indicator (hex) and label. Two are equal when all
 * three are.
 */
public class ApplicationIdentifier {
    private final String aid;
    private final String priorityIndicator;
    private final String applicationLabel;

    public ApplicationIdentifier(String aid, String priorityIndicator, String applicationLabel) {
        this.aid = aid;
        this.priorityIndicator = priorityIndicator;
        this.applicationLabel = applicationLabel;
    }

    public String getAID() {
        return aid;
    }

    public String getPriorityIndicator() {
        return priorityIndicator;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null, and it lets a subclass instance compare equal
        // when its three fields match.
        if (!(obj instanceof ApplicationIdentifier)) {
            return false;
        }
        ApplicationIdentifier other = (ApplicationIdentifier) obj;
        // Objects.equals lets any field be null: two identifiers with null labels and equal AIDs
        // and priorities are equal.
        return Objects.equals(aid, other.aid)
                && Objects.equals(priorityIndicator, other.priorityIndicator)
                && Objects.equals(applicationLabel, other.applicationLabel);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal identifiers always share a
        // hash code.
        return Objects.hash(aid, priorityIndicator, applicationLabel);
    }
}
