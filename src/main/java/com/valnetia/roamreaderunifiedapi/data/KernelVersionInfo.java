/*
 * Holds one kernel's id, name and version, fixed at newInstance. toString gives them as JSON text,
 * and equals and hashCode compare all three fields by value.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the name and version of one EMV kernel on the reader.
 */
public final class KernelVersionInfo implements Serializable {

    private static final String TAG = KernelVersionInfo.class.getSimpleName();

    private final int kernelId;
    private final String name;
    private final String version;

    private KernelVersionInfo(int kernelId, String name, String version) {
        this.kernelId = kernelId;
        this.name = name;
        this.version = version;
    }

    /**
     * This method returns a new {@link KernelVersionInfo} object.
     *
     * @param kernelId The kernel id.
     * @param name The kernel name.
     * @param version The kernel version.
     * @return A new instance of {@link KernelVersionInfo} object.
     */
    public static KernelVersionInfo newInstance(int kernelId, String name, String version) {
        return new KernelVersionInfo(kernelId, name, version);
    }

    @Override
    public String toString() {
        // A JSONException is only logged, and the object built so far is still returned, so
        // toString gives the fields put before the failure.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("kernel_id", kernelId);
            jsonObject.put("kernel_name", name);
            jsonObject.put("kernel_version", version);
        } catch (JSONException e) {
            LogUtils.write(TAG, e);
        }
        return jsonObject.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // name and version must be non-null, since hashCode and equals call their methods. For
        // example, kernelId 2 gives (62 + name hash) * 31 + version hash.
        return (prime * kernelId + name.hashCode()) * prime + version.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass is used rather than instanceof, so only another KernelVersionInfo can be equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        KernelVersionInfo another = (KernelVersionInfo) obj;
        return kernelId == another.kernelId && name.equals(another.name) && version.equals(another.version);
    }
}
