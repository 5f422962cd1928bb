/*
 * Holds the version data reported by a reader: boot and control file versions, lists of user and
 * parameter file versions, and plain strings for the key, PED, EMV kernel, font file, serial
 * number, Bluetooth MAC address and hardware type. An instance is made in one of two ways.
 * newInstanceFromJson parses a JSON object keyed by the string constants below. Builder fills a
 * private blank instance through the private setters, and build() copies that instance's fields
 * into a new one. toString writes the same keys back out. equals and hashCode compare the two file
 * lists as unordered collections.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader Version Information class.
 *
 */
public final class ReaderVersionInfo implements Serializable {

    public static final String BOOT_FILE = "BOOT";
    public static final String CTRL_FILE = "CTRL";
    public static final String USER_FILE = "USER";

    /**
     * These keys are shared by the JSON parsing constructor and toString, so renaming one changes
     * both the input that is accepted and the output that is produced.
     */
    public static final String HARDWARE_TYPE = "hardware_type";
    public static final String BOOT_FILE_VERSION = "boot_file_version";
    public static final String CONTROL_FILE_VERSION = "control_file_version";
    public static final String FONT_FILE_VERSION = "font_file_version";
    public static final String PARAMETER_FILE_VERSION = "parameter_file_version";
    public static final String USER_FILE_VERSION = "user_file_version";
    public static final String KEY_VERSION = "key_version";
    public static final String PED_VERSION = "ped_version";
    public static final String EMV_KERNEL_VERSION = "emv_kernel_version";
    public static final String PRODUCT_SERIAL_NUMBER = "product_serial_number";
    public static final String BLUETOOTH_MAC_ADDRESS = "bluetooth_mac_address";

    /**
     * Null when the JSON has no boot_file_version key or when the Builder never calls
     * bootFileVersion.
     */
    private FileVersionInfo bootFileVersion;
    private FileVersionInfo controlFileVersion;
    /**
     * After JSON parsing, both lists are null rather than empty when their key is missing or its
     * array is empty. The Builder can still store an empty list here.
     */
    private List<FileVersionInfo> userFileVersions;
    private List<FileVersionInfo> parameterFileVersions;

    private String keyVersion;
    private String pedVersion;
    private String hardwareType;
    private String fontFileVersion;
    private String productSerialNumber;
    private String bluetoothMacAddress;
    private String emvKernelVersion;

    /**
     * Used only by Builder, as a blank staging object whose fields start out null.
     */
    private ReaderVersionInfo() {}

    /**
     * Copies each field from the builder's staging instance by reference. The lists are not
     * copied, so the built object shares the list instance that the builder was holding at that
     * moment. A later builder call replaces the staging list and leaves earlier built objects
     * alone.
     */
    private ReaderVersionInfo(Builder readerVersionInfoBuilder) {
        setHardwareType(readerVersionInfoBuilder.readerVersionInfo.getHardwareType());
        setBootFileVersion(readerVersionInfoBuilder.readerVersionInfo.getBootFileVersion());
        setControlFileVersion(readerVersionInfoBuilder.readerVersionInfo.getControlFileVersion());
        setUserFileVersions(readerVersionInfoBuilder.readerVersionInfo.getUserFileVersions());
        setParameterFileVersions(readerVersionInfoBuilder.readerVersionInfo.getParameterFileVersions());
        setKeyVersion(readerVersionInfoBuilder.readerVersionInfo.getKeyVersion());
        setPedVersion(readerVersionInfoBuilder.readerVersionInfo.getPedVersion());
        setFontFileVersion(readerVersionInfoBuilder.readerVersionInfo.getFontFileVersion());
        setProductSerialNumber(readerVersionInfoBuilder.readerVersionInfo.getProductSerialNumber());
        setBluetoothMacAddress(readerVersionInfoBuilder.readerVersionInfo.getBluetoothMacAddress());
        setEmvKernelVersion(readerVersionInfoBuilder.readerVersionInfo.getEmvKernelVersion());
    }

    /**
     * Every setter is private, so fields change only inside the constructors and through the
     * Builder's staging instance.
     */
    private void setHardwareType(String hardwareType) {
        this.hardwareType = hardwareType;
    }

