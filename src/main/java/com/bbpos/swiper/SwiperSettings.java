/*
 * Loads and validates an encrypted per-device tuning profile, either from a bundled resource or
 * from a caller-supplied string, and exposes four values: volume offset, auto-gain flag, gain mode
 * and decoder flags. parseSettings Base64-decodes and decrypts an outer layer, then reads a
 * fixed-width header: API version at offsets 8–13, a 12-digit timestamp at 13–25, a 32-hex MD5 at
 * 25–57, and hex ciphertext from 57 on. The timestamp supplies the inner key, the hash is checked
 * against the ciphertext, and the inner JSON is matched against this phone's manufacturer and
 * model. The stored version is shared state, so each load must not be older than the previous one.
 */
package com.bbpos.swiper;

import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SwiperSettings {
    /**
     * Read once at class load and upper-cased, so every matcher call compares against the same
     * fixed strings.
     */
    private static final String deviceManufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
    private static final String deviceModel = Build.MODEL.toUpperCase(Locale.ENGLISH);
    private static final SignalDecoder.GainMode defaultType = SignalDecoder.GainMode.NORMAL;

    private String version = "";
    private int volumeOffset = 0;
    private boolean autoGain = false;
    private SignalDecoder.GainMode gainMode = defaultType;
    private int decoderFlags = 0;

    public SwiperSettings() {
    }

    /**
     * Rejects the profile unless the running API version is at least the five-character version at
     * offsets 8–13 of the header. Both versions must split into exactly three dot-separated
     * integers, or parsing throws.
     */
    private String checkMinApiVersion(String json) {
        String apiVersion = json.substring(8, 13);
        if (apiVersion == null || apiVersion.length() == 0) {
            throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
        }

        String[] targetVerSegs = apiVersion.split("\\.");
        if (targetVerSegs == null || targetVerSegs.length != 3) {
            throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
        }
        int[] targetVers = new int[3];
        for (int i = 0; i < 3; i++) {
            targetVers[i] = Integer.parseInt(targetVerSegs[i]);
        }
        String[] currentVerSegs = SwiperController.getSwiperAPIVersion().split("\\.");
        if (currentVerSegs == null || currentVerSegs.length != 3) {
            throw new IllegalArgumentException("Failed to parse settings, invalid API minimum supported version");
        }
        int[] currentVers = new int[3];
        for (int i = 0; i < 3; i++) {
            currentVers[i] = Integer.parseInt(currentVerSegs[i]);
        }
        if (!isVersionAtLeast(currentVers, targetVers)) {
            throw new IllegalArgumentException("Minimum supported API version is larger then current API version");
        }

        return apiVersion;
    }

    /**
     * Takes the 12 characters after the API version as a yyyyMMddkkmm stamp. When a version is
     * already loaded, an older stamp is rejected; an equal stamp passes. The check is skipped
     * while version is empty, as right after loadDefaultSettings.
     */
    private String checkVersionDate(String json) {
        String date = json.substring(13, 25);
        if (date == null || date.length() == 0) {
            throw new IllegalArgumentException("Failed to parse settings, invalid version format");
        }
        if (this.version != null && this.version.length() != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmm", Locale.ENGLISH);
            Date newDate;
            try {
                newDate = sdf.parse(date);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Failed to parse settings, invalid version format");
            }
            Date prevDate;
            try {
                prevDate = sdf.parse(this.version);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Failed to parse settings, invalid version format");
            }
            if (newDate.before(prevDate)) {
                throw new IllegalArgumentException("Failed to parse settings, newer version is detected");
            }
        }

        return date;
    }

    /**
     * Verifies that the MD5 of the hex-decoded ciphertext equals the 32-character hash, ignoring
     * hex case, before decrypting. The key comes from the timestamp, so a profile with a changed
     * stamp decrypts with a different key.
     */
    private String decryptSettings(String json, String version) {
        String hash = json.substring(25, 57);
        String settings = json.substring(57);

        String newHash;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            newHash = ByteUtils2.toHex(md.digest(ByteUtils2.hexToBytes(settings)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Failed to parse settings, failed to calculate hash value");
        }

        if (!newHash.equalsIgnoreCase(hash)) {
            throw new IllegalArgumentException("Failed to parse settings, invalid hash value");
        }

        String jsonSettings = new String(ByteUtils2.decrypt(keyBytesFromString(version), ByteUtils2.hexToBytes(settings)));
        if (jsonSettings.length() == 0) {
            throw new IllegalArgumentException("Failed to parse settings, unable to decrypt");
        }

        return jsonSettings;
    }

    /**
     * Compares major, minor and patch in order; the first differing part decides. For example, cur
     * {1,2,0} against target {1,1,9} returns true at the minor part, and equal arrays also return
     * true.
     */
    private static boolean isVersionAtLeast(int[] cur, int[] target) {
        if (cur == null || cur.length != 3) {
            throw new IllegalArgumentException();
        }
        if (target == null || target.length != 3) {
            throw new IllegalArgumentException();
        }

        for (int i = 0; i < 3; i++) {
            if (cur[i] < target[i]) {
                return false;
            }
            if (cur[i] > target[i]) {
                return true;
            }
        }

        return true;
    }

    /**
     * Builds a 16-byte key from three numbers. Even b from 0 to 14 fills bytes 0–7 forward and
     * bytes 15–8 backward. For example, with key {1,2,3}, b=2 gives keyBytes[1] = (2<<3)|(2+2) =
     * 20 and keyBytes[14] = (2+1)|(2<<2) = 11.
     */
    private static byte[] createKeyBytes(int[] key) {
        byte[] keyBytes = new byte[16];
        for (int b = 0; b < 16; b += 2) {
            keyBytes[b / 2] = (byte) ((b << key[2]) | (b + key[1]));
        }
        for (int b = 0; b < 16; b += 2) {
            keyBytes[15 - b / 2] = (byte) ((b + key[0]) | (b << key[1]));
        }

        return keyBytes;
    }

    /**
     * Takes single digits at offsets 4, 6, 8 and 10 of the yyyyMMddkkmm stamp: the first digit of
     * month, day, hour and minute. For example, digits {1,2,0,3} at b=4 give keyBytes[2] =
     * (4<<1)|(4+2) = 14 and keyBytes[13] = (4+0)|(4<<3) = 36.
     */
    private static byte[] keyBytesFromString(String str) {
        int[] key = new int[4];
        for (int i = 4; i < str.length(); i += 2) {
            key[(i - 4) / 2] = Integer.parseInt(str.substring(i, i + 1));
        }

        byte[] keyBytes = new byte[16];
        for (int b = 0; b < 16; b += 2) {
            keyBytes[b / 2] = (byte) ((b << key[0]) | (b + key[1]));
        }
        for (int b = 0; b < 16; b += 2) {
            keyBytes[15 - b / 2] = (byte) ((b + key[2]) | (b << key[3]));
        }

        return keyBytes;
    }

    /**
     * Returns the value of the first model entry whose list matches this device, under the first
     * manufacturer entry that matches. -100 means nothing matched.
     */
    private int getDeviceSetting(JSONObject jsonObject, String keyName) throws JSONException {
        if (jsonObject == null || keyName == null || keyName.length() == 0) {
            throw new JSONException("json == null || tag == null || tag.length() == 0");
        }
        JSONArray jsonArray = jsonObject.getJSONArray(keyName);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject entry = jsonArray.getJSONObject(i);
            if (entry == null) {
                break;
            }
            JSONArray manuf = null;
            if (entry.has("manuf")) {
                manuf = entry.getJSONArray("manuf");
            }
            JSONArray model = null;
            if (entry.has("model")) {
                model = entry.getJSONArray("model");
            }
            // An entry missing manuf or model ends the whole search, not just this entry.
            if (manuf == null || model == null) {
                break;
            }
            // An empty manuf array matches every manufacturer; an empty model list likewise
            // matches every model.
            boolean manufOK = (matchesManufacturer(manuf) || manuf.length() == 0);
            if (manufOK) {
                for (int j = 0; j < model.length(); j++) {
                    JSONObject modelEntry = model.getJSONObject(j);
                    JSONArray list = null;
                    if (modelEntry.has("list")) {
                        list = modelEntry.getJSONArray("list");
                    }
                    if (list == null) {
                        break;
                    }
                    boolean modelOK = matchesModel(list) || list.length() == 0;
                    if (modelOK) {
                        if (modelEntry.has("value")) {
                            return modelEntry.getInt("value");
                        }
                        // A matching model entry with no value stops scanning this manufacturer's
                        // models and moves on to the next entry.
                        break;
                    }
                }
            }
        }
        return -100;
    }

    /**
     * Matches when a listed name equals the device manufacturer or is a substring of it. For
     * example, "SAM" would match "SAMSUNG". Null array elements are skipped.
     */
    private static boolean matchesManufacturer(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            if (!jsonArray.isNull(i)) {
                String value = jsonArray.getString(i).toUpperCase(Locale.US);
                if (value.equalsIgnoreCase(deviceManufacturer)) {
                    return true;
                }
                if (deviceManufacturer.contains(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same rule as matchesManufacturer, applied to the device model.
     */
    private static boolean matchesModel(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            if (!jsonArray.isNull(i)) {
                String value = jsonArray.getString(i).toUpperCase(Locale.US);
                if (value.equalsIgnoreCase(deviceModel)) {
                    return true;
                }
                if (deviceModel.contains(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    final int getVolumeOffset() {
        return volumeOffset;
    }

    final boolean isAutoGain() {
        return autoGain;
    }

    final SignalDecoder.GainMode getGainMode() {
        return gainMode;
    }

    final int getDecoderFlags() {
        return decoderFlags;
    }

    /**
     * Resets every field before parsing, so the bundled profile is never rejected as older than a
     * previous one. If parsing fails, the fields stay at these defaults.
     */
    final void loadDefaultSettings() throws IllegalArgumentException {
        this.version = "";
        this.volumeOffset = 0;
        this.autoGain = false;
        this.gainMode = defaultType;
        this.decoderFlags = 0;

        String content = "";
        try {
            InputStream inputStream = getClass().getResourceAsStream("/com/bbpos/swiper/z.cfg");
            // A missing resource makes the reader constructor throw, which the catch below turns
            // into IllegalArgumentException.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without separators, so line breaks in the resource do not reach
                // the Base64 decoder.
                sb.append(line);
            }
            bufferedReader.close();
            content = sb.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to read default settings file");
        }
        parseSettings(content);
    }

    final void parseSettings(String json) throws IllegalArgumentException {
        // 57 is the length of the plaintext header through the end of the hash. The check runs on
        // the encoded input, before decoding.
        if (json == null || json.length() < 57) {
            throw new IllegalArgumentException("Settings is null");
        }

        // key parameters
        String decryptedJson = new String(ByteUtils2.decrypt(createKeyBytes(new int[]{0, 0, 0}), Base64.decode(json, Base64.NO_PADDING)));
        if (decryptedJson.length() == 0) {
            throw new IllegalArgumentException("Failed to parse settings, unknown format");
        }

        // Trimming removes surrounding whitespace so the fixed header offsets line up.
        decryptedJson = decryptedJson.trim();
        checkMinApiVersion(decryptedJson);
        // The returned timestamp becomes the inner decryption key. The JSON "version" field, not
        // this stamp, is what is stored.
        String version = checkVersionDate(decryptedJson);
        decryptedJson = decryptSettings(decryptedJson, version);

        // Parse json
        String prevVersion = this.version;
        int prevVolumeOffset = this.volumeOffset;
        boolean prevAutoGain = this.autoGain;
        SignalDecoder.GainMode prevGainMode = this.gainMode;
        int prevDecoderFlags = this.decoderFlags;
        try {
            JSONObject jsonObject = new JSONObject(decryptedJson);
            // This string is parsed with yyyyMMddkkmm by the next parseSettings call, so a value
            // in another format makes later loads fail.
            this.version = jsonObject.getString("version");
            int settingOne = getDeviceSetting(jsonObject, "setting1");
            if (settingOne == -100) {
                settingOne = 0; // -100 means no matching entry
            }
            this.volumeOffset = settingOne;
            // Only an exact 1 enables auto-gain; a missing match (-100) leaves it off.
            this.autoGain = getDeviceSetting(jsonObject, "setting2") == 1;
            int settingThree = getDeviceSetting(jsonObject, "setting3");
            SignalDecoder.GainMode parsedGainMode;
            if (settingThree == 1) {
                parsedGainMode = SignalDecoder.GainMode.MOTOROLA;
            } else if (settingThree == 2) {
                parsedGainMode = SignalDecoder.GainMode.NexusOneWithOldSwiper;
            } else if (settingThree == 3) {
                parsedGainMode = SignalDecoder.GainMode.DiffNew2K;
            } else if (settingThree == 4) {
                parsedGainMode = SignalDecoder.GainMode.DiffNew4K;
            } else {
                parsedGainMode = SignalDecoder.GainMode.NORMAL;
            }
            this.gainMode = parsedGainMode;
            int settingFour = getDeviceSetting(jsonObject, "setting4");
            if (settingFour == -100) {
                settingFour = 0; // -100 means no matching entry
            }
            this.decoderFlags = settingFour;
        } catch (Exception e) {
            this.version = prevVersion;
            this.volumeOffset = prevVolumeOffset;
            this.autoGain = prevAutoGain;
            this.gainMode = prevGainMode;
            this.decoderFlags = prevDecoderFlags;
            throw new IllegalArgumentException("Failed to parse settings");
        }
    }
}
