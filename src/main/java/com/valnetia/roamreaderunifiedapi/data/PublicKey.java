/*
 * Holds one certificate-authority public key entry: RID, index, key, exponent and an optional
 * checksum, all as strings. It can format them into one concatenated string. equals and hashCode
 * cover all five fields.
 */
package com.valnetia.roamreaderunifiedapi.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;

public final class PublicKey implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The RID and index default to "" so they are non-null even after the no-argument constructor.
	 * The other fields start as null.
	 */
	@NonNull
	private String rid = "";// RID

	@NonNull
	private String certAuthPublicKeyIndex = "";// Certificate Authority Public Key Index

	private String publicKey;// Public Key (Hex)

	private String publicKeyExponent;// Public Key Exponent

    private String checksum;

	/**
	 * Leaves the key, exponent and checksum null. Setters must supply the key before
	 * getFormattedString is called.
	 */
	public PublicKey(){}

	public PublicKey(@NonNull String rid, @NonNull String certAuthPublicKeyIndex, String publicKey, String publicKeyExponent) {
		// With no checksum given, getFormattedString later writes the zero filler in its place.
		this(rid, certAuthPublicKeyIndex, publicKey, publicKeyExponent, null);
	}

	public PublicKey(@NonNull String rid, @NonNull String certAuthPublicKeyIndex, String publicKey, String publicKeyExponent, String checksum) {
		super();
		this.rid = rid;
		this.certAuthPublicKeyIndex = certAuthPublicKeyIndex;
		this.publicKey = publicKey;
		this.publicKeyExponent = publicKeyExponent;
        this.checksum = checksum;
	}

	public void setRid(@NonNull String rid) {
		this.rid = rid;
	}

	public void setCertAuthPublicKeyIndex(@NonNull String certAuthPublicKeyIndex) {
		this.certAuthPublicKeyIndex = certAuthPublicKeyIndex;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setPublicKeyExponent(String publicKeyExponent) {
		this.publicKeyExponent = publicKeyExponent;
	}

	public void setChecksum(String checksum){
        this.checksum = checksum;
    }
    
    /**
     * Same as {@link #getRid()}
     */
    public String getRID() {
        return getRid();
    }

	@NonNull
	public String getRid() {
		return rid;
	}

    /**
     * Same as {@link #getCertAuthPublicKeyIndex()}
     */
    public String getCAPublicKeyIndex() {
        return getCertAuthPublicKeyIndex();
    }

	@NonNull
	public String getCertAuthPublicKeyIndex() {
		return certAuthPublicKeyIndex;
	}

    /**
     * Same as {@link #getPublicKey()}
     */
    public String getKey() {
        return getPublicKey();
    }

	public String getPublicKey() {
		return publicKey;
	}

    /**
     * Same as {@link #getPublicKeyExponent()}
     */
    public String getExponentOfPublicKey() {
        return getPublicKeyExponent();
    }

	public String getPublicKeyExponent() {
		return publicKeyExponent;
	}

	public String getChecksum(){
        return checksum;
    }

    /**
     * Concatenates RID, index, key byte length, key, exponent and checksum with no separators. A
     * null key makes the length call throw.
     */
    public String getFormattedString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getRID());
        sb.append(getCAPublicKeyIndex());
        // The length is half the hex character count, written as two upper-case hex digits. A
        // 256-character key gives 128 bytes, which is written as "80". A key of more than 255
        // bytes produces more than two digits.
        sb.append(String.format("%02X", getKey().length()/2));
        sb.append(getKey());
        // Only these two exact strings are replaced by "FF". Any other exponent, including one in
        // lower case, is appended as is.
        if("010001".equals(publicKeyExponent)||"10001".equals(publicKeyExponent)) {
        	sb.append("FF");
        }else {
        	sb.append(getExponentOfPublicKey());
        }
        // A null or empty checksum is replaced by 40 '0' characters.
        if(!TextUtils.isEmpty(getChecksum()))
          sb.append(getChecksum());
        else
          sb.append("0000000000000000000000000000000000000000");
        return sb.toString();
    }

	/**
	 * Uses the same five fields as equals, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((certAuthPublicKeyIndex == null) ? 0 : certAuthPublicKeyIndex.hashCode());
		result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
		result = prime * result
				+ ((publicKeyExponent == null) ? 0 : publicKeyExponent.hashCode());
		result = prime * result + ((publicKey == null) ? 0 : publicKey.hashCode());
		result = prime * result + ((rid == null) ? 0 : rid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, which also matches the class being final.
		if (PublicKey.class != obj.getClass())
			return false;
		PublicKey other = (PublicKey) obj;
		if (certAuthPublicKeyIndex == null) {
			if (other.certAuthPublicKeyIndex != null)
				return false;
		} else if (!certAuthPublicKeyIndex.equals(other.certAuthPublicKeyIndex))
			return false;
		if (checksum == null) {
			if (other.checksum != null)
				return false;
		} else if (!checksum.equals(other.checksum))
			return false;
		if (publicKeyExponent == null) {
			if (other.publicKeyExponent != null)
				return false;
		} else if (!publicKeyExponent.equals(other.publicKeyExponent))
			return false;
		if (publicKey == null) {
			if (other.publicKey != null)
				return false;
		} else if (!publicKey.equals(other.publicKey))
			return false;
		if (rid == null) {
			if (other.rid != null)
				return false;
		} else if (!rid.equals(other.rid))
			return false;
		return true;
	}

}