    private void setBootFileVersion(FileVersionInfo bootFileVersion) {
        this.bootFileVersion = bootFileVersion;
    }

    private void setControlFileVersion(FileVersionInfo controlFileVersion) {
        this.controlFileVersion = controlFileVersion;
    }

    private void setUserFileVersions(List<FileVersionInfo> userFileVersions) {
        this.userFileVersions = userFileVersions;
    }

    private void setParameterFileVersions(List<FileVersionInfo> parameterFileVersions) {
        this.parameterFileVersions = parameterFileVersions;
    }

    private void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    private void setPedVersion(String pedVersion) {
        this.pedVersion = pedVersion;
    }

    private void setFontFileVersion(String fontFileVersion) {
        this.fontFileVersion = fontFileVersion;
    }

    private void setProductSerialNumber(String productSerialNumber) {
        this.productSerialNumber = productSerialNumber;
    }

    private void setBluetoothMacAddress(String bluetoothMacAddress) {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    private void setEmvKernelVersion(String emvKernelVersion) {
        this.emvKernelVersion = emvKernelVersion;
    }

    /**
     * This method creates a new {@link ReaderVersionInfo} from a JSON string.
     *
     * @param jsonString The JSON string representing a {@link ReaderVersionInfo} object.
     * @throws JSONException The method will generate a {@link JSONException} when parsing failed.
     * @return A new instance of {@link ReaderVersionInfo} containing the file versions in the reader.
     */
    public static ReaderVersionInfo newInstanceFromJson(
            String jsonString) throws JSONException {
        // Any JSONException thrown during parsing is replaced by a new one with a fixed message.
        // This covers malformed text, a nested value of the wrong type, or a failure inside
        // FileVersionInfo parsing, and callers see the same message in every case.
        try {
            return new ReaderVersionInfo(new JSONObject(jsonString));
        } catch (JSONException e) {
            throw new JSONException("Parse failed. Invalid JSON format.");
        }
    }

    /**
     * Parsed values go into locals first and are assigned to fields only at the end. If any lookup
     * throws, the constructor throws and no half-filled object is returned.
     */
    private ReaderVersionInfo(JSONObject jsonObject) throws JSONException {
        FileVersionInfo bootFileVersion = null;
        FileVersionInfo controlFileVersion = null;
        String fontFileVersion = null;

        List<FileVersionInfo> userFileVersions = null;
        List<FileVersionInfo> parameterFileVersions = null;

        String keyVersion = null;
        String pedVersion = null;
        String emvKernelVersion = null;
        String productSerialNumber = null;
        String bluetoothMacAddress = null;
        String hardwareType = null;

        JSONArray jsonUserFileVersions;
        JSONArray jsonParameterFileVersions;

        // Each optional string key is read only when present, so a missing key leaves the field
        // null.
        if (jsonObject.has(FONT_FILE_VERSION)) {
            fontFileVersion = jsonObject.getString(FONT_FILE_VERSION);
        }

        if (jsonObject.has(PED_VERSION)) {
            pedVersion = jsonObject.getString(PED_VERSION);
        }

        if (jsonObject.has(PRODUCT_SERIAL_NUMBER)) {
            productSerialNumber = jsonObject.getString(PRODUCT_SERIAL_NUMBER);
        }

        if (jsonObject.has(BLUETOOTH_MAC_ADDRESS)) {
            bluetoothMacAddress = jsonObject.getString(BLUETOOTH_MAC_ADDRESS);
        }

        if (jsonObject.has(KEY_VERSION)) {
            keyVersion = jsonObject.getString(KEY_VERSION);
        }

        if (jsonObject.has(EMV_KERNEL_VERSION)) {
            emvKernelVersion = jsonObject.getString(EMV_KERNEL_VERSION);
        }

        if (jsonObject.has(HARDWARE_TYPE)) {
            hardwareType = jsonObject.getString(HARDWARE_TYPE);
        }

        // The nested object is serialized back to a string and handed to
        // FileVersionInfo.newInstanceFromJson. If boot_file_version is present but is not a JSON
        // object, getJSONObject throws and the whole parse fails.
        if(jsonObject.has(BOOT_FILE_VERSION)) {
            bootFileVersion = FileVersionInfo
                    .newInstanceFromJson(jsonObject.getJSONObject(BOOT_FILE_VERSION).toString());
        }

        if(jsonObject.has(CONTROL_FILE_VERSION)) {
            controlFileVersion = FileVersionInfo
                    .newInstanceFromJson(jsonObject.getJSONObject(CONTROL_FILE_VERSION).toString());
        }

        // optJSONArray returns null when the key is absent or its value is not an array, so a
        // non-array value is skipped here instead of failing as it would for boot or control. An
        // empty array also leaves the list null. For example, "parameter_file_version": [] yields
        // a null list, not an empty one.
        if((jsonParameterFileVersions = jsonObject.optJSONArray
                (PARAMETER_FILE_VERSION)) != null  &&  jsonParameterFileVersions.length() > 0) {
            parameterFileVersions = new ArrayList<FileVersionInfo>();
            // Every element must be a JSON object. A string or number at any index makes
            // getJSONObject throw and aborts the whole parse.
            for (int i = 0; i < jsonParameterFileVersions.length(); i++) {
                parameterFileVersions.add(FileVersionInfo
                        .newInstanceFromJson(jsonParameterFileVersions.getJSONObject(i).toString()));
            }
        }

        // Same handling as the parameter list: absent, non-array or empty means null, and the
        // original element order is kept.
        if((jsonUserFileVersions = jsonObject
                .optJSONArray(USER_FILE_VERSION)) != null  &&  jsonUserFileVersions.length() > 0) {
            userFileVersions = new ArrayList<FileVersionInfo>();
            for (int i = 0; i < jsonUserFileVersions.length(); i++) {
                userFileVersions.add(FileVersionInfo
                        .newInstanceFromJson(jsonUserFileVersions.getJSONObject(i).toString()));
            }
        }

        this.userFileVersions = userFileVersions;
        this.parameterFileVersions = parameterFileVersions;

        this.hardwareType = hardwareType;
        this.bootFileVersion = bootFileVersion;
        this.controlFileVersion = controlFileVersion;
        this.fontFileVersion = fontFileVersion;

        this.keyVersion = keyVersion;
        this.pedVersion = pedVersion;
        this.emvKernelVersion = emvKernelVersion;
        this.productSerialNumber = productSerialNumber;
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    /**
     * This method returns the {@link FileVersionInfo} of this reader whose name portion matches
     * the {@link FileVersionInfo} supplied in the argument.
     *
     * @param fileVersion The file version information whose name portion is used for matching
     *                          against the boot, control, user and parameter file versions.
     * @return The matching {@link FileVersionInfo} object, or null when none matches.
     */
    public FileVersionInfo getFileVersionInfoFor(FileVersionInfo fileVersion) {

        // The argument must be non-null because namePortionMatches is called on it. Candidates are
        // checked in a fixed order: boot, control, each user file in list order, then each
        // parameter file. The first match is returned, so a name that appears in both the user and
        // parameter lists resolves to the user entry.
        if(fileVersion.namePortionMatches(bootFileVersion)) {
            return bootFileVersion;
        }

        if(fileVersion.namePortionMatches(controlFileVersion)) {
            return controlFileVersion;
        }

        // The lists can be null after JSON parsing, so they are guarded before iterating. Boot and
        // control are passed to namePortionMatches even when they are null.
        if(userFileVersions != null) {
            for(FileVersionInfo fileVersionInfo : userFileVersions) {
                if(fileVersion.namePortionMatches(fileVersionInfo)) {
                    return  fileVersionInfo;
                }
            }
        }

        if(parameterFileVersions != null) {
            for(FileVersionInfo fileVersionInfo : parameterFileVersions) {
                if(fileVersion.namePortionMatches(fileVersionInfo)) {
                    return  fileVersionInfo;
                }
            }
        }
        // Reached when no candidate's name portion matches.
        return  null;
    }

    /**
     * Method to get reader hardware type.
     *
     * @return A string containing the reader hardware type.
     */
    public String getHardwareType() {
        return hardwareType;
    }

    /**
     * Method to get BOOT file version.
     *
     * @return A {@link FileVersionInfo} object containing the BOOT file version.
     */
    public FileVersionInfo getBootFileVersion() {
        return bootFileVersion;
    }

    /**
     * Method to get CTRL file version.
     *
     * @return A {@link FileVersionInfo} object containing the CTRL file version.
     */
    public FileVersionInfo getControlFileVersion() {
        return controlFileVersion;
    }

    /**
     * Method to get the list of USER files on the reader.
     *
     * @return A list of {@link FileVersionInfo} objects containing USER file versions.
     */
    public List<FileVersionInfo> getUserFileVersions() {
        // Returns the internal list itself, which may be null, not a copy.
        return userFileVersions;
    }

    /**
     * Method to get the list of parameter files on the reader.
     *
     * @return A list of {@link FileVersionInfo} objects containing parameter file versions.
     */
    public List<FileVersionInfo> getParameterFileVersions() {
        return parameterFileVersions;
    }

    /**
     * Method to get the key version on the reader.
     *
     * @return A string containing the key version.
     */
    public String getKeyVersion() {
        return keyVersion;
    }

    /**
     * Method to get the PED version on the reader.
     *
     * @return A string containing the PED version.
     */
    public String getPedVersion() {
        return pedVersion;
    }

    /**
     * Method to get the font file version on the reader.
     *
     * @return A string containing the font file version.
     */
    public String getFontFileVersion() {
        return fontFileVersion;
    }

    /**
     * Method to get the product serial number of the reader.
     *
     * @return A string containing the product serial number of the reader.
     */
    public String getProductSerialNumber() {
        return productSerialNumber;
    }

    /**
     * Method to get the bluetooth MAC address of the reader.
     *
     * @return A string containing the bluetooth MAC address of the reader.
     */
    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    /**
     * Method to get the EMV kernel version on the reader.
     *
     * @return A string containing the EMV kernel version on the reader.
     */
    public String getEmvKernelVersion() {
        return emvKernelVersion;
    }

    @Override
    public String toString() {

        // Builds a JSON object using the same keys that the parsing constructor reads. Null string
        // fields and null or empty lists are left out, not written as JSON null.
        JSONObject jsonObject = new JSONObject();
        // Values are added in a fixed order: the strings, then boot, control, user and parameter.
        // If a JSONException is thrown part way, for example because a FileVersionInfo.toString
        // result is not valid JSON, the stack trace is printed. The text built so far is still
        // returned, without the remaining keys.
        try {
            if (getEmvKernelVersion() != null) {
                jsonObject.put(EMV_KERNEL_VERSION, getEmvKernelVersion());
            }

            if (getHardwareType() != null) {
                jsonObject.put(HARDWARE_TYPE, getHardwareType());
            }

            if (getPedVersion() != null) {
                jsonObject.put(PED_VERSION, getPedVersion());
            }

            if (getKeyVersion() != null) {
                jsonObject.put(KEY_VERSION, getKeyVersion());
            }

            if (getFontFileVersion() != null) {
                jsonObject.put(FONT_FILE_VERSION, getFontFileVersion());
            }

            if (getProductSerialNumber() != null) {
                jsonObject.put(PRODUCT_SERIAL_NUMBER, getProductSerialNumber());
            }

            if (getBluetoothMacAddress() != null) {
                jsonObject.put(BLUETOOTH_MAC_ADDRESS, getBluetoothMacAddress());
            }

            if(getBootFileVersion() != null) {
                // The nested FileVersionInfo text is reparsed into a JSONObject so it is emitted
                // as an object, matching what the parser expects from getJSONObject, rather than
                // as a quoted string.
                jsonObject.put(BOOT_FILE_VERSION,
                        new JSONObject(getBootFileVersion().toString()));
            }

            if (getControlFileVersion() != null) {
                jsonObject.put(CONTROL_FILE_VERSION,
                        new JSONObject(getControlFileVersion().toString()));
            }

            // Null entries are skipped. When every entry is null the array ends up empty and the
            // key is omitted. For example, a user list of [null] produces no user_file_version key
            // at all.
            if (getUserFileVersions() != null && getUserFileVersions().size() != 0) {
                JSONArray userFileVersions = new JSONArray();

                for (FileVersionInfo fileVersionInfo : getUserFileVersions()) {
                    if (fileVersionInfo != null) {
                        userFileVersions.put(new JSONObject(fileVersionInfo.toString()));
                    }
                }

                if (userFileVersions.length() != 0) {
                    jsonObject.put(USER_FILE_VERSION, userFileVersions);
                }
            }

            // Parameter files get the same null-skipping and empty-omission treatment as the user
            // files above.
            if (getParameterFileVersions() != null &&
                    getParameterFileVersions().size() != 0) {
                JSONArray parameterFileVersions = new JSONArray();

                for (FileVersionInfo fileVersionInfo : getParameterFileVersions()) {
                    if (fileVersionInfo != null) {
                        parameterFileVersions.put(new JSONObject(fileVersionInfo.toString()));
                    }
                }

                if (parameterFileVersions.length() != 0) {
                    jsonObject.put(PARAMETER_FILE_VERSION, parameterFileVersions);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Builder Class for {@link ReaderVersionInfo}.
     */
    public static class Builder {
        /**
         * Staging object that the fluent methods write into. build() copies from it, so the
         * Builder can keep being used afterwards.
         */
        private ReaderVersionInfo readerVersionInfo;

        /**
         * Builder constructor.
         *
         * @param hardwareType The reader hardware type.
         */
        public Builder(String hardwareType) {
            // The hardware type is the only value required at construction. All other fields stay
            // null unless their method is called.
            this.readerVersionInfo = new ReaderVersionInfo();
            this.readerVersionInfo.setHardwareType(hardwareType);
        }

        /**
         * The raw string is wrapped through FileVersionInfo.newInstance. A second call replaces
         * the earlier value.
         */
        public Builder bootFileVersion(String bootFileVersion) {
            this.readerVersionInfo.setBootFileVersion
                    (FileVersionInfo.newInstance(bootFileVersion));
            return this;
        }

        public Builder controlFileVersion(String controlFileVersion) {
            this.readerVersionInfo.setControlFileVersion
                    (FileVersionInfo.newInstance(controlFileVersion));
            return this;
        }

        /**
         * The argument must be non-null, since toFileVersionList calls size() on it. Each string
         * becomes one FileVersionInfo, in the same order.
         */
        public Builder userFileVersions(List<String> userFileVersions) {
            this.readerVersionInfo.setUserFileVersions(toFileVersionList(userFileVersions));
            return this;
        }

        public Builder parameterFileVersions(List<String> parameterFileVersions) {
            this.readerVersionInfo.setParameterFileVersions(toFileVersionList(parameterFileVersions));
            return this;
        }

        public Builder keyVersion(String keyVersion) {
            this.readerVersionInfo.setKeyVersion(keyVersion);
            return this;
        }

        public Builder pedVersion(String pedVersion) {
            this.readerVersionInfo.setPedVersion(pedVersion);
            return this;
        }

        public Builder emvKernelVersion(String emvKernelVersion) {
            this.readerVersionInfo.setEmvKernelVersion(emvKernelVersion);
            return this;
        }

        public Builder fontFileVersion(String fontFileVersion) {
            this.readerVersionInfo.setFontFileVersion(fontFileVersion);
            return this;
        }

        public Builder productSerialNumber(String productSerialNumber) {
            this.readerVersionInfo.setProductSerialNumber(productSerialNumber);
            return this;
        }

        public Builder bluetoothMacAddress(String bluetoothMacAddress) {
            this.readerVersionInfo.setBluetoothMacAddress(bluetoothMacAddress);
            return this;
        }

        /**
         * Each call produces a new instance. Two builds with no list call in between share the
         * same list objects.
         */
        public ReaderVersionInfo build() {
            return new ReaderVersionInfo(this);
        }

        /**
         * The list is sized to the input up front and filled in input order. An empty input gives
         * an empty, non-null list, unlike the JSON path.
         */
        private ArrayList<FileVersionInfo> toFileVersionList(List<String> versions) {
            ArrayList<FileVersionInfo> list = new ArrayList<FileVersionInfo>(versions.size());
            for (String version : versions) {
                list.add(FileVersionInfo.newInstance(version));
            }
            return list;
        }
    }

    /**
     * Combines each field's hash with the usual multiply-by-31 scheme, using 0 for nulls. Every
     * field except fontFileVersion and the lists' order affects the result.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bluetoothMacAddress == null) ? 0 : bluetoothMacAddress.hashCode());
        result = prime * result + ((bootFileVersion == null) ? 0 : bootFileVersion.hashCode());
        result = prime * result + ((controlFileVersion == null) ? 0 : controlFileVersion.hashCode());
        result = prime * result + ((emvKernelVersion == null) ? 0 : emvKernelVersion.hashCode());
        result = prime * result + ((fontFileVersion == null) ? 0 : fontFileVersion.hashCode());
        result = prime * result + ((hardwareType == null) ? 0 : hardwareType.hashCode());
        result = prime * result + ((keyVersion == null) ? 0 : keyVersion.hashCode());
        // The list is hashed through a HashSet so that order and duplicates do not change the
        // value, which matches equals' containsAll comparison. For example, [A, B], [B, A] and [A,
        // A, B] all hash the same. A null list and an empty list both contribute 0.
        result = prime * result + ((parameterFileVersions == null) ? 0 : new HashSet<FileVersionInfo>(parameterFileVersions).hashCode());
        result = prime * result + ((pedVersion == null) ? 0 : pedVersion.hashCode());
        result = prime * result + ((productSerialNumber == null) ? 0 : productSerialNumber.hashCode());
        result = prime * result + ((userFileVersions == null) ? 0 : new HashSet<FileVersionInfo>(userFileVersions).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Exact class comparison, so only another ReaderVersionInfo can be equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        ReaderVersionInfo another = (ReaderVersionInfo) obj;
        if (bluetoothMacAddress == null) {
            if (another.bluetoothMacAddress != null) {
                return false;
            }
        } else if (!bluetoothMacAddress.equals(another.bluetoothMacAddress)) {
            return false;
        }

        if (bootFileVersion == null) {
            if (another.bootFileVersion != null) {
                return false;
            }
        } else if (!bootFileVersion.equals(another.bootFileVersion)) {
            return false;
        }

        if (controlFileVersion == null) {
            if (another.controlFileVersion != null) {
                return false;
            }
        } else if (!controlFileVersion.equals(another.controlFileVersion)) {
            return false;
        }

        if (emvKernelVersion == null) {
            if (another.emvKernelVersion != null) {
                return false;
            }
        } else if (!emvKernelVersion.equals(another.emvKernelVersion)) {
            return false;
        }

        if (fontFileVersion == null) {
            if (another.fontFileVersion != null) {
                return false;
            }
        } else if (!fontFileVersion.equals(another.fontFileVersion)) {
            return false;
        }

        if (hardwareType == null) {
            if (another.hardwareType != null) {
                return false;
            }
        } else if (!hardwareType.equals(another.hardwareType)) {
            return false;
        }

        if (keyVersion == null) {
            if (another.keyVersion != null) {
                return false;
            }
        } else if (!keyVersion.equals(another.keyVersion)) {
            return false;
        }

        // Parameter lists are equal when each contains every element of the other, ignoring order
        // and repeat counts: [A, A, B] equals [B, A]. A null list never equals an empty one. So a
        // Builder object given an empty list differs from a JSON-parsed object whose array was
        // empty and therefore stored null.
        if (parameterFileVersions == null) {
            if (another.parameterFileVersions != null) {
                return false;
            }
        } else if (another.parameterFileVersions == null || !(parameterFileVersions.containsAll(another.parameterFileVersions)
                && another.parameterFileVersions.containsAll(parameterFileVersions))) {
            return false;
        }

        if (pedVersion == null) {
            if (another.pedVersion != null) {
                return false;
            }
        } else if (!pedVersion.equals(another.pedVersion)) {
            return false;
        }

        if (productSerialNumber == null) {
            if (another.productSerialNumber != null) {
                return false;
            }
        } else if (!productSerialNumber.equals(another.productSerialNumber)) {
            return false;
        }

        // User lists follow the same mutual-containsAll rule as the parameter lists, including the
        // null versus empty distinction.
        if (userFileVersions == null) {
            if (another.userFileVersions != null) {
                return false;
            }
        } else if (another.userFileVersions == null || !(userFileVersions.containsAll(another.userFileVersions) &&
                another.userFileVersions.containsAll(userFileVersions))) {
            return false;
        }

        // Reached only when every compared field matched.
        return true;
    }
}
