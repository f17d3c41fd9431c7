/*
 * Exercises OsdcCommon helpers with small worked inputs and compares each result with the expected
 * values. Longs and a string are written to a byte array and read back. Path containment is tested
 * through .. and a symbolic link, and createTempDir is tested where it can't make a folder. Drive
 * prefixes are rewritten, and output type names are mapped to extensions.
 */
package jp.co.zallelix.xds.osdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the client and server rest on: the wire framing and the path checks.
 */
class OsdcCommonTest {

    @TempDir
    Path tmp;

    @Test
    void framingRoundTripsLongsAndStringsAndRefusesACutString() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OsdcCommon.streamWriteLong(out, -4);
        OsdcCommon.streamWriteString(out, "é/a.xml");
        OsdcCommon.streamWriteLong(out, 26);
        byte[] bytes = out.toByteArray();
        // -4 as a 64-bit two's complement value is FF...FC, so with the low byte first the array
        // starts with 0xfc.
        assertEquals((byte) 0xfc, bytes[0]); // least significant byte first

        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        assertEquals(-4, OsdcCommon.streamReadLong(in));
        assertEquals("é/a.xml", OsdcCommon.streamReadString(in));
        assertEquals(26, OsdcCommon.streamReadLong(in));

        // Keeps the first long and 11 more bytes, which stops before the end of the string.
        // Reading the string must then throw rather than return part of it.
        byte[] cut = Arrays.copyOf(bytes, 8 + 8 + 3);
        ByteArrayInputStream cutIn = new ByteArrayInputStream(cut);
        OsdcCommon.streamReadLong(cutIn);
        assertThrows(IOException.class, () -> OsdcCommon.streamReadString(cutIn));
    }

    @Test
    void isBelowDirectoryFollowsDotDotAndLinks() throws Exception {
        File parent = tmp.resolve("parent").toFile();
        parent.mkdirs();
        // link inside parent points back to tmp, the folder holding parent, so a path through it
        // resolves outside parent.
        Files.createSymbolicLink(parent.toPath().resolve("link"), tmp);

        assertTrue(OsdcCommon.isBelowDirectory(new File(parent, "a/b.pdf"), parent));
        // A folder counts as below itself.
        assertTrue(OsdcCommon.isBelowDirectory(parent, parent));
        assertFalse(OsdcCommon.isBelowDirectory(new File(parent, "../b.pdf"), parent));
        assertFalse(OsdcCommon.isBelowDirectory(new File(parent, "link/b.pdf"), parent));
        // null is answered with CommonException rather than true or false.
        assertThrows(CommonException.class, () -> OsdcCommon.isBelowDirectory(null, parent));
    }

    @Test
    void createTempDirFailsWhereNoFolderCanBeMade() {
        // /proc takes no new folders, not even from root
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(IOException.class, () -> OsdcCommon.createTempDir("/proc")));
    }

    @Test
    void convertDrivePrefixKeepsTheDriveLetter() {
        // c:dir\a.xml becomes c\dir\a.xml, with the colon replaced by a backslash. A bare c: gives
        // an empty string, and a path without a drive comes back unchanged.
        assertEquals("c\\dir\\a.xml", OsdcCommon.convertDrivePrefix("c:dir\\a.xml"));
        assertEquals("", OsdcCommon.convertDrivePrefix("c:"));
        assertEquals("/dir/a.xml", OsdcCommon.convertDrivePrefix("/dir/a.xml"));
    }

    @Test
    void decideExtensionTypeMapsOutputTypes() {
        // null maps to pdf, and type names such as @PJPEG and @MTIFFC map to the short extensions
        // jpg and tif.
        assertEquals("pdf", OsdcCommon.decideExtensionType(null));
        assertEquals("jpg", OsdcCommon.decideExtensionType("@PJPEG"));
        assertEquals("tif", OsdcCommon.decideExtensionType("@MTIFFC"));
        assertEquals("svg", OsdcCommon.decideExtensionType("@SVG"));
    }
}
