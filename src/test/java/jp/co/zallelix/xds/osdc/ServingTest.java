/*
 * End-to-end tests that drive the client's run method against formatter server threads on a local
 * port and check exit codes, the output file and the captured client messages. Each test begins in
 * setUp, where TestServer.start resets the server's static settings and yields the shared port,
 * and a small XML input is written to the per-test temporary folder. Tests then change those
 * static settings or the port before calling runClient. TestServer.start undoes the static-setting
 * changes before the next test.
 */
package jp.co.zallelix.xds.osdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Formatting jobs through the real OsdcXdsClient.run against OsdcXdsServer threads.
 */
class ServingTest {

    @TempDir
    Path tmp;

    /**
     * Replaced by the SSL test with the port of a second, SSL-only accept loop.
     */
    int port;
    File input;
    File output;
    /**
     * Collects everything every runClient call prints within one test, so later assertions can see
     * messages from several runs together.
     */
    ByteArrayOutputStream clientOutput = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() throws Exception {
        port = TestServer.start();
        input = tmp.resolve("doc.xml").toFile();
        Files.writeString(input.toPath(), "<doc>hello</doc>");
        output = tmp.resolve("out").resolve("doc.pdf").toFile();
        // The output goes one folder below the input; the folder is created here so that only the
        // output file's existence varies between tests.
        output.getParentFile().mkdirs();
    }

    int runClient(String... args) {
        OsdcXdsClient client = new OsdcXdsClient();
        PrintStream ps = new PrintStream(clientOutput, true);
        // Both of the log's streams go to one auto-flushing stream, so ordinary and error messages
        // land in the same buffer as they are written.
        client.log = new OsdcClientLog(ps, ps);
        // The port option is put first, so every run targets the test server whatever options the
        // test passes after it.
        String[] all = OsdcCommon.joinStringArrays(new String[] { "-xds-port", Integer.toString(port) }, args);
        return client.run(all, false);
    }

    String clientOutput() {
        return new String(clientOutput.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void documentIsFormattedAndTheServersTemporaryFoldersGo() throws Exception {
        int exitCode = runClient("-d", input.getPath(), "-o", output.getPath(), "-extlevel", "4");

        assertEquals(0, exitCode, clientOutput());
        // The formatter command that TestServer configures from the stubs folder must leave the
        // output holding exactly the input's text.
        assertEquals("<doc>hello</doc>", Files.readString(output.toPath()));
        // tmpDirsGone polls the server's root temporary folder for up to 100 × 50 ms = 5 s, since
        // cleanup may finish after the client has returned.
        assertTrue(TestServer.tmpDirsGone());
    }

    @Test
    void documentIsFormattedOverSsl() throws Exception {
        File keyStore = tmp.resolve("server.p12").toFile();
        // A one-day RSA key pair for CN=localhost is made with the running JDK's keytool; the same
        // PKCS12 file serves as both key store and trust store.
        TestSupport.Result keytool = TestSupport.run(null, List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "xds", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit"));
        assertEquals(0, keytool.exitCode, keytool.output);
        System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The properties must be set before this loop opens its SSL server socket; the plain loop
        // from setUp stays on the old port.
        port = TestServer.acceptLoop(true);

        assertEquals(0, runClient("-xds-ssl", "-d", input.getPath(), "-o", output.getPath()), clientOutput());
        assertEquals("<doc>hello</doc>", Files.readString(output.toPath()));

        // a trusted certificate that doesn't name the host connected to is refused
        Files.delete(output.toPath());
        assertEquals(1, runClient("-xds-ssl", "-xds-host", "127.0.0.1", "-d", input.getPath(), "-o", output.getPath()));
        assertFalse(output.exists());
    }

    @Test
    void waitTimeoutEndsOnceTheFormatterRuns() throws Exception {
        for (int i = 0; i < 3; i++) {
            long start = System.currentTimeMillis();
            assertEquals(0, runClient("-xds-wait-timeout", "4000", "-d", input.getPath(), "-o", output.getPath()), clientOutput());
            // Each of the three runs must take under 3000 ms, well below the 4000 ms wait timeout.
            assertTrue(System.currentTimeMillis() - start < 3000, clientOutput());
        }
        assertFalse(clientOutput().contains("wait timeout hit"), clientOutput());
    }

    @Test
    void clientChecksItsArgumentsBeforeConnecting() {
        assertEquals(0, runClient("-xds-help"));
        assertTrue(clientOutput().contains("usage: xds-client [options]"), clientOutput());

        assertEquals(1, runClient("-o", output.getPath()));
        assertEquals(1, runClient("-d", tmp.resolve("missing.xml").toString(), "-o", output.getPath()));
        assertEquals(1, runClient("-d", tmp.toString(), "-o", output.getPath()));
        assertEquals(1, runClient("-d", input.getPath()));
        // All four failing runs wrote to the same buffer, so each validation message is searched
        // for in the combined text.
        String said = clientOutput();
        assertTrue(said.contains("input file must be specified"), said);
        assertTrue(said.contains("input file doesn't exist"), said);
        assertTrue(said.contains("input file is a directory"), said);
        assertTrue(said.contains("output file must be specified"), said);
    }

    @Test
    void formatterFailureReturnsItsExitCodeAndTaggedMessages() throws Exception {
        // The configured formatter command gets a configuration path that doesn't exist; its exit
        // code 2 becomes the client's exit code.
        OsdcXdsServer.defaultOsdcConfig = tmp.resolve("missing-config.xml").toString();

        int exitCode = runClient("-d", input.getPath(), "-o", output.getPath(), "-xds-osdc-tag", "OSDC> ");

        assertEquals(2, exitCode, clientOutput());
        // The tag passed with -xds-osdc-tag prefixes each line of the formatter's messages that
        // the client relays.
        assertTrue(clientOutput().contains("OSDC> SBCCmd :ERROR: configuration file not found"), clientOutput());
        assertFalse(output.exists());
    }

    @Test
    void statusRequestIsAnsweredOnlyWhenAllowed() {
        assertEquals(1, runClient("-xds-status"));
        assertTrue(clientOutput().contains("server does not allow status command"), clientOutput());

        OsdcXdsServer.allowStatusCommand = true;
        // Status is enabled without the connection-count check, and a password is set, so the
        // request succeeds only when it carries that password.
        OsdcXdsServer.statusCommandNoMaxConnectionCheck = true;
        OsdcXdsServer.password = "secret";
        assertEquals(0, runClient("-xds-status", "-xds-password", "secret"), clientOutput());
        assertTrue(clientOutput().contains("<xds-server-status>"), clientOutput());
        assertTrue(clientOutput().contains("<total-jobs-processed>"), clientOutput());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        OsdcXdsServer.password = "secret";

        assertEquals(1, runClient("-d", input.getPath(), "-o", output.getPath(), "-xds-password", "wrong"));
        assertTrue(clientOutput().contains("server indicates the password is incorrect"), clientOutput());
        assertFalse(output.exists());
    }

    @Test
    void serverErrorReachesTheClient() throws Exception {
        // An absolute -svgicp value is rejected by the server, which sends back its exception
        // text; the temporary folders must still be removed.
        assertEquals(1, runClient("-d", input.getPath(), "-o", output.getPath(), "-svgicp", "/etc"));
        assertTrue(clientOutput().contains("server sent exception message:"), clientOutput());
        assertTrue(clientOutput().contains("-svgicp option can't be absolute path"), clientOutput());
        assertTrue(TestServer.tmpDirsGone());
    }
}
