package jp.co.zallelix.xds.osdc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's start up to the licence check, which stays in force: no licence and no keys here.
 */
class ServerStartTest {

    @TempDir
    Path tmp;

    /** Where mainServer looks for the licence first: the parent folder of the classes. */
    File licenseFile;
    String output;

    /**
     * The path comes from OsdcXdsServer's code source, so the file lies outside tmp.
     * removeLicenseFile deletes it after each test.
     */
    File licenseFile() throws Exception {
        File classes = new File(OsdcXdsServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        licenseFile = new File(classes.getParentFile(), "xds-osdc.lic");
        return licenseFile;
    }

    @AfterEach
    void removeLicenseFile() {
        if (licenseFile != null) {
            licenseFile.delete();
        }
    }

    /**
     * mainServer prints to System.out. The stream is swapped for the call and restored in finally,
     * so a throw does not leave the capture in place.
     */
    int mainServer(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            return OsdcXdsServer.mainServer(args);
        } finally {
            System.setOut(stdout);
            output = new String(captured.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void argsFileNamedByServerConfigComesBeforeTheLicenceCheck() throws Exception {
        File argsFile = tmp.resolve("server-args.xml").toFile();
        Files.writeString(argsFile.toPath(), "<args><arg>-help</arg></args>");

        // This runs in a child JVM, because an environment variable can only be set for a new
        // process.
        TestSupport.Result r = TestSupport.runJava(Map.of("XDS_OSDC_SERVER_CONFIG", argsFile.getPath()),
                "jp.co.zallelix.xds.osdc.OsdcXdsServer");

        assertEquals(0, r.exitCode, r.output);
        assertTrue(r.output.contains("usage: xds-server [options]"), r.output);
        // -help from the args file ends the start before any licence is looked for.
        assertFalse(r.output.contains("couldn't find license file"), r.output);
    }

    @Test
    void unknownOptionIsRefused() {
        assertEquals(1, mainServer("-no-such-option"));
        assertTrue(output.contains("error: unknown option '-no-such-option'"), output);
    }

    @Test
    void startEndsAtTheLicenceCheck() throws Exception {
        // A licence left at this path would change what mainServer reports.
        assertFalse(licenseFile().exists());

        assertEquals(1, mainServer());
        assertTrue(output.contains("couldn't find license file"), output);

        // A header that mainServer does not accept.
        Files.write(licenseFile.toPath(), new byte[] { 11, 1, 0 });
        assertEquals(1, mainServer());
        assertTrue(output.contains("error: check license: invalid license file"), output);
    }

    @Test
    void triggerFileCantBecomeAnEvaluationLicenceWithoutTheKey() throws Exception {
        // A trigger file asks the server to write an evaluation licence. Without the key, writing
        // fails and the file stays byte for byte as it was.
        byte[] trigger = { OsdcCommon.MAGIC_LICENSE, OsdcCommon.MAGIC_LICENSE_CREATE_AUTO_GENERATED_LICENSE };
        Files.write(licenseFile().toPath(), trigger);

        assertEquals(1, mainServer());
        assertTrue(output.contains("error: couldn't write to license:"), output);
        assertArrayEquals(trigger, Files.readAllBytes(licenseFile.toPath()));
    }
}
