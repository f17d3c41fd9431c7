/*
 * Tests the checks that run before any key is needed. It feeds EncryptedProperties.load short byte
 * arrays and runs OsdcXdsLicenseTool with argument sets whose outcome shows in exit code and
 * output. For creation, the run goes past the date checks and ends in an error that leaves no
 * file.
 */
package jp.co.zallelix.xds.osdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What runs before the licence keys, which are not shipped: EncryptedProperties' header checks and
 * the licence tool, which ends through System.exit and so runs in a child JVM.
 */
class LicenseTest {

    static final String TOOL = "jp.co.zallelix.xds.osdc.OsdcXdsLicenseTool";

    @TempDir
    Path tmp;

    @Test
    void loadRefusesABadHeaderBeforeAnyKeyIsRead() {
        // Null key streams are enough, since every input below fails before a key would be read.
        EncryptedProperties encp = new EncryptedProperties(null, null, null, null, new char[0]);

        // A one-byte input is refused as too short.
        IOException shortFile = assertThrows(IOException.class, () -> encp.load(new ByteArrayInputStream(new byte[] { 10 })));
        assertEquals("load license: invalid length", shortFile.getMessage());
        // With two bytes, a first byte of 9 fails the header match. With 10 first, the header
        // passes, and the second byte is checked as the type, so 7 is refused.
        IOException wrongByte = assertThrows(IOException.class, () -> encp.load(new ByteArrayInputStream(new byte[] { 9, 1 })));
        assertEquals("invalid license file", wrongByte.getMessage());
        IOException unknownType = assertThrows(IOException.class, () -> encp.load(new ByteArrayInputStream(new byte[] { 10, 7 })));
        assertEquals("invalid license type: 7", unknownType.getMessage());
    }

    @Test
    void toolChecksItsArguments() throws Exception {
        // Without arguments the tool prints its usage and exits 0.
        TestSupport.Result usage = TestSupport.runJava(null, TOOL);
        assertEquals(0, usage.exitCode, usage.output);
        assertTrue(usage.output.contains("-p <license file to decrypt and print to STDOUT>"), usage.output);

        // -t 4 is refused as a license type, with exit code 1.
        TestSupport.Result badType = TestSupport.runJava(null, TOOL, "-o", "x.lic", "-t", "4");
        assertEquals(1, badType.exitCode, badType.output);
        assertTrue(badType.output.contains("error: invalid license type specified"), badType.output);
    }

    @Test
    void toolPrintsOnlyWhatItCanTellWithoutTheKey() throws Exception {
        File trigger = tmp.resolve("trigger.lic").toFile();
        // A file of the two bytes 10 and 3 is described from its header alone, and the tool exits
        // 0.
        Files.write(trigger.toPath(), new byte[] { 10, 3 });
        TestSupport.Result triggerRun = TestSupport.runJava(null, TOOL, "-p", trigger.getPath());
        assertEquals(0, triggerRun.exitCode, triggerRun.output);
        assertTrue(triggerRun.output.contains("trigger license to auto generate evaluation license"), triggerRun.output);

        File wrongHeader = tmp.resolve("wrong.lic").toFile();
        // A first byte of 1 fails the header check, and the tool exits 1 with the same message
        // load gives.
        Files.write(wrongHeader.toPath(), new byte[] { 1, 1, 1 });
        TestSupport.Result wrongRun = TestSupport.runJava(null, TOOL, "-p", wrongHeader.getPath());
        assertEquals(1, wrongRun.exitCode, wrongRun.output);
        assertTrue(wrongRun.output.contains("invalid license file"), wrongRun.output);
    }

    @Test
    void createChecksTheDatesThenEndsAtTheMissingKey() throws Exception {
        File out = tmp.resolve("new.lic").toFile();

        // Type 1 without start-date is refused by the tool's own argument checks.
        TestSupport.Result noDates = TestSupport.runJava(null, TOOL, "-o", out.getPath(), "-t", "1");
        assertEquals(1, noDates.exitCode, noDates.output);
        assertTrue(noDates.output.contains("error: required key 'start-date' not specified"), noDates.output);

        // -prop developer true skips the date checks, as the printed line shows. The run then
        // reaches encryption, which ends with an error and writes no file.
        TestSupport.Result developer = TestSupport.runJava(null, TOOL, "-o", out.getPath(), "-prop", "developer", "true");
        assertEquals(1, developer.exitCode, developer.output);
        assertTrue(developer.output.contains("Developer license. Pass date-check."), developer.output);
        assertTrue(developer.output.contains("error: "), developer.output);
        assertFalse(out.exists());
    }
}
