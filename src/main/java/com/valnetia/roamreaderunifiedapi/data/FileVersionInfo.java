/*
 * Parses NAME_VERSION text into a name and a version, compares versions numerically, and writes
 * itself as JSON that newInstanceFromJson reads back. Instances are immutable. Equality and
 * hashing use the name and the version text, so "1.2" and "1.2.0" are unequal even though neither
 * is newer.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version of one file on the reader or in a UNS package, given as text NAME_VERSION: the name
 * portion is everything before the last '_' (it may hold '_' itself, as in "USER_EMV"), the
 * version portion is dot-separated numbers ("1.2.10"). Versions are ordered number by number, a
 * missing number counting as 0.
 */
public final class FileVersionInfo implements Serializable {

    private static final String NAME = "name";
    private static final String VERSION = "version";

    private final String name;
    private final String version;

    private FileVersionInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * This method creates a new {@link FileVersionInfo} from its NAME_VERSION text.
     *
     * @param fileVersionInfo The text, surrounding blanks and padding ignored.
     * @return A new instance of {@link FileVersionInfo}, or null when the text is not NAME_VERSION.
     */
    public static FileVersionInfo newInstance(String fileVersionInfo) {
        if (fileVersionInfo == null) {
            return null;
        }
        String text = fileVersionInfo.trim();
        int separator = text.lastIndexOf('_');
        // separator <= 0 rejects text with no '_' or with an empty name. Each version number must
        // have one to nine digits, so Integer.parseInt in isNewerThan cannot overflow.
        if (separator <= 0 || !text.substring(separator + 1).matches("\\d{1,9}(\\.\\d{1,9})*")) {
            return null;
        }
        // For "USER_EMV_1.2.10", the last '_' splits the text into name "USER_EMV" and version
        // "1.2.10"; "EMV_1.2a" gives null.
        return new FileVersionInfo(text.substring(0, separator), text.substring(separator + 1));
    }

    /**
     * This method creates a new {@link FileVersionInfo} from the JSON text that toString writes.
     *
     * @param jsonString The JSON string representing a {@link FileVersionInfo} object.
     * @throws JSONException The method will generate a {@link JSONException} when parsing failed.
     * @return A new instance of {@link FileVersionInfo}.
     */
    public static FileVersionInfo newInstanceFromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        // Takes the version as it stands; isNewerThan expects dotted numbers, which only
        // newInstance checks.
        return new FileVersionInfo(jsonObject.getString(NAME), jsonObject.getString(VERSION));
    }

    /**
     * @return true when the other file has the same name portion; false for null.
     */
    public boolean namePortionMatches(FileVersionInfo another) {
        return another != null && name.equals(another.name);
    }

    /**
     * @return true when this version is higher than the other file's version.
     */
    public boolean isNewerThan(FileVersionInfo another) {
        // Compares number by number, with zeros for the missing numbers of the shorter version.
        // "1.10" is newer than "1.9" since 10 > 9, and "1.2" against "1.2.0" gives false. The
        // other file must not be null.
        String[] mine = version.split("\\.");
        String[] theirs = another.version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int own = i < mine.length ? Integer.parseInt(mine[i]) : 0;
            int other = i < theirs.length ? Integer.parseInt(theirs[i]) : 0;
            if (own != other) {
                return own > other;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(NAME, name);
            jsonObject.put(VERSION, version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares; neither is null when it comes from
        // either factory.
        return 31 * name.hashCode() + version.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FileVersionInfo another = (FileVersionInfo) obj;
        return name.equals(another.name) && version.equals(another.version);
    }
}
