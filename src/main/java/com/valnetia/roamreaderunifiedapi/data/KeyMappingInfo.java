/*
 * Parses a key-mapping payload into two lists of key descriptors and renders them back out as
 * JSON. The constructor decodes the bytes to text and cuts out each bracketed entry. Entries that
 * mention a KSN go to the DUKPT list and all others go to the 3DES list. Field values are pulled
 * out by fixed regex tags. The two lists are filled only during construction, and toString, equals
 * and hashCode all read them after that.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KeyMappingInfo is a Object store the key mapping data list
 *
 */

public class KeyMappingInfo {
    /**
     * Each tag pattern captures the text after the tag and an optional colon, up to the first
     * semicolon. For example, "KYN:ABC;" yields "ABC", and "KYNABC;" also yields "ABC". A value
     * with no closing semicolon is not found, so that field stays null.
     */
    private static final Pattern KEY_NAME_PATTERN = Pattern.compile("(?<=KYN:?)(?!:).*?(?=;)");
    private static final Pattern KSN_PATTERN = Pattern.compile("(?<=KSN:?)(?!:).*?(?=;)");
    private static final Pattern ENCRYPTED_VALUE_PATTERN = Pattern.compile("(?<=CPD:?)(?!:).*?(?=;)");
    private static final Pattern KCV_PATTERN = Pattern.compile("(?<=KCV:?)(?!:).*?(?=;)");
    /**
     * Captures the text between each '[' and the nearest following ']'. For "[A;][B;]" this yields
     * "A;" and then "B;".
     */
    private static final Pattern BRACKET_PATTERN = Pattern.compile("\\[(.*?)\\]");
    private List<DUKPTKey> dukptKeys;
    private List<ThreeDesKey> threeDesKeys;
    private static final String TAG = "KeyMappingInfo";

    /**
     * construction method
     * @param keyMappingInfo: The mapping key data
     */
    public KeyMappingInfo(byte[] keyMappingInfo){
        // The bytes are decoded with the platform default charset.
        String keyString = new String(keyMappingInfo);

        dukptKeys = new ArrayList<>();
        threeDesKeys = new ArrayList<>();
        Matcher matcher = BRACKET_PATTERN.matcher(keyString);
        // Entries are handled in the order they appear, so each list keeps the payload's order.
        while (matcher.find()) {
            String match = matcher.group(1);
            if(isKsnEntry(match)) {
                parseDukptKey(match);
            }else{
                parseThreeDesKey(match);
            }
        }
    }

    /**
     * The check ignores case and looks anywhere in the entry, values included. Any entry
     * containing "ksn" in any case is parsed as DUKPT, even when it has no KSN tag.
     */
    private boolean isKsnEntry(String entry) {
      return entry.toLowerCase().contains("ksn");
    }

    private void parseDukptKey(String keyString) {
        DUKPTKey key = new DUKPTKey();
        // Matching runs on an upper-cased copy of the entry. Tags are therefore found in any case,
        // and every stored value comes out upper case. For example, "[kyn:ab;ksn:12;cpd:ff;]"
        // gives key name "AB", KSN "12" and value "FF".
        Matcher keyNameMatcher = KEY_NAME_PATTERN.matcher(keyString.toUpperCase());
        if (keyNameMatcher.find()) {
            key.setKeyName(keyNameMatcher.group());
        }
        Matcher ksnMatcher = KSN_PATTERN.matcher(keyString.toUpperCase());
        if (ksnMatcher.find()) {
            key.setKsn(ksnMatcher.group());
        }
        Matcher encryptedValueMatcher = ENCRYPTED_VALUE_PATTERN.matcher(keyString.toUpperCase());
        if (encryptedValueMatcher.find()) {
            key.setEncryptedValue(encryptedValueMatcher.group());
        }
        // An entry in which none of the three tags matched is dropped.
        if(!key.checkNull())
            dukptKeys.add(key);
    }

    private void parseThreeDesKey(String keyString){
        ThreeDesKey key = new ThreeDesKey();
        Matcher keyNameMatcher = KEY_NAME_PATTERN.matcher(keyString.toUpperCase());
        if (keyNameMatcher.find()) {
            key.setKeyName(keyNameMatcher.group());
        }
        Matcher kcvMatcher = KCV_PATTERN.matcher(keyString.toUpperCase());
        if (kcvMatcher.find()) {
            key.setKcv(kcvMatcher.group());
        }
        // A 3DES entry is kept only if it has a key name or a KCV.
        if(!key.checkNull())
            threeDesKeys.add(key);
    }


    /**
     * return DUKPT Key List
     */
    public List<DUKPTKey> getDukptKeyList(){
        // Returns the internal list itself, so a caller that changes it also changes this object
        // and its equality.
        return dukptKeys;
    }

    /**
     * return 3DES Key List
     */
    public List<ThreeDesKey> getThreeDesKeyList(){
        return threeDesKeys;
    }

