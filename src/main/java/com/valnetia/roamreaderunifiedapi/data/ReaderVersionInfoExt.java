package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the extended reader version information.
 */
public final class ReaderVersionInfoExt implements Serializable {

    private static final String TAG = ReaderVersionInfoExt.class.getSimpleName();

    /**
     * Each field comes from a fixed-width slot of the reader's byte layout. All fields stay null
     * when the data is too short to parse.
     */
    private String contactReaderApplication;
    private String contactlessReaderApplication;
    private String hardwareNameL1;
    private String hardwareVersionL1;
    private String softwareNameL1;
    private String softwareVersionL1;
    private String softwareNameL2;
    private String softwareVersionL2;
    private List<KernelVersionInfo> kernelInfo;
    private String pedVersion;
    private String hardwareType;
    private String deviceType;

    /**
     * This method returns a new {@link ReaderVersionInfoExt} object from the contents of a byte array.
     *
     * @param data A byte array containing the extended reader version data.
     * @return A new instance of {@link ReaderVersionInfoExt} object.
     */
    public static ReaderVersionInfoExt newInstance(byte[] data) {
        return new ReaderVersionInfoExt(data);
    }

    /**
     * Layout: eight header slots of 64, 64, 64, 10, 64, 10, 64 and 10 bytes end at offset 350.
     * Fifteen kernel slots of 32 + 10 bytes add 630 bytes, ending at 980. The PED version (10),
     * hardware type (64) and device type (10) then end exactly at 1064. Bytes past 1064 are
     * ignored.
     */
    private ReaderVersionInfoExt(byte[] data) {

        // Fields stay null when the data is shorter than the fixed 1064-byte layout
        if (data.length >= 1064) {
            try {
                // trim() drops every leading and trailing character at or below U+0020, so space
                // or NUL padding left by the conversion does not reach the fields.
                contactReaderApplication = ByteUtils.byteArray2StringFromIndexWithLength(data, 0, 64).trim();

                contactlessReaderApplication = ByteUtils.byteArray2StringFromIndexWithLength(data, 64, 64).trim();

                hardwareNameL1 = ByteUtils.byteArray2StringFromIndexWithLength(data, 128, 64).trim();

                hardwareVersionL1 = ByteUtils.byteArray2StringFromIndexWithLength(data, 192, 10).trim();

                softwareNameL1 = ByteUtils.byteArray2StringFromIndexWithLength(data, 202, 64).trim();

                softwareVersionL1 = ByteUtils.byteArray2StringFromIndexWithLength(data, 266, 10).trim();

                softwareNameL2 = ByteUtils.byteArray2StringFromIndexWithLength(data, 276, 64).trim();

                softwareVersionL2 = ByteUtils.byteArray2StringFromIndexWithLength(data, 340, 10).trim();

                int offset = 350;

                // Created only inside the length check, so kernelInfo is null for short data.
                kernelInfo = new ArrayList<>();

                // Kernel ids run from 1 to 15. Each slot is a 32-byte name followed by a 10-byte
                // version, read in that order, and offset has to advance past both before the
                // next slot.
                for (int kernelId = 1; kernelId < 16; kernelId++) {
                    String name = ByteUtils.byteArray2StringFromIndexWithLength(data, offset, 32).trim();
                    offset += 32;

                    String version = ByteUtils.byteArray2StringFromIndexWithLength(data, offset, 10).trim();
                    offset += 10;

                    kernelInfo.add(KernelVersionInfo.newInstance(kernelId, name, version));
                }

                // Only the PED version goes through StringUtils.replaceNonASCIICharacters; the
                // other slots keep whatever characters the conversion produced.
                pedVersion = StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(data, offset, 10).trim());
                offset += 10;

                hardwareType = ByteUtils.byteArray2StringFromIndexWithLength(data, offset, 64).trim();
                offset += 64;

                deviceType = ByteUtils.byteArray2StringFromIndexWithLength(data, offset, 10).trim();
            } catch (Exception e) {
                // A failure is logged, not thrown. Fields read before the failing slot keep their
                // values and later ones stay null.
                LogUtils.write(TAG, e);
            }
        }
    }

    /**
     * Method to get the contact payment application version.
     *
     * @return The contact payment application version.
     */
    public String getContactReaderApplication() {
        return contactReaderApplication;
    }

    /**
     * Method to get the contactless payment version.
     *
     * @return The contactless payment version.
     */
    public String getContactlessReaderApplication() {
        return contactlessReaderApplication;
    }

    /**
     * Method to get the L1 hardware name.
     *
     * @return The L1 hardware name.
     */
    public String getHardwareNameL1() {
        return hardwareNameL1;
    }

    /**
     * Method to get the L1 hardware version.
     *
     * @return The L1 hardware version.
     */
    public String getHardwareVersionL1() {
        return hardwareVersionL1;
    }

    /**
     * Method to get the L1 software name.
     *
     * @return The L1 software name.
     */
    public String getSoftwareNameL1() {
        return softwareNameL1;
    }

    /**
     * Method to get the L1 software version.
     *
     * @return The L1 software version.
     */
    public String getSoftwareVersionL1() {
        return softwareVersionL1;
    }

    /**
     * Method to get the L2 software name.
     *
     * @return The L2 software name.
     */
    public String getSoftwareNameL2() {
        return softwareNameL2;
    }

    /**
     * Method to get the L2 software version.
     *
     * @return The L2 software version.
     */
    public String getSoftwareVersionL2() {
        return softwareVersionL2;
    }

    /**
     * Method to get the list of {@link KernelVersionInfo} containing kernel versions.
     *
     * @return The list of {@link KernelVersionInfo} containing kernel versions.
     */
    public List<KernelVersionInfo> getKernelInfo() {
        return kernelInfo;
    }

    /**
     * Method to get the PED version.
     *
     * @return The PED version.
     */
    public String getPedVersion() {
        return pedVersion;
    }

    /**
     * Method to get the hardware type.
     *
     * @return The Hardware type.
     */
    public String getHardwareType() {
        return hardwareType;
    }

    /**
     * Method to get the device type.
     * @return The device type.
     */
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // In org.json, put with a null value leaves the key out, so fields that were never
            // read from data do not appear in the output.
            jsonObject.put("contact_reader_application", getContactReaderApplication());
            jsonObject.put("contactless_reader_application", getContactlessReaderApplication());
            jsonObject.put("l1_hardware_name", getHardwareNameL1());
            jsonObject.put("l1_hardware_version", getHardwareVersionL1());
            jsonObject.put("l1_software_name", getSoftwareNameL1());
            jsonObject.put("l1_software_version", getSoftwareVersionL1());
            jsonObject.put("l2_software_name", getSoftwareNameL2());
            jsonObject.put("l2_software_version", getSoftwareVersionL2());
            JSONArray kernelInfoJsonArray = new JSONArray();

            if (getKernelInfo() != null) {
                for (KernelVersionInfo kernelVersionInfo : getKernelInfo()) {
                    kernelInfoJsonArray.put(new JSONObject(kernelVersionInfo.toString()));
                }

                jsonObject.put("kernel_info", kernelInfoJsonArray);
            }
            jsonObject.put("ped_version", getPedVersion());
            jsonObject.put("hardware_type", getHardwareType());
            jsonObject.put("device_type", getDeviceType());
        } catch (JSONException e) {
            LogUtils.write(TAG, e);
        }

        return jsonObject.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((contactReaderApplication == null) ? 0 : contactReaderApplication.hashCode());
        result = prime * result + ((contactlessReaderApplication == null) ? 0 : contactlessReaderApplication.hashCode());
        result = prime * result + ((hardwareNameL1 == null) ? 0 : hardwareNameL1.hashCode());
        result = prime * result + ((hardwareVersionL1 == null) ? 0 : hardwareVersionL1.hashCode());
        result = prime * result + ((softwareNameL1 == null) ? 0 : softwareNameL1.hashCode());
        result = prime * result + ((softwareVersionL1 == null) ? 0 : softwareVersionL1.hashCode());
        result = prime * result + ((softwareNameL2 == null) ? 0 : softwareNameL2.hashCode());
        result = prime * result + ((softwareVersionL2 == null) ? 0 : softwareVersionL2.hashCode());
        // kernelInfo is hashed as an ordered list, which matches the ordered List.equals used for
        // it in equals.
        result = prime * result + ((kernelInfo == null) ? 0 : kernelInfo.hashCode());
        result = prime * result + ((pedVersion == null) ? 0 : pedVersion.hashCode());
        result = prime * result + ((hardwareType == null) ? 0 : hardwareType.hashCode());
        result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        return obj != null && getClass() == obj.getClass()
                && Objects.equals(getContactReaderApplication(), ((ReaderVersionInfoExt) obj).getContactReaderApplication())
                && Objects.equals(getContactlessReaderApplication(), ((ReaderVersionInfoExt) obj).getContactlessReaderApplication())
                && Objects.equals(getHardwareNameL1(), ((ReaderVersionInfoExt) obj).getHardwareNameL1())
                && Objects.equals(getHardwareVersionL1(), ((ReaderVersionInfoExt) obj).getHardwareVersionL1())
                && Objects.equals(getSoftwareNameL1(), ((ReaderVersionInfoExt) obj).getSoftwareNameL1())
                && Objects.equals(getSoftwareVersionL1(), ((ReaderVersionInfoExt) obj).getSoftwareVersionL1())
                && Objects.equals(getSoftwareNameL2(), ((ReaderVersionInfoExt) obj).getSoftwareNameL2())
                && Objects.equals(getSoftwareVersionL2(), ((ReaderVersionInfoExt) obj).getSoftwareVersionL2())
                && Objects.equals(getKernelInfo(), ((ReaderVersionInfoExt) obj).getKernelInfo())
                && Objects.equals(getPedVersion(), ((ReaderVersionInfoExt) obj).getPedVersion())
                && Objects.equals(getHardwareType(), ((ReaderVersionInfoExt) obj).getHardwareType())
                && Objects.equals(getDeviceType(), ((ReaderVersionInfoExt) obj).getDeviceType());
    }
}
