/*
 * Builds .uns packages in memory and checks that unsUtil rejects each kind of bad package with its
 * error code. uns lays out a header, a directory of 32-byte entries and one 32-byte sub file per
 * header string, then calls sign to store a CRC16. Other tests reuse both methods to make valid
 * packages.
 */
package com.landicorp.uns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landicorp.liu.comm.api.CRC16;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class unsUtilTest {
    private static final int SUB_FILE_LENGTH = 0x20;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final unsUtil util = new unsUtil();

    /** A package laid out as download reads one; each sub file starts with its header text. */
    public static byte[] uns(String... headers) {
        // Sub file data starts after the 128-byte header and one 32-byte directory entry per sub
        // file: at 160 for one header, 192 for two.
        int data = 128 + 32 * headers.length;
        byte[] uns = new byte[data + SUB_FILE_LENGTH * headers.length];
        System.arraycopy("LANDI-UNS".getBytes(), 0, uns, 0, 9);
        // Byte 18 holds the sub file count; the CRC coverage starts with it.
        uns[18] = (byte) headers.length;
        for (int k = 0; k < headers.length; k++) {
            int offset = data + SUB_FILE_LENGTH * k;
            // Each entry starts with its sub file's offset and length, little endian: for one
            // header, 160 and 32.
            ByteBuffer.wrap(uns, 128 + 32 * k, 8).order(ByteOrder.LITTLE_ENDIAN).putInt(offset).putInt(SUB_FILE_LENGTH);
            System.arraycopy(headers[k].getBytes(), 0, uns, offset, headers[k].length());
        }
        return sign(uns);
    }

    public static byte[] sign(byte[] uns) {
        // The CRC covers byte 18 to the end and is stored low byte first at 16 and 17, so any
        // change after byte 17 needs sign again.
        short crc = new CRC16().getCrc(Arrays.copyOfRange(uns, 18, uns.length));
        uns[16] = (byte) crc;
        uns[17] = (byte) (crc >> 8);
        return uns;
    }

    private String write(byte[] content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    @Test
    public void badPackagesGiveErrorCodes() throws Exception {
        // A one-file package has no index 1, so no version info is returned.
        assertNull(util.unsUtil_GetSubFileVersionInfo(write(uns("CTRL_2.1")), 1));

        byte[] badCrc = uns("CTRL_2.1");
        // Byte 140 lies in the first directory entry, after its offset and length, so only the CRC
        // check catches the change.
        badCrc[140]++;
        assertEquals(unsUtil.UNS_ERROR_CRC_ERROR, util.unsUtil_GetSubFileCount(write(badCrc)));
        assertNull(util.unsUtil_GetSubFileVersionInfo(write(badCrc), 0));

        byte[] notUns = uns("CTRL_2.1");
        notUns[0] = 'X';
        assertEquals(unsUtil.UNS_ERROR_NOT_UNS_FILE, util.unsUtil_GetSubFileCount(write(notUns)));

        byte[] outOfRange = uns("CTRL_2.1");
        // A length of 33 runs the sub file one byte past the end (160 + 33 = 193 > 192); the
        // package is signed again so the range check, not the CRC, rejects it.
        outOfRange[132] = (byte) (SUB_FILE_LENGTH + 1);
        assertEquals(unsUtil.UNS_ERROR_NOT_UNS_FILE, util.unsUtil_GetSubFileCount(write(sign(outOfRange))));

        assertEquals(unsUtil.UNS_ERROR_FILE_OPERATE_FAILED, util.unsUtil_GetSubFileCount(folder.getRoot() + "/missing.uns"));
    }
}