    /**
     * transform the Key String
     */
    @Override
    public String toString() {
        // A list that is empty leaves its key out of the JSON. With no keys at all, the result is
        // "{}".
        JSONObject result = new JSONObject();
        JSONArray dukptJsonArray = new JSONArray();
        JSONArray threeDesJsonArray = new JSONArray();
        try {
            if (dukptKeys.size() > 0){
                for(DUKPTKey key: dukptKeys){
                    dukptJsonArray.put(key.toJson());
                }
                result.put("dukpt_keys", dukptJsonArray);
            }
            if (threeDesKeys.size() > 0){
                for(ThreeDesKey key: threeDesKeys){
                    threeDesJsonArray.put(key.toJson());
                }
                result.put("3des_keys", threeDesJsonArray);
            }
        } catch (JSONException e) {
            // If JSON building fails, the error is logged and whatever was added before the
            // failure is still returned.
            LogUtils.write(TAG, e);
        }

        LogUtils.write(TAG, result.toString());
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyMappingInfo)) return false;
        KeyMappingInfo that = (KeyMappingInfo) o;
        // The two lists are compared element by element in order, so the same keys in a different
        // order make the objects unequal.
        if (dukptKeys != null ? !dukptKeys.equals(that.dukptKeys) : that.dukptKeys != null) return false;
        return threeDesKeys != null ? threeDesKeys.equals(that.threeDesKeys) : that.threeDesKeys == null;
    }

    @Override
    public int hashCode() {
        int result = dukptKeys != null ? dukptKeys.hashCode() : 0;
        result = 31 * result + (threeDesKeys != null ? threeDesKeys.hashCode() : 0);
        return result;
    }

    /**
     * Base type that holds the key name shared by both key kinds. Its equals and hashCode cover
     * only that name.
     */
    class KeyNameHolder {
        String keyName;

        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Because the check uses getClass, a DUKPTKey and a ThreeDesKey are never equal, even
            // when their names match.
            if (o == null || getClass() != o.getClass()) return false;

            KeyNameHolder that = (KeyNameHolder) o;

            return keyName != null ? keyName.equals(that.keyName) : that.keyName == null;
        }

        @Override
        public int hashCode() {
            return keyName != null ? keyName.hashCode() : 0;
        }
    }

    public class DUKPTKey extends KeyNameHolder{
        String ksn;
        String encryptedValue;

        public String getKsn() {
            return ksn;
        }

        public String getEncryptedValue() {
            return encryptedValue;
        }

        public void setKsn(String ksn) {
            this.ksn = ksn;
        }

        public void setEncryptedValue(String encryptedValue) {
            this.encryptedValue = encryptedValue;
        }

        /**
         * Returns true only when the name, KSN and encrypted value are all null.
         */
        public boolean checkNull(){
            if (keyName == null && ksn == null && encryptedValue == null)
                return true;
            return false;
        }

        /**
         * Null fields are left out rather than written as JSON null.
         */
        public JSONObject toJson(){
            JSONObject jsonObject = new JSONObject();
            try{
                if (keyName != null)
                    jsonObject.put("key_name", keyName);
                if (ksn != null)
                    jsonObject.put("ksn", ksn);
                if (encryptedValue != null)
                    jsonObject.put("encrypted_value", encryptedValue);
            } catch (JSONException e) {
                LogUtils.write(TAG, e);
            }
            return jsonObject;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // The key name is compared first, through the base class.
            if (! super.equals(o)) return false;

            DUKPTKey dukptKey = (DUKPTKey) o;

            if (ksn != null ? !ksn.equals(dukptKey.ksn) : dukptKey.ksn != null)
                return false;
            return encryptedValue != null ? encryptedValue.equals(dukptKey.encryptedValue) : dukptKey.encryptedValue == null;
        }

        @Override
        public int hashCode() {
            // Builds on the name hash so that the hash agrees with equals over all three fields.
            int result = super.hashCode();
            result = 31 * result + (ksn == null ? 0 : ksn.hashCode());
            result = 31 * result + (encryptedValue == null ? 0 : encryptedValue.hashCode());
            return result;
        }

    }

    public class ThreeDesKey extends KeyNameHolder{
        String kcv;

        public String getKcv() {
            return kcv;
        }

        public void setKcv(String kcv) {
            this.kcv = kcv;
        }

        /**
         * Returns true only when both the KCV and the key name are null.
         */
        public boolean checkNull(){
            if (this.kcv == null && keyName == null)
                return true;
            return false;
        }

        public JSONObject toJson(){
            JSONObject jsonObject = new JSONObject();
            try{
                if (keyName != null)
                    jsonObject.put("key_name", keyName);
                if (kcv != null)
                    jsonObject.put("kcv", kcv);
            } catch (JSONException e) {
                LogUtils.write(TAG, e);
            }
            return jsonObject;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (! super.equals(o)) return false;

            ThreeDesKey threeDesKey = (ThreeDesKey) o;

            return this.kcv != null ? this.kcv.equals(threeDesKey.kcv) : threeDesKey.kcv == null;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (this.kcv == null ? 0 : this.kcv.hashCode());
            return result;
        }
    }
}
