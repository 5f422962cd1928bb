package com.valnetia.roamreaderunifiedapi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

public class FileVersionInfoTest {

    private final ReaderVersionInfo reader = new ReaderVersionInfo.Builder("RP450c")
            .bootFileVersion("BOOT_1.0.2")
            .controlFileVersion("CTRL_2.1")
            .userFileVersions(Arrays.asList("USER_EMV_1.2.10", "USER_APP_3.0"))
            .parameterFileVersions(Arrays.asList("PARAM_1.0"))
            .build();

    private static FileVersionInfo file(String text) {
        return FileVersionInfo.newInstance(text);
    }

    @Test
    public void readerFileIsFoundByNameAndOrderedByVersion() throws Exception {
        FileVersionInfo onReader = reader.getFileVersionInfoFor(file("USER_EMV_1.2.9"));

        assertEquals(file("USER_EMV_1.2.10"), onReader);
        assertTrue(onReader.isNewerThan(file("USER_EMV_1.2.9")));
        assertFalse(file("USER_EMV_1.2.9").isNewerThan(onReader));
        assertTrue(file("CTRL_2.1.1").isNewerThan(reader.getFileVersionInfoFor(file("CTRL_2.1.1"))));
        assertFalse(file("CTRL_2.1.0").isNewerThan(reader.getControlFileVersion()));
        assertSame(reader.getParameterFileVersions().get(0), reader.getFileVersionInfoFor(file("PARAM_0.9")));
        assertNull(reader.getFileVersionInfoFor(file("USER_1.2.10")));
    }

    @Test
    public void readerReadBackWithoutAFileListIsSearchedAndCompared() throws Exception {
        JSONObject json = new JSONObject(reader.toString());
        json.remove(ReaderVersionInfo.USER_FILE_VERSION);
        ReaderVersionInfo noUserFiles = ReaderVersionInfo.newInstanceFromJson(json.toString());
        json = new JSONObject(reader.toString());
        json.remove(ReaderVersionInfo.PARAMETER_FILE_VERSION);
        ReaderVersionInfo noParameterFiles = ReaderVersionInfo.newInstanceFromJson(json.toString());

        assertEquals(file("PARAM_1.0"), noUserFiles.getFileVersionInfoFor(file("PARAM_0.9")));
        assertNull(noUserFiles.getFileVersionInfoFor(file("FONT_1.0")));
        assertNull(noParameterFiles.getFileVersionInfoFor(file("FONT_1.0")));
        assertFalse(reader.equals(noUserFiles));
        assertFalse(reader.equals(noParameterFiles));
    }

    @Test
    public void textThatIsNotNameAndVersionGivesNoInstance() {
        assertEquals(file("BOOT_1.0"), file(" BOOT_1.0\u0000"));
        assertNull(file(null));
        assertNull(file("BOOT"));
        assertNull(file("_1.0"));
        assertNull(file("BOOT_"));
        assertNull(file("BOOT_V1.0"));
    }
}
